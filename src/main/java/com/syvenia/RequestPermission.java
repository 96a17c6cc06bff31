/*
 * Unity-facing calls that check and request the camera, external storage and microphone
 * permissions. The plain request methods ask the activity directly with request code 1 and pass no
 * result back. The callback methods add a RequestPermissionFragment, which requests the
 * permissions and sends "true" or "false" to a named GameObject method. The check methods return
 * and log the current grant state.
 */
package com.syvenia;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class RequestPermission {
	private static final String className = "RequestPermission";

	static void Log(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLog", className + ":" + str); }
	static void LogWarning(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLogWarning", className + ":" + str); }
	static void LogError(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLogError", className + ":" + str); }

	public static void RequestCameraPermission() {
		// Nothing here receives the result, so callers learn the outcome by calling the matching
		// Check method later.
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.CAMERA}, 1);
	}

	public static void RequestExternalStoragePermission() {
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}

	public static void RequestMicrophonePermission() {
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
				new String[]{Manifest.permission.RECORD_AUDIO}, 1);
	}

	public static void RequestCameraPermissionWithCallback(String callback_GameObjectName, String callback_MethodName) {
		RequestPermissionWithCallback(new String[]{Manifest.permission.CAMERA}, new String[]{callback_GameObjectName}, new String[]{callback_MethodName}, 2);
	}

	public static void RequestExternalStoragePermissionWithCallback(String callback_GameObjectName, String callback_MethodName) {
		RequestPermissionWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new String[]{callback_GameObjectName}, new String[]{callback_MethodName}, 2);
	}

	public static void RequestMicrophonePermissionWithCallback(String callback_GameObjectName, String callback_MethodName) {
		// Microphone uses code 3 and the other two use 2; each fragment ignores results carrying a
		// code other than its own.
		RequestPermissionWithCallback(new String[]{Manifest.permission.RECORD_AUDIO}, new String[]{callback_GameObjectName}, new String[]{callback_MethodName}, 3);
	}

	/**
	 * The arrays run in parallel: result i goes to callback_GameObjectNames[i] and
	 * callback_MethodNames[i], so both name arrays need at least as many entries as permissions.
	 * The fragment is added with container 0, so it has no view and exists only for its lifecycle.
	 * The commit is asynchronous, so the request starts later, when the fragment reaches onStart.
	 */
	public static void RequestPermissionWithCallback(String[] permissions,
													 String[] callback_GameObjectNames,
													 String[] callback_MethodNames,
													 int request_Code) {
		FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
		Fragment fragment = new RequestPermissionFragment(request_Code, callback_GameObjectNames, callback_MethodNames, permissions);
		FragmentTransaction trans = fm.beginTransaction();
		trans.add(0, fragment);
		trans.commit();
	}

	/**
	 * Returns whether camera permission is granted now and logs the state; "revoked" is logged for
	 * any state other than granted, including never asked.
	 */
	public static boolean CheckCameraPermission() {
		if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			Log("CameraPermission is granted");
			return true;
		} else {
			Log("CameraPermission is revoked");
			return false;
		}
	}

	public static boolean CheckWriteExternalStoragePermission() {
		if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			Log("WriteExternalStoragePermission is granted");
			return true;
		} else {
			Log("WriteExternalStoragePermission is revoked");
			return false;
		}
	}

	public static boolean CheckMicrophonePermission() {
		if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED) {
			Log("CheckMicrophonePermission is granted");
			return true;
		} else {
			Log("CheckMicrophonePermission is revoked");
			return false;
		}
	}
}
