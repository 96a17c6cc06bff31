/*
 * Manages recordings keyed by an integer id, each held in a RecorderSlot. startRecording installs
 * a new slot, finishes any previous recorder for that id, and builds a UniversalRecorder on a
 * background thread; stopRecording removes the slot and finishes its recorder. Both are
 * synchronized on the class. sendFrameBuffer and sendSampleBuffer run without the lock and rely on
 * the volatile slot flags to drop data until the recorder is ready or once a stop is requested.
 * The class also loads the ZallaRex_NSR native library and keeps an application context for
 * toasts.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public final class ST_NSR_Recorder {

    static {
        // A failed load is only printed, so the class still initialises and its Java methods
        // remain callable.
        try {
            System.loadLibrary("ZallaRex_NSR");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    volatile static Context appContext;

    static void onAppContext(Context context) {
        // The application context is stored so that this static field never retains a
        // shorter-lived context.
        if (context != null) appContext = context.getApplicationContext();
    }

    private static void uiToast(String msg) {
        // Copied to a local so the posted lambda uses the context seen at call time, even if the
        // field changes later.
        final Context appContextLocal = appContext;
        if (appContextLocal == null || msg == null) return;
        // Posting to the main looper lets this be called from any thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContextLocal, msg, Toast.LENGTH_SHORT).show());
    }

    private ST_NSR_Recorder() {}

    /**
     * Per-id state; the fields are volatile because frame-feeding threads read them without
     * holding the class lock.
     */
    static final class RecorderSlot {
        volatile HardwareRecorder hardwareRecorder;
        volatile boolean isRecording = false;
        volatile boolean isStarting = false;
        volatile boolean stopRequested = false;

        private RecorderSlot() {}
    }

    private static final ConcurrentHashMap<Integer, RecorderSlot> recorders = new ConcurrentHashMap<>();

    public static synchronized void startRecording(int id, String videoMime, String videoProfile, String videoPath, int videoWidth, int videoHeight, float videoFrameRate, int videoBitRateInKBits, int videoKeyFrameRate, String audioMime, int audioSampleRateInHz, int audioChannelCount, int audioBitRateInKBits) {
        final RecorderSlot slot = new RecorderSlot();
        slot.isStarting = true;
        slot.isRecording = true;
        // put swaps the entry atomically, so frames arriving from now on see the new slot, which
        // drops input while isStarting is true.
        final RecorderSlot previous = recorders.put(id, slot);
        if (previous != null) {
            // The old slot is marked stopped before its recorder is finished, so its start thread,
            // if still running, discards whatever it builds.
            previous.stopRequested = true;
            previous.isStarting = false;
            previous.isRecording = false;
            final HardwareRecorder hardwareRecorder = previous.hardwareRecorder;
            previous.hardwareRecorder = null;
            if (hardwareRecorder != null) {
                try { hardwareRecorder.finishWriting(null); } catch (Throwable ignored){}
            }
        }
        // The recorder is created off the caller's thread; frames are ignored until it is ready.
        final Thread startThread = new Thread(() -> {
            HardwareRecorder rec = null;
            try {
                // A null or empty video MIME defaults to "video/avc"; a null audio MIME becomes an
                // empty string.
                final String videoMimeFinal = (videoMime == null || videoMime.isEmpty()) ? "video/avc" : videoMime;
                final String audioMimeFinal = audioMime == null ? "" : audioMime;
                rec = new UniversalRecorder(videoPath, videoMimeFinal, videoProfile, videoWidth, videoHeight, videoFrameRate, videoBitRateInKBits * 1000, videoKeyFrameRate, audioMimeFinal, audioChannelCount, audioSampleRateInHz, audioBitRateInKBits * 1000);
                // Checked after construction because stopRecording or a newer startRecording may
                // have run while the recorder was being built. Both hold the class lock, so
                // neither can run between this check and the store.
                synchronized (ST_NSR_Recorder.class) {
                    if (!slot.stopRequested) {
                        slot.hardwareRecorder = rec;
                        slot.isRecording = true;
                    } else {
                        try { rec.finishWriting(null); } catch (Throwable ignored){}
                        // The two-argument remove deletes the entry only if it still maps to this
                        // slot, so a newer slot for the same id is left in place.
                        recorders.remove(id, slot);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                if (rec != null) try { rec.finishWriting(null); } catch (Throwable ignored){}
                slot.hardwareRecorder = null;
                slot.isRecording = false;
                recorders.remove(id, slot);
            } finally {
                // Cleared on every outcome; until then both send methods ignore input for this
                // slot.
                slot.isStarting = false;
            }
        }, "ZallaRex-NSR-Start-" + id);
        startThread.setPriority(Thread.NORM_PRIORITY - 1);
        startThread.start();
    }

    public static synchronized void stopRecording(int id) {
        // Removing the slot first means later sends for this id find nothing and return.
        final RecorderSlot slot = recorders.remove(id);
        if (slot == null) return;
        slot.stopRequested = true;
        slot.isStarting = false;
        slot.isRecording = false;
        HardwareRecorder hr = slot.hardwareRecorder;
        slot.hardwareRecorder = null;
        if (hr != null) {
            try { hr.finishWriting(null); } catch (Throwable ignored){}
        }
    }

    public static void sendFrameBuffer(int id, ByteBuffer frameBuffer, long timestampUs) {
        if (frameBuffer == null) return;
        final RecorderSlot slot = recorders.get(id);
        if (slot == null) return;
        if (!slot.isRecording) return;
        if (slot.isStarting || slot.stopRequested) return;
        // Read once into a local because stopRecording can null the field concurrently.
        final HardwareRecorder hr = slot.hardwareRecorder;
        if (hr != null) hr.commitFrame(frameBuffer, timestampUs * 1000);
    }

    public static void sendSampleBuffer(int id, float[] sampleBuffer, long timestampUs) {
        // Null or empty sample arrays are ignored before any lookup.
        if (sampleBuffer == null || sampleBuffer.length == 0) return;
        final RecorderSlot slot = recorders.get(id);
        if (slot == null) return;
        if (!slot.isRecording) return;
        if (slot.isStarting || slot.stopRequested) return;
        final HardwareRecorder hr = slot.hardwareRecorder;
        if (hr != null) hr.commitSamples(sampleBuffer, timestampUs * 1000);
    }
}
