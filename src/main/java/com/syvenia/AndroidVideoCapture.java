/*
 * Bridges a Unity game to Android video recording and forwards all logging to a Unity object named
 * Logger. Calls must come in order: Initialize builds the capture, texture and shared GL context;
 * initCapturing sets the size, rate and bitrate and creates an encode thread; startCapturing opens
 * the output. The listener's onMediaStart then starts the encode thread. captureFrame only records
 * a texture id, which the encode thread draws into the capture under the videoCapture lock with
 * the shared context current. stopCapturing asks the thread to end, and the thread then stops the
 * capture itself; muxing and callbacks are handed to AudioVideoMuxer.
 */
package com.syvenia;

import android.content.Context;
import android.opengl.GLES20;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.m4m.IProgressListener;
import org.m4m.android.graphics.FullFrameTexture;

public class AndroidVideoCapture {

    /**
     * Prefix put before every log message this class sends.
     */
    private static final String className = "AndroidVideoCapture";

    private VideoCapture videoCapture;
    /**
     * Width and height are zero until initCapturing succeeds, and the encode thread uses them as
     * its viewport.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoFrameRate = 0;
    /**
     * Static, so each Initialize replaces the texture that any encode thread draws with.
     */
    private static FullFrameTexture texture;

    private SharedContext sharedContext = null;
    private EncodeThread encodeThread = null;
    /**
     * Set true by onMediaStart, and false by onMediaDone, onMediaStop and stopCapturing.
     */
    private boolean isRunning = false;

    /**
     * Assigned only when Initialize succeeds, so getInstance returns null before that.
     */
    private static AndroidVideoCapture instance = null;

    /**
     * Messages are sent as "className:message", so Log("AndroidVideoCapture", "x") calls
     * ExternalLog on Logger with "AndroidVideoCapture:x".
     */
    public static void Log(String _className, String logMessage)
    {
        UnityPlayer.UnitySendMessage("Logger", "ExternalLog", _className + ":"+  logMessage);
    }
    public static void LogWarning(String _className, String logMessage)
    {
        UnityPlayer.UnitySendMessage("Logger", "ExternalLogWarning", _className + ":"+  logMessage);
    }
    public static void LogError(String _className, String logMessage)
    {
        UnityPlayer.UnitySendMessage("Logger", "ExternalLogError", _className + ":"+  logMessage);
    }
    /**
     * If printing the stack trace fails, that failure is swallowed and the placeholder text is
     * sent instead of the trace.
     */
    public static void LogError(String _className, String logMessage, Exception e)
    {
        String data = "Could not retrieve stack trace";
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Autoflush is on, so the printed trace is in the buffer before it is read.
            PrintStream ps = new PrintStream(baos, true, "UTF-8");
            e.printStackTrace(ps);
            data = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        catch(Exception ee){
        }
        UnityPlayer.UnitySendMessage("Logger", "ExternalLogError", _className + ":"+  logMessage + "\n" + data);
    }

    /**
     * Inner class, so the loop reads videoCapture, videoWidth, videoHeight and texture from the
     * enclosing instance.
     */
    public class EncodeThread extends Thread {

        private volatile boolean isStopped = false;
        private volatile boolean newFrameIsAvailable = false;
        /**
         * Not volatile: pushFrame writes it before the volatile flag, so once the loop sees the
         * flag true it also sees this id.
         */
        private int textureID;
        private volatile boolean finished = false;
        private SharedContext sharedContext;

        EncodeThread(SharedContext sharedContext) {
            this.sharedContext = sharedContext;
            finished = false;
        }

        @Override
        public void run() {
            // Polls with no wait, looping again at once while no frame is pending, until queryStop
            // sets the flag.
            while (!isStopped) {
                if (!newFrameIsAvailable)
                    continue;

                // The same lock guards the final stop below, so stop cannot run while a frame is
                // being drawn.
                synchronized (videoCapture) {
                    // Cleared before drawing, so a frame pushed during the draw is drawn next.
                    newFrameIsAvailable = false;
                    // The shared context must be current for the GL calls and is released once the
                    // frame ends.
                    sharedContext.makeCurrent();
                    videoCapture.beginCaptureFrame();
                    // The viewport matches the size from initCapturing so the full-frame texture
                    // fills the encoded frame.
                    GLES20.glViewport(0, 0, videoWidth, videoHeight);

                    texture.draw(textureID);

                    videoCapture.endCaptureFrame();
                    sharedContext.doneCurrent();
                }
            }
            isStopped = false;

            // The capture is stopped on this thread after the last frame, not by stopCapturing.
            synchronized (videoCapture) {
                videoCapture.stop();
            }

            // Set only after stop returns; startCapturing uses it to decide whether to ask the
            // thread to stop or to stop the capture directly.
            finished = true;
        }

        public void queryStop() {
            isStopped = true;
        }

        /**
         * Only the latest id is kept: if ids 5 and 6 are pushed before the loop reads, only 6 is
         * drawn.
         */
        public void pushFrame(int textureID) {
            this.textureID = textureID;
            newFrameIsAvailable = true;
        }

        public boolean hasFinished() {
            return finished;
        }
    }

    private IProgressListener progressListener = new IProgressListener() {
        @Override
        public void onMediaStart() {
            // The encode thread is started here, once media has started, so no frame is drawn
            // before the capture begins.
            encodeThread.start();
            isRunning = true;
        }

        @Override
        public void onMediaProgress(float progress) {
        }

        @Override
        public void onMediaDone() {
            isRunning = false;
        }

        @Override
        public void onMediaPause() {
        }

        @Override
        public void onMediaStop() {
            isRunning = false;
        }

        @Override
        public void onError(Exception exception) {
            LogError(className, "progressListener - " + exception.toString(), exception);
        }
    };

    /**
     * Any exception is logged and returns false, and instance is then left unchanged.
     */
    public boolean Initialize(Context context){
        try {
            videoCapture = new VideoCapture(context, progressListener);
            texture = new FullFrameTexture();
            sharedContext = new SharedContext();
            instance = this;
            return true;
        }  catch (Exception e) {
            LogError(className, "Initialize Exception:" + e.toString(), e);
            return false;
        }
    }

    public static AndroidVideoCapture getInstance()
    {
        return instance;
    }

    /**
     * Width and height are stored only after VideoCapture.init succeeds; the new thread is created
     * but not started.
     */
    public boolean initCapturing(int w, int h, int fps, int bitRate){
        try {
            Log(className, "initCapturing: " + w + "x" + h + ", " + fps + ", " + bitRate);
            videoFrameRate = fps;
            VideoCapture.init(w, h, fps, bitRate);
            videoWidth = w;
            videoHeight = h;
            encodeThread = new EncodeThread(sharedContext);
            return true;
        }  catch (Exception e) {
            LogError(className, "initCapturing Exception:" + e.toString(), e);
        }
        return false;
    }

    /**
     * Returns true only when a capture that was not started starts successfully. If the capture is
     * still started, it tries to stop it and returns false, so the caller must call again: a first
     * call during a running session asks the thread to stop, and a later call then starts.
     */
    public boolean startCapturing(String outputPath) {
        boolean result = false;
        try
        {
            if (videoCapture != null) {
                if (videoCapture.isStarted()) {
                    LogError(className, "startCapturing error: Video Capture is still running. Trying to stop");
                    // A running thread stops the capture itself when it exits, so it is only asked
                    // to stop here.
                    if (!encodeThread.hasFinished())
                    {
                        encodeThread.queryStop();
                    }
                    else {
                        videoCapture.stop();
                    }
                } else {
                    try {
                        videoCapture.start(outputPath);
                        result = true;
                    } catch (IOException ex) {
                        LogError(className, "startCapturing error: " + ex.toString(), ex);
                    }
                }
            }
        } catch (Exception e) {
            LogError(className, "startCapturing Exception:" + e.toString(), e);
        }
        return result;
    }

    /**
     * Returns true as soon as the id is stored, whether or not the thread is drawing. Called
     * before initCapturing, it hits a null thread and returns false.
     */
    public boolean captureFrame(int textureID)
    {
        try
        {
            encodeThread.pushFrame(textureID);
            return true;
        } catch (Exception e) {
            LogError(className, "captureFrame Exception:" + e.toString(), e);
            return false;
        }
    }

    public boolean stopCapturing() {
        try
        {
            Log(className, "stopCapturing");
            // isRunning drops at once, but the capture stops later on the encode thread.
            isRunning = false;
            encodeThread.queryStop();
            return true;
        } catch (Exception e) {
            LogError(className, "stopCapturing Exception:" + e.toString(), e);
            return false;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns false when the file is not deleted or deletion throws.
     */
    public boolean DeleteFile(String filename) {
        boolean deleted = false;
        try
        {
            File file = new File(filename);
            deleted = file.delete();
        } catch (Exception e) {
            LogError(className, "DeleteFile Exception:" + e.toString(), e);
        }
        return deleted;
    }

    public boolean MuxAudioVideo(String VideoFilename, String AudioFilename, String OutputFilename, int sampling_rate, int number_channels, int bytesPerSample)
    {
        try
        {
            // The audio file is passed before the video file, and the encode thread is handed to
            // the muxer.
            AudioVideoMuxer.Mux(encodeThread, AudioFilename, VideoFilename, OutputFilename, sampling_rate, number_channels, bytesPerSample);
            return true;
        } catch (Exception e) {
            LogError(className, "MuxAudioVideo Exception:" + e.toString(), e);
            return false;
        }
    }
    public boolean MuxAudioVideo(String VideoFilename, String Audio1Filename, float AudioVol1, String Audio2Filename, float AudioVol2, String OutputFilename, int sampling_rate, int number_channels, int bytesPerSample) {
        try
        {
            // The variant for two audio tracks, each with its own volume.
            AudioVideoMuxer.Mux(encodeThread, Audio1Filename, AudioVol1, Audio2Filename, AudioVol2, VideoFilename, OutputFilename, sampling_rate, number_channels, bytesPerSample);
            return true;
        } catch (Exception e) {
            LogError(className, "MuxAudioVideo Exception:" + e.toString(), e);
            return false;
        }
    }

    public boolean AddMuxingCallback(String ObjectName, String SuccessMethodName, String FailMethodName)
    {
        try
        {
            // Registers the Unity object and method names that the muxer reports success or
            // failure to.
            AudioVideoMuxer.AddCallback(ObjectName, SuccessMethodName, FailMethodName);
            return true;
        } catch (Exception e) {
            LogError(className, "AddMuxingCallback Exception:" + e.toString(), e);
            return false;
        }
    }

}
