/*
 * Saves image data as PNG files from a Unity Android app and reports through messages sent to
 * Unity's Logger object. Pixels come either from a packed int array or from a GL texture. A
 * texture is attached to one lazily created framebuffer held in mOffscreenBuffer, read back with
 * glReadPixels and optionally flipped vertically. Texture paths must run on the thread that owns
 * the GL context; the async variants do only the readback there and leave bitmap building and file
 * writing to a new thread that reports through SaveAsPNGAsyncCallback. GetPicturesPath and
 * AddToGallery let a caller put a saved file in the public Pictures folder and have the media
 * scanner index it.
 */
package com.syvenia.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class HelperFunctions {
	/**
	 * Prefixed to every message so Unity-side logs show which Java class sent them.
	 */
	private static final String className = "HelperFunctions";
	/**
	 * Forwards a message to the ExternalLog method of the Unity GameObject named Logger;
	 * LogWarning and LogError below differ only in the target method.
	 */
	static void Log(String logMessage)
	{
		UnityPlayer.UnitySendMessage("Logger", "ExternalLog", className + ":" + logMessage);
	}
	static void LogWarning(String logMessage)
	{
		UnityPlayer.UnitySendMessage("Logger", "ExternalLogWarning", className + ":" + logMessage);
	}
	static void LogError(String logMessage)
	{
		UnityPlayer.UnitySendMessage("Logger", "ExternalLogError", className + ":" + logMessage);
	}

    /**
     * Returns the shared public Pictures directory after asking for it and any missing parents to
     * be created, so a file can be written there at once.
     */
    public static String GetPicturesPath()
    {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        path.mkdirs();
        return path.getPath();
    }

    /**
     * Asks the media scanner to index an already written file so it appears in the gallery; the
     * null MIME type array lets the scanner infer the type from the file, and completion is only
     * logged.
     */
    public static void AddToGallery(String filename)
    {
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{filename}, null,new MediaScannerConnection.OnScanCompletedListener()
        {
            public void onScanCompleted(String path, Uri uri)
            {
                Log("Finished scanning "+ path + " New row: "+uri);
            }
        });
    }

    /**
     * Id of the framebuffer shared by both texture save methods; -1 means not yet created, so the
     * first texture save creates it and later calls reuse it.
     */
    static int mOffscreenBuffer =-1;
    /**
     * Generates one framebuffer name, stores it in mOffscreenBuffer and leaves the default
     * framebuffer bound. Completeness can't be checked while nothing is attached, so only
     * glGetError is tested; an error is logged but the id is still stored.
     */
    static void createBackBuffer() {

        IntBuffer idbuffer;

        idbuffer=IntBuffer.allocate(1);

        GLES20.glGenFramebuffers(1, idbuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, idbuffer.get(0));

        // Can't check for completeness if you don't attach a texture()
        int error=GLES20.glGetError();

        if(error!=GLES20.GL_NO_ERROR)
        {
            LogError("Create Back Buffer Failed: "+error);
        }
        mOffscreenBuffer=idbuffer.get(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
    }

	/**
	 * Reads the texture through the shared framebuffer and writes it as a PNG. Returns false if
	 * the file cannot be opened, written or closed. Must be called on the GL thread.
	 */
	public static boolean SaveTextureIDAsPNG(int texture_id,int width,int height,String filename, boolean flipY)
    {
        // RGBA with one byte per channel gives 4 bytes per pixel, so a 256 by 128 texture needs
        // 131072 bytes.
        final ByteBuffer pixelBuf=ByteBuffer.allocateDirect(width*height*4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
        Bitmap bitmap;

        if (mOffscreenBuffer == -1) {
            createBackBuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mOffscreenBuffer );

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, texture_id, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

        // An incomplete framebuffer is only logged; the method goes on with the read and does not
        // return false for it.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
                LogError("GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
            }
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
                LogError("GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT");
            }
            LogError("FRAMEBUFFER ERROR:" + status);
        }

        // Rewind so glReadPixels fills the buffer from its start; the second rewind lets
        // copyPixelsFromBuffer, which reads from the current position, also start at byte 0.
        pixelBuf.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);

        pixelBuf.rewind();

        // Detaching the texture and binding the default framebuffer again leaves the shared
        // framebuffer holding no reference to this texture, and later rendering is not redirected
        // into it.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);                 // Unbind texture

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);            // Unbind framebuffer
        // glReadPixels returns rows bottom to top, so flipY mirrors vertically: preScale(1, -1)
        // maps row 0 to the last row, createBitmap with that matrix builds a new bitmap, and the
        // unflipped copy is then recycled.
        if (flipY) {
            Bitmap bitmap_tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap_tmp.copyPixelsFromBuffer(pixelBuf);
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            bitmap =
                    Bitmap.createBitmap(bitmap_tmp, 0, 0, bitmap_tmp.getWidth(), bitmap_tmp.getHeight(),
                            matrix, true);
            bitmap_tmp.recycle();
        } else {
            // Bytes are copied unchanged, so the stored image keeps GL's bottom-up row order.
            bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuf);
        }

        FileOutputStream   os;

        try
        {
            // On open failure the bitmap is recycled before returning false; every later exit
            // recycles it too, so no path leaves it held.
            os=new FileOutputStream(filename);
        }
        catch (FileNotFoundException e)
        {
            bitmap.recycle();
            return false;
        }
        Log("Compressing Image file: "+filename);
        // PNG is lossless, so quality 0 is ignored. True follows when the compress succeeded and
        // the stream closes.
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG,0,os);
        Log("Compressed");
        // A close failure returns false even when compression succeeded.
        try {
            os.close();
        } catch (IOException e) {
            bitmap.recycle();
            return false;
        }
        bitmap.recycle();
        return compressed;
    }

    /**
     * Writes a packed ARGB int array, one int per pixel with at least width*height entries and the
     * top row first, as a PNG; returns false if the file can't be opened or closed or compression
     * fails.
     */
    public static boolean SaveAsPNG(int[] bitmapdata,int width,int height,String filename)
    {
        Bitmap bitmap;
        FileOutputStream   os;

        bitmap = Bitmap.createBitmap(bitmapdata,width,height,Bitmap.Config.ARGB_8888);


        try {

            os = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            bitmap.recycle();
            return false;
        }
        Log("Compressing Image file: " + filename);
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG,0, os);
        Log("Compressed");
        try {
            os.close();
        } catch (IOException e) {
            bitmap.recycle();
            return false;
        }
        bitmap.recycle();

        return compressed;
    }

    /**
     * Same steps as SaveAsPNG on a new thread started per call, so it returns at once; the
     * callback runs on that worker thread, and bitmapdata is read there, so the caller should
     * leave the array unchanged until the callback fires.
     */
    public static void SaveAsPNGAsync(int[] bitmapdata, int width, int height, String filename,
                                      SaveAsPNGAsyncCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                FileOutputStream os;

                bitmap = Bitmap.createBitmap(bitmapdata, width, height, Bitmap.Config.ARGB_8888);
                try {
                    os = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {

                    bitmap.recycle();
                    // Failures report a fixed message and return early, so success is called only
                    // when the file was opened, written and closed.
                    callback.failure("Could not create file");
                    return;
                }
                Log("Compressing Image file: " + filename);
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                Log("Compressed");
                try {
                    os.close();
                } catch (IOException e) {
                    bitmap.recycle();
                    callback.failure("Could not close file");
                    return;
                }
                bitmap.recycle();
                if (compressed) {
                    callback.success(filename);
                } else {
                    callback.failure("Could not write file");
                }
            }
        });
        thread.start();
    }

    /**
     * GL work, from binding the shared framebuffer to the readback, runs synchronously on the
     * calling thread, which must own the GL context; only bitmap building, flipping and the file
     * write move to a new thread, which reports through the callback.
     */
    public static void SaveAsTextureIDPNGAsync(int texture_id, int width, int height,
                                               String filename, boolean flipY,
                                               SaveAsPNGAsyncCallback callback) {
        final ByteBuffer pixelBuf = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);

        if (mOffscreenBuffer == -1) {
            createBackBuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenBuffer);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture_id, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
                LogError("GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
            }
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
                LogError("GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT");
            }
            LogError("FRAMEBUFFER ERROR:" + status);
        }

        pixelBuf.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                pixelBuf);

        pixelBuf.rewind();

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);                 // Unbind texture

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);            // Unbind framebuffer

        // From here on, only this thread uses pixelBuf.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                FileOutputStream os;

                // Same vertical flip as SaveTextureIDAsPNG, done off the GL thread.
                if (flipY) {
                    Bitmap bitmap_tmp =
                            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap_tmp.copyPixelsFromBuffer(pixelBuf);
                    Matrix matrix = new Matrix();
                    matrix.preScale(1.0f, -1.0f);
                    bitmap =
                            Bitmap.createBitmap(bitmap_tmp, 0, 0, bitmap_tmp.getWidth(),
                                    bitmap_tmp.getHeight(), matrix, true);
                    bitmap_tmp.recycle();
                } else {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(pixelBuf);
                }

                try {
                    os = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    bitmap.recycle();
                    callback.failure("Could not create file");
                    return;
                }
                Log("Compressing Image file: " + filename);
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                Log("Compressed");
                try {
                    os.close();
                } catch (IOException e) {
                    bitmap.recycle();
                    callback.failure("Could not close file");
                    return;
                }
                bitmap.recycle();
                // Success is reported only after the stream has closed, so the file is complete
                // when the callback receives its name.
                if (compressed) {
                    callback.success(filename);
                } else {
                    callback.failure("Could not write file");
                }
            }
        });
        thread.start();
    }
}
