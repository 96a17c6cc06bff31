/*
 * Gives Unity a static bridge for push notifications. RegisterForAzureNotifications must run
 * first. It installs AzureGCMHandler as the receiver and creates the GCM client and the
 * notification hub once. It then registers with both on a background thread. The remaining methods
 * read or clear the message list that AzureGCMHandler fills.
 */
package org.Syvenia.AzureGCM;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.unity3d.player.UnityPlayer;

public class AzureGCMListener {
   	private static GoogleCloudMessaging gcm = null;
   	private static NotificationHub hub = null;
   	private static String SenderID;
   	
   	// Usage: RegisterForAzureNotifications(HUB_NAME, HUB_LISTENACCESSNOTHING, "SenderID", new String[]{}); 
   	// optionally add a list of tags to filter incoming push notifications
   	public static void RegisterForAzureNotifications(final String hub_name, final String hub_connection, final String senderID, final String[] tags)
   	{
   		// Kept in a static field because the background task reads it later when it calls
   		// gcm.register.
   		SenderID = senderID;
   		NotificationsManager.handleNotifications(UnityPlayer.currentActivity, SenderID, AzureGCMHandler.class);
   	    // Created only on the first call. A later call reuses the existing hub, which still holds
   	    // the first call's hub name and connection string.
   	    if(gcm == null)
   	    {
			gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
   	    }
   	    if(hub == null)
   	    {
   	    	hub = new NotificationHub(hub_name, hub_connection, UnityPlayer.currentActivity);
   	    }
   	    registerWithNotificationHubs(tags);
   	}
   	
   	// AzureGCMHandler.messageList is static, and can be used directly
   	
   	// Get number of messages
   	public static int GetNotificationCount() { return AzureGCMHandler.messageList.size(); }
   	
   	// Get a specific notification message
   	public static String GetNotificationMessage(int index) 
   	{ 
   		// An out-of-range index returns "" instead of throwing; for example, with two stored
   		// messages, index 2 gives "".
   		if(index >= 0 && index < AzureGCMHandler.messageList.size())
   			return AzureGCMHandler.messageList.elementAt(index); 
   		else
   			return "";
   	}
   	
   	// Erase all notifications
   	public static void ClearNotifications()
   	{
   		AzureGCMHandler.messageList.clear();
   	}   
   	
   	/**
   	 * Runs registration off the calling thread because the GCM and hub calls block on the network.
   	 */
   	private static void registerWithNotificationHubs(final String[] tags)
   	{
   	    new AsyncTask()
   	    {
   	        @Override
   	        protected Object doInBackground(Object... params) {
   	            try {
   	            	Log.i("AzureGCMListener", "Trying to register with notification hub...");
   	                // Gets the GCM registration ID, then registers it with the hub, with tags only
   	                // when the array is non-empty. A null tags array throws here and ends up in
   	                // the catch below.
   	                String regid = gcm.register(new String[]{SenderID});
   	                if(tags.length > 0)
   	                	Log.i("AzureGCMListener", "Registered Successfully, RegID = "+hub.register(regid, tags).getRegistrationId());
   	                else
   	                	Log.i("AzureGCMListener", "Registered Successfully, RegID = "+hub.register(regid).getRegistrationId());
   	            }
   	            catch (Exception e) {
   	            	// Errors are only logged and never rethrown, so the Unity caller gets no sign
   	            	// that registration failed.
   	            	Log.i("AzureGCMListener", "Registration Exception:  "+e.getMessage());
   	            	return e;
   	            }
   	            return null;
   	        }
   	    }.execute(null, null, null);
   	}
}
