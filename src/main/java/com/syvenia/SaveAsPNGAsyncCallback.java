package com.syvenia;

/**
 * Exactly one method is called per async save, from its worker thread.
 */
public interface SaveAsPNGAsyncCallback {
    void success(String filename);
    void failure(String reason);
}
