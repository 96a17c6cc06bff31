/*
 * Drives AzureGCMListener under Robolectric through registration with a notification hub, incoming
 * pushes, and the static list of stored push texts. Each test registers first; the tests that push
 * then send a push broadcast by hand and inspect both the NotificationManager shadow and the
 * listener's stored messages. Registration results are read back as logged text instead of return
 * values.
 */
package org.Syvenia.AzureGCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rennoro.magicface.MagicFaceActivity;
import com.unity3d.player.UnityLog;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AzureGCMTest {
    private static final String REGISTERED = "Registered Successfully, RegID = ";
    private MagicFaceActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
        // Notifications are read and cleared through static calls, so without this the stored list
        // would carry over from one test to the next.
        AzureGCMListener.ClearNotifications();
    }

    private String register(String[] tags) throws InterruptedException {
        // The log is cleared first, so that only this call's entries are present when
        // UnityLog.await runs.
        ShadowLog.clear();
        AzureGCMListener.RegisterForAzureNotifications("hub", "Endpoint=sb://localhost/;SharedAccessKeyName=Listen", "1234", tags);
        return UnityLog.await("AzureGCMListener", "Regist");
    }

    private void push(String message) {
        push(message, null);
    }

    private void push(String message, String sound) {
        // This is the action NotificationsManager's receiver filters on, so the broadcast reaches
        // the registered handler class.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        if (message != null) push.putExtra("message", message);
        if (sound != null) push.putExtra("sound", sound);
        activity.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, so the notification exists before any
        // assertion runs.
        ShadowLooper.shadowMainLooper().idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registersWithTheHubWithOrWithoutTags() throws Exception {
        String tagged = register(new String[]{"news"});
        String plain = register(new String[]{});
        assertTrue(tagged, tagged.startsWith(REGISTERED) && tagged.length() > REGISTERED.length());
        assertTrue(plain, plain.startsWith(REGISTERED));
        // The hub's id is a name-based UUID over hub, connection, push handle and joined tags, so
        // the key ending "|news" and the one ending "|" give different ids.
        assertNotEquals(tagged, plain);
        // With null tags, the expected log line starts with the exception prefix and no id.
        assertTrue(register(null).startsWith("Registration Exception:  "));
    }

    @Test
    public void pushPostsANotificationAndStoresTheText() throws Exception {
        register(new String[]{});
        push("Hello from the hub", "chime");

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Colarmix", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hello from the hub", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), opens.getComponent().getClassName());
        // The sound extra "chime" becomes a raw resource URI under the app package.
        assertEquals("android.resource://com.ralravia.colarmix/raw/chime", notification.sound.toString());

        assertEquals(1, AzureGCMListener.GetNotificationCount());
        assertEquals("Hello from the hub", AzureGCMListener.GetNotificationMessage(0));
    }

    @Test
    public void emptyOrMissingMessagePostsNothing() throws Exception {
        register(new String[]{});
        push("");
        push(null);
        assertTrue(notifications().isEmpty());
        assertEquals(0, AzureGCMListener.GetNotificationCount());
    }

    @Test
    public void readingOutOfRangeGivesEmptyAndClearEmptiesTheList() throws Exception {
        register(new String[]{});
        push("one");
        push("two");
        // No sound extra was sent, so the notification carries no sound.
        assertNull("no sound named", notifications().get(0).sound);
        assertEquals(2, AzureGCMListener.GetNotificationCount());
        assertEquals("two", AzureGCMListener.GetNotificationMessage(1));
        // Indices past either end give an empty string, not an exception.
        assertEquals("", AzureGCMListener.GetNotificationMessage(2));
        assertEquals("", AzureGCMListener.GetNotificationMessage(-1));
        AzureGCMListener.ClearNotifications();
        assertEquals(0, AzureGCMListener.GetNotificationCount());
    }
}
