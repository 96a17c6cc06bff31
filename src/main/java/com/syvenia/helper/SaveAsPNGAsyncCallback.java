/*
 * Receives the result of an asynchronous PNG save on its worker thread.
 */
package com.syvenia.helper;

public interface SaveAsPNGAsyncCallback {
  void success(String filename);
  void failure(String message);
}
