package com.ralravia.colarmix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;

import com.intel.inde.mp.domain.Pair;
import com.rennoro.magicface.MagicFaceActivity;
import com.syvenia.AndroidHelperFunctions;
import com.syvenia.AndroidVideoCapture;
import com.syvenia.RequestPermission;
import com.zallarex.zallarex_nsrscreenrecorder.ST_NSR_Recorder;

import org.Syvenia.AzureGCM.AzureGCMListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The start: plays Unity's part. It launches the app's launcher activity on Robolectric, then calls
 * each plug-in the way the C# scripts do and prints what comes back. Where a device would supply
 * something (a camera, encoders, a push from the service), it is set up here first.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private int unityLinesShown = 0;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Prints what reached Unity (UnitySendMessage) since the last call. */
    private void printUnity() {
        java.util.List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("Unity");
        for (; unityLinesShown < lines.size(); unityLinesShown++) print("  to Unity: " + lines.get(unityLinesShown).msg);
    }

    private static String waitForLog(String tag, String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.startsWith(prefix)) return item.msg;
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
        return "(nothing logged)";
    }

    @Test
    public void run() throws Exception {
        // The device's part: a front camera, and encoders that hand their input on unchanged, with the
        // 16 KiB input buffers that the audio encoder is configured for.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);

        MagicFaceActivity activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
        File dir = activity.getFilesDir();
        print("launcher activity started: " + activity.getClass().getName());

        print("1. Push notifications");
        AzureGCMListener.RegisterForAzureNotifications("colarmix-hub", "Endpoint=sb://localhost/;SharedAccessKeyName=Listen", "1234", new String[]{"news"});
        print("  " + waitForLog("AzureGCMListener", "Registered"));
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new mask is out"));
        ShadowLooper.shadowMainLooper().idle();
        print("  GetNotificationCount() = " + AzureGCMListener.GetNotificationCount()
                + ", GetNotificationMessage(0) = \"" + AzureGCMListener.GetNotificationMessage(0) + "\"");

        print("2. Permissions");
        RequestPermission.RequestCameraPermission();
        print("  RequestCameraPermission asked for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        print("  CheckCameraPermission() = " + RequestPermission.CheckCameraPermission());
        printUnity();

        print("3. Helpers");
        print("  GetPicturesPath() = " + AndroidHelperFunctions.GetPicturesPath());
        File png = new File(dir, "colours.png");
        print("  SaveAsPNG(2x2) = " + AndroidHelperFunctions.SaveAsPNG(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2, png.getPath())
                + ", " + png.length() + " bytes written");
        File pdf = new File(dir, "guide.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes("UTF-8"));
        }
        print("  OpenPDF = " + AndroidHelperFunctions.OpenPDF(pdf.getPath()) + ", viewing " + shadowOf(activity).getNextStartedActivity().getData());
        print("  SendEmail = " + AndroidHelperFunctions.SendEmail("player@example.org", "My mask", "Look!", png.getPath()));
        printUnity();

        print("4. Video capture and muxing");
        AndroidVideoCapture capture = new AndroidVideoCapture();
        File video = new File(dir, "capture.mp4");
        print("  Initialize = " + capture.Initialize(activity) + ", initCapturing = " + capture.initCapturing(16, 16, 30, 1000000)
                + ", startCapturing = " + capture.startCapturing(video.getPath()) + ", isRunning = " + capture.isRunning());
        for (int i = 0; i < 3; i++) {
            capture.captureFrame(1);
            Thread.sleep(100);
        }
        print("  stopCapturing = " + capture.stopCapturing() + ", isRunning = " + capture.isRunning());
        // The device's media extractor reads the recorded file; here its track is registered.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[384]);
        File audio = new File(dir, "voice.raw");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[4800]);
        }
        File muxed = new File(dir, "muxed.mp4");
        capture.AddMuxingCallback("VideoRecorder", "OnMuxingDone", "OnMuxingFailed");
        print("  MuxAudioVideo = " + capture.MuxAudioVideo(video.getPath(), audio.getPath(), muxed.getPath(), 24000, 2, 2));
        waitForLog("Unity", "VideoRecorder.");
        print("  " + video.getName() + ": " + video.length() + " bytes, " + muxed.getName() + ": " + muxed.length() + " bytes");
        printUnity();

        print("5. Screen recorder");
        File screen = new File(dir, "screen.mp4");
        ST_NSR_Recorder.startRecording(7, "video/avc", "", screen.getPath(), 64, 48, 30f, 2000, 1, "audio/mp4a-latm", 44100, 2, 128);
        for (int i = 0; i < 20; i++) {
            ST_NSR_Recorder.sendFrameBuffer(7, ByteBuffer.allocateDirect(64 * 48 * 4), i * 33333L);
            ST_NSR_Recorder.sendSampleBuffer(7, new float[1024], i * 33333L);
            Thread.sleep(10);
        }
        ST_NSR_Recorder.stopRecording(7);
        print("  recording stopped, " + screen.getName() + " made: " + screen.exists());

        print("6. Face camera");
        activity.rennoroMagicFaceInitializeVideoCapture(0, true);
        print("  preview " + activity.mCameraFrameGrabber.getCameraPreviewWidth() + "x" + activity.mCameraFrameGrabber.getCameraPreviewHeight());
        byte[] red = new byte[320 * 240 * 3 / 2];
        Arrays.fill(red, 0, 320 * 240, (byte) 76);
        for (int i = 320 * 240; i < red.length; i += 2) {
            red[i] = (byte) 255;
            red[i + 1] = (byte) 85;
        }
        Camera camera = ReflectionHelpers.getField(activity.mCameraFrameGrabber, "mCamera");
        shadowOf(camera).invokePreviewCallback(red);
        ByteBuffer rgb = activity.mCameraFrameGrabber.getCurrentFaceData().getPtrByteBufferFrame();
        print("  first pixel as RGB: " + (rgb.get(0) & 0xFF) + ", " + (rgb.get(1) & 0xFF) + ", " + (rgb.get(2) & 0xFF));
        activity.rennoroMagicFaceTextureVideo(1, 1);
        print("  " + ShadowLog.getLogsForTag("MagicFaceApi").get(0).msg);
        activity.rennoroMagicFaceReleaseVideoCapture();
        print("  released, preview width now " + activity.mCameraFrameGrabber.getCameraPreviewWidth());

        print("7. Pair: " + new Pair<>("left", null) + " equals " + new Pair<>("left", null) + ": "
                + new Pair<>("left", null).equals(new Pair<>("left", null)));
    }
}
