/*
 * Wraps a MediaMuxer that writes already-encoded frames to the file at recordingPath. The
 * constructor picks the container from the path's extension. The first non-empty frame adds a
 * track from its MediaFormat and starts the muxer, and every later frame is written to that same
 * track. finishWriting stops and releases the muxer, so it must be the last call.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class MediaWriter {
    private static final String TAG = "Silver Tau - NSR";
    final MediaMuxer muxer;
    private final String recordingPath;
    /**
     * -1 means no track has been added and the muxer has not been started yet.
     */
    private int track = -1;
    public MediaWriter(String recordingPath) throws IOException {
        this.recordingPath = recordingPath;
        int format = pickMuxerOutputFormat(recordingPath);
        this.muxer = new MediaMuxer(recordingPath, format);
    }

    /**
     * Appends an encoded video frame.
     */
    public void appendVideoFrame(MediaFormat mediaFormat, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        appendFrame(mediaFormat, buffer, bufferInfo);
    }

    /**
     * Appends an encoded audio frame.
     */
    public void appendAudioFrame(MediaFormat mediaFormat, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        appendFrame(mediaFormat, buffer, bufferInfo);
    }

    /**
     * Matching is case-insensitive, so "Clip.MP4" selects MPEG-4, and an unrecognised extension
     * such as ".mkv" also falls back to MPEG-4.
     */
    private int pickMuxerOutputFormat(String path) {
        String p = path.toLowerCase(Locale.US);
        if (p.endsWith(".webm")) return MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM;
        if (p.endsWith(".3gp")) return MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP;
        if (p.endsWith(".ogg") || p.endsWith(".ogv")) return MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG;
        if (p.endsWith(".mp4") || p.endsWith(".m4v")) return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        // Fallback
        return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
    }

    /**
     * Call this method when all frames have been appended to the writer.
     */
    public void finishWriting(MediaRecorder.Callback callback) {
        // MediaMuxer.stop throws IllegalStateException if the muxer was never started, for example
        // when no non-empty frame arrived; that case is logged rather than rethrown.
        try {
            muxer.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "MediaWriter failed to finish writing media", e);
        } finally {
            muxer.release();
        }
    }

    private void appendFrame(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Empty buffers carry no sample data and would otherwise also trigger track setup.
        if (bufferInfo.size == 0) return;
        try {
            if (track < 0) {
                track = muxer.addTrack(format);
                muxer.start();
            }

            // Codec-config buffers are not written as samples; the muxer takes that data from the
            // format passed to addTrack.
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                muxer.writeSampleData(track, buffer, bufferInfo);
            }
        } catch (Exception e) {
            // On failure the frame is dropped and only its timestamp is logged.
            Log.e(TAG, "MediaWriter failed to write frame for time " + bufferInfo.presentationTimeUs, e);
        }
    }
}
