/*
 * Holds one ring slot: a converted frame buffer plus face results that setFaceData parses from a
 * flat float array. The new-frame flag is consume-once, so only the first reader after the
 * producer sets it sees true.
 */
package com.rennoro.magicface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FaceData {

    private float[] mFacePose = new float[6];
    private float[] mFaceFeatures2D = new float[200];
    private int[] mTriangles = new int[300];
    private int mNbrFaceDetected;
    private int mFaceFeatureSize;
    private int mNbrTriangles;
    public float[] mRawResults;
    private ByteBuffer mFrame;
    private boolean mNewFrameAvailable;

    FaceData() {
        mRawResults = new float[1];
        mRawResults[0] = 0.0f;
        mNewFrameAvailable = false;
    }

    public float[] getCurrentPose() {
        return mFacePose;
    }

    /**
     * aFacePose must hold at most 6 values, or arraycopy throws. The values are copied, whereas
     * setTriangles keeps the caller's array.
     */
    public void setCurrentPose(float[] aFacePose) {
        System.arraycopy( aFacePose , 0, mFacePose , 0, aFacePose.length );
    }

    public float[] getFaceFeatures2D() {
        return mFaceFeatures2D;
    }

    public void setFaceFeatures2D(float[] aFaceFeatures2D) {
        System.arraycopy( aFaceFeatures2D , 0, mFaceFeatures2D , 0, aFaceFeatures2D.length );
    }

    public int getFaceFeatureSize() {
        return mFaceFeatureSize;
    }

    public void setFaceFeatureSize( int aFeatureSize ) {
        mFaceFeatureSize = aFeatureSize;
    }

    public int getNbrFaceDetected() {
        return mNbrFaceDetected;
    }

    public void setNbrFaceDetected( int aNbrFaceDetected ) {
        mNbrFaceDetected = aNbrFaceDetected;
    }

    public int getNbrTriangles() {
        return mNbrTriangles;
    }

    public void setNbrTriangles(int aNbrTriangles) {
        mNbrTriangles = aNbrTriangles;
    }

    public int[] getTriangles() {
        return  mTriangles;
    }

    public void setTriangles(int[] aTriangles) {
        mTriangles = aTriangles;
    }

    public ByteBuffer getPtrByteBufferFrame() {
        return mFrame;
    }

    public void setPtrByteBufferYUV(ByteBuffer aFrame) {
        mFrame = aFrame;
    }

    /**
     * Writes data at the buffer's current position, then rewinds to 0 so the next reader starts at
     * the beginning.
     */
    public void put(byte[] data) {
        mFrame.put(data);
        ((Buffer) mFrame).position(0);
    }

    /**
     * Reading clears the flag, so a second call returns false until setNewFrameAvailable(true)
     * runs again.
     */
    public boolean getNewFrameAvailable() {
        if (mNewFrameAvailable) {
            mNewFrameAvailable = false;
            return true;
        }
        return false;
    }

    public void setNewFrameAvailable(boolean a_bAvailable) {
        mNewFrameAvailable = a_bAvailable;
    }

    public float[] getRawResults() {
        return mRawResults;
    }

    // Layout: [nbrFaces, pose(6), featureCount, features..., triangleCount, triangles...]
    void setFaceData( float[] aResults, boolean has_3d_features) {
        // The raw array is copied even when no face is found. In that case the method returns
        // early and leaves the earlier pose, features and triangles in place.
        mRawResults = new float[aResults.length];
        System.arraycopy( aResults , 0, mRawResults , 0, aResults.length );
        mNbrFaceDetected = (int) aResults[0];
        if (mNbrFaceDetected < 1) {
            return;
        }

        int cx = 0;
        for (int i = 0; i < 6; ++i)
            mFacePose[i] = aResults[++cx];

        cx = (int) aResults[7];
        mFaceFeatureSize = cx;
        if (mNbrFaceDetected > 0 && cx > 0)
        {
            int idx = 8;
            if (has_3d_features) {
                // Each feature takes three floats with 3D features and two otherwise. For example,
                // 68 2D features give 136 values at indexes 8 to 143, with the triangle count at
                // 144.
                cx = 3 * cx;
            } else {
                cx = 2 * cx;
            }

            // These arrays only grow, so entries beyond the current count keep values from earlier
            // frames.
            if (mFaceFeatures2D == null || mFaceFeatures2D.length < cx) {
                mFaceFeatures2D = new float[cx];
            }

            for (int i = 0; i < cx; ++i) {
                mFaceFeatures2D[i] = aResults[idx + i];
            }

            idx += cx;
            cx = (int) aResults[idx];
            mNbrTriangles = cx;
            if (mTriangles == null || mTriangles.length < 3 * cx) {
                mTriangles = new int[3 * cx];
            }

            // Triangle indexes follow their count directly, three entries per triangle, stored as
            // floats and cast to int.
            idx++;
            for (int i = 0; i < 3 * mNbrTriangles; ++i)
                mTriangles[i] = (int) aResults[idx + i];
        }
    }
}
