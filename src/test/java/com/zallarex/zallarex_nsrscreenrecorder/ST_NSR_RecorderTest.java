/*
 * Exercises the screen recorder package: the static ST_NSR_Recorder calls end to end, and the
 * CodecUtils, UniversalRecorder, MediaWriter and AVMediaWriter helpers one at a time. The
 * end-to-end tests install DeviceEncoder instances as the device's encoders and start a recording
 * under an id. They feed frames and float samples under that id until the encoders show input or a
 * deadline passes, stop, and then read the formats and bytes each encoder saw. The other tests
 * call the normalization and container-fitting methods directly with mime strings and file names,
 * and drive the writers with hand-made buffers so that the output file's bytes show which samples
 * were kept.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ST_NSR_RecorderTest {

    /** A device encoder that hands its input on unchanged and keeps what it was configured with and given. */
    static final class DeviceEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Set on the codec's thread at configure time and read by the test thread, hence volatile;
         * a later configure overwrites it.
         */
        volatile MediaFormat format;
        /**
         * Every input byte in arrival order, guarded by the lock that process and given share.
         */
        final ByteArrayOutputStream input = new ByteArrayOutputStream();

        @Override
        public synchronized void process(ByteBuffer in, ByteBuffer out) {
            // Copies byte by byte so that each byte is both recorded and passed on, until in is
            // drained.
            while (in.hasRemaining()) {
                byte b = in.get();
                input.write(b);
                out.put(b);
            }
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            this.format = format;
        }

        /**
         * Returns a snapshot of all input so far under the same lock as process, so the test can
         * poll it while encoding runs.
         */
        synchronized byte[] given() {
            return input.toByteArray();
        }

        void install(String mime) {
            // The 16384-byte buffers are larger than the 12288-byte frames the tests send.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(16384, 16384, this));
            // Listed for the audio checks; the video encoder is taken by type.
            if (mime.startsWith("video/")) return;
            MediaFormat caps = new MediaFormat();
            caps.setString(MediaFormat.KEY_MIME, mime);
            // The capability entry names the mime, so a codec-list lookup for an encoder of this
            // type finds it.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device." + mime).setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(true).build())
                    .build());
        }
    }

    private static File file(String name) {
        // Files go in the cache folder of the Robolectric application.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void recordingTakesSamplesWithTheAudioSettingsInTheirPlaces() throws Exception {
        DeviceEncoder video = new DeviceEncoder();
        DeviceEncoder audio = new DeviceEncoder();
        video.install("video/avc");
        audio.install("audio/mp4a-latm");
        File path = file("screen.mp4");

        // Id 1 ties this call to the send and stop calls below. From the assertions: 64 ends up as
        // the video width, 2000 as a 2000000 video bit rate, 44100 and 2 as the audio rate and
        // channels, and 128 as a 128000 audio bit rate.
        ST_NSR_Recorder.startRecording(1, "video/avc", "", path.getPath(), 64, 48, 30f, 2000, 1, "audio/mp4a-latm", 44100, 2, 128);
        long end = System.currentTimeMillis() + 10000;
        // Frames and samples keep coming until the audio encoder has taken input or ten seconds
        // pass, because encoding runs on other threads.
        while (audio.given().length == 0 && System.currentTimeMillis() < end) {
            // 64 * 48 * 4 = 12288 bytes, four bytes per pixel.
            ST_NSR_Recorder.sendFrameBuffer(1, ByteBuffer.allocateDirect(64 * 48 * 4), 1000);
            ST_NSR_Recorder.sendSampleBuffer(1, new float[]{0.5f, -1.5f}, 1000);
            Thread.sleep(10);
        }
        ST_NSR_Recorder.stopRecording(1);

        assertEquals(44100, audio.format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, audio.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(128000, audio.format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(2000000, video.format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(64, video.format.getInteger(MediaFormat.KEY_WIDTH));
        // Float samples become 16-bit little-endian PCM, clamped to [-1, 1].
        ByteBuffer pcm = ByteBuffer.wrap(audio.given()).order(ByteOrder.LITTLE_ENDIAN);
        // 0.5 * 32767 = 16383.5 is kept as 16383. -1.5 is first clamped to -1, giving -32767, so
        // the scale is 32767.
        assertEquals(16383, pcm.getShort());
        assertEquals(-32767, pcm.getShort());
        // The output file exists once recording has stopped.
        assertTrue(path.exists());
        // Input after the stop is dropped.
        int taken = audio.given().length;
        ST_NSR_Recorder.sendSampleBuffer(1, new float[]{0.1f}, 2000);
        assertEquals(taken, audio.given().length);
    }

    @Test
    public void withoutAnAudioTypeTheAudioIsAacAndAFailedGlInputFallsBackToTheCpuEncoder() throws Exception {
        DeviceEncoder video = new DeviceEncoder();
        DeviceEncoder audio = new DeviceEncoder();
        video.install("video/avc");
        audio.install("audio/mp4a-latm");
        // A null audio type leaves the choice to the recorder, which is expected to pick AAC.
        ST_NSR_Recorder.startRecording(2, "video/avc", "", file("plain.mp4").getPath(), 64, 48, 30f, 2000, 1, null, 44100, 2, 128);
        // GL can't draw into the encoder's surface here, so the first frames switch the encoder to CPU input.
        long end = System.currentTimeMillis() + 5000;
        // The video encoder counts as switched once it has been configured with a color format
        // other than the surface one; frames keep coming until then or until five seconds pass.
        while ((video.format == null || video.format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                && System.currentTimeMillis() < end) {
            ST_NSR_Recorder.sendFrameBuffer(2, ByteBuffer.allocateDirect(64 * 48 * 4), 1000);
            Thread.sleep(10);
        }
        ST_NSR_Recorder.stopRecording(2);
        // After the switch, the encoder takes flexible YUV 4:2:0 frames from the CPU.
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, video.format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, audio.format.getString(MediaFormat.KEY_MIME));
    }

    @Test
    public void audioFallsBackToAmrWhenTheDeviceHasNoAacEncoder() {
        // Nothing is installed in this test, so no AAC or Opus encoder is listed and both requests
        // fall back.
        CodecUtils.AudioConfig aac = CodecUtils.normalizeAudio("audio/aac", "a.mp4", 44100, 2, 96000);
        CodecUtils.AudioConfig opus = CodecUtils.normalizeAudio("audio/opus", "a.webm", 48000, 2, 64000);
        for (CodecUtils.AudioConfig config : new CodecUtils.AudioConfig[]{aac, opus}) {
            // The fallback is AMR narrow-band at fixed settings, 8000 Hz mono at 12200 bits per
            // second, whatever was asked for.
            assertEquals("audio/3gpp", config.mime);
            assertEquals(8000, config.sampleRate);
            assertEquals(1, config.channelCount);
            assertEquals(12200, config.bitrate);
        }
    }

    @Test
    public void audioSettingsAreClampedAndFitTheContainer() {
        new DeviceEncoder().install("audio/mp4a-latm");
        new DeviceEncoder().install("audio/opus");
        new DeviceEncoder().install("audio/amr-wb");
        // The AAC profile is read from the mime's last number (05 gives 5). A zero rate and a zero
        // bit rate take 48000 and 128000, and six channels are cut to two.
        CodecUtils.AudioConfig aac = CodecUtils.normalizeAudio("audio/mp4a.40.05", "a.mp4", 0, 6, 0);
        assertEquals("audio/mp4a-latm", aac.mime);
        assertEquals(Integer.valueOf(5), aac.aacProfileOrNull);
        assertEquals(48000, aac.sampleRate);
        assertEquals(2, aac.channelCount);
        assertEquals(128000, aac.bitrate);
        // Zero channels become one; only the channel count is checked.
        assertEquals(1, CodecUtils.normalizeAudio("audio/aac", "a.mp4", 44100, 0, 1).channelCount);

        // Opus is not kept for an MP4 path, so it becomes AAC with profile 2.
        CodecUtils.AudioConfig opusInMp4 = CodecUtils.normalizeAudio("audio/opus", "a.mp4", 48000, 2, 64000);
        assertEquals("audio/mp4a-latm", opusInMp4.mime);
        assertEquals(Integer.valueOf(2), opusInMp4.aacProfileOrNull);
        // No mime and no path also give AAC.
        assertEquals("audio/mp4a-latm", CodecUtils.normalizeAudio(null, null, 48000, 2, 64000).mime);

        // The extension match ignores case, so .OGG keeps Opus. Opus has no AAC profile, and a
        // zero bit rate becomes 96000.
        CodecUtils.AudioConfig opus = CodecUtils.normalizeAudio("audio/opus", "a.OGG", 0, 2, 0);
        assertEquals("audio/opus", opus.mime);
        assertNull(opus.aacProfileOrNull);
        assertEquals(96000, opus.bitrate);
        // AMR wide-band is forced to 16000 Hz mono at 23850 bits per second, replacing the 44100,
        // 2 and 1 that were asked for.
        CodecUtils.AudioConfig wide = CodecUtils.normalizeAudio("audio/amr-wb", "a.3gp", 44100, 2, 1);
        assertEquals(16000, wide.sampleRate);
        assertEquals(1, wide.channelCount);
        assertEquals(23850, wide.bitrate);
    }

    @Test
    public void videoCodecIsParsedAndFittedToTheContainer() {
        // H265 is taken as the hevc mime, and the profile parameter is matched by name.
        UniversalRecorder.NormalizedVideo hevc = UniversalRecorder.normalizeVideoCodec("video/H265;profile=main10");
        assertEquals("video/hevc", hevc.mime);
        assertEquals(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, hevc.profile);
        // Spaces after the semicolons are accepted, and level=4.1 maps to the level 4.1 constant.
        UniversalRecorder.NormalizedVideo avc = UniversalRecorder.normalizeVideoCodec("video/avc; profile=High; level=4.1");
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, avc.profile);
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCLevel41, avc.level);
        // level=4.0 is not mapped, so the level stays 0.
        assertEquals(0, UniversalRecorder.normalizeVideoCodec("video/avc;level=4.0").level);

        // ContainerCaps takes the container from the path's extension regardless of case. MP4
        // keeps hevc but turns VP9 into avc.
        assertEquals("video/hevc", UniversalRecorder.coerceVideoMimeForContainer("video/hevc", new UniversalRecorder.ContainerCaps("a.MP4")));
        assertEquals("video/avc", UniversalRecorder.coerceVideoMimeForContainer("video/x-vnd.on2.vp9", new UniversalRecorder.ContainerCaps("a.mp4")));
        // WebM swaps avc for VP8 but keeps VP9.
        assertEquals("video/x-vnd.on2.vp8", UniversalRecorder.coerceVideoMimeForContainer("video/avc", new UniversalRecorder.ContainerCaps("a.webm")));
        assertEquals("video/x-vnd.on2.vp9", UniversalRecorder.coerceVideoMimeForContainer("video/x-vnd.on2.vp9", new UniversalRecorder.ContainerCaps("a.webm")));
        // In 3GP, video/3gpp maps to the H.263 constant.
        assertEquals(MediaFormat.MIMETYPE_VIDEO_H263, UniversalRecorder.coerceVideoMimeForContainer("video/3gpp", new UniversalRecorder.ContainerCaps("a.3gp")));
        // An .ogv path admits no video codec, so null comes back; .mkv falls back to avc.
        assertNull(UniversalRecorder.coerceVideoMimeForContainer("video/avc", new UniversalRecorder.ContainerCaps("a.ogv")));
        assertEquals("video/avc", UniversalRecorder.coerceVideoMimeForContainer("video/hevc", new UniversalRecorder.ContainerCaps("a.mkv")));
    }

    @Test
    public void audioCodecIsFittedToTheContainer() {
        assertEquals("audio/opus", UniversalRecorder.coerceAudioMimeForContainer("audio/opus", new UniversalRecorder.ContainerCaps("a.webm")));
        // AMR wide-band becomes AAC in WebM but is kept in 3GP.
        assertEquals("audio/mp4a-latm", UniversalRecorder.coerceAudioMimeForContainer("audio/amr-wb", new UniversalRecorder.ContainerCaps("a.webm")));
        assertEquals("audio/amr-wb", UniversalRecorder.coerceAudioMimeForContainer("audio/amr-wb", new UniversalRecorder.ContainerCaps("a.3gp")));
        // Any audio in an OGG path becomes Vorbis, and Opus in MP4 becomes AAC.
        assertEquals("audio/vorbis", UniversalRecorder.coerceAudioMimeForContainer("audio/aac", new UniversalRecorder.ContainerCaps("a.ogg")));
        assertEquals("audio/mp4a-latm", UniversalRecorder.coerceAudioMimeForContainer("audio/opus", new UniversalRecorder.ContainerCaps("a.mp4")));

        // The number after mp4a.40 picks the AAC object type, and 29 gives HE with parametric
        // stereo.
        UniversalRecorder.NormalizedAudio heV2 = UniversalRecorder.normalizeAudioCodecForContainer("audio/mp4a.40.29", true);
        assertEquals("audio/mp4a-latm", heV2.mime);
        assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS, heV2.aacProfile);
        // An empty mime with the flag set defaults to low complexity; with the flag off, no AAC
        // profile is set.
        assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectLC, UniversalRecorder.normalizeAudioCodecForContainer("", true).aacProfile);
        assertEquals(0, UniversalRecorder.normalizeAudioCodecForContainer("audio/opus", false).aacProfile);
    }

    @Test
    public void writerPicksTheContainerFromThePath() throws Exception {
        // Each case pairs a file name with the expected muxer output format. The upper-case WEBM
        // checks that the extension match ignores case, and m4v and mkv both land on MPEG-4.
        String[][] cases = {{"Clip.WEBM", "" + MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM},
                {"clip.3gp", "" + MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP},
                {"clip.ogv", "" + MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG},
                {"clip.m4v", "" + MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4},
                {"clip.mkv", "" + MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4}};
        MediaWriter writer = new MediaWriter(file("clip.mp4").getPath());
        for (String[] c : cases) {
            // The private pickMuxerOutputFormat is reached by reflection with each case's name.
            int picked = ReflectionHelpers.callInstanceMethod(writer, "pickMuxerOutputFormat",
                    ReflectionHelpers.ClassParameter.from(String.class, c[0]));
            assertEquals(c[0], Integer.parseInt(c[1]), picked);
        }
    }

    private static MediaCodec.BufferInfo info(int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0 and timestamp 0; only size and flags differ between calls.
        info.set(0, size, 0, flags);
        return info;
    }

    private static ByteBuffer bytes(int size, int value) {
        byte[] data = new byte[size];
        java.util.Arrays.fill(data, (byte) value);
        return ByteBuffer.wrap(data);
    }

    @Test
    public void avWriterStartsOnceBothFormatsAreKnownAndDropsEarlierAudio() throws Exception {
        File path = file("av.mp4");
        AVMediaWriter writer = new AVMediaWriter(path.getPath());
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 48);
        // This audio arrives before the video format is known, and its 1s never reach the file.
        writer.appendAudioFrame(audio, bytes(4, 1), info(4, 0));
        // A codec-config buffer is kept out of the samples, so the 9s are missing too.
        writer.appendAudioFrame(audio, bytes(4, 9), info(4, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        // The first video frame supplies the second format, and writing starts.
        writer.appendVideoFrame(video, bytes(6, 2), info(6, 0));
        writer.appendAudioFrame(audio, bytes(4, 3), info(4, 0));
        // The first finishWriting does not stop the muxer, so the video frame that follows is
        // still written.
        writer.finishWriting(null);
        writer.appendVideoFrame(video, bytes(2, 4), info(2, 0));
        writer.finishWriting(null);
        // Both tracks have finished: the muxer is stopped and takes nothing more.
        writer.appendAudioFrame(audio, bytes(4, 5), info(4, 0));
        // The file holds, in order, six 2s, four 3s and two 4s; the 1s, 9s and 5s were dropped.
        assertArrayEquals(new byte[]{2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4}, Files.readAllBytes(path.toPath()));
    }
}
