/*
 * Stand-in for the Unity engine's player class (the engine is not rebuilt here). It holds the
 * activity that the plug-ins work through, and UnitySendMessage, which on a device hands a string
 * to a method of a GameObject in the C# scripts. No C# runs behind it here: it logs the three
 * strings under the tag "Unity", so a run can read what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
