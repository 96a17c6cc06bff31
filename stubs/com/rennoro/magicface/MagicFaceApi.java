/*
 * Stand-in for the binding of the native face-tracking library (no registry serves it). The
 * colour conversion does the real work; the tracker itself is not rebuilt: it logs each frame it
 * is given and finds no face.
 */
package com.rennoro.magicface;

import android.util.Log;

import java.nio.ByteBuffer;

public class MagicFaceApi {
    private static final String TAG = "MagicFaceApi";

    /**
     * NV21 (full-range Y plane, then interleaved V/U at half resolution) into 3 bytes per pixel,
     * R, G, B, row after row from position 0 of rgb.
     */
    public static void rennoroMagicFaceConvertYUVtoRGB(byte[] nv21, ByteBuffer rgb, int width, int height) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int uv = uvRow + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int out = (y * width + x) * 3;
                rgb.put(out, clamp(luma + 1.402f * v));
                rgb.put(out + 1, clamp(luma - 0.344136f * u - 0.714136f * v));
                rgb.put(out + 2, clamp(luma + 1.772f * u));
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    public static int rennoroMagicFaceTrackNonRigidFaces(ByteBuffer frame, int orientation, int faces, int width, int height) {
        Log.d(TAG, "track " + width + "x" + height + " frame, orientation " + orientation);
        return 0;
    }
}
