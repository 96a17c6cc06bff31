/*
 * Combines a raw PCM audio recording, or a gain-weighted mix of two, with the first track of an
 * existing video file into one MPEG-4 file, and reports the outcome to a Unity object. Both Mux
 * overloads store their arguments in static fields and start a background thread running process.
 * That thread waits up to five seconds for the given encode thread to finish, then calls mux. mux
 * adds the video track through initVideo, then encodes audio to AAC; the encoder's output-format
 * event adds the audio track and starts the muxer. It then copies the video samples, stops and
 * releases everything. All state is static, so overlapping Mux calls share and overwrite the same
 * fields, and AddCallback must have run before the worker reaches callback for any result to be
 * sent.
 */
package com.syvenia;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

public class AudioVideoMuxer {

    // parameters for the audio encoder
    private static String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";     // Advanced Audio Coding
    /**
     * Target AAC bit rate in bits per second, passed as KEY_BIT_RATE by both encoder setups.
     */
    private static int COMPRESSED_AUDIO_FILE_BIT_RATE = 64000; // 64kbps
    /**
     * Defaults only: each Mux call overwrites SAMPLING_RATE, NUMBER_CHANNELS, BUFFER_SIZE and
     * BYTES_PER_SAMPLE before the worker starts, and the encoder format and the timestamp math
     * read those values.
     */
    private static int SAMPLING_RATE = 24000;
    private static int NUMBER_CHANNELS = 2;
    /**
     * Size in bytes of the temporary PCM buffers, twice the sampling rate. For example, 24000 Hz
     * gives 48000 bytes, half a second of 16-bit stereo. Each read is bounded by the codec input
     * buffer's limit, not by this size.
     */
    private static int BUFFER_SIZE = SAMPLING_RATE * 2;
    /**
     * MediaCodec reads its dequeue timeouts as microseconds, so 5000 waits at most 5 ms for a free
     * input buffer or for encoded output.
     */
    private static int CODEC_TIMEOUT_IN_MS = 5000;
    /**
     * Bytes per sample per channel. It is part of the timestamp divisor and the step of the mixing
     * loop.
     */
    private static int BYTES_PER_SAMPLE = 2;

    /**
     * Paths set by Mux. rawAudioFile is read only in single-input mode; rawAudioFile1 and
     * rawAudioFile2 are read only when multiAudio is true.
     */
    private static String muxedVideoFile;
    private static String rawAudioFile;
    private static String rawAudioFile1;
    private static String rawAudioFile2;
    private static String rawVideoFile;

    /**
     * Linear gains applied to each input's samples while mixing. Values above 1 amplify, and the
     * result can reach the clamp.
     */
    private static float AudioVol1;
    private static float AudioVol2;
    /**
     * Set by initVideo and read by muxVideo. mux releases videoExtractor when it finishes or
     * handles a failure.
     */
    private static int videoTrackIndex;
    private static MediaExtractor videoExtractor;

    /**
     * Its hasFinished() gates the start of muxing in process.
     */
    private static AndroidVideoCapture.EncodeThread encodeThread;

    private final static String className = "AudioVideoMuxer";

    /**
     * Chooses compressAndMuxMultiAudio over compressAndMuxAudio; each Mux overload sets it.
     */
    private static boolean multiAudio;

    /**
     * Unity GameObject and method names for UnitySendMessage. A null object or method name turns
     * the matching callback into a no-op.
     */
    private static String cbObjectName = null;
    private static String cbSuccessMethodName = null;
    private static String cbFailMethodName = null;

    /**
     * Single-input entry point. It returns at once and leaves all the work to a new thread running
     * process; BUFFER_SIZE is recomputed from the new sampling rate.
     */
    public static void Mux(AndroidVideoCapture.EncodeThread eThread, String rawAudio, String rawVideo, String muxedVideo, int sampling_rate, int number_channels, int bytesPerSample) {
        encodeThread = eThread;
        rawVideoFile = rawVideo;
        rawAudioFile = rawAudio;
        muxedVideoFile = muxedVideo;
        multiAudio = false;
        SAMPLING_RATE = sampling_rate;
        NUMBER_CHANNELS = number_channels;
        BUFFER_SIZE = SAMPLING_RATE * 2;
        BYTES_PER_SAMPLE = bytesPerSample;
        Thread thread = new Thread(process);
        thread.start();
    }

    /**
     * Two-input variant: the two raw PCM files are mixed with their gains before encoding. A
     * single format describes both files, so both are read with the given rate, channel count and
     * sample size.
     */
    public static void Mux(AndroidVideoCapture.EncodeThread eThread, String rawAudio1, float audioVol1, String rawAudio2, float audioVol2, String rawVideo, String muxedVideo, int sampling_rate, int number_channels, int bytesPerSample) {
        encodeThread = eThread;
        rawVideoFile = rawVideo;
        rawAudioFile1 = rawAudio1;
        AudioVol1 = audioVol1;
        rawAudioFile2 = rawAudio2;
        AudioVol2 = audioVol2;
        muxedVideoFile = muxedVideo;
        multiAudio = true;
        SAMPLING_RATE = sampling_rate;
        NUMBER_CHANNELS = number_channels;
        BUFFER_SIZE = SAMPLING_RATE * 2;
        BYTES_PER_SAMPLE = bytesPerSample;
        Thread thread = new Thread(process);
        thread.start();
    }

    /**
     * The names stay registered across later Mux calls until the next AddCallback replaces them.
     */
    public static void AddCallback(String ObjectName, String SuccessMethodName, String FailMethodName){
        cbObjectName = ObjectName;
        cbSuccessMethodName = SuccessMethodName;
        cbFailMethodName = FailMethodName;
    }

    /**
     * Background thread body: it waits for the video encoder, then runs mux, and turns any
     * exception that escapes mux into a failure callback.
     */
    private static Runnable process = new Runnable() {
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); // -20 highest, 19 lowest

            if (!encodeThread.hasFinished()) {
                AndroidVideoCapture.Log(className, "run - Trying to Mux and Encoding hasn't finished yet, waiting...");

                // Polls hasFinished about every 10 ms. An interrupt during sleep only restarts the
                // loop, so the five-second deadline still applies.
                long startTime = System.currentTimeMillis();
                while (!encodeThread.hasFinished()) {
                    // if we've waited longer than 5 seconds, give up and callback with a failure
                    if (System.currentTimeMillis() - startTime > 5 * 1000) {
                        callback(false, "run - Waited five seconds for encoding to finish - giving up");
                        return;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        continue;
                    }
                }
            }

            // mux sends its own callbacks for success and for the failures it catches. This catch
            // covers what it lets through, such as a failing MediaMuxer constructor or the final
            // stop().
            try {
                mux();
            } catch (Exception e) {
                AndroidVideoCapture.LogError(className, "run - Caught an exception while trying to mux audio and video:" + e.toString(), e);
                callback(false, "run - Caught an exception while trying to mux audio and video:" + e.toString());
            }
        }
    };

    /**
     * Sends message to the registered failure or success method. Nothing is sent if AddCallback
     * has not supplied the needed names.
     */
    private static void callback(boolean success, String message) {
        if (success) {
            if (cbObjectName != null && cbSuccessMethodName != null)
                UnityPlayer.UnitySendMessage(cbObjectName, cbSuccessMethodName, message);
        } else {
            if (cbObjectName != null && cbFailMethodName != null)
                UnityPlayer.UnitySendMessage(cbObjectName, cbFailMethodName, message);
        }
    }

    /**
     * Order matters here. The video track must be added before audio encoding, because the audio
     * path calls muxer.start() on the encoder's format event, and MediaMuxer takes no new tracks
     * after start. Video samples are written only after the audio loop ends.
     */
    protected static void mux() throws Exception {
        MediaMuxer muxer = new MediaMuxer(muxedVideoFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        try {
            initVideo(muxer);
        } catch (Exception e) {
            AndroidVideoCapture.LogError(className, "mux - Caught an exception while trying to init the video:" + e.toString(), e);
            callback(false, "mux - Caught an exception while trying to init the video:" + e.toString());
            // The muxer was never started at this point, so stop() is skipped and only the muxer
            // and the extractor are released.
            muxer.release();
            videoExtractor.release();
            return;
        }

        try {
            if (!multiAudio) {
                compressAndMuxAudio(muxer);
            } else {
                compressAndMuxMultiAudio(muxer);
            }
        } catch (Exception e) {
            AndroidVideoCapture.LogError(className, "mux - Caught an exception while trying to compress and mux the audio:" + e.toString(), e);
            callback(false, "mux - Caught an exception while trying to compress and mux the audio:" + e.toString());
            // An audio failure before the first INFO_OUTPUT_FORMAT_CHANGED leaves the muxer
            // unstarted, and in that case this stop() throws.
            try {
                muxer.stop();
            } catch (IllegalStateException ise) {
                // ignore
            }
            muxer.release();
            videoExtractor.release();
            return;
        }

        try {
            muxVideo(muxer);
        } catch (Exception e) {
            AndroidVideoCapture.LogError(className, "mux - Caught an exception while trying to mux the video:" + e.toString(), e);
            callback(false, "mux - Caught an exception while trying to mux the video:" + e.toString());
            // stop() throws when the muxer was never started or holds no samples; release() must
            // still run.
            try {
                muxer.stop();
            } catch (IllegalStateException ise) {
                // ignore
            }
            muxer.release();
            videoExtractor.release();
            return;
        }

        // stop() finalizes the MPEG-4 file before the success callback is sent.
        muxer.stop();
        muxer.release();
        videoExtractor.release();

        callback(true, "mux - Success");
    }

    /**
     * Feeds the raw PCM file into an AAC-LC encoder and writes its output as an audio track. Each
     * pass of the outer loop first queues input until no input buffer frees up within the timeout
     * or end of stream has been queued. It then drains output. Passes repeat until a drained
     * buffer carries BUFFER_FLAG_END_OF_STREAM.
     */
    protected static void compressAndMuxAudio(MediaMuxer muxer) throws Exception {
        File inputFile = new File(rawAudioFile); //read the raw data from the phone
        FileInputStream fis = new FileInputStream(inputFile);

        // Encoder input format: the caller's rate and channel count, AAC Low Complexity profile,
        // and input buffers of up to 16384 bytes requested.
        MediaFormat format = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, NUMBER_CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
        byte[] tempBuffer = new byte[BUFFER_SIZE];
        boolean hasMoreData = true;

        long presentationTimeUs = 0;
        // Stays 0 until the format-change branch assigns the real index from addTrack.
        int audioTrackIdx = 0;
        int totalBytesRead = 0;
        int percent_complete = 0;
        do {
            int inputBufIndex = 0;
            // Filling stops when no input buffer frees up within the timeout, or once end of stream
            // has been queued.
            while (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && hasMoreData) {
                inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codec.getInputBuffer(inputBufIndex);
                    dstBuf.clear();

                    //Fill the input buffer up with data from the file
                    int bytesRead = fis.read(tempBuffer, 0, dstBuf.limit());
                    // read returns -1 only at end of file. An empty buffer flagged END_OF_STREAM
                    // is then queued, and the input loop stops for good.
                    if (bytesRead == -1) {
                        hasMoreData = false;
                        codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        totalBytesRead += bytesRead;
                        dstBuf.put(tempBuffer, 0, bytesRead);
                        // Each buffer carries the timestamp computed from the bytes before it, so
                        // the first buffer is at 0. Example: 24000 Hz, 2 channels and 2 bytes make
                        // 96000 bytes per second, so after 48000 bytes the next buffer gets
                        // 1000000*48000/96000 = 500000 us. The 1000000L keeps the product in long
                        // arithmetic.
                        codec.queueInputBuffer(inputBufIndex, 0, bytesRead, presentationTimeUs, 0);

                        // Set the time of the sample using a high-ish quality formula 1000000L * totalBytesRead / (SAMPLING_RATE * NUMBER_CHANNELS * BYTES_PER_SAMPLE)
                        presentationTimeUs = 1000000L * totalBytesRead / (SAMPLING_RATE * NUMBER_CHANNELS * BYTES_PER_SAMPLE);
                    }
                }
            }

            //Retrieve encoded data from the encoder
            int outputBufIndex = 0;
            // Drains encoded output until dequeueOutputBuffer returns INFO_TRY_AGAIN_LATER.
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);
                if (outputBufIndex >= 0) {
                    ByteBuffer encodedData = codec.getOutputBuffer(outputBufIndex);
                    // Narrows the buffer to the bytes outBuffInfo describes, so writeSampleData
                    // copies only this encoded frame.
                    encodedData.position(outBuffInfo.offset);
                    encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

                    //While audio rendering, BUFFER_FLAG_CODEC_CONFIG data is in csd ByteBuffer, hence make sure it should not render.
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                        codec.releaseOutputBuffer(outputBufIndex, false);
                    } else {
                        // Uses the timestamp and flags in outBuffInfo. The write needs the muxer
                        // started, which happens in the format-change branch below.
                        muxer.writeSampleData(audioTrackIdx, encodedData, outBuffInfo);
                        codec.releaseOutputBuffer(outputBufIndex, false);
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.getOutputFormat();
                    AndroidVideoCapture.Log(className, "compressAndMuxAudio - Output format changed - " + format);
                    // The output format carries the AAC codec-specific data. Adding the track and
                    // starting the muxer here is what lets the later samples be written.
                    audioTrackIdx = muxer.addTrack(format);
                    muxer.start();
                } else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    AndroidVideoCapture.LogError(className, "compressAndMuxAudio - Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                }
            }

            percent_complete = (int)Math.round(((float)totalBytesRead / (float)inputFile.length()) * 100.0);
        }
        while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

        // The muxer stays open because muxVideo still writes to it.
        codec.stop();
        codec.release();
        fis.close();
    }

    /**
     * Runs the same encode-and-mux loop as compressAndMuxAudio. The difference is that each input
     * buffer is built by reading up to the same byte count from both files and mixing them into
     * tempBuffer one sample at a time.
     */
    protected static void compressAndMuxMultiAudio(MediaMuxer muxer) throws Exception {
        File inputFile1 = new File(rawAudioFile1); //read the raw data from the phone
        FileInputStream fis1 = new FileInputStream(inputFile1);

        File inputFile2 = new File(rawAudioFile2); //read the raw data from the phone
        FileInputStream fis2 = new FileInputStream(inputFile2);

        MediaFormat format = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, NUMBER_CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        int bytesRead1 = 0;
        int bytesRead2 = 0;
        int mixedData = 0;

        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
        byte[] tempBuffer1 = new byte[BUFFER_SIZE];
        byte[] tempBuffer2 = new byte[BUFFER_SIZE];
        byte[] tempBuffer = new byte[BUFFER_SIZE];
        boolean hasMoreData = true;

        long presentationTimeUs = 0;
        int audioTrackIdx = 0;
        int totalBytesRead = 0;
        int percent_complete = 0;
        do {
            int inputBufIndex = 0;
            while (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && hasMoreData) {
                inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codec.getInputBuffer(inputBufIndex);
                    dstBuf.clear();

                    //Fill the input buffer up with data from the file
                    bytesRead1 = fis1.read(tempBuffer1, 0, dstBuf.limit());
                    bytesRead2 = fis2.read(tempBuffer2, 0, dstBuf.limit());

                    // mix the two inputs sample by sample (BYTES_PER_SAMPLE bytes, signed, little
                    // endian), scaled by their volumes and clamped to the sample range
                    int maxSample = (1 << (8 * BYTES_PER_SAMPLE - 1)) - 1;
                    // maxSample is the largest signed value that fits in BYTES_PER_SAMPLE bytes:
                    // 32767 for 2 bytes, 127 for 1. The loop covers all of BUFFER_SIZE, so slots
                    // beyond both read lengths are written as 0.
                    for (int i = 0; i + BYTES_PER_SAMPLE <= BUFFER_SIZE; i += BYTES_PER_SAMPLE) {
                        // A file that is shorter or at end of file (read returns -1) adds nothing
                        // past its read length. For example, with volumes 0.5 and 0.5, samples 100
                        // and 60 give 80. With volumes 1 and 1, 16-bit samples 30000 and 30000
                        // give 60000, which is clamped to 32767.
                        if (bytesRead1 > i && bytesRead2 > i) {
                            mixedData = (int)(readSample(tempBuffer1, i) * AudioVol1  +  readSample(tempBuffer2, i) * AudioVol2);
                        }
                        else if (bytesRead1 > i && bytesRead2 <= i) {
                            mixedData = (int)(readSample(tempBuffer1, i) * AudioVol1);
                        }
                        else if (bytesRead1 <= i && bytesRead2 > i) {
                            mixedData = (int)(readSample(tempBuffer2, i) * AudioVol2);
                        }
                        else {
                            mixedData = 0;
                        }

                        // Clamping keeps the value in one sample's range before only its low bytes
                        // are stored. Without it, 60000 would wrap to a negative 16-bit sample.
                        if (mixedData > maxSample) mixedData = maxSample;
                        if (mixedData < -maxSample - 1) mixedData = -maxSample - 1;

                        // Stores the low BYTES_PER_SAMPLE bytes least significant first, the same
                        // little-endian order readSample decodes.
                        for (int b = 0; b < BYTES_PER_SAMPLE; b++) {
                            tempBuffer[i + b] = (byte)(mixedData >> (8 * b));
                        }
                    }

                    // The longer read sets the queued length, so past the shorter file's end the
                    // buffer holds the other file's scaled samples alone. The length is -1 only
                    // when both reads returned -1.
                    int bytesRead = (bytesRead1 > bytesRead2 ? bytesRead1 : bytesRead2);

                    if (bytesRead == -1) {
                        hasMoreData = false;
                        codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        totalBytesRead += bytesRead;
                        dstBuf.put(tempBuffer, 0, bytesRead);
                        codec.queueInputBuffer(inputBufIndex, 0, bytesRead, presentationTimeUs, 0);

                        // Set the time of the sample using a high-ish quality formula 1000000L * totalBytesRead / (SAMPLING_RATE * NUMBER_CHANNELS * BYTES_PER_SAMPLE)
                        presentationTimeUs = 1000000L * totalBytesRead / (SAMPLING_RATE * NUMBER_CHANNELS * BYTES_PER_SAMPLE);
                    }

                }
            }

            //Retrieve encoded data from the encoder
            int outputBufIndex = 0;
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);
                if (outputBufIndex >= 0) {
                    ByteBuffer encodedData = codec.getOutputBuffer(outputBufIndex);
                    encodedData.position(outBuffInfo.offset);
                    encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

                    //While audio rendering, BUFFER_FLAG_CODEC_CONFIG data is in csd ByteBuffer, hence make sure it should not render.
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                        codec.releaseOutputBuffer(outputBufIndex, false);
                    } else {
                        muxer.writeSampleData(audioTrackIdx, encodedData, outBuffInfo);
                        codec.releaseOutputBuffer(outputBufIndex, false);
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.getOutputFormat();
                    AndroidVideoCapture.Log(className, "compressAndMuxMultiAudio - Output format changed - " + format);
                    audioTrackIdx = muxer.addTrack(format);
                    muxer.start();
                } else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    AndroidVideoCapture.LogError(className, "compressAndMuxMultiAudio - Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                }
            }

            percent_complete = (int)Math.round(((float)totalBytesRead / (float)(inputFile1.length() > inputFile2.length() ? inputFile1.length() : inputFile2.length())) * 100.0);
        }
        while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);

        // Both streams are closed only after the end-of-stream output has been drained.
        codec.stop();
        codec.release();
        fis1.close();
        fis2.close();
    }

    /**
     * The signed little-endian sample of BYTES_PER_SAMPLE bytes at offset.
     */
    private static int readSample(byte[] buffer, int offset) {
        // Starts from the top byte, whose sign survives the byte-to-int widening, then shifts in
        // each lower byte unsigned through & 0xFF. Example with 2 bytes: bytes 0x38 then 0xFF give
        // (-1 << 8) | 0x38 = -200.
        int sample = buffer[offset + BYTES_PER_SAMPLE - 1];
        for (int b = BYTES_PER_SAMPLE - 2; b >= 0; b--) {
            sample = (sample << 8) | (buffer[offset + b] & 0xFF);
        }
        return sample;
    }

    /**
     * Opens the recorded file with MediaExtractor, selects its first track and adds that track's
     * format to the muxer. It has to run before the muxer is started.
     */
    protected static void initVideo(MediaMuxer muxer) throws Exception {
        videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(rawVideoFile);
        if(videoExtractor.getTrackCount() < 1) throw new Exception("Video had no tracks");
        // Track 0 is taken as the video track, whatever its type, and muxVideo reads samples from
        // it alone.
        videoExtractor.selectTrack(0);
        MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
        videoTrackIndex = muxer.addTrack(videoFormat);
    }

    /**
     * Copies every sample of the selected track into the muxer unchanged, with no re-encoding,
     * keeping each sample's timestamp and flags.
     */
    protected static void muxVideo(MediaMuxer muxer) throws Exception {
        // Each sample is read into this 256 KiB buffer at offset 0, so any single sample has to
        // fit in it.
        int bufferSize = 256 * 1024;
        ByteBuffer videoBuffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        videoBufferInfo.offset = 0;
        boolean EOS = false;
        while(!EOS) {
            videoBufferInfo.size = videoExtractor.readSampleData(videoBuffer, 0);
            // A negative size from readSampleData means no samples remain.
            if (videoBufferInfo.size < 0) {
                EOS = true;
            } else {
                videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                videoBufferInfo.flags = videoExtractor.getSampleFlags();
                muxer.writeSampleData(videoTrackIndex, videoBuffer, videoBufferInfo);
                videoExtractor.advance();
            }
        }
    }

}
