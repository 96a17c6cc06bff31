/*
 * Turns an incoming push payload into a visible notification and records its text for the Unity
 * side to read. onReceive takes the "message" and "sound" extras and uses the app's label as the
 * title. Only a non-empty message goes on to sendNotification. That method appends the text to the
 * static messageList, then builds and posts a notification under a fixed ID. Tapping the
 * notification opens the Unity activity.
 */
package org.Syvenia.AzureGCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.ralravia.colarmix.R;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Vector;

public class AzureGCMHandler extends NotificationsHandler {

    /**
     * Every notify call reuses this ID, so a new message replaces the one on screen instead of
     * stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    Context ctx;
	/**
	 * Shared static store that AzureGCMListener's accessors read and clear. It keeps growing with
	 * each message until ClearNotifications empties it.
	 */
	public static Vector<String> messageList = new Vector<String>(); 

    @Override
    public void onReceive(Context context, Bundle bundle) {
        ctx = context;
        String nhMessage = bundle.getString("message");
        String sound = bundle.getString("sound");
        String title = context.getString(context.getApplicationInfo().labelRes);
        
        // Turns a missing sound extra into an empty string, so sendNotification simply skips the
        // custom sound.
        if (sound == null) sound = ""; 
            
        // A payload whose message is missing or empty is dropped entirely: it is neither stored
        // nor shown.
        if (nhMessage != null && nhMessage.length() > 0) {
            sendNotification(title, nhMessage, sound);
        } 
        
    }
    
    private void sendNotification(String title, String body, String sound) {
    	Log.i("AzureGCMListener", "Received notification:"+body);
    	// The text is stored before the notification is built, so the list keeps arrival order.
    	messageList.add(body);
        mNotificationManager = (NotificationManager)
              ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
              new NotificationCompat.Builder(ctx)
              .setSmallIcon(R.mipmap.app_icon)
              .setContentTitle(title)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
              .setContentText(body);

        if (sound != null && sound.length() > 0){
        	mBuilder.setSound(Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/"+sound));       
        }
        
        mBuilder.setContentIntent(PendingIntent.getActivity(ctx,0,
        		new Intent(ctx,UnityPlayerNativeActivity.class),0));

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }}
