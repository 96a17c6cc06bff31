/*
 * Checks the static helpers of AndroidHelperFunctions, and of their HelperFunctions twins where
 * both exist, against a Robolectric activity. Results are read back from what the fake platform
 * records: started intents, paths given to the media scanner, files served through FileProvider,
 * and PNGs decoded with BitmapFactory. The async saves report to one Results object, which
 * implements both callback interfaces and queues each call for the test thread to take.
 */
package com.syvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.rennoro.magicface.MagicFaceActivity;
import com.syvenia.helper.HelperFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelperFunctionsTest {
    /**
     * The authority the PDF and attachment intents are expected to carry; their content is read
     * back through it.
     */
    private static final String AUTHORITY = "com.ralravia.colarmix.quiverfileprovider";
    /**
     * Six colors, so the same array fills a 3x2 or a 2x3 image. assertPng compares them as exact
     * ints, alpha included.
     */
    private static final int[] PIXELS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, 0x80102030};
    private MagicFaceActivity activity;

    /**
     * Builds a new activity, then empties the cached roots of both FileProvider classes. Both are
     * cleared because AUTHORITY is served by the androidx class and the two other authorities by
     * the support class, as the last test shows.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
        // The file providers keep each authority's roots in a static map; every test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    private File file(String name, String text) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Opening through the content resolver sends the read through whichever FileProvider owns the
     * authority, so it also checks that the URI resolves to the file.
     */
    private String read(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void publicFoldersAreMadeAndReturned() {
        String pictures = AndroidHelperFunctions.GetPicturesPath();
        // The helper returns the public Pictures folder and creates it; HelperFunctions returns
        // the same string.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), pictures);
        assertTrue(new File(pictures).isDirectory());
        assertTrue(new File(AndroidHelperFunctions.GetDCIMPath()).isDirectory());
        assertEquals(pictures, HelperFunctions.GetPicturesPath());
    }

    @Test
    public void galleryOpensAndScansTheFile() {
        AndroidHelperFunctions.OpenGallery();
        // The gallery category sits on the intent's selector, not on the started intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_GALLERY));
        AndroidHelperFunctions.AddToGallery("/sdcard/Pictures/a.png");
        HelperFunctions.AddToGallery("/sdcard/Pictures/b.png");
        // Both helpers hand their path to the media scanner, whose shadow keeps a list of the
        // saved paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/a.png"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/b.png"));
    }

    @Test
    public void pdfIsViewedThroughTheProvider() throws Exception {
        File pdf = file("guide.pdf", "%PDF-1.4 guide");
        assertTrue(AndroidHelperFunctions.OpenPDF(pdf.getPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(AUTHORITY, view.getData().getAuthority());
        // Only the read-grant bit is checked, not the whole flag set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4 guide", read(view.getData()));

        // From here on, Robolectric starts only activities that resolve. No app is registered for
        // PDFs, so the helper reports false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse("no PDF viewer", AndroidHelperFunctions.OpenPDF(pdf.getPath()));
    }

    @Test
    public void emailIsComposedWithEncodedParts() {
        assertTrue(AndroidHelperFunctions.SendEmail("a@b.org", "Hi & bye?", "line one"));
        // The started intent is a chooser, and the mail itself travels in its EXTRA_INTENT extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Each part is percent-encoded ('@' to %40, space to %20, '&' to %26, '?' to %3F), so the
        // subject cannot break the mailto query.
        assertEquals("mailto:a%40b.org?subject=Hi%20%26%20bye%3F&body=line%20one", mail.getDataString());
    }

    @Test
    public void emailCarriesTheFileThroughTheProvider() throws Exception {
        File attachment = file("scores.txt", "42");
        // Passing a file path turns the mailto SENDTO into a SEND intent that carries the file.
        assertTrue(AndroidHelperFunctions.SendEmail("a@b.org", "Scores", "attached", attachment.getPath()));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, stream.getAuthority());
        // Reading the stream shows that the attachment URI resolves to the written file.
        assertEquals("42", read(stream));
    }

    private void assertPng(File file, int width, int height, int[] pixels) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // A null pixel array checks the size only; the texture tests use it because their pixel
        // content is not checked.
        if (pixels == null) return;
        int[] read = new int[width * height];
        // Reads rows with a stride of width, matching the row-major order of the expected array.
        bitmap.getPixels(read, 0, width, 0, 0, width, height);
        assertArrayEquals(pixels, read);
    }

    @Test
    public void pixelsAreSavedAsPngByBothHelpers() {
        File first = new File(activity.getCacheDir(), "first.png");
        File second = new File(activity.getCacheDir(), "second.png");
        assertTrue(AndroidHelperFunctions.SaveAsPNG(PIXELS, 3, 2, first.getPath()));
        assertTrue(HelperFunctions.SaveAsPNG(PIXELS, 3, 2, second.getPath()));
        assertPng(first, 3, 2, PIXELS);
        assertPng(second, 3, 2, PIXELS);
        // A path whose folder does not exist makes both helpers return false.
        assertFalse(AndroidHelperFunctions.SaveAsPNG(PIXELS, 3, 2, "/no/such/dir/x.png"));
        assertFalse(HelperFunctions.SaveAsPNG(PIXELS, 3, 2, "/no/such/dir/x.png"));
    }

    @Test
    public void texturesAreSavedAsPngOfTheRequestedSize() {
        File flipped = new File(activity.getCacheDir(), "flipped.png");
        File plain = new File(activity.getCacheDir(), "plain.png");
        // The 8 and 4 come back as the PNG's width and height. The last argument differs between
        // the two calls, but only the size is checked.
        assertTrue(AndroidHelperFunctions.SaveTextureIDAsPNG(3, 8, 4, flipped.getPath(), true));
        assertTrue(HelperFunctions.SaveTextureIDAsPNG(3, 8, 4, plain.getPath(), false));
        assertPng(flipped, 8, 4, null);
        assertPng(plain, 8, 4, null);
    }

    /** Collects what the async saves call back, from both callback interfaces. */
    static final class Results implements SaveAsPNGAsyncCallback, com.syvenia.helper.SaveAsPNGAsyncCallback {
        /**
         * Holds up to 8 calls; add throws if the queue is ever full.
         */
        final BlockingQueue<String> calls = new ArrayBlockingQueue<>(8);

        @Override
        public void success(String filename) {
            calls.add("success " + filename);
        }

        @Override
        public void failure(String reason) {
            calls.add("failure " + reason);
        }

        String next() throws InterruptedException {
            // Returns null after ten seconds, so a missing callback fails the following
            // assertEquals instead of hanging the test.
            return calls.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void asyncSavesCallBackWithTheFileOrTheFailure() throws Exception {
        Results results = new Results();
        String first = new File(activity.getCacheDir(), "a.png").getPath();
        String second = new File(activity.getCacheDir(), "b.png").getPath();
        AndroidHelperFunctions.SaveAsPNGAsync(PIXELS, 3, 2, first, results);
        assertEquals("success " + first, results.next());
        // The same six pixels form a 2x3 image here instead of 3x2, and assertPng checks that they
        // come back in row-major order for that shape.
        HelperFunctions.SaveAsPNGAsync(PIXELS, 2, 3, second, results);
        assertEquals("success " + second, results.next());
        assertPng(new File(second), 2, 3, PIXELS);

        AndroidHelperFunctions.SaveAsPNGAsync(PIXELS, 3, 2, "/no/such/dir/x.png", results);
        // A bad folder is reported through failure with this fixed text.
        assertEquals("failure Could not create file", results.next());
        // The texture save reports the same failure text as the pixel save for an unwritable path.
        HelperFunctions.SaveAsTextureIDPNGAsync(3, 4, 4, "/no/such/dir/x.png", false, results);
        assertEquals("failure Could not create file", results.next());
    }

    @Test
    public void asyncTextureSavesWriteAPngOfTheRequestedSize() throws Exception {
        Results results = new Results();
        String first = new File(activity.getCacheDir(), "ta.png").getPath();
        String second = new File(activity.getCacheDir(), "tb.png").getPath();
        // The second and third arguments set width and height: 6x5 here and 5x6 for the other
        // helper, so a swapped pair would show.
        AndroidHelperFunctions.SaveAsTextureIDPNGAsync(3, 6, 5, first, true, results);
        assertEquals("success " + first, results.next());
        HelperFunctions.SaveAsTextureIDPNGAsync(3, 5, 6, second, true, results);
        assertEquals("success " + second, results.next());
        assertPng(new File(first), 6, 5, null);
        assertPng(new File(second), 5, 6, null);
    }

    @Test
    public void eachProviderServesAFileThroughItsAuthority() throws Exception {
        File file = file("shared.txt", "shared");
        // getUriForFile builds the URI from the roots listed for the authority; reading it back
        // shows the files folder is among them.
        assertEquals("shared", read(androidx.core.content.FileProvider.getUriForFile(activity, AUTHORITY, file)));
        assertEquals("shared", read(android.support.v4.content.FileProvider.getUriForFile(activity, "com.ralravia.colarmix.emailfileprovider", file)));
        assertEquals("shared", read(android.support.v4.content.FileProvider.getUriForFile(activity, "com.ralravia.colarmix.quiverpdffileprovider", file)));
    }
}
