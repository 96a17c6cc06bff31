/*
 * Builds and starts a recording pipeline: the constructor turns caller-supplied codec strings and
 * numbers into a video encoder, an optional audio encoder and a file writer, then passes all three
 * to start. Container flags come from the output path's extension and decide which video and audio
 * types are allowed. The video type is first parsed for profile and level parameters and then
 * forced to fit the container. Video setup tries a Surface-input encoder first and falls back to a
 * YUV buffer encoder, while an audio failure only drops audio. Errors inside setup are logged, and
 * whatever was already created is released instead of the error being thrown.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

public class UniversalRecorder extends HardwareRecorder {
    private static final String TAG = "Silver Tau - NSR";

    /**
     * A sample rate, channel count or audio bit rate of zero or less turns audio off, and a
     * key-frame interval of zero or less is raised to 1.
     */
    public UniversalRecorder(String path, String videoType, String videoProfile, int width,
                             int height, float frameRate, int bitRate, int keyFrameInterval,
                             String audioType, int channelCount, int sampleRate, int audioBitRate) {
        // Declared outside the try so the outer catch can release whichever of these were already
        // created.
        MediaCodec videoEncoder = null, audioEncoder = null;
        MediaWriter writer = null;

        try {
            // Видео-MIME по умолчанию — AVC (профиль/уровень разбираются в normalizeVideoCodec)
            String videoMime = (videoType == null || videoType.isEmpty()) ? "video/avc" : videoType;
            // A null audio type becomes empty, which stands for AAC: the support check normalises
            // empty to AAC, and the encoder step replaces it with audio/mp4a-latm.
            String audioMime = (audioType == null) ? "" : audioType;

            // All three audio numbers must be positive; for example, sampleRate 0 records video
            // only.
            boolean enableAudio = (sampleRate > 0 && channelCount > 0 && audioBitRate > 0);

            // Проверка контейнера
            boolean isMp4 = path.toLowerCase(Locale.US).endsWith(".mp4")
                    || path.toLowerCase(Locale.US).endsWith(".m4v")
                    || path.toLowerCase(Locale.US).endsWith(".3gp");

            // Если аудио-кодек не поддерживается — быстрое отключение аудио
            // The type is checked as normalised, so an empty type or an "audio/mp4a.40.*" alias is
            // checked as AAC.
            if (enableAudio && !isEncoderSupported(normalizeAudioCodecForContainer(audioMime, false).mime)) {
                Log.w(TAG, "Audio codec \"" + audioMime + "\" is not supported on this device. Audio will be disabled.");
                enableAudio = false;
            }

            // The clamped value reaches updateVideoConfig and both encoder formats as
            // KEY_I_FRAME_INTERVAL.
            if (keyFrameInterval <= 0) {
                keyFrameInterval = 1;
            }

            // Unlike the local isMp4 above, ContainerCaps treats .3gp as its own container; the
            // local flag only decides whether audio normalisation logs a warning.
            ContainerCaps caps = new ContainerCaps(path);

            // Страховка: перетираем и валидируем MIME под контейнер
            NormalizedVideo nv = normalizeVideoCodec(videoMime);
            // The profile and level parsed above are kept while the type is replaced; for example,
            // "video/h264;profile=high" with a .mp4 path becomes video/avc with AVCProfileHigh.
            nv.mime = coerceVideoMimeForContainer(nv.mime, caps);

            updateVideoConfig(nv.mime, width, height, frameRate, bitRate, keyFrameInterval, nv.profile, nv.level);

            // Пытаемся дружелюбно сконфигурировать GPU-путь
            boolean gpuOk = false;
            try {
                // Any Throwable here leads to the CPU path, including the IOException raised when
                // enableSurfaceInput refuses the surface.
                videoEncoder = tryConfigureVideoGpu(nv, width, height, frameRate, bitRate, keyFrameInterval);
                gpuOk = true;
            } catch (Throwable gpuErr) {
                Log.e(TAG, "GPU configure failed, fallback to CPU", gpuErr);
                // Runs on every GPU failure, whether configure, createInputSurface or
                // enableSurfaceInput failed.
                disableSurfaceInput();

            }

            // CPU-fallback если нужно
            if (!gpuOk) {
                // A failure here is not caught locally. It goes to the outer catch, where
                // videoEncoder is still null.
                videoEncoder = tryConfigureVideoCpu(nv, width, height, frameRate, bitRate, keyFrameInterval);
            }

            // Audio encoder — необязателен (с валидацией в контейнер)
            if (enableAudio) {
                // Audio errors are caught here, so a recording can still go on with video only.
                try {
                    // Валидация аудио-MIME под контейнер + нормализация (aac-profile)
                    NormalizedAudio na = normalizeAudioCodecForContainer(
                            coerceAudioMimeForContainer(audioMime.isEmpty() ? "audio/mp4a-latm" : audioMime, caps),
                            isMp4);

                    // For a .webm path with "audio/opus" requested, coercion keeps Opus and
                    // normalisation returns it unchanged with aacProfile 0, so no AAC profile is
                    // set below.
                    audioEncoder = MediaCodec.createEncoderByType(na.mime);
                    MediaFormat audioFormat = MediaFormat.createAudioFormat(na.mime, sampleRate, channelCount);

                    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                    // Only exactly 2 channels get the stereo mask; any other count, such as 1 or
                    // 6, gets the mono mask while KEY_CHANNEL_COUNT keeps the real number.
                    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK,
                            (channelCount == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
                    audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                    audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
                    // Caps each input buffer at 16384 bytes, which at 16-bit stereo is 4096 sample
                    // frames.
                    audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
                    audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);

                    // Non-AAC types come out of normalisation with profile 0, so only AAC formats
                    // carry KEY_AAC_PROFILE.
                    if (isAacMime(na.mime) && na.aacProfile != 0) {
                        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, na.aacProfile);
                    }

                    audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Throwable audioErr) {
                    Log.e(TAG, "Audio configure failed. Continue without audio.", audioErr);
                    // A half-built audio encoder is released here, and clearing enableAudio makes
                    // the plain MediaWriter be chosen without an audio track.
                    if (audioEncoder != null) {
                        try { audioEncoder.release(); } catch (Throwable ignore) {}
                        audioEncoder = null;
                    }
                    enableAudio = false;
                }
            }

            // Writer: с аудио-треком, когда аудио включено
            writer = (enableAudio && audioEncoder != null)
                    ? new AVMediaWriter(path)
                    : new MediaWriter(path);

            // Старт записи
            start(videoEncoder, audioEncoder, writer);

        } catch (Throwable t) {
            Log.e(TAG, "Init error", t);

            // Each cleanup step has its own try, so a failure in one does not skip releasing the
            // others.
            if (writer != null) {
                try { writer.finishWriting(null); } catch (Throwable ignore) {}
            }
            if (videoEncoder != null) {
                try { videoEncoder.release(); } catch (Throwable ignore) {}
            }
            if (audioEncoder != null) {
                try { audioEncoder.release(); } catch (Throwable ignore) {}
            }
            disableSurfaceInput();
        }
    }

    // ===== Вспомогательные методы =====

    static boolean isEncoderSupported(String mime) {
        // Scans every regular codec for an encoder that lists the type, compared
        // case-insensitively. Any exception from the codec list gives false, the same as no match.
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) return true;
                }
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /** Возвращает videoMime под контейнер. WebM -> VP8/VP9, 3GP -> H.263/AVC, MP4 -> AVC/HEVC, Ogg -> null, остальное -> AVC */
    static String coerceVideoMimeForContainer(String videoMime, ContainerCaps caps) {
        // In WebM, only a type starting with the VP9 prefix stays VP9; anything else, including
        // video/avc, becomes VP8.
        if (caps.isWebm) {
            // WebM не поддерживает H.264/HEVC
            if (!videoMime.startsWith("video/x-vnd.on2.vp9")) {
                return "video/x-vnd.on2.vp8";
            }
            return "video/x-vnd.on2.vp9";
        } else if (caps.is3gp) {
            // Разрешим только H.263 ("video/3gpp"); иначе — AVC.
            if (videoMime.equals("video/3gpp")) {
                // MIMETYPE_VIDEO_H263 is the "video/3gpp" string itself, so an exact match passes
                // through; "video/hevc" in a .3gp file becomes video/avc.
                return MediaFormat.MIMETYPE_VIDEO_H263;
            }
            return "video/avc";
        } else if (caps.isMp4) {
            // MP4/M4V: AVC или HEVC
            if (videoMime.equals("video/hevc") || videoMime.equals("video/avc")) {
                // Exact comparison works because normalizeVideoCodec has already turned the h264
                // and h265 aliases into these canonical strings.
                return videoMime;
            }
            return "video/avc";
        } else if (caps.isOgg) {
            // Видео в Ogg не поддерживается — возвращаем null.
            return null;
        }
        // Прочее — по умолчанию AVC
        return "video/avc";
    }

    /** Возвращает audioMime под контейнер. WebM -> Opus/Vorbis, иначе AAC; 3GP -> AMR-WB/3GPP, иначе AAC; Ogg -> Opus/Vorbis; остальное -> AAC. */
    static String coerceAudioMimeForContainer(String audioMime, ContainerCaps caps) {
        if (caps.isWebm) {
            // WebM: Opus или Vorbis
            if (audioMime.equals(MediaFormat.MIMETYPE_AUDIO_OPUS) ||
                    audioMime.equals(MediaFormat.MIMETYPE_AUDIO_VORBIS)) {
                return audioMime;
            }
            // Иначе — AAC
            return MediaFormat.MIMETYPE_AUDIO_AAC;
        } else if (caps.is3gp) {
            // 3GP/3GPP: AMR-WB или AAC.
            if (audioMime.equals(MediaFormat.MIMETYPE_AUDIO_AMR_WB) ||
                    audioMime.equals("audio/3gpp")) {
                // "audio/3gpp" and AMR-WB pass through unchanged; anything else becomes AAC, as in
                // WebM.
                return audioMime;
            }
            // По умолчанию — AAC
            return MediaFormat.MIMETYPE_AUDIO_AAC;
        } else if (caps.isOgg) {
            // Ogg: Opus/Vorbis
            if (audioMime.equals(MediaFormat.MIMETYPE_AUDIO_OPUS)) {
                // Anything but Opus, even an AAC request, becomes Vorbis in Ogg.
                return MediaFormat.MIMETYPE_AUDIO_OPUS;
            }
            return MediaFormat.MIMETYPE_AUDIO_VORBIS;
        } else {
            // MP4/M4V: AAC
            return MediaFormat.MIMETYPE_AUDIO_AAC;
        }
    }

    /**
     * Suffix flags are computed once from the path, lowercased with Locale.US so ".MP4" matches.
     * At most one flag can be true because the suffixes differ, and all stay false for other
     * extensions, which sends the coercions to their final fallback branches.
     */
    static final class ContainerCaps {
        final boolean isMp4, isWebm, is3gp, isOgg;
        ContainerCaps(String path) {
            String p = path.toLowerCase(Locale.US);
            isMp4  = p.endsWith(".mp4") || p.endsWith(".m4v");
            isWebm = p.endsWith(".webm");
            is3gp  = p.endsWith(".3gp");
            isOgg  = p.endsWith(".ogg") || p.endsWith(".ogv");
        }
    }

    // ==== Видео парсинг и обвязка ====

    static final class NormalizedVideo {
        /**
         * Not final, so the constructor can replace the parsed type with the container-coerced
         * one.
         */
        String mime;
        /**
         * Zero means not requested; encoder setup writes KEY_PROFILE and KEY_LEVEL only when they
         * are nonzero.
         */
        int profile, level;
        NormalizedVideo(String m, int p, int l) { mime = m; profile = p; level = l; }
    }

    static final class NormalizedAudio {
        String mime;
        int aacProfile; // 0 если не AAC
        NormalizedAudio(String m, int aac) { mime = m; aacProfile = aac; }
    }

    static boolean isAacMime(String mime) {
        // Matches case-insensitively and also accepts the "audio/aac-lc" alias, though
        // normalisation already maps that alias to the canonical type.
        return MediaFormat.MIMETYPE_AUDIO_AAC.equalsIgnoreCase(mime) || "audio/aac-lc".equalsIgnoreCase(mime);
    }

    /**
     * Нормализация аудио-кодека под контейнер.
     * - "audio/mp4a.40.*" → AAC (audio/mp4a-latm) + aac-profile по суффиксу (обычно 2)
     * - "audio/aac-lc" / "audio/aac" → AAC LC
     * - "audio/mp4a-latm" → AAC LC
     * - пустой → AAC LC; прочее → как есть, без aac-profile.
     */
    static NormalizedAudio normalizeAudioCodecForContainer(String audioMimeArg, boolean isMp4Like) {
        // Matching uses the lowercased, trimmed copy, but the fall-through at the end returns the
        // original untrimmed string.
        String mime = (audioMimeArg == null) ? "" : audioMimeArg;
        String lower = mime.toLowerCase(Locale.US).trim();

        // Явные AAC-формы
        if (lower.startsWith("audio/mp4a.40.")) {
            // MPEG-4 Audio Object Type: 2=LC, 5=HE, 29=HEv2, 39=ELD, 42=USAC
            // Маппим профиль в MediaCodecInfo.CodecProfileLevel.AACObjectXXX
            int objectType = mapMp4aObjectTypeToAacProfile(lower);
            // Используем канонический mime
            return new NormalizedAudio(MediaFormat.MIMETYPE_AUDIO_AAC, objectType);
        }
        // For example, "Audio/AAC" lowercases to "audio/aac" and yields the canonical AAC type
        // with AACObjectLC.
        if (lower.equals("audio/aac-lc") || lower.equals("audio/aac")) {
            return new NormalizedAudio(MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        if (lower.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            return new NormalizedAudio(MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }

        // Прочее — вернём как есть
        if (isMp4Like) {
            // В MP4/3GP лучше рекомендовать явный AAC, но не меняем принудительно
            Log.w(TAG, "Requested audio codec \"" + mime + "\" may be not MP4-friendly.");
        }
        // The warning above is logged before this check, so an empty type with isMp4Like true
        // still warns, although it ends as AAC LC.
        if (mime.isEmpty()) {
            return new NormalizedAudio(MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        // Other types pass through unchanged with profile 0; for example, "audio/opus" stays
        // "audio/opus".
        return new NormalizedAudio(mime, 0);
    }

    /** Возвращает AACObjectXXX дефайн для "audio/mp4a.40.N" */
    static int mapMp4aObjectTypeToAacProfile(String mime) {
        // ожидаемый хвост: ".40.<N>"
        int lastDot = mime.lastIndexOf('.');
        // With a trailing dot, as in "audio/mp4a.40.", there is nothing to parse, and the result
        // falls through to AAC LC.
        if (lastDot >= 0 && lastDot + 1 < mime.length()) {
            try {
                // For example, "audio/mp4a.40.29" parses to 29 and gives AACObjectHE_PS. A
                // non-numeric tail throws NumberFormatException, which is swallowed and gives LC.
                int n = Integer.parseInt(mime.substring(lastDot + 1));
                switch (n) {
                    case 5:  return MediaCodecInfo.CodecProfileLevel.AACObjectHE;      // HE-AAC / AAC-LC+SBR
                    case 29: return MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS;   // HE-AACv2 / PS
                    case 39: return MediaCodecInfo.CodecProfileLevel.AACObjectELD;     // AAC-ELD
                    case 42: return MediaCodecInfo.CodecProfileLevel.AACObjectXHE;     // xHE-AAC (USAC)
                    case 2:
                    default: return MediaCodecInfo.CodecProfileLevel.AACObjectLC;      // AAC-LC
                }
            } catch (NumberFormatException ignore) {}
        }
        return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    }

    /**
     * Lowercases and trims the input, then splits off parameters after ';'. For example,
     * "Video/H264; profile=High; level=4.1" gives base video/h264, profile "high" and level "4.1",
     * which become MIMETYPE_VIDEO_AVC, AVCProfileHigh and AVCLevel41.
     */
    static NormalizedVideo normalizeVideoCodec(String videoType) {
        String mime = (videoType == null) ? "video/avc" : videoType;
        mime = mime.toLowerCase(Locale.US).trim();

        String baseType = mime;
        String profileStr = null, levelStr = null;

        int semi = mime.indexOf(';');
        // Requires at least one character before ';'; a string that starts with ';' stays whole as
        // the base type and so matches no alias.
        if (semi > 0) {
            baseType = mime.substring(0, semi).trim();
            String params = mime.substring(semi + 1);
            String[] kvs = params.split(";");
            for (String kv : kvs) {
                // Only the whole pair is trimmed, so a space after '=' stays in the value and maps
                // to 0. Unknown keys are ignored, and a repeated key keeps its last value.
                kv = kv.trim();
                if (kv.startsWith("profile=")) {
                    profileStr = kv.substring("profile=".length());
                } else if (kv.startsWith("level=")) {
                    levelStr = kv.substring("level=".length());
                }
            }
        }

        int codecProfile = 0, codecLevel = 0;

        switch (baseType) {
            case "video/avc":
            case "video/h264":
                baseType = MediaFormat.MIMETYPE_VIDEO_AVC;
                if (profileStr != null) {
                    codecProfile = mapAvcProfile(profileStr);
                }
                if (levelStr != null) {
                    codecLevel = mapAvcLevel(levelStr);
                }
                break;

            // No level is parsed for HEVC, so its level stays 0.
            case "video/hevc":
            case "video/h265":
                baseType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                if (profileStr != null) {
                    codecProfile = mapHevcProfile(profileStr);
                }
                break;

            // Any other type is returned lowercased and trimmed, with profile and level 0.
            default:
                break;
        }

        return new NormalizedVideo(baseType, codecProfile, codecLevel);
    }

    static int mapAvcProfile(String s) {
        // Matching ignores case; an unknown profile name gives 0, so no profile is set.
        switch (s.toLowerCase(Locale.US)) {
            case "baseline":
                return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            case "main":
                return MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
            case "high":
                return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            default:
                return 0;
        }
    }

    static int mapAvcLevel(String s) {
        // Matching is exact, but the caller has already lowercased the string, so "1B" arrives as
        // "1b". An unknown value such as "6" gives 0.
        switch (s) {
            case "5.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel52;
            case "5.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            case "5":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel5;
            case "4.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            case "4.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            case "4":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel4;
            case "3.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel32;
            case "3.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            case "3":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel3;
            case "2.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel22;
            case "2.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel21;
            case "2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel2;
            case "1.3":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel13;
            case "1.2":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel12;
            case "1.1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel11;
            case "1b":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
            case "1":
                return MediaCodecInfo.CodecProfileLevel.AVCLevel1;
            default:
                return 0;
        }
    }

    static int mapHevcProfile(String s) {
        // Only "main" and "main10" are mapped; anything else gives 0.
        switch (s.toLowerCase(Locale.US)) {
            case "main":
                return MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
            case "main10":
                return MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10;
            default:
                return 0;
        }
    }

    /**
     * Returns the first encoder, in MediaCodecList order, that supports the type and lists
     * COLOR_FormatSurface, or null when none does. There is no exception handling here, so errors
     * go to the GPU catch in the constructor.
     */
    static String pickEncoderWithSurface(String targetMime) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            String[] types = info.getSupportedTypes();
            for (String t : types) {
                if (!t.equalsIgnoreCase(targetMime)) continue;
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(t);
                for (int fmt : caps.colorFormats) {
                    if (fmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                        return info.getName();
                    }
                }
            }
        }

        return null;
    }

    static void safeSetInt(MediaFormat f, String k, int v) {
        // Any Throwable from setInteger is swallowed, so the vendor-prefixed keys below cannot
        // stop the format from being built.
        try {
            f.setInteger(k, v);
        } catch (Throwable ignore) {
        }
    }

    private MediaCodec tryConfigureVideoGpu(NormalizedVideo nv, int width, int height, float frameRate,
                                            int bitRate, int keyFrameInterval) throws IOException {
        String encName = pickEncoderWithSurface(nv.mime);
        // Without a surface-capable match, the default encoder for the type is used, and it may
        // still fail later at createInputSurface.
        MediaCodec codec = (encName != null) ? MediaCodec.createByCodecName(encName)
                : MediaCodec.createEncoderByType(nv.mime);

        MediaFormat vf = MediaFormat.createVideoFormat(nv.mime, width, height);
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        vf.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        vf.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        if (nv.profile != 0) {
            vf.setInteger(MediaFormat.KEY_PROFILE, nv.profile);
        }
        if (nv.level != 0) {
            vf.setInteger(MediaFormat.KEY_LEVEL, nv.level);
        }
        // The same BT.709, limited-range SDR colour settings are applied in the CPU path.
        vf.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        vf.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        vf.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        safeSetInt(vf, "vendor.qti-ext-enc-perceptual.enable", 0);
        safeSetInt(vf, "vendor.qti-ext-enc-low-latency.enable", 1);
        safeSetInt(vf, "vendor.qti-ext-enc-qp-range.min-i", 10);
        safeSetInt(vf, "vendor.qti-ext-enc-qp-range.max-i", 38);
        safeSetInt(vf, "vendor.qti-ext-enc-qp-range.min-p", 12);
        safeSetInt(vf, "vendor.qti-ext-enc-qp-range.max-p", 42);

        // configure must come before createInputSurface, and the surface exists only once
        // configure succeeds. The codec is released when either throws, as the caller cannot.
        android.view.Surface s;
        try {
            codec.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            s = codec.createInputSurface();
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        // enableSurfaceInput comes from the parent class. If it returns false, the codec is
        // released and an IOException is thrown, which sends the constructor to the CPU path.
        boolean ok = enableSurfaceInput(s, width, height, frameRate);
        if (!ok) {
            try {
                codec.release();
            } catch (Throwable ignore) {
            }
            throw new IOException("enableSurfaceInput failed");
        }
        return codec;
    }

    private MediaCodec tryConfigureVideoCpu(NormalizedVideo nv, int width, int height, float frameRate,
                                            int bitRate, int keyFrameInterval) throws IOException {
        // Uses the default encoder for the type with flexible YUV input and none of the vendor
        // keys. Exceptions here are not caught and go to the constructor's outer catch.
        MediaCodec codec = MediaCodec.createEncoderByType(nv.mime);
        MediaFormat vf = MediaFormat.createVideoFormat(nv.mime, width, height);
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        vf.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        vf.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        if (nv.profile != 0) {
            vf.setInteger(MediaFormat.KEY_PROFILE, nv.profile);
        }
        if (nv.level != 0) {
            vf.setInteger(MediaFormat.KEY_LEVEL, nv.level);
        }
        vf.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        vf.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        vf.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

        codec.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }
}
