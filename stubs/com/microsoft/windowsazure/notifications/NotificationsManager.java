/*
 * Stand-in for the Azure notifications library's manager (not served by Maven Central). It hands
 * pushes on for real: a receiver for Google's push broadcast creates the given handler class and
 * calls its onReceive with the broadcast's extras.
 */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class NotificationsManager {
    private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static Class<? extends NotificationsHandler> handlerClass;
    private static Context registeredWith;

    public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> notificationsHandler) {
        handlerClass = notificationsHandler;
        Context app = context.getApplicationContext();
        if (app == registeredWith) return;
        registeredWith = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                Bundle extras = intent.getExtras();
                try {
                    handlerClass.getDeclaredConstructor().newInstance().onReceive(receiverContext, extras == null ? new Bundle() : extras);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + handlerClass, e);
                }
            }
        }, new IntentFilter(RECEIVE_ACTION));
    }
}
