/*
 * Opens an Android camera, receives NV21 preview frames through a single callback buffer, and
 * converts each frame through MagicFaceApi into a five-slot ring of FaceData objects, whose direct
 * buffers hold three bytes per pixel. startPreview must run first, because it opens the camera,
 * allocates the slots and buffer1, and registers bufPreviewCallback. surfaceChanged later moves
 * the preview onto a GL texture id supplied by the caller, and stopPreview tears everything down.
 * The callback writes curByteBuffer and mNewFrameAvailable, and the getters read them to hand out
 * the latest converted slot.
 */
package com.rennoro.magicface;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraFrameGrabber {
    private static final String LOGTAG = CameraFrameGrabber.class.getCanonicalName();

    protected Camera mCamera;
    /**
     * Slot last filled by the callback; readers take this one while the callback fills the next.
     */
    protected int curByteBuffer = 0;
    protected int maxByteBuffer = 5;
    protected boolean mRGB_Mode = false;
    private FaceData mFaceData[];
    private int mCameraWidth = 0;
    private int mCameraHeight = 0;
    private SurfaceTexture mSurfaceTexture;
    private boolean m3DFeatures = false;

    byte[] buffer1 = null;
    byte[] buffer2 = null;
    byte[] buffer3 = null;

    public int mFrameNbr = 0;

    /**
     * Set by the callback after the first converted frame; until then the getters return null.
     */
    boolean mNewFrameAvailable = false;
    private int mIdxOrientation = 1;
    /**
     * Raised before teardown so that a late callback neither converts its frame nor queues its
     * buffer again.
     */
    private boolean mIsStopping = false;

    public CameraFrameGrabber() {
        mIsStopping = false;
    }
    public void Set3DFeatures(boolean a3DFeatures){
        this.m3DFeatures = a3DFeatures;
    }
    public void setDeviceOrientation(int idxOrientation){
        this.mIdxOrientation = idxOrientation;
    }

    static public Camera getCameraInstance(boolean bFrontCamera){
        Camera c = null;
        Trace.d(LOGTAG, "Opening Camera");
        try{
            // cameraId starts as the facing constant itself and is replaced by the first camera
            // index whose facing matches. With no match, that constant is passed to Camera.open as
            // an id. Any exception from the lookup or the open is logged, and null is returned.
            int facing = bFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            int cameraId = facing;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) { cameraId = i; break; }
            }
            c = Camera.open(cameraId);
            Trace.i(LOGTAG, "Camera opened");
        }
        catch (Exception e){
            Trace.e(LOGTAG, "failed to open Camera");
        }
        return c;
    }

    public void startPreview(
            int previewWidth,
            int previewHeight,
            boolean bFrontCamera
    ) {
        Trace.d(LOGTAG, "Enter surfaceCreated function!");

        mIsStopping = false;
        if (Camera.getNumberOfCameras() < 1) return;
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mCamera = getCameraInstance(bFrontCamera);
        if (mCamera == null) return;

        Camera.Parameters p = mCamera.getParameters();
        p.setPreviewSize(previewWidth, previewHeight);
        p.setPreviewFormat(ImageFormat.NV21);

        // If the camera rejects the size or format, the method returns with the camera still open
        // and no preview running.
        try {
            mCamera.setParameters(p);
        }
        catch (Exception e) {
            Trace.i(LOGTAG, "Exception when setting camera parameters : " + e.toString());
            return;
        }

        // The parameters are read back so the buffers below are sized for what the camera applied,
        // not for what was requested.
        p = mCamera.getParameters();

        Trace.d(LOGTAG, "Camera Parameters: " +p.getPreviewSize().width);
        Trace.d(LOGTAG, "Camera Parameters: " +p.getPreviewSize().height);
        int bitsPerPixel = ImageFormat.getBitsPerPixel(p.getPreviewFormat());
        Trace.d(LOGTAG, "Camera Parameters: " +bitsPerPixel);

        mCameraWidth = p.getPreviewSize().width;
        mCameraHeight = p.getPreviewSize().height;
        // Each slot gets its own direct buffer of width*height*3 bytes in native order, e.g.
        // 230400 bytes at 320x240. The conversion writes into it, and the activity later uploads
        // it as an RGB texture.
        mFaceData = new FaceData[maxByteBuffer];
        for (int count = 0; count < maxByteBuffer; ++count) {
            mFaceData[count] = new FaceData();
            ByteBuffer byteBufferYUV30 = ByteBuffer.allocateDirect(mCameraWidth*mCameraHeight * 3);
            byteBufferYUV30.order(ByteOrder.nativeOrder());
            mFaceData[count].setPtrByteBufferYUV(byteBufferYUV30);
        }

        try {
            if (mSurfaceTexture != null) mSurfaceTexture.release();
            // setPreviewTexture needs a target before the preview starts; texture name 0 serves
            // until surfaceChanged supplies a real GL texture id.
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
            // NV21 reports 12 bits per pixel, so 640x480 gives 640*480*12/8 + 1 = 460801 bytes. The
            // size that the camera applied is used, as a frame must fit in the buffer.
            int bufferSize = mCameraWidth * mCameraHeight * bitsPerPixel/8 + 1;
            buffer1 = new byte[bufferSize];
            // Only one callback buffer is queued, so the camera delivers the next frame only after
            // onPreviewFrame hands this buffer back. Frames that arrive during conversion are
            // dropped.
            mCamera.addCallbackBuffer(buffer1);
            try {
                mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
            }
            catch (Exception e) {
                Trace.e(LOGTAG, "Exception when calling setPreviewCallbackWithBuffers : " + e.toString());
                return;
            }
            mCamera.startPreview();
            Trace.d(LOGTAG, "setPreviewCallbackWithBuffers Done");
        } catch (IOException e) {
            Trace.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    /**
     * Uses mCamera and buffer1 directly, so startPreview must have succeeded first. The preview is
     * stopped, bound to a new SurfaceTexture on textureID, and restarted, while the frame size and
     * ring slots are kept.
     */
    public void surfaceChanged(int textureID) {
        Trace.d(LOGTAG, "Enter surfaceChanged function!");

        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        try {

            if (mSurfaceTexture != null) mSurfaceTexture.release();
            mSurfaceTexture = new SurfaceTexture(textureID);
            mCamera.setPreviewTexture(mSurfaceTexture);

            Camera.Parameters p = mCamera.getParameters();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(p.getPreviewFormat());

            Trace.d(LOGTAG, "Camera Parameters: " + p.getPreviewSize().width);
            Trace.d(LOGTAG, "Camera Parameters: " + p.getPreviewSize().height);
            Trace.d(LOGTAG, "Camera Parameters: " + bitsPerPixel);

            mCamera.addCallbackBuffer(buffer1);
            try {
                mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
            }
            catch (Exception e) {
                Trace.d(LOGTAG, "Exception when calling setPreviewCallbackWithBuffers : " + e.toString());
                return;
            }

            mCamera.startPreview();
        } catch (IOException e) {
            Trace.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
        }

        mIsStopping = false;
    }

    public void releasePreview() {
        Trace.d(LOGTAG, "Enter releasePreview function!");
        stopPreview();
    }

    /**
     * Does nothing when no camera is open. After it runs, the size getters return 0, and
     * startPreview must be called again to capture.
     */
    public void stopPreview() {
        if (mCamera != null) {
            mIsStopping = true;
            Trace.d(LOGTAG, "Enter stopPreview!");
            mCamera.stopPreview();

            Trace.d(LOGTAG, "Enter setPreviewCallbackWithBuffer!");
            mCamera.setPreviewCallbackWithBuffer(null);

            Trace.d(LOGTAG, "Enter release!");
            mCamera.release();
            mCamera = null;
            if (mSurfaceTexture != null) mSurfaceTexture.release();
            mSurfaceTexture = null;

            Trace.d(LOGTAG, "Exit!");
        }
    }

    public int getCameraPreviewWidth() {
        if (mCamera != null) {
            return mCameraWidth;
        }
        return 0;
    }

    public int getCameraPreviewHeight() {
        if (mCamera != null) {
            return mCameraHeight;
        }
        return 0;
    }

    /**
     * Returns null before any frame has arrived, or if an exception occurs. The returned slot
     * stays untouched until the fifth frame after it, when the ring wraps back onto it.
     */
    public FaceData getCurrentFaceData() {
        FaceData fd = null;
        try {
            if (mNewFrameAvailable) {
                fd = mFaceData[curByteBuffer];
            }
            else {
                mNewFrameAvailable = false;
            }

        } catch (Exception e) {
        }
        return fd;
    }

    public ByteBuffer grabVideoFrameAsByteBuffer() {
        ByteBuffer yuvData = null;
        try {
            if (mNewFrameAvailable) {
                yuvData = mFaceData[curByteBuffer].getPtrByteBufferFrame();
            }
            else {
                mNewFrameAvailable = false;
            }
        }
        catch (Exception e) {}
        return yuvData;
    }

    /**
     * Does not wait for a first frame. Any exception, such as slots not yet allocated before
     * startPreview, is swallowed and null is returned.
     */
    public byte[] grabVideoFrameAsByteArray() {
        try {
            return mFaceData[curByteBuffer].getPtrByteBufferFrame().array();
        }
        catch (Exception e) {}
        return null;
    }

    Camera.PreviewCallback bufPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mIsStopping) {
                return;
            }

            // Convert into the next slot of the ring buffer, then publish it as current
            mFrameNbr++;
            // The index wraps around the ring, e.g. curByteBuffer 4 gives (4+1)%5 = 0.
            int unusedBuffer = (curByteBuffer + 1) % maxByteBuffer;
            MagicFaceApi.rennoroMagicFaceConvertYUVtoRGB(data, mFaceData[unusedBuffer].getPtrByteBufferFrame(), mCameraWidth, mCameraHeight);
            // The activity consumes this per-slot flag through FaceData.getNewFrameAvailable, so
            // each converted frame is tracked once.
            mFaceData[unusedBuffer].setNewFrameAvailable(true);
            // curByteBuffer advances only after conversion, so a reader that takes the current
            // slot during conversion gets the previous complete frame.
            curByteBuffer = unusedBuffer;

            mNewFrameAvailable = true;

            if (!mIsStopping) {
                // Handing the buffer back lets the camera deliver the next frame. While stopping,
                // the buffer is withheld, and because it is the only buffer, frame delivery ends.
                camera.addCallbackBuffer(data);
            }

        }
    };
}
