/*
 * Unity player activity whose methods start and stop camera capture through a CameraFrameGrabber.
 * On each texture call it runs face tracking on a newly converted frame and uploads that frame
 * into a GL texture supplied by the caller. The initialize method creates the grabber lazily, and
 * the other methods return null or do nothing until it exists.
 */
package com.rennoro.magicface;

import android.opengl.GLES20;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

public class MagicFaceActivity extends UnityPlayerActivity {

    private static final String LOGTAG = MagicFaceActivity.class.getCanonicalName();
    public CameraFrameGrabber mCameraFrameGrabber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d(LOGTAG, "onCreate called!");
    }

    //
    // Starts the camera preview with a resolution selected by videoMode
    //
    public void rennoroMagicFaceInitializeVideoCapture(
            int videoMode,
            boolean useFrontCamera) {
        Trace.d(LOGTAG, "Enter StartCameraAndInitialize function!");

        if (mCameraFrameGrabber == null) {
            mCameraFrameGrabber  = new CameraFrameGrabber();
        }
        // videoMode 0 requests 320x240, 2 requests 1280x720, and any other value requests 640x480;
        // the grabber reads back the size the camera applied.
        if (videoMode == 0) {
            mCameraFrameGrabber.startPreview(320, 240, useFrontCamera);
        } else if (videoMode == 2) {
            mCameraFrameGrabber.startPreview(1280, 720, useFrontCamera);
        } else {
            mCameraFrameGrabber.startPreview(640, 480, useFrontCamera);
        }

        try {
            // Blocks the calling thread for 100 ms after starting; an interrupt is only printed
            // and does not abort.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void rennoroMagicFaceReleaseVideoCapture() {
        if(this.mCameraFrameGrabber != null) {
            this.mCameraFrameGrabber.releasePreview();
        }
    }

    public byte[] rennoroGrabVideoFrame() {
        if(this.mCameraFrameGrabber == null) {
            return null;
        }
        return this.mCameraFrameGrabber.grabVideoFrameAsByteArray();
    }

    public void rennoroMagicFaceTextureVideo(
            int aVideoTexId,
            int a_nDeviceOrientation) {
        if (mCameraFrameGrabber == null) {
            return;
        }
        mCameraFrameGrabber.Set3DFeatures(false);
        int cameraWidth = mCameraFrameGrabber.getCameraPreviewWidth();
        int cameraHeight = mCameraFrameGrabber.getCameraPreviewHeight();
        // A zero size means no camera is open, e.g. before initialization or after release.
        if (cameraWidth == 0 || cameraHeight == 0) {
            return;
        }

        mCameraFrameGrabber.setDeviceOrientation(a_nDeviceOrientation);
        FaceData faceData = mCameraFrameGrabber.getCurrentFaceData();
        if (faceData == null) {
            return;
        }

        ByteBuffer videoFrameYUV = faceData.getPtrByteBufferFrame();
        // This call clears the slot's flag, so tracking runs once per converted frame. The texture
        // upload below runs on every call, repeating the same frame until a new one arrives.
        boolean video_frame_available = faceData.getNewFrameAvailable();
        if (videoFrameYUV == null) {
            return;
        }

        // Passed to the tracker as a fixed 1.
        int detectedFaces = 1;
        if (video_frame_available) {
            MagicFaceApi.rennoroMagicFaceTrackNonRigidFaces(
                    videoFrameYUV,
                    a_nDeviceOrientation,
                    detectedFaces,
                    cameraWidth,
                    cameraHeight
            );
        }

        // Must run on the thread with the GL context. glTexSubImage2D does not allocate, so the
        // texture must already be at least cameraWidth x cameraHeight RGB.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, aVideoTexId);
        GLES20.glTexSubImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                0,
                0,
                cameraWidth,
                cameraHeight,
                GLES20.GL_RGB,
                GLES20.GL_UNSIGNED_BYTE,
                videoFrameYUV
        );
    }
}
