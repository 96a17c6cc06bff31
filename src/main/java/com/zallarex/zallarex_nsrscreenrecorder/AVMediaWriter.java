/*
 * Writes encoded video and audio samples into the inherited muxer as two tracks. The first
 * non-empty video frame starts the muxer, but only after an audio frame has supplied its format.
 * Until then, audio frames only record that format and are dropped. finishWriting must be called
 * once per track before the base class finishes.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AVMediaWriter extends MediaWriter {

  private static final String TAG = "Silver Tau - NSR";
  private volatile int videoTrack = -1;
  private volatile int audioTrack = -1;
  private volatile boolean muxerStarted = false;
  private volatile MediaFormat audioFormat;
  /**
   * Counts down once per finishWriting call, so starting from 2 only the second call reaches the
   * base class.
   */
  private int tracks = 2;

  public AVMediaWriter(String outputPath) throws IOException {
    super(outputPath);
  }

  @Override
  public void appendVideoFrame(MediaFormat format, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
    if (bufferInfo.size == 0) return;
    try {
      if (!muxerStarted) {
        // Polls every 10 ms on the video caller's thread until the audio side has published a
        // format, because both tracks must be added before start.
        waitUntil(() -> audioFormat != null);
        videoTrack = muxer.addTrack(format);
        audioTrack = muxer.addTrack(audioFormat);
        muxer.start();
        muxerStarted = true;
      }
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
        muxer.writeSampleData(videoTrack, byteBuffer, bufferInfo);
      }
    } catch (Exception exception) {
      Log.e(TAG, "MediaWriter failed to write video frame for time " + bufferInfo.presentationTimeUs, exception);
    }
  }

  @Override
  public void appendAudioFrame(MediaFormat format, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
    if (bufferInfo.size == 0) return;
    audioFormat = format;
    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) return;
    // Audio samples that arrive before the video path starts the muxer are discarded, not
    // buffered.
    if (!muxerStarted) return;
    try {
      muxer.writeSampleData(audioTrack, byteBuffer, bufferInfo);
    } catch (Exception exception) {
      Log.e(TAG, "MediaWriter failed to write audio frame for time " + bufferInfo.presentationTimeUs, exception);
    }
  }

  @Override
  public synchronized void finishWriting(MediaRecorder.Callback callback) {
    tracks--;
    if (tracks <= 0) super.finishWriting(callback);
  }

  private static void waitUntil(Predicate cond) {
    try {
      while (!cond.get()) Thread.sleep(10);
    } catch (InterruptedException ignored) {}
  }

  interface Predicate { boolean get(); }
}
