/*
 * Records Unity-rendered OpenGL textures into video files on Android and hands finished videos to
 * an audio muxer. The constructor builds the capture object with a progress listener, a full-frame
 * texture drawer and a shared GL context, then publishes itself as the static instance.
 * initCapturing configures the encoder and creates an unstarted EncodeThread. startCapturing
 * starts the capture on a helper thread, and the listener's onMediaStart then starts that
 * EncodeThread. captureFrame feeds texture ids to the EncodeThread, and stopCapturing asks it to
 * stop. Any caught exception sets didError, after which most public methods return without doing
 * anything.
 */
package com.syvenia.androidvideorecording;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.android.graphics.FullFrameTexture;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class AndroidVideoCapture {

    /**
     * Set by the constructor only; the encode viewport uses videoWidth and videoHeight from
     * initCapturing instead.
     */
    private int width = 0;
    private int height = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoFrameRate = 0;
    private long nextCaptureTime = 0;
    private long startTime = 0;
    private VideoCapture videoCapture;
    private SharedContext sharedContext = null;
    private EncodeThread encodeThread = null;
    private boolean finalizeFrame = false;
    /**
     * Becomes true only when the listener reports the media start, not when startCapturing is
     * called; stopCapturing clears it.
     */
    private boolean isRunning = false;
    /**
     * Once set, it stays set: only the constructor clears it, and every public method except
     * isRunning and didError checks it first.
     */
    private boolean didError = false;

    /**
     * Static, so each new instance replaces the drawer used by every EncodeThread.
     */
    private static FullFrameTexture texture;

    /**
     * Assigned only when the constructor reaches its last step, so it stays null, or keeps an
     * older instance, if construction throws.
     */
    private static AndroidVideoCapture instance = null;

    public static AndroidVideoCapture getInstance() {
        return instance;
    }

    private static final String className = "AndroidVideoCapture";

    /**
     * Sends the message to the Unity object "Logger" with the class name prefixed, e.g.
     * "AndroidVideoCapture:--- stopCapturing"; the two methods below do the same through different
     * Unity methods.
     */
    static void Log( String logMessage ){
        UnityPlayer.UnitySendMessage("Logger", "ExternalLog", className+":"+logMessage);
    }

    static void LogWarning( String logMessage ){
        UnityPlayer.UnitySendMessage("Logger", "ExternalLogWarning", className+":"+logMessage);
    }

    static void LogError( String logMessage ){
        UnityPlayer.UnitySendMessage("Logger", "ExternalLogError", className+":"+logMessage);
    }

    /**
     * Ends with a separator so that callers can append a file name directly.
     */
    public static String getDirectoryDCIM() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + File.separator;
    }

    public AndroidVideoCapture(Context context, int width, int height) {
        didError = false;
        try {
            videoCapture = new VideoCapture(context, progressListener);
            this.width = width;
            this.height = height;
            texture = new FullFrameTexture();
            sharedContext = new SharedContext();
            instance = this;
        } catch (Exception e) {
            LogError("AndroidVideoCapture Exception:" + e.toString() );
            didError=true;
        }
    }

    /**
     * Only onMediaStart acts; it is the point where frames begin to be encoded.
     */
    private IProgressListener progressListener = new IProgressListener() {

        @Override
        public void onMediaStart() {
            startTime = System.nanoTime();
            nextCaptureTime = 0;
            // Needs initCapturing to have created encodeThread, and a Java Thread can be started
            // only once, so each session needs a fresh initCapturing.
            encodeThread.start();
            isRunning = true;
        }

        @Override
        public void onMediaProgress(float progress) {}

        @Override
        public void onMediaDone() {}

        @Override
        public void onMediaPause() {}

        @Override
        public void onMediaStop() {}

        @Override
        public void onError(Exception exception) {
            // do nothing
        }
    };

    public void initCapturing(int width, int height, int frameRate, int bitRate) {
        if (!didError) {
            try {
                Log("--- initCapturing: " + width + "x" + height + ", " + frameRate + ", " + bitRate);
                videoFrameRate = frameRate;
                VideoCapture.init(width, height, frameRate, bitRate);
                videoWidth = width;
                videoHeight = height;
                // Replaces any previous thread; captureFrame and stopCapturing then reach only
                // this new one.
                encodeThread = new EncodeThread(sharedContext);
            } catch (Exception e) {
                LogError("AndroidVideoCapture Exception:" + e.toString());
                didError = true;
            }
        }
    }

    /**
     * Returns at once; the wait for a previous session and the start run on a new thread so the
     * caller is not blocked by the polling loop.
     */
    public void startCapturing(final String videoPath) {
        if (!didError) {
            try {
                if (videoCapture != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Only when a session is still started and the current encode thread
                            // has not finished: request a stop, then poll every 10 ms until the
                            // capture reports it is no longer started.
                            if (videoCapture.isStarted() && !encodeThread.hasFinished()) {
                                encodeThread.queryStop();
                                while (videoCapture.isStarted()) {
                                    try {
                                        sleep(10);
                                    } catch (InterruptedException e) {
                                        // do nothing
                                    }
                                }
                            }
                            Log("--- startCapturing");
                            // The lock keeps the start from overlapping a frame draw or a stop on
                            // the encode thread.
                            synchronized (videoCapture) {
                                try {
                                    videoCapture.start(videoPath);
                                } catch (IOException e) {
                                    LogError("--- startCapturing error");
                                }
                            }
                        }
                    }.start();
                }
            } catch (Exception e) {
                LogError("AndroidVideoCapture Exception:" + e.toString());
                didError = true;
            }
        }
    }

    /**
     * Calling this before initCapturing throws a NullPointerException inside the try, which sets
     * didError.
     */
    public void captureFrame(int textureID) {
        if( !didError) {
            try {
                // Only the latest id is kept. If ids 5 and 6 are pushed before the loop sees the
                // flag, only 6 is drawn.
                encodeThread.pushFrame(textureID);
            } catch (Exception e) {
                LogError("AndroidVideoCapture Exception:" + e.toString());
                didError=true;
            }
        }
    }

    /**
     * Does not wait. The actual videoCapture.stop runs on the encode thread after any frame it is
     * currently drawing.
     */
    public void stopCapturing() {
        if( !didError ) {
            try {
                Log("--- stopCapturing");
                isRunning = false;
                if (finalizeFrame) {
                    finalizeFrame = false;
                }

                encodeThread.queryStop();
            } catch (Exception e) {
                LogError("AndroidVideoCapture Exception:" + e.toString());
                didError = true;
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean didError() {
        return didError;
    }

    /**
     * Returns false if didError is set or the delete fails; an exception here is logged but does
     * not set didError.
     */
    public boolean DeleteFile( String filename ) {
        boolean didDelete = false;
        if( !didError ) {
            try {
                File file = new File(filename);
                didDelete = file.delete();
            } catch (Exception e) {
                LogError("AndroidVideoCapture Exception:" + e.toString());
            }
        }
        return didDelete;
    }

    public void MuxAudioVideo(String VideoFilename, String AudioFilename, String OutputFilename )
    {
        if( didError )
            return;
        try
        {
            // The audio name is passed before the video name, which is the reverse of this
            // method's own parameter order.
            AudioVideoMuxer.Mux(encodeThread, AudioFilename, VideoFilename, OutputFilename );
        } catch (Exception e) {
            LogError("AndroidVideoCapture Exception:" + e.toString());
            didError = true;
        }
    }

    public void MuxAudioVideo(String VideoFilename, String Audio1Filename, float AudioVol1, String Audio2Filename, float AudioVol2, String OutputFilename )
    {
        if( didError )
            return;
        try
        {
            AudioVideoMuxer.Mux(encodeThread, Audio1Filename, AudioVol1, Audio2Filename, AudioVol2, VideoFilename, OutputFilename );
        } catch (Exception e) {
            LogError("AndroidVideoCapture Exception:" + e.toString());
            didError = true;
        }
    }

    public void AddMuxingCallback(String ObjectName, String SuccessMethodName, String FailMethodName )
    {
        if( didError )
            return;
        try
        {
            // A failure is only logged; unlike muxing, it leaves didError unchanged.
            AudioVideoMuxer.AddCallback(ObjectName, SuccessMethodName, FailMethodName);
        }
        catch (Exception e) {
            LogError("AndroidVideoCapture Exception:" + e.toString());
        }
    }

    /**
     * Busy-polls volatile flags that are set from other threads. textureID is written before the
     * volatile newFrameIsAvailable, so a reader that sees the flag as true also sees that id.
     */
    public class EncodeThread extends Thread {
        private static final String TAG = "Quiver";

        private volatile boolean isStopped = false;

        private SharedContext sharedContext;

        private int textureID;

        private volatile boolean newFrameIsAvailable = false;

        private volatile boolean finished = false;

        EncodeThread(SharedContext sharedContext) {
            this.sharedContext = sharedContext;
            finished = false;
        }

        @Override
        public void run() {

            // Spins without sleeping while no frame is pending.
            while (!isStopped) {
                if( newFrameIsAvailable ) {
                    synchronized( videoCapture )
                    {
                        // Cleared before drawing, so a frame pushed during the draw is drawn next.
                        newFrameIsAvailable = false;
                        sharedContext.makeCurrent();
                        videoCapture.beginCaptureFrame();
                        GLES20.glViewport(0, 0, videoWidth, videoHeight);
                        texture.draw(textureID);
                        videoCapture.endCaptureFrame();
                        sharedContext.doneCurrent();
                    }
                }
            }

            // Cleared after the loop ends, so queryStop only ends the run that is active when it
            // is called.
            isStopped = false;
            synchronized( videoCapture )
            {
                videoCapture.stop();
            }
            // Set only after videoCapture.stop returns; startCapturing reads it to decide whether
            // it must wait for a running session.
            finished = true;
        }

        public void queryStop() {
            isStopped = true;
        }

        public void pushFrame( int textureID )
        {
            this.textureID = textureID;
            newFrameIsAvailable = true;
        }

        public boolean hasFinished()
        {
            return finished;
        }
    }
}
