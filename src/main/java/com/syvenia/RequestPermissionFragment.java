/*
 * Headless fragment that carries one permission request through its lifecycle. Its setup is kept
 * both in fields and in the argument Bundle, so an instance the system recreates rebuilds it in
 * onCreate. onStart asks for the permissions. The result handler sends "true" or "false" to each
 * matching Unity callback, then removes the fragment.
 */
package com.syvenia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class RequestPermissionFragment extends Fragment {
	/**
	 * Results carrying any other code are ignored; it stays 0 until set by the constructor or the
	 * arguments.
	 */
	int permissionsRequestCode = 0;
	String[] callback_GameObjectNames;
	String[] callback_MethodNames;
	String[] permissionsToRequest;

	private static final String className = "RequestPermissionFragment";

	static void Log(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLog", className + ":" + str); }
	static void LogWarning(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLogWarning", className + ":" + str); }
	static void LogError(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLogError", className + ":" + str); }

	/**
	 * Leaves every field at its default; onCreate restores the request setup from the arguments
	 * that the other constructor sets, as when the system rebuilds the fragment.
	 */
	public RequestPermissionFragment() {
		super();
	}

	public RequestPermissionFragment(int requestCode,
									 String[] callback_GameObjectNames,
									 String[] callback_MethodNames,
									 String[] permissionsToRequest) {
		super();
		permissionsRequestCode = requestCode;
		this.callback_GameObjectNames = callback_GameObjectNames;
		this.callback_MethodNames = callback_MethodNames;
		this.permissionsToRequest = permissionsToRequest;
		// The Bundle copy is what survives recreation; onCreate overwrites the fields from it.
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		args.putStringArray("callback_GameObjectNames", callback_GameObjectNames);
		args.putStringArray("callback_MethodNames", callback_MethodNames);
		args.putStringArray("permissionsToRequest", permissionsToRequest);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// args is null only when the no-argument constructor was used without setArguments, and
		// then the fields keep their defaults.
		if (args != null) {
			permissionsRequestCode = args.getInt("requestCode");
			callback_GameObjectNames = args.getStringArray("callback_GameObjectNames");
			callback_MethodNames = args.getStringArray("callback_MethodNames");
			permissionsToRequest = args.getStringArray("permissionsToRequest");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Joins the permission names with no separator for a single log line.
		StringBuilder str = new StringBuilder();
		for (String s: permissionsToRequest) {
			str.append(s);
		}
		Log("Requesting Permissions: " + str.toString());
		// onStart can run again if the activity restarts before the fragment is removed, and each
		// run repeats the request.
		requestPermissions(permissionsToRequest, permissionsRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log("onRequestPermissionsResult");
		// A result for another code leaves the fragment in place.
		if (requestCode != permissionsRequestCode) {
			return;
		}
		// Index i pairs grantResults, permissions and both callback arrays: one camera request
		// answered with PERMISSION_GRANTED sends "true" to callback 0. If the dialog is cancelled,
		// grantResults can be empty and no callback is sent.
		for (int i = 0; i < grantResults.length; i++){
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				UnityPlayer.UnitySendMessage(callback_GameObjectNames[i], callback_MethodNames[i], "true");
				Log("Permission " + permissions[i] + " Granted");
			} else {
				UnityPlayer.UnitySendMessage(callback_GameObjectNames[i], callback_MethodNames[i], "false");
				Log("Permission " + permissions[i] + " Denied");
			}
		}
		// Removal happens after the callbacks have been sent, through the current Unity activity's
		// fragment manager.
		FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.remove(this);
		trans.commit();
	}
}
