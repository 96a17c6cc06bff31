/*
 * Drives AndroidVideoCapture under Robolectric with encoders that pass their input through
 * untouched, so the bytes of a recorded or muxed file can be counted and matched to what went in.
 * Each test starts from setUp, which builds the activity, registers those encoders and initializes
 * the capture with the callback names "Recorder", "OnMuxed" and "OnMuxFailed". record() is the
 * shared path to a finished recording: init, start, capture frames, stop, then join the encode
 * thread, which is read out by reflection. The mux tests then register a fake video track for that
 * file and wait on the Unity log for the success or fail call, because muxing reports back later.
 */
package com.syvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.rennoro.magicface.MagicFaceActivity;
import com.unity3d.player.UnityLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidVideoCaptureTest {
    /** A 16x16 frame in NV12: 256 luma bytes and 128 chroma bytes. */
    private static final int FRAME_BYTES = 16 * 16 * 3 / 2;
    private MagicFaceActivity activity;
    /**
     * A new instance for each test, created only after the encoders are registered.
     */
    private AndroidVideoCapture capture;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
        // The device's encoders: they hand their input on unchanged, in buffers a frame fits in.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        // One config serves both the video and the audio type, which is why later assertions can
        // find raw frame bytes and PCM samples in the output files.
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        capture = new AndroidVideoCapture();
        assertTrue(capture.Initialize(activity));
        // These three names shape the Unity messages the mux tests wait for, such as
        // "Recorder.OnMuxed(mux - Success)".
        capture.AddMuxingCallback("Recorder", "OnMuxed", "OnMuxFailed");
    }

    private File file(String name) {
        return new File(activity.getCacheDir(), name);
    }

    /**
     * Creates a cache-folder file of length bytes, each equal to the low byte of value, and
     * overwrites any file of that name.
     */
    private File write(String name, int length, int value) throws IOException {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) value);
        File file = file(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Records the given number of frames, then stops and waits for the encode thread. */
    private File record(int frames) throws Exception {
        File video = file("capture.mp4");
        // A 16x16 capture matches FRAME_BYTES, so the file size can be checked in whole frames.
        assertTrue(capture.initCapturing(16, 16, 30, 1000000));
        assertTrue(capture.startCapturing(video.getPath()));
        assertTrue(capture.isRunning());
        for (int i = 0; i < frames; i++) {
            assertTrue(capture.captureFrame(5));
            // Frames are spaced 100 ms apart in real time, so recording three frames takes at
            // least 300 ms.
            Thread.sleep(100);
        }
        assertTrue(capture.stopCapturing());
        assertFalse(capture.isRunning());
        // The thread is private to the capture, so reflection is the only handle on it. join
        // returns silently after five seconds, and hasFinished then confirms the thread ended
        // rather than the wait timing out.
        AndroidVideoCapture.EncodeThread thread = ReflectionHelpers.getField(capture, "encodeThread");
        thread.join(5000);
        assertTrue(thread.hasFinished());
        return video;
    }

    @Test
    public void capturedFramesReachTheFile() throws Exception {
        File video = record(3);
        byte[] written = Files.readAllBytes(video.toPath());
        // Three frames of 384 bytes give 1152 bytes. A container header or a dropped frame would
        // change this count.
        assertEquals(3 * FRAME_BYTES, written.length);
        // A blank frame (GL draws nothing here) is black: luma 16, chroma 128.
        assertEquals(16, written[0]);
        // Index 383 is the last chroma byte of the first frame. The cast is needed because 128
        // does not fit a signed byte and reads back as -128.
        assertEquals((byte) 128, written[FRAME_BYTES - 1]);
        assertTrue(capture.DeleteFile(video.getPath()));
        assertFalse(video.exists());
    }

    @Test
    public void startingWhileStillStartedIsRefused() throws Exception {
        assertTrue(capture.initCapturing(16, 16, 30, 1000000));
        assertTrue(capture.startCapturing(file("a.mp4").getPath()));
        // The first start left the capture running, so a second start to another path returns
        // false and logs the exact error text checked below.
        assertFalse(capture.startCapturing(file("b.mp4").getPath()));
        assertTrue(UnityLog.sent().contains("Logger.ExternalLogError(AndroidVideoCapture:startCapturing error: Video Capture is still running. Trying to stop)"));
        // The running encode thread is asked to stop, and it stops the capture itself.
        AndroidVideoCapture.EncodeThread thread = ReflectionHelpers.getField(capture, "encodeThread");
        // No stopCapturing is called here, so the join shows that the refused start alone brought
        // the thread to an end within five seconds.
        thread.join(5000);
        assertTrue(thread.hasFinished());
    }

    private void registerVideoTrack(File video, int sampleValue) {
        byte[] samples = new byte[200];
        Arrays.fill(samples, (byte) sampleValue);
        // Registers a 16x16 avc track of 200 bytes under the recorded file's path, so a
        // MediaExtractor opened on that path during muxing reads these samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createVideoFormat("video/avc", 16, 16), samples);
    }

    private static int count(byte[] data, int value) {
        int n = 0;
        // Comparing against (byte) value lets values from 0x80 upward match the signed bytes read
        // from the file.
        for (byte b : data) if (b == (byte) value) n++;
        return n;
    }

    @Test
    public void muxingWritesBothTracksAndCallsTheSuccessMethod() throws Exception {
        File video = record(1);
        registerVideoTrack(video, 0x22);
        File audio = write("audio.raw", 1000, 0x11);
        File out = file("out.mp4");
        assertTrue(capture.MuxAudioVideo(video.getPath(), audio.getPath(), out.getPath(), 24000, 2, 2));
        // Muxing reports back later, so await runs the main looper until the success call appears
        // or ten seconds pass.
        assertEquals("Recorder.OnMuxed(mux - Success)", UnityLog.await("Unity", "Recorder.OnMuxed"));
        byte[] written = Files.readAllBytes(out.toPath());
        // Every one of the 1000 audio bytes and the 200 video bytes must reach the output.
        assertEquals(1000, count(written, 0x11));
        assertEquals(200, count(written, 0x22));
    }

    /** Writes count 16-bit little-endian PCM samples of one value. */
    private File writeSamples(String name, int count, int sample) throws IOException {
        // Each sample takes two bytes, so 300 samples make a 600-byte file.
        ByteBuffer data = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (data.hasRemaining()) data.putShort((short) sample);
        File file = file(name);
        Files.write(file.toPath(), data.array());
        return file;
    }

    private static int countSamples(byte[] data, int sample) {
        // Views the whole file as little-endian shorts; a trailing odd byte is left out of the
        // view.
        ShortBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int n = 0;
        while (samples.hasRemaining()) if (samples.get() == sample) n++;
        return n;
    }

    @Test
    public void twoTracksAreMixedWithTheirVolumes() throws Exception {
        File video = record(1);
        registerVideoTrack(video, 0x22);
        File first = writeSamples("first.raw", 300, 2000);
        File second = writeSamples("second.raw", 150, 1000);
        File out = file("mixed.mp4");
        // The first track is 300 samples at volume 0.5 and the second is 150 samples at volume
        // 1.0, so the two overlap for the first 150 samples only.
        assertTrue(capture.MuxAudioVideo(video.getPath(), first.getPath(), 0.5f, second.getPath(), 1.0f, out.getPath(), 24000, 2, 2));
        // Only the arrival of the success call matters here; its text is not checked.
        UnityLog.await("Unity", "Recorder.OnMuxed");
        byte[] written = Files.readAllBytes(out.toPath());
        // The 150 overlapping samples sum to 2000, and the 150 after the shorter track ends are
        // 1000, so each value is counted exactly 150 times.
        assertEquals("both tracks: 2000*0.5 + 1000", 150, countSamples(written, 2000));
        assertEquals("first track alone: 2000*0.5", 150, countSamples(written, 1000));
    }

    @Test
    public void aMissingAudioFileCallsTheFailMethod() throws Exception {
        File video = record(1);
        registerVideoTrack(video, 0x22);
        // The audio path names a file that was never written. The call's return value is not
        // checked, only the fail callback.
        capture.MuxAudioVideo(video.getPath(), file("missing.raw").getPath(), file("out.mp4").getPath(), 24000, 2, 2);
        String failed = UnityLog.await("Unity", "Recorder.OnMuxFailed");
        // Passing failed as the assertion message prints the whole callback text if the check
        // fails.
        assertTrue(failed, failed.contains("FileNotFoundException"));
    }

    @Test
    public void muxingWhileTheEncodeThreadRunsGivesUpAfterFiveSeconds() throws Exception {
        assertTrue(capture.initCapturing(16, 16, 30, 1000000));
        assertTrue(capture.startCapturing(file("running.mp4").getPath()));
        // The capture is still encoding into running.mp4 when the mux is asked for that file, so
        // the mux waits and then gives up with the exact message below; this test takes at least
        // five seconds.
        capture.MuxAudioVideo(file("running.mp4").getPath(), write("audio.raw", 10, 1).getPath(), file("out.mp4").getPath(), 24000, 2, 2);
        assertEquals("Recorder.OnMuxFailed(run - Waited five seconds for encoding to finish - giving up)",
                UnityLog.await("Unity", "Recorder.OnMuxFailed"));
        // Stops the capture that was left running, so its encode thread does not outlive the test.
        capture.stopCapturing();
    }
}
