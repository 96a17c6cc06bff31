package com.syvenia;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;

import org.m4m.IProgressListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records what is drawn between beginCaptureFrame and endCaptureFrame into an H.264 MPEG-4 file.
 * The frame is drawn into an offscreen framebuffer of the recording size, read back, turned into
 * YUV 4:2:0 (NV12) and queued to the encoder; the encoded output goes to a MediaMuxer. The GL
 * calls run on the thread whose context is current (the encode thread).
 */
public class VideoCapture {
    private static final String MIME_TYPE = "video/avc";
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    private static final long TIMEOUT_US = 10000;

    private static int width;
    private static int height;
    private static int frameRate;
    private static int bitRate;

    private final IProgressListener progressListener;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    private int trackIndex;
    private long frameCount;
    private boolean started = false;

    private int framebuffer = -1;
    private int framebufferTexture;
    private int framebufferWidth;
    private int framebufferHeight;
    private final int[] previousFramebuffer = new int[1];
    private ByteBuffer pixels;
    private byte[] yuv;

    public VideoCapture(Context context, IProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Sets what the next start records.
     */
    public static void init(int width, int height, int frameRate, int bitRate) {
        VideoCapture.width = width;
        VideoCapture.height = height;
        VideoCapture.frameRate = frameRate;
        VideoCapture.bitRate = bitRate;
    }

    public synchronized void start(String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        bufferInfo = new MediaCodec.BufferInfo();
        trackIndex = -1;
        frameCount = 0;
        pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        yuv = new byte[width * height * 3 / 2];
        started = true;
        progressListener.onMediaStart();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Directs drawing into the offscreen framebuffer; made once, and sized again when the
     * recording size changes.
     */
    public synchronized void beginCaptureFrame() {
        if (!started) return;
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        if (framebuffer == -1) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            framebufferTexture = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        if (framebufferWidth != width || framebufferHeight != height) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTexture, 0);
            framebufferWidth = width;
            framebufferHeight = height;
        }
    }

    /**
     * Reads the frame back, queues it to the encoder and writes the output that is ready.
     */
    public synchronized void endCaptureFrame() {
        if (!started) return;
        try {
            pixels.rewind();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
            rgbaToNV12(pixels, yuv, width, height);
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = encoder.getInputBuffer(index);
                input.clear();
                input.put(yuv);
                encoder.queueInputBuffer(index, 0, yuv.length, frameCount * 1000000L / frameRate, 0);
                frameCount++;
            }
            drain(false);
        } catch (Exception e) {
            progressListener.onError(e);
        }
    }

    /**
     * Ends the stream, writes the rest and closes the file. Does nothing when not started.
     */
    public synchronized void stop() {
        if (!started) return;
        started = false;
        try {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, frameCount * 1000000L / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        } catch (Exception e) {
            progressListener.onError(e);
        }
        progressListener.onMediaStop();
        try {
            encoder.stop();
            encoder.release();
            if (trackIndex >= 0) muxer.stop();
            muxer.release();
            progressListener.onMediaDone();
        } catch (Exception e) {
            progressListener.onError(e);
        }
    }

    /**
     * Writes the encoder's ready output to the muxer, adding the track and starting the muxer when
     * the encoder reports its format. With endOfStream it waits until the last buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && bufferInfo.size > 0 && trackIndex >= 0) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /**
     * RGBA rows as glReadPixels gives them (bottom row first) into NV12, top row first: the Y
     * plane, then U and V interleaved at half resolution (BT.601, limited range).
     */
    static void rgbaToNV12(ByteBuffer rgba, byte[] out, int width, int height) {
        int chroma = width * height;
        for (int row = 0; row < height; row++) {
            int source = (height - 1 - row) * width * 4;
            for (int x = 0; x < width; x++) {
                int p = source + x * 4;
                int r = rgba.get(p) & 0xFF, g = rgba.get(p + 1) & 0xFF, b = rgba.get(p + 2) & 0xFF;
                out[row * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (x & 1) == 0) {
                    int uv = chroma + (row / 2) * width + x;
                    out[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
