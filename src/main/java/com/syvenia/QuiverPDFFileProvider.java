/*
 * FileProvider subclass that adds nothing, giving a separate provider class with inherited
 * behavior.
 */
package com.syvenia;

import android.support.v4.content.FileProvider;

public class QuiverPDFFileProvider extends FileProvider {
}
