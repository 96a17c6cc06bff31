/*
 * Checks RequestPermission's static calls against a Robolectric activity whose controller is kept
 * so that the activity can be recreated. Plain requests go straight to the activity's permission
 * request, which the shadow records. Callback requests add a fragment: answer() replies to the
 * permission dialog that the fragment opened, and the fragment then sends
 * "Object.Method(true|false)" to Unity, which UnityLog reads from the log, and removes itself.
 * fragments() runs the main looper first, so pending fragment changes are applied before the
 * fragments are counted.
 */
package com.syvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.rennoro.magicface.MagicFaceActivity;
import com.unity3d.player.UnityLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionTest {
    /**
     * Kept so that a test can recreate the activity and take the new instance.
     */
    private ActivityController<MagicFaceActivity> controller;
    private MagicFaceActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MagicFaceActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void plainRequestsAskTheSystemWithCodeOne() {
        RequestPermission.RequestCameraPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera request goes out with request code 1 and asks for exactly one permission.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        RequestPermission.RequestExternalStoragePermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        RequestPermission.RequestMicrophonePermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private List<Fragment> fragments() {
        // Fragment transactions run on the main looper, so the looper is idled before the list is
        // read.
        ShadowLooper.shadowMainLooper().idle();
        return activity.getFragmentManager().getFragments();
    }

    /** Answers the system's permission dialog that the fragment opened, as the system does. */
    private void answer(int... results) {
        // The fragment's request appears as an activity started for a result, and its intent
        // supplies the permission names to echo back.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The grant results go under the extra key the framework reads them from, with one int per
        // requested name, in the same order.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivering the result to the activity routes it to the fragment's
        // onRequestPermissionsResult.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
    }

    @Test
    public void callbackRequestSendsTheResultToUnityAndRemovesTheFragment() {
        RequestPermission.RequestCameraPermissionWithCallback("Permissions", "OnCamera");
        // Exactly one fragment is added for the callback request.
        assertEquals(1, fragments().size());
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(UnityLog.sent().contains("Permissions.OnCamera(true)"));
        // The fragment removes itself once it has answered, so none are left.
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void aFragmentRebuiltWithTheActivityKeepsItsRequest() {
        RequestPermission.RequestCameraPermissionWithCallback("Permissions", "OnCamera");
        // Idles the looper so that the fragment is added before the activity is recreated.
        fragments();
        // The field takes the new instance because answer() and fragments() read from it.
        activity = controller.recreate().get();
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(UnityLog.sent().contains("Permissions.OnCamera(true)"));
        assertTrue(fragments().isEmpty());
    }

    @Test
    public void eachPermissionGetsItsOwnAnswer() {
        // The three arrays are parallel: the first permission answers to Cam.OnCamera and the
        // second to Mic.OnMicrophone, all under request code 7.
        RequestPermission.RequestPermissionWithCallback(
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new String[]{"Cam", "Mic"}, new String[]{"OnCamera", "OnMicrophone"}, 7);
        fragments();
        // Results follow request order, so the camera is denied and the microphone is granted.
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertTrue(UnityLog.sent().contains("Cam.OnCamera(false)"));
        assertTrue(UnityLog.sent().contains("Mic.OnMicrophone(true)"));
    }

    @Test
    public void aResultForAnotherCodeIsIgnored() {
        RequestPermission.RequestMicrophonePermissionWithCallback("Permissions", "OnMicrophone");
        Fragment fragment = fragments().get(0);
        // Calls the fragment directly with code 2, which is not the code it asked with, so it must
        // keep waiting and send nothing.
        fragment.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, fragments().size());
        assertFalse(UnityLog.sent().contains("Permissions.OnMicrophone(true)"));
    }

    @Test
    public void checksReportTheCurrentStateToUnity() {
        // Only the camera permission is granted, so the other two checks return false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(RequestPermission.CheckCameraPermission());
        assertFalse(RequestPermission.CheckMicrophonePermission());
        assertFalse(RequestPermission.CheckWriteExternalStoragePermission());
        // The checks also log their outcome through Logger.ExternalLog with these exact texts.
        assertTrue(UnityLog.sent().contains("Logger.ExternalLog(RequestPermission:CameraPermission is granted)"));
        assertTrue(UnityLog.sent().contains("Logger.ExternalLog(RequestPermission:CheckMicrophonePermission is revoked)"));
    }
}
