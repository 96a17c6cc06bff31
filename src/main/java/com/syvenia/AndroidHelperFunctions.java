/*
 * Static helpers that Unity code calls to reach Android features: public picture folders, the
 * gallery app, viewing a PDF, sending email, and saving pixels as PNG files. Log text goes back to
 * a Unity GameObject named Logger through UnitySendMessage. The two texture savers share one
 * lazily created framebuffer. They attach the texture to it, read its pixels on the calling
 * thread, then detach it and bind the default framebuffer before encoding. The async savers write
 * the file on a new thread and report through SaveAsPNGAsyncCallback.
 */
package com.syvenia;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class AndroidHelperFunctions {
    /**
     * Prefix put before every log message, followed by a colon.
     */
    private static final String className = "AndroidHelperFunctions";

    /**
     * Each logger picks the Logger object's method by severity, so Unity sees text such as
     * "AndroidHelperFunctions:Compressed".
     */
    static void Log(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLog", className + ":" + str); }
    static void LogWarning(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLogWarning", className + ":" + str); }
    static void LogError(String str) { UnityPlayer.UnitySendMessage( "Logger", "ExternalLogError", className + ":" + str); }


    /**
     * Creates the shared Pictures folder if needed; the mkdirs result is ignored, so the path
     * comes back even when creation failed.
     */
    public static String GetPicturesPath() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        file.mkdirs();
        return file.getPath();
    }

    /**
     * Same as GetPicturesPath, but for the shared camera (DCIM) folder.
     */
    public static String GetDCIMPath() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        file.mkdirs();
        return file.getPath();
    }

    public static void OpenGallery() {
        // Selector intent for the main activity of whichever app handles the gallery category; an
        // ActivityNotFoundException from startActivity reaches the caller.
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void AddToGallery(String toBeScannedPath)
    {
        // The scan runs asynchronously and lets galleries list the file; its completion only
        // writes a log line.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{toBeScannedPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log("Finished scanning " + path + " New row: " + uri);
            }
        });
    }

    /**
     * Returns false only when no installed app can view PDFs; other failures throw.
     */
    public static boolean OpenPDF(String filename)
    {
        boolean result = true;
        File file = new File(filename);

        // getUriForFile needs a provider declared under this authority (package name plus
        // ".quiverfileprovider") whose paths cover the file, or it throws
        // IllegalArgumentException.
        Uri pdfURI = FileProvider.getUriForFile(
                UnityPlayer.currentActivity,
                UnityPlayer.currentActivity.getApplicationContext().getPackageName() + ".quiverfileprovider",
                file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfURI, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the viewer read access to the content URI, since it cannot open the app's file
        // path directly.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex)
        {
            result = false;
        }

        return result;
    }

    public static boolean SendEmail(String emailTo, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Each part is percent-encoded so characters like '&' or '?' in the subject or body do not
        // break the query; subject "A&B" becomes "A%26B".
        intent.setData(Uri.parse("mailto:" + Uri.encode(emailTo) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));

        boolean result = true;

        try {
            // The chooser lets the user pick a mail app; false means the launch threw
            // ActivityNotFoundException.
            UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, "Send email via :"));
        } catch (ActivityNotFoundException ex)
        {
            result = false;
        }

        return result;
    }

    public static boolean SendEmail(String emailTo, String subject, String body, String filePath){
        File file = new File(filePath);

        Uri fileURI = FileProvider.getUriForFile(
                        UnityPlayer.currentActivity,
                        UnityPlayer.currentActivity.getApplicationContext().getPackageName() + ".quiverfileprovider",
                        file);

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Sends the file as EXTRA_STREAM through the same provider authority as OpenPDF;
        // message/rfc822 limits handlers to email-style apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        // A read grant flag covers URIs in the intent's data and clip data, not plain extras, so
        // the copy below lets the chosen app read the attachment.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The attachment URI is also passed as clip data
        emailIntent.setClipData(ClipData.newUri(UnityPlayer.currentActivity.getContentResolver(), file.getName(), fileURI));

        boolean result = true;

        try {
            UnityPlayer.currentActivity.startActivity(Intent.createChooser(emailIntent, "Send email via :"));
        } catch (ActivityNotFoundException ex) {
            result = false;
        }

        return result;
    }

    /**
     * Framebuffer name shared by both texture savers; -1 means it has not been created yet, and
     * nothing here deletes it once made.
     */
    static int mOffscreenBuffer = -1;

    /**
     * Must run on the thread that holds the GL context. Binding the generated name is what creates
     * the framebuffer object. A GL error is only logged and the name is stored anyway, then the
     * default framebuffer is bound again.
     */
    static void createBackBuffer() {
        IntBuffer frameBuffer = IntBuffer.allocate(1);
        GLES20.glGenFramebuffers(1, frameBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.get(0));
        int gerr = GLES20.glGetError();
        if (gerr != GLES20.GL_NO_ERROR) {
            LogError("Create Back Buffer Failed: " + gerr);
        }
        mOffscreenBuffer = frameBuffer.get(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Needs the calling thread to own the GL context, since it attaches the texture to the
     * offscreen framebuffer and reads it back with glReadPixels. The buffer holds 4 bytes per
     * pixel: 512x256 needs 524288 bytes.
     */
    public static boolean SaveTextureIDAsPNG(int textureID, int width, int height, String filename, boolean flipY) {
        ByteBuffer pixelBuf = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);

        if (mOffscreenBuffer == -1) {
            createBackBuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenBuffer);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureID, 0);

        // An incomplete framebuffer is only logged; the method still reads and saves.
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
        // glReadPixels fills the buffer from position 0, and the second rewind makes
        // copyPixelsFromBuffer start there too.
        pixelBuf.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);

        pixelBuf.rewind();

        // Detaching the texture and binding 0 leaves the default framebuffer bound, not whatever
        // the caller had bound before.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        Bitmap bmp;
        // glReadPixels returns the bottom row first, so flipY mirrors with scale (1, -1) to get a
        // top-down image; the intermediate bitmap is recycled once the flipped copy exists.
        if (flipY) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuf);
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);

            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
        } else {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(pixelBuf);
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            bmp.recycle();
            return false;
        }

        Log("Compressing Image file: " + filename);
        // PNG is lossless, so the quality argument of 0 is ignored.
        boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
        Log("Compressed");

        try {
            out.close();
        } catch (IOException e) {
            bmp.recycle();
            return false;
        }

        bmp.recycle();

        // True only when compress succeeded and the stream closed without an IOException; every
        // early return recycles the bitmap first.
        return compressed;
    }

    public static boolean SaveAsPNG(int[] bitmapdata, int width, int height, String filename) {
        // Expects packed ARGB ints, one per pixel and row by row from the top, so bitmapdata needs
        // at least width*height entries; no flip is applied.
        Bitmap bmp = Bitmap.createBitmap(bitmapdata, width, height, Bitmap.Config.ARGB_8888);

        FileOutputStream out;
        try {
            out = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            bmp.recycle();
            return false;
        }

        Log("Compressing Image file: " + filename);
        boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
        Log("Compressed");

        try {
            out.close();
        } catch (IOException e) {
            bmp.recycle();
            return false;
        }

        bmp.recycle();

        return compressed;
    }

    /**
     * Same steps as SaveAsPNG on a new thread, and the call returns at once. The array is read
     * only when the thread runs, so the caller must not change it before the callback. Exactly one
     * callback method then runs on that background thread.
     */
    public static void SaveAsPNGAsync(final int[] bitmapdata, final int width, final int height, final String filename, final SaveAsPNGAsyncCallback callback) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = Bitmap.createBitmap(bitmapdata, width, height, Bitmap.Config.ARGB_8888);
                FileOutputStream out;
                try {
                    out = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    bmp.recycle();
                    callback.failure("Could not create file");
                    return;
                }
                Log("Compressing Image file: " + filename);
                boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                Log("Compressed");

                try {
                    out.close();
                } catch (IOException e) {
                    bmp.recycle();
                    callback.failure("Could not close file");
                    return;
                }

                bmp.recycle();
                // The file is closed before the outcome is reported, so a false compress is
                // reported as "Could not write file".
                if (compressed) {
                    callback.success(filename);
                } else {
                    callback.failure("Could not write file");
                }
            }
        });

        t.start();
    }

    /**
     * Only the GL readback runs here, on the caller's thread, which must hold the GL context.
     * Building the bitmap, flipping it and writing the PNG move to the new thread.
     */
    public static void SaveAsTextureIDPNGAsync(final int textureID, final int width, final int height, final String filename, final boolean flipY, final SaveAsPNGAsyncCallback callback) {

        final ByteBuffer pixelBuf = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);

        if (mOffscreenBuffer == -1) {
            createBackBuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenBuffer);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureID, 0);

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
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);

        pixelBuf.rewind();

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);


        // Nothing else touches pixelBuf after the readback, so the worker uses it without a copy.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Bitmap bmp;
                if (flipY) {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(pixelBuf);
                    Matrix matrix = new Matrix();
                    matrix.preScale(1.0f, -1.0f);
                    bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                } else {
                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(pixelBuf);
                }

                FileOutputStream out;
                try {
                    out = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    bmp.recycle();
                    callback.failure("Could not create file");
                    return;
                }
                Log("Compressing Image file: " + filename);
                boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                Log("Compressed");

                try {
                    out.close();
                } catch (IOException e) {
                    bmp.recycle();
                    callback.failure("Could not close file");
                    return;
                }

                bmp.recycle();
                if (compressed) {
                    callback.success(filename);
                } else {
                    callback.failure("Could not write file");
                }
            }
        });
        t.start();
    }
}
