/*
 * Encodes RGBA video frames and float PCM audio with Android MediaCodec encoders and passes every
 * encoded buffer to a MediaWriter. Video takes one of two input paths. On the GPU path, frames are
 * posted to a dedicated GL thread that draws onto the encoder's input Surface. On the CPU path,
 * RGBA is converted to planar YUV in the codec's input Image while holding videoCodecLock. A GL
 * failure starts one background reconfiguration: it stops the video flusher, tears down GL,
 * rebuilds the encoder from the cfg* fields for YUV input, and restarts the flusher. start must
 * run before frames or samples are committed; finishWriting queues end-of-stream, and each flusher
 * that sees the EOS flag stops and releases its codec and calls the writer's finishWriting.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cfg* values stored by updateVideoConfig are the only settings the CPU rebuild uses, so they
 * must describe the encoder before a GPU fallback can happen.
 */
public abstract class HardwareRecorder implements MediaRecorder {
    private static final String TAG = "Silver Tau - NSR";
    // 如果最终预览上下颠倒，置为 true
    private static final boolean FLIP_VERTICAL = true;

    /**
     * Guards videoCodec on the CPU input path, on the EOS buffer and during the encoder swap in
     * the reconfigure thread; the GPU path and the flusher read videoCodec without it.
     */
    private final Object videoCodecLock = new Object();

    // 强制插 I 帧间隔（秒）
    private static final int FORCE_IDR_SEC = 2;
    /**
     * The reconfigure thread replaces videoCodec and leaves it null between releasing the old
     * encoder and starting the new one, so CPU-path users check for null.
     */
    protected MediaCodec videoCodec, audioCodec;
    protected String cfgMime;               // e.g., MediaFormat.MIMETYPE_VIDEO_AVC
    protected int cfgWidth, cfgHeight;      // encode size
    protected float cfgFps;
    protected int cfgBitrate;               // bps
    protected int cfgIFrameSec;             // I-frame interval seconds
    protected int cfgProfile;               // e.g., MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
    protected int cfgLevel;                 // e.g., MediaCodecInfo.CodecProfileLevel.AVCLevel42
    private MediaWriter mediaWriter;
    private Callback completionHandler;
    private Thread videoThread;
    private Thread audioThread;
    /**
     * Reset to 0 when the flusher starts, so the first output with a PTS of 2 s or more triggers a
     * request.
     */
    private long lastSyncUs = 0L;

    // GPU (Surface) 输入路径
    private volatile boolean useSurfaceInput = false;
    private EglRenderThread glThread = null;
    private Surface codecInputSurface = null;

    /**
     * Only stores values without checking them; asyncReconfigureVideoToCpu reads them to rebuild
     * the encoder.
     */
    protected void updateVideoConfig(String mime, int width, int height, float fps, int bitrate,
                                     int iFrameSec, int profile, int level) {
        this.cfgMime = mime;
        this.cfgWidth = width;
        this.cfgHeight = height;
        this.cfgFps = fps;
        this.cfgBitrate = bitrate;
        this.cfgIFrameSec = iFrameSec;
        this.cfgProfile = profile;
        this.cfgLevel = level;
    }

    /**
     * Returns the target width of the video frames.
     */
    @Override
    public int frameWidth() {
        return cfgWidth;
    }

    /**
     * Returns the target height of the video frames.
     */
    @Override
    public int frameHeight() {
        return cfgHeight;
    }

    /**
     * Returns true as soon as the GL thread is running, before GL init has finished; an init
     * failure surfaces later through draw's error callback. The catch only covers failures while
     * creating or starting the thread.
     */
    protected boolean enableSurfaceInput(Surface surface, int encWidth, int encHeight, float fps) {
        try {
            glThread = new EglRenderThread(surface, encWidth, encHeight);
            glThread.start();
            // 不等待初始化完成：GL 未就绪前 draw() 会直接丢帧
            codecInputSurface = surface;
            useSurfaceInput = true;
            Log.v(TAG, "GPU Input: Done!");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "GPU Input failed, fallback to CPU", t);
            disableSurfaceInput();
            return false;
        }
    }

    /**
     * The flag is cleared first so commitFrame stops taking the GPU path. glThread is nulled
     * before shutdown so a concurrent commitFrame sees null rather than a thread that is shutting
     * down.
     */
    protected void disableSurfaceInput() {
        useSurfaceInput = false;
        EglRenderThread t = glThread;
        glThread = null;
        if (t != null) t.shutdown();
        codecInputSurface = null;
    }
    // 视频 flusher 循环运行标志
    private volatile boolean encodingRunning = false;

    private void startVideoFlusherThread() {
        // Set before the thread starts so the new loop does not see a false value left from a
        // previous stop and exit at once.
        encodingRunning = true;
        videoThread = new Thread(videoCodecFlusher, getClass().getSimpleName() + " Video Encoding Thread");
        videoThread.start();
    }

    private void startAudioFlusherThread() {
        audioThread = new Thread(audioCodecFlusher, getClass().getSimpleName() + " Audio Encoding Thread");
        audioThread.start();
    }

    /**
     * Commits a frame to be encoded.
     * The frame must be an RGBA buffer of width × height × 4 bytes.
     */
    @Override
    public void commitFrame(ByteBuffer rgbaFrame, long presentationTimeNs) {
        // While the encoder is being rebuilt there is no codec to feed, so frames are dropped
        // rather than queued.
        if (switchingToCpu.get()) return; // 重配期间，直接丢帧

        if (useSurfaceInput) {
            // GPU 路径
            EglRenderThread t = glThread;
            if (t == null) return;
            // Drops the frame without error while GL is not ready. The error callback runs on the
            // GL thread, or on this one when GL init failed.
            t.draw(rgbaFrame, frameWidth(), frameHeight(), true, presentationTimeNs,
                    fatal -> {
                        Log.e(TAG, "GPU draw failed -> switch to CPU.", fatal);
                        asyncReconfigureVideoToCpu();
                    });
        } else {
            // CPU 路径
            synchronized (videoCodecLock) {
                if (videoCodec == null) return;
                // A timeout of 0 makes this non-blocking; when no input slot is free the frame is
                // dropped.
                int index = videoCodec.dequeueInputBuffer(0);
                if (index < 0) return;

                try {
                    final Image img = videoCodec.getInputImage(index);
                    // An empty buffer is queued to hand the dequeued slot back to the codec
                    // instead of keeping it.
                    if (img == null) {
                        videoCodec.queueInputBuffer(index, 0, 0, presentationTimeNs / 1000, 0);
                        return;
                    }
                    final Image.Plane[] planes = img.getPlanes();
                    // The conversion writes separate Y, U and V planes, so at least three are
                    // needed.
                    if (planes == null || planes.length < 3) {
                        videoCodec.queueInputBuffer(index, 0, 0, presentationTimeNs / 1000, 0);
                        return;
                    }
                    ByteBuffer yBuffer = planes[0].getBuffer();
                    ByteBuffer uBuffer = planes[1].getBuffer();
                    ByteBuffer vBuffer = planes[2].getBuffer();
                    int yRowStride = planes[0].getRowStride();
                    int uRowStride = planes[1].getRowStride();
                    int vRowStride = planes[2].getRowStride();
                    int uPixStride = planes[1].getPixelStride();
                    int w = img.getWidth();
                    int h = img.getHeight();
                    try {
                        rgbaFrame.rewind();
                    } catch (Throwable ignore) {
                    }
                    // Uses the Image's own width and height and assumes the RGBA buffer is tightly
                    // packed at that width.
                    copyRGBAtoI420(rgbaFrame, yBuffer, yRowStride, uBuffer, uRowStride, vBuffer, vRowStride, uPixStride, w, h, FLIP_VERTICAL);
                    // w*h*3/2 is the I420 size, e.g. 1280x720 gives 921600 + 460800 = 1382400
                    // bytes; the PTS is converted from ns to us.
                    videoCodec.queueInputBuffer(index, 0, w * h * 3 / 2, presentationTimeNs / 1000, 0);
                } catch (Throwable cpuErr) {
                    // Any failure still queues an empty buffer so the slot is returned; that frame
                    // is lost.
                    Log.e(TAG, "commitFrame (CPU) failed", cpuErr);
                    try {
                        videoCodec.queueInputBuffer(index, 0, 0, presentationTimeNs / 1000, 0);
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
    }

    /**
     * Commits float PCM samples to be encoded.
     * The samples are clamped to [-1, 1] and written as 16-bit signed integers, in little endian.
     * Samples that do not fit into the codec's input buffer are dropped.
     */
    @Override
    public void commitSamples(float[] pcmSamples, long presentationTimeNs) {
        // A null audioCodec means no audio track, so samples are ignored.
        if (audioCodec == null || pcmSamples == null || pcmSamples.length == 0) return;
        int inIndex = audioCodec.dequeueInputBuffer(0);
        if (inIndex < 0) return;

        ByteBuffer inBuf = audioCodec.getInputBuffer(inIndex);
        if (inBuf == null) {
            // 释放该槽位，避免丢失
            audioCodec.queueInputBuffer(inIndex, 0, 0, presentationTimeNs / 1000, 0);
            return;
        }
        inBuf.clear();
        inBuf.order(ByteOrder.LITTLE_ENDIAN);

        // After clear, remaining equals the buffer's capacity.
        int bytesAvail = inBuf.remaining();
        // For example, a 4096-byte buffer and 3000 samples gives min(3000, 2048) = 2048 samples
        // written, and the other 952 are dropped.
        int samplesToWrite = Math.min(pcmSamples.length, bytesAvail / 2); // 16-bit = 2 bytes/sample

        for (int i = 0; i < samplesToWrite; i++) {
            float x = pcmSamples[i];
            if (x > 1f) x = 1f;
            else if (x < -1f) x = -1f;
            // Scaling truncates toward zero: 0.5 becomes 16383, and -1 becomes -32767, so -32768
            // is never produced.
            short s = (short) (x * Short.MAX_VALUE);
            inBuf.putShort(s);
        }

        // The whole buffer carries the timestamp of its first sample.
        audioCodec.queueInputBuffer(inIndex, 0, samplesToWrite * 2, presentationTimeNs / 1000, 0);
    }

    /**
     * Marks the end of the stream and finishes writing.
     * The recording may not be finished until some time after this method returns.
     */
    @Override
    public void finishWriting(Callback completionHandler) {
        // Stored so that the flushers can pass it to the writer when they reach EOS.
        this.completionHandler = completionHandler;

        // A Surface-input encoder takes EOS through signalEndOfInputStream; a buffer-input encoder
        // takes an empty buffer flagged END_OF_STREAM.
        if (useSurfaceInput) {
            // 对 Surface 输入：发 EOS
            try {
                videoCodec.signalEndOfInputStream();
            } catch (Throwable t) {
                Log.e(TAG, "signalEndOfInputStream failed", t);
            }
        } else {
            // 对 ByteBuffer 输入：放 EOS buffer
            synchronized (videoCodecLock) {
                if (videoCodec != null) {
                    // Non-blocking: if no input slot is free at this moment, no EOS buffer is
                    // queued by this call.
                    int vIndex = videoCodec.dequeueInputBuffer(0);
                    if (vIndex >= 0)
                        videoCodec.queueInputBuffer(vIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        }

        if (audioCodec != null) {
            int aIndex = audioCodec.dequeueInputBuffer(0);
            if (aIndex >= 0)
                audioCodec.queueInputBuffer(aIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        // Waits at most 100 ms, so finishing can continue on the flusher threads after this
        // returns, as the javadoc says.
        if (videoThread != null) {
            try {
                videoThread.join(100);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * True while a rebuild is in progress. It ensures only one rebuild runs, and commitFrame drops
     * frames while it is set.
     */
    private final AtomicBoolean switchingToCpu = new AtomicBoolean(false);

    /**
     * compareAndSet lets only the first error callback start a rebuild; repeated GL errors return
     * here. useSurfaceInput is cleared on the calling thread before the worker starts.
     */
    private void asyncReconfigureVideoToCpu() {
        // 防止并发重配
        if (!switchingToCpu.compareAndSet(false, true)) return;

        // 先切走 GPU 输入，避免主线程/渲染线程继续往一个失效的 surface 画
        useSurfaceInput = false;

        new Thread(() -> {
            Log.w(TAG, "Reconfigure video encoder to CPU [async]...");

            // 1) 停 flusher（GPU 路径下它可能在收输出）
            encodingRunning = false;
            if (videoThread != null) {
                try {
                    videoThread.join(200);
                } catch (InterruptedException ignore) {
                }
            }

            // 2) 收掉 GL，碰 surface 的操作都放在这里
            disableSurfaceInput();

            // 3) 重建视频编码器为 CPU(ByteBuffer 输入) 模式
            synchronized (videoCodecLock) {
                try {
                    if (videoCodec != null) {
                        try {
                            videoCodec.stop();
                        } catch (Throwable ignore) {
                        }
                        try {
                            videoCodec.release();
                        } catch (Throwable ignore) {
                        }
                    }
                } catch (Throwable ignore) {
                }
                videoCodec = null;
            }
            try {
                // COLOR_FormatYUV420Flexible makes getInputImage usable by the CPU path. The
                // format uses CBR, and profile and level are set only when non-zero. The color
                // metadata is BT.709, limited range, SDR.
                MediaCodec newEnc = MediaCodec.createEncoderByType(cfgMime);
                MediaFormat vf = MediaFormat.createVideoFormat(cfgMime, cfgWidth, cfgHeight);
                vf.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                vf.setFloat(MediaFormat.KEY_FRAME_RATE, cfgFps);
                vf.setInteger(MediaFormat.KEY_BIT_RATE, cfgBitrate);
                vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, cfgIFrameSec);
                vf.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                if (cfgProfile != 0)
                    vf.setInteger(MediaFormat.KEY_PROFILE, cfgProfile);
                if (cfgLevel != 0)
                    vf.setInteger(MediaFormat.KEY_LEVEL, cfgLevel);
                vf.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
                vf.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                vf.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                // Configure, start and the sync-frame request happen together under the lock, so
                // the CPU path never gets an encoder that is configured but not started.
                synchronized (videoCodecLock) {  // 仍需保护
                    newEnc.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    videoCodec = newEnc;
                    videoCodec.start();
                    requestSyncFrameSafe();
                }

                // 4) 重启 flusher
                startVideoFlusherThread();
            } catch (Throwable cfgErr) {
                // On failure videoCodec stays null, so the CPU path drops every frame after this.
                Log.e(TAG, "Failed to reconfigure to CPU", cfgErr);
            }
            // Cleared whether or not the rebuild succeeded, so commitFrame stops dropping frames
            // at the entry check.
            switchingToCpu.set(false);
        }, "NSR-Reconfig-CPU").start();

    }

    /**
     * The video encoder is required and the audio encoder is optional. Each codec is started
     * before its sync request and before its flusher begins dequeuing.
     */
    protected final void start(MediaCodec videoEncoder, MediaCodec audioEncoder, MediaWriter mediaWriter) {
        this.videoCodec = videoEncoder;
        this.audioCodec = audioEncoder;
        this.mediaWriter = mediaWriter;
        videoCodec.start();
        requestSyncFrameSafe();
        startVideoFlusherThread();
        if (audioCodec != null) {
            audioCodec.start();
            startAudioFlusherThread();
        }
    }

    /**
     * Asks the encoder for an immediate sync frame and ignores any failure.
     */
    private void requestSyncFrameSafe() {
        try {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoCodec.setParameters(b);
        } catch (Throwable ignore) {
        }
    }

    /**
     * RGBA → I420 with optional vertical flip.
     */
    private static void copyRGBAtoI420(
            ByteBuffer rgba,
            ByteBuffer yPlane, int yRowStride,
            ByteBuffer uPlane, int uRowStride,
            ByteBuffer vPlane, int vRowStride,
            int uPixelStride,
            int width, int height, boolean flipV
    ) {
        // RGBA 行距：按紧凑排列 width*4
        final int rgbaRowStride = width * 4;

        // ---- Y: 全分辨率 ----
        for (int j = 0; j < height; j++) {
            // Source rows are always read top-down and the flip is applied to the destination:
            // with height 720, source row 0 is written to Y row 719.
            int srcRow = j * rgbaRowStride;
            int dstRow = (flipV ? (height - 1 - j) : j) * yRowStride;
            for (int i = 0; i < width; i++) {
                int si = srcRow + (i << 2); // *4
                int r = rgba.get(si) & 0xFF;
                int g = rgba.get(si + 1) & 0xFF;
                int b = rgba.get(si + 2) & 0xFF;
                // BT.601 近似
                int yv = (int) (0.257f * r + 0.504f * g + 0.098f * b + 16f);
                if (yv < 0) yv = 0;
                else if (yv > 255) yv = 255;
                // Absolute put leaves the plane buffer's position unchanged.
                yPlane.put(dstRow + i, (byte) yv);
            }
        }

        // ---- U/V: 2×2 下采样 ----
        for (int j = 0; j < height; j += 2) {
            int row0 = j * rgbaRowStride;
            // With an odd height the last row has no partner and reuses itself: height 721, j=720
            // gives row1 = row0.
            int row1 = ((j + 1 < height) ? (j + 1) * rgbaRowStride : row0);
            // Flipped chroma rows map each source pair to one row: height 720, j=0 gives 719/2 =
            // 359 and j=2 gives 717/2 = 358.
            int dstRow = (flipV ? (height - 1 - j) : j) / 2;
            int uRow = dstRow * uRowStride;
            int vRow = dstRow * vRowStride;

            for (int i = 0; i < width; i += 2) {
                int s0 = row0 + (i << 2);
                // With an odd width the last column duplicates itself in place of a right
                // neighbour.
                int s1 = row0 + (((i + 1 < width) ? (i + 1) : i) << 2);
                int s2 = row1 + (i << 2);
                int s3 = row1 + (((i + 1 < width) ? (i + 1) : i) << 2);

                int r0 = rgba.get(s0) & 0xFF, g0 = rgba.get(s0 + 1) & 0xFF, b0 = rgba.get(s0 + 2) & 0xFF;
                int r1 = rgba.get(s1) & 0xFF, g1 = rgba.get(s1 + 1) & 0xFF, b1 = rgba.get(s1 + 2) & 0xFF;
                int r2 = rgba.get(s2) & 0xFF, g2 = rgba.get(s2 + 1) & 0xFF, b2 = rgba.get(s2 + 2) & 0xFF;
                int r3 = rgba.get(s3) & 0xFF, g3 = rgba.get(s3 + 1) & 0xFF, b3 = rgba.get(s3 + 2) & 0xFF;

                // Each chroma sample comes from the average of the four pixels in its 2x2 block.
                float rAvg = 0.25f * (r0 + r1 + r2 + r3);
                float gAvg = 0.25f * (g0 + g1 + g2 + g3);
                float bAvg = 0.25f * (b0 + b1 + b2 + b3);

                // The coefficients of each sum add up to zero, so a gray block lands at about 128
                // for both U and V.
                int u = (int) (-0.148f * rAvg - 0.291f * gAvg + 0.439f * bAvg + 128f);
                int v = (int) (0.439f * rAvg - 0.368f * gAvg - 0.071f * bAvg + 128f);
                if (u < 0) u = 0;
                else if (u > 255) u = 255;
                if (v < 0) v = 0;
                else if (v > 255) v = 255;

                // The chroma column i/2 is multiplied by the pixel stride, so the loop fills both
                // planar (stride 1) and interleaved (stride 2) layouts; i=10 with stride 2 gives
                // offset 10.
                int uIndex = (i >> 1) * uPixelStride;
                int vIndex = (i >> 1) * uPixelStride;
                uPlane.put(uRow + uIndex, (byte) u);
                vPlane.put(vRow + vIndex, (byte) v);
            }
        }
    }

    /**
     * Runs on the video thread and reads the videoCodec field on every call. It exits when
     * encodingRunning is cleared or after handling the EOS buffer.
     */
    private final Runnable videoCodecFlusher = new Runnable() {
        @Override
        public void run() {
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            lastSyncUs = 0;
            while (encodingRunning) {
                int encoderStatus;
                try {
                    // The 5000 us timeout bounds each wait to 5 ms, so an idle loop rechecks
                    // encodingRunning about that often.
                    encoderStatus = videoCodec.dequeueOutputBuffer(bufferInfo, 5000);
                } catch (Throwable e) {
                    // Both branches continue; the loop condition then exits if encodingRunning has
                    // been cleared, and otherwise retries.
                    if (!encodingRunning &&
                            e instanceof IllegalStateException) {
                        Log.v(TAG, "Video codec stopping. Dequeue returned ISE");
                        // silently ignore and exit
                        continue;
                    } else {
                        Log.w(TAG, getClass().getSimpleName() + " video dequeueOutputBuffer failed", e);
                        continue;
                    }
                }
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 没有可用输出
                    continue;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Only logged; the writer receives the current output format with each buffer.
                    MediaFormat newFormat = videoCodec.getOutputFormat();
                    Log.v(TAG, "Video output format changed: " + newFormat);
                    continue;
                } else if (encoderStatus < 0) {
                    // 未知状态，跳过
                    continue;
                }
                try {
                    // No buffer is filtered here, so codec-config and empty buffers reach the
                    // writer with their flags in bufferInfo.
                    mediaWriter.appendVideoFrame(videoCodec.getOutputFormat(), videoCodec.getOutputBuffer(encoderStatus), bufferInfo);
                } catch (Throwable e) {
                    Log.w(TAG, "appendVideoFrame failed", e);
                } finally {
                    try {
                        // Released in finally so that a failing writer does not keep the codec's
                        // output slot.
                        videoCodec.releaseOutputBuffer(encoderStatus, false);
                    } catch (Throwable ignore) {
                    }
                }

                try {
                    // Example: with lastSyncUs at 0, an output PTS of 2,000,000 triggers a request
                    // and sets lastSyncUs to 2,000,000; the next request comes at 4,000,000 or
                    // later.
                    if (bufferInfo.presentationTimeUs - lastSyncUs >= FORCE_IDR_SEC * 1_000_000L) {
                        Bundle b = new Bundle();
                        b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        videoCodec.setParameters(b); // 下一帧输出 IDR
                        lastSyncUs = bufferInfo.presentationTimeUs;
                    }
                } catch (Throwable ignore) {
                }

                // 检查是否接收到流结束标志
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.v(TAG, getClass().getSimpleName() + " V EOS");
                    try {
                        // After EOS this thread performs the codec's final stop and release.
                        videoCodec.stop();
                    } catch (Throwable ignore) {
                    }
                    try {
                        videoCodec.release();
                    } catch (Throwable ignore) {
                    }
                    mediaWriter.finishWriting(completionHandler);
                    // 在视频编码结束后，标记编码线程终止
                    encodingRunning = false;
                    return;
                }
            }
            Log.v(TAG, "Video flusher stopped");
        }
    };

    private final Runnable audioCodecFlusher = new Runnable() {
        @Override
        public void run() {
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Holds the previous output PTS so that the next buffer can be kept from going
            // backwards.
            long lastPtsUs = 0;
            while (true) {
                // A dequeue that throws leaves INFO_TRY_AGAIN_LATER, so it is simply retried.
                int encoderStatus = MediaCodec.INFO_TRY_AGAIN_LATER;
                try {
                    // The 5 ms timeout keeps the loop polling; only EOS ends it.
                    encoderStatus = audioCodec.dequeueOutputBuffer(bufferInfo, 5000);
                } catch (Throwable e) {
                    Log.w(TAG, getClass().getSimpleName() + " audio dequeueOutputBuffer failed", e);
                }
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 没有可用输出
                    continue;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = audioCodec.getOutputFormat();
                    Log.v(TAG, "Audio output format changed: " + newFormat);
                    continue;
                } else if (encoderStatus < 0) {
                    // 未知状态，跳过
                    continue;
                }
                // PTS 单调保护：保证时间戳递增
                if (bufferInfo.presentationTimeUs < lastPtsUs) {
                    // Example: previous 100000 us and new 99000 us gives 101000 us.
                    bufferInfo.presentationTimeUs = lastPtsUs + 1000;
                }
                lastPtsUs = bufferInfo.presentationTimeUs;
                try {
                    mediaWriter.appendAudioFrame(audioCodec.getOutputFormat(), audioCodec.getOutputBuffer(encoderStatus), bufferInfo);
                } catch (Throwable e) {
                    Log.w(TAG, "appendAudioFrame failed", e);
                } finally {
                    try {
                        audioCodec.releaseOutputBuffer(encoderStatus, false);
                    } catch (Throwable ignore) {
                    }
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.v(TAG, getClass().getSimpleName() + " A EOS");
                    try {
                        audioCodec.stop();
                    } catch (Throwable ignore) {
                    }
                    try {
                        audioCodec.release();
                    } catch (Throwable ignore) {
                    }
                    // Audio EOS also calls the writer's finishWriting with the same handler that
                    // finishWriting stored.
                    mediaWriter.finishWriting(completionHandler);
                    break;
                }
            }
        }
    };

    /**
     * Owns a HandlerThread, and all GL work is posted to its looper: init, draws and release run
     * in the order they were posted. ready becomes true only after init succeeds; alive is cleared
     * by shutdown.
     */
    private static final class EglRenderThread {
        private final HandlerThread thread;
        private final Handler handler;
        private final Surface surface;
        private final int width, height;
        private final AtomicBoolean ready = new AtomicBoolean(false);
        private final AtomicBoolean alive = new AtomicBoolean(true);
        private volatile Throwable initError;
        private GLRenderer2D gl;

        EglRenderThread(Surface surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.thread = new HandlerThread("NSR-GL");
            // The HandlerThread is started before getLooper, which waits until the looper exists,
            // so the Handler can be created here.
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
        }

        void start() {
            // Init is only posted and start returns at once, so draws made before it finishes are
            // dropped because ready is still false.
            handler.post(() -> {
                try {
                    gl = new GLRenderer2D(surface, width, height);
                    gl.init();
                    ready.set(true);
                    Log.v(TAG, "GLRenderer initialization completed successfully.");
                } catch (Throwable t) {
                    Log.e(TAG, "GLRenderer init failed", t);
                    ready.set(false);
                    // Kept so that every later draw hands the init error to its onError callback.
                    initError = t;
                }
            });
        }

        interface OnGlError {
            void onFatalGlError(Throwable t);
        }

        /**
         * Returns false without posting when the thread is not alive or not ready. The posted task
         * checks again, because shutdown or a GL error can happen before it runs. A failed init is
         * handed to onError like a failed draw.
         */
        boolean draw(ByteBuffer rgba, int w, int h, boolean flipV, long ptsNs, OnGlError onError) {
            // After a failed init, every draw reports the error; in HardwareRecorder the
            // compareAndSet in asyncReconfigureVideoToCpu ignores the repeats.
            if (initError != null && onError != null) onError.onFatalGlError(initError);
            if (!alive.get() || !ready.get()) return false;
            try {
                // The slice shares content with the caller's buffer but has its own position and
                // limit, so data written to that buffer before the task runs changes what is
                // drawn.
                final ByteBuffer safe = rgba.slice();
                handler.post(() -> {
                    if (!alive.get() || !ready.get()) return;
                    try {
                        // gl is read only on the GL thread, after ready was set on that same
                        // thread.
                        gl.drawRGBA(safe, w, h, flipV, ptsNs);
                    } catch (Throwable t) {
                        // 出错则标记为不可用并回调上层
                        ready.set(false);
                        if (onError != null) onError.onFatalGlError(t);
                    }
                });
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        void shutdown() {
            // alive is cleared first so draw tasks already queued return early. quitSafely still
            // runs the tasks already due, including the posted release, before the looper stops.
            alive.set(false);
            handler.post(() -> {
                try {
                    if (gl != null) gl.release();
                } catch (Throwable ignore) {
                }
                ready.set(false);
            });
            try {
                thread.quitSafely();
            } catch (Throwable ignore) {
            }
        }
    }
}
