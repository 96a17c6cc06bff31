package com.rennoro.magicface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.unity3d.player.UnityLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MagicFaceActivityTest {
    private MagicFaceActivity activity;

    @Before
    public void setUp() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
    }

    /** An NV21 frame of one colour: luma, then V and U interleaved. */
    private static byte[] nv21(int width, int height, int y, int u, int v) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) y);
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private Camera camera() {
        return activity.mCameraFrameGrabber.mCamera;
    }

    private byte[] firstPixel() {
        ByteBuffer rgb = activity.mCameraFrameGrabber.getCurrentFaceData().getPtrByteBufferFrame();
        return new byte[]{rgb.get(0), rgb.get(1), rgb.get(2)};
    }

    @Test
    public void modePicksThePreviewSize() {
        activity.rennoroMagicFaceInitializeVideoCapture(0, true);
        assertEquals(320, activity.mCameraFrameGrabber.getCameraPreviewWidth());
        assertEquals(240, camera().getParameters().getPreviewSize().height);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        activity.rennoroMagicFaceInitializeVideoCapture(2, false);
        assertEquals(1280, activity.mCameraFrameGrabber.getCameraPreviewWidth());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        activity.rennoroMagicFaceInitializeVideoCapture(1, false);
        assertEquals(640, activity.mCameraFrameGrabber.getCameraPreviewWidth());
        assertEquals(480, activity.mCameraFrameGrabber.getCameraPreviewHeight());
    }

    @Test
    public void previewFramesComeOutAsRgb() {
        activity.rennoroMagicFaceInitializeVideoCapture(0, true);
        assertTrue(shadowOf(camera()).isPreviewing());
        shadowOf(camera()).invokePreviewCallback(nv21(320, 240, 76, 85, 255));
        assertArrayEquals(new byte[]{(byte) 254, 0, 0}, firstPixel());
        shadowOf(camera()).invokePreviewCallback(nv21(320, 240, 128, 128, 128));
        assertArrayEquals(new byte[]{(byte) 128, (byte) 128, (byte) 128}, firstPixel());
    }

    @Test
    public void trackingRunsOncePerNewFrame() {
        activity.rennoroMagicFaceInitializeVideoCapture(0, true);
        activity.rennoroMagicFaceTextureVideo(7, 1);
        assertTrue("no frame yet", UnityLog.messages("MagicFaceApi").isEmpty());
        shadowOf(camera()).invokePreviewCallback(nv21(320, 240, 128, 128, 128));
        activity.rennoroMagicFaceTextureVideo(7, 1);
        activity.rennoroMagicFaceTextureVideo(7, 1);
        assertEquals(Arrays.asList("track 320x240 frame, orientation 1"), UnityLog.messages("MagicFaceApi"));
    }

    @Test
    public void nothingIsTrackedBeforeInitializeOrAfterRelease() {
        activity.rennoroMagicFaceTextureVideo(7, 1);
        activity.rennoroMagicFaceInitializeVideoCapture(0, true);
        Camera camera = camera();
        activity.rennoroMagicFaceReleaseVideoCapture();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        assertEquals(0, activity.mCameraFrameGrabber.getCameraPreviewWidth());
        activity.rennoroMagicFaceTextureVideo(7, 1);
        assertTrue(UnityLog.messages("MagicFaceApi").isEmpty());
    }

    @Test
    public void eachFrameGoesToTheNextRingSlotAndIsNewOnce() {
        activity.rennoroMagicFaceInitializeVideoCapture(0, true);
        CameraFrameGrabber grabber = activity.mCameraFrameGrabber;
        FaceData[] seen = new FaceData[6];
        for (int frame = 0; frame < 6; frame++) {
            shadowOf(camera()).invokePreviewCallback(nv21(320, 240, 128, 128, 128));
            seen[frame] = grabber.getCurrentFaceData();
            assertEquals((frame + 1) % 5, grabber.curByteBuffer);
        }
        assertSame("five slots, then the first again", seen[0], seen[5]);
        FaceData data = grabber.getCurrentFaceData();
        assertTrue(data.getNewFrameAvailable());
        assertFalse(data.getNewFrameAvailable());
    }
}
