/*
 * Stand-in for the Azure notifications library's handler base class (not served by Maven
 * Central): the app's subclass gets each push's extras in onReceive.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    public void onReceive(Context context, Bundle bundle) {
    }
}
