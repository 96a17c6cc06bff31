/*
 * Stand-in for the Unity engine's native activity (the engine is not rebuilt here); a push
 * notification opens it.
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
