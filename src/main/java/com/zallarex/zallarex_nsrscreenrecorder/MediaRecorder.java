package com.zallarex.zallarex_nsrscreenrecorder;

import java.nio.ByteBuffer;

/**
 * A recorder that takes RGBA frames and float PCM samples, with times in nanoseconds, and writes
 * them out once finishWriting is called.
 */
public interface MediaRecorder {
    int frameWidth();

    int frameHeight();

    void commitFrame(ByteBuffer rgbaFrame, long presentationTimeNs);

    void commitSamples(float[] pcmSamples, long presentationTimeNs);

    void finishWriting(Callback completionHandler);

    /**
     * Handed on to the writer when a track finishes; it declares nothing of its own.
     */
    interface Callback {
    }
}
