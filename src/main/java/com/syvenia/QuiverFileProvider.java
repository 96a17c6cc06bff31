/*
 * Adds nothing to FileProvider, so it behaves exactly as its base.
 */
package com.syvenia;

import androidx.core.content.FileProvider;

public class QuiverFileProvider extends FileProvider {
}
