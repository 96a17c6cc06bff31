/*
 * Picks an audio encoder setup from a requested MIME type, the output path's extension and the
 * encoders the device lists, then turns it into a MediaFormat. normalizeAudio keeps the request
 * when it fits. Otherwise it falls back to AAC-LC by recursing with "audio/mp4a-latm". The AAC
 * branch never recurses, so the recursion is at most one level deep. That branch itself drops to
 * AMR-NB when no AAC encoder exists.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

final class CodecUtils {
  private static final String TAG = "Silver Tau - NSR";

  /**
   * Scans every codec the device lists and returns true as soon as an encoder's supported types
   * contain mime, compared case-insensitively.
   */
  static boolean hasEncoder(String mime) {
    MediaCodecList codec_list = new MediaCodecList(MediaCodecList.ALL_CODECS);
    for (MediaCodecInfo info : codec_list.getCodecInfos()) 
      if (info.isEncoder()) for (String name : info.getSupportedTypes()) 
        if (name.equalsIgnoreCase(mime)) return true;
    return false;
  }

  /**
   * Matches by extension only, case-insensitively, so "Clip.WEBM" counts and null does not.
   */
  static boolean isWebm(String path) {
    if (path == null) return false;
    path = path.toLowerCase();
    return path.endsWith(".webm");
  }

  static boolean isOgg(String path) {
    if (path == null) return false;
    path = path.toLowerCase();
    return path.endsWith(".ogg") || path.endsWith(".oga") || path.endsWith(".ogv");
  }

  /**
   * A null mime becomes the empty string and reaches the final fallback, while requested_mime
   * keeps the original text for the log.
   */
  static AudioConfig normalizeAudio(String mime, String container_path, int sample_rate, int channel_count, int bit_rate) {
    String requested_mime = mime;
    if (mime == null) mime = "";
    mime = mime.toLowerCase();

    if (mime.equals("audio/mp4a-latm") || mime.equals("audio/aac")
        || mime.equals("audio/mp4a.40.02") || mime.equals("audio/mp4a.40.05")
        || mime.equals("audio/mp4a.40.29") || mime.equals("audio/mp4a.40.39")
        || mime.equals("audio/mp4a.40.42")) {
      // "audio/mp4a-latm" and "audio/aac" have no switch case, so they keep this LC default.
      Integer profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
      switch (mime) {
        case "audio/mp4a.40.02": profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC; break;
        case "audio/mp4a.40.05": profile = MediaCodecInfo.CodecProfileLevel.AACObjectHE; break;
        case "audio/mp4a.40.29": profile = MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS; break;
        case "audio/mp4a.40.39": profile = MediaCodecInfo.CodecProfileLevel.AACObjectELD; break;
        case "audio/mp4a.40.42": profile = MediaCodecInfo.CodecProfileLevel.AACObjectXHE; break;
      }
      if (!hasEncoder("audio/mp4a-latm")) {
        Log.w(TAG, "AAC encoder not found, fallback to AMR-NB mono 8k.");
        // The AMR-NB values are fixed and ignore the requested rate, channels and bitrate.
        return new AudioConfig("audio/3gpp", null, 8000, 1, 12_200);
      }
      // Channels are clamped to 1–2 and non-positive rates get defaults. For example, 6 channels,
      // rate 0 and bitrate 0 become 2, 48000 and 128000.
      int ch = Math.max(1, Math.min(channel_count, 2));
      int sr = (sample_rate > 0) ? sample_rate : 48_000;
      int br = (bit_rate > 0) ? bit_rate : 128_000;
      return new AudioConfig("audio/mp4a-latm", profile, sr, ch, br);
    }

    if (mime.equals("audio/opus") || mime.equals("audio/vorbis")) {
      // Opus and Vorbis are kept only for .webm or Ogg-extension paths. For example, "audio/opus"
      // with "out.mp4" ends as AAC-LC, with a default bitrate of 128000 rather than 96000.
      if (!(isWebm(container_path) || isOgg(container_path))) {
        Log.w(TAG, "Requested " + mime + " but container is not WEBM/OGG; fallback to AAC-LC.");
        return normalizeAudio("audio/mp4a-latm", container_path, sample_rate, channel_count, bit_rate);
      }
      if (!hasEncoder(mime)) {
        Log.w(TAG, mime + " encoder not found; fallback to AAC-LC.");
        return normalizeAudio("audio/mp4a-latm", container_path, sample_rate, channel_count, bit_rate);
      }
      int ch = Math.max(1, Math.min(channel_count, 2));
      int sr = (sample_rate > 0) ? sample_rate : 48_000;
      int br = (bit_rate > 0) ? bit_rate : 96_000;
      return new AudioConfig(mime, null, sr, ch, br);
    }

    if (mime.equals("audio/3gpp")) {
      if (!hasEncoder("audio/3gpp")) {
        Log.w(TAG, "AMR-NB encoder not found; fallback to AAC-LC.");
        return normalizeAudio("audio/mp4a-latm", container_path, sample_rate, channel_count, bit_rate);
      }
      // The requested sample rate, channels and bitrate are not used, as in the AAC fallback.
      return new AudioConfig("audio/3gpp", null, 8000, 1, 12_200);
    }

    if (mime.equals("audio/amr-wb")) {
      if (!hasEncoder("audio/amr-wb")) {
        Log.w(TAG, "AMR-WB encoder not found; fallback to AAC-LC.");
        return normalizeAudio("audio/mp4a-latm", container_path, sample_rate, channel_count, bit_rate);
      }
      // AMR-WB is likewise fixed at 16 kHz mono.
      return new AudioConfig("audio/amr-wb", null, 16000, 1, 23_850);
    }

    Log.w(TAG, "Unsupported or unavailable audio mime '" + requested_mime + "', fallback to AAC-LC.");
    return normalizeAudio("audio/mp4a-latm", container_path, sample_rate, channel_count, bit_rate);
  }

  static MediaFormat buildAudioFormat(AudioConfig cfg) {
    MediaFormat f = MediaFormat.createAudioFormat(cfg.mime, cfg.sampleRate, cfg.channelCount);
    f.setInteger(MediaFormat.KEY_BIT_RATE, cfg.bitrate);
    // MIMETYPE_AUDIO_AAC is "audio/mp4a-latm", so only AAC configs carry a profile, and AMR, Opus
    // and Vorbis never do.
    if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(cfg.mime) && cfg.aacProfileOrNull != null) {
      f.setInteger(MediaFormat.KEY_AAC_PROFILE, cfg.aacProfileOrNull);
    }
    // Declares 16-bit PCM as the encoding of the input the encoder will receive.
    f.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    return f;
  }

  /**
   * Plain mutable holder filled only through the constructor; aacProfileOrNull is null for every
   * non-AAC result.
   */
  static final class AudioConfig {
    String mime;               
    Integer aacProfileOrNull;  
    int sampleRate;
    int channelCount;
    int bitrate;
    AudioConfig(String m, Integer p, int sr, int ch, int br) {
      mime = m; aacProfileOrNull = p; sampleRate = sr; channelCount = ch; bitrate = br;
    }
  }
}
