/*
 * Stand-in for the media pack's progress listener (the pack is not served by any registry): the
 * callbacks that com.syvenia.AndroidVideoCapture overrides.
 */
package org.m4m;

public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
