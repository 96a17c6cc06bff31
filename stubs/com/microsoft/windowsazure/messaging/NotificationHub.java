/*
 * Stand-in for the Azure notification hub client (not served by Maven Central; the hub service
 * itself is not rebuilt). register gives a registration whose id is made from the hub, the
 * connection, the device's push handle and the tags.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NotificationHub {
    private final String hubName;
    private final String connectionString;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        this.hubName = notificationHubPath;
        this.connectionString = connectionString;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        String key = hubName + "|" + connectionString + "|" + pnsHandle + "|" + String.join(",", tags);
        return new Registration(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
