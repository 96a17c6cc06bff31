/*
 * Stand-in for the Azure notification hub client's registration: what NotificationHub.register
 * gives back.
 */
package com.microsoft.windowsazure.messaging;

public class Registration {
    private final String registrationId;

    Registration(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
