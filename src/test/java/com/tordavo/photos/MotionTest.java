package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import app.vault.VaultStore;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** i1 has an XMP container motion part, i2 a Samsung-style trailer, i3 GPS tags and no motion part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MotionTest {
    Page page;

    @Before
    public void library() throws Exception {
        AppStart.makeMotionPhotos();
        page = Page.open();
    }

    @Test
    public void checkFindsBothKindsOfMotionPart() throws Exception {
        JSONObject xmp = new JSONObject(page.call("motionCheck", "i1"));
        long size = AppStart.xmpMotionPhoto(AppStart.mp4(3000)).length;
        assertEquals("container 3024 " + (size - 3024), xmp.getString("source") + " " + xmp.getLong("length") + " " + xmp.getLong("offset"));
        JSONObject trailer = new JSONObject(page.call("motionCheck", "i2"));
        assertEquals("samsung 5024", trailer.getString("source") + " " + trailer.getLong("length"));
        assertEquals(false, new JSONObject(page.call("motionCheck", "i3")).getBoolean("motion"));
        assertEquals("Photo not found", new JSONObject(page.call("motionCheck", "i9")).getString("error"));
    }

    @Test
    public void scanUsesTheCacheUntilTheFileChanges() throws Exception {
        String ids = "[\"i1\",\"i2\",\"i3\",\"i9\"]";
        assertEquals("{\"i1\":true,\"i2\":true,\"i3\":false}", page.call("motionScan", ids));
        assertEquals("{\"i1\":true,\"i2\":true,\"i3\":false}", page.call("motionScan", ids));
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(VaultStore.toMediaUri("i3"), "wt")) {
            out.write(AppStart.xmpMotionPhoto(AppStart.mp4(100)));
        }
        assertEquals("{\"i1\":true,\"i2\":true,\"i3\":true}", page.call("motionScan", ids));
    }

    @Test
    public void motionPartIsServedWithRanges() throws Exception {
        assertArrayEquals(AppStart.mp4(3000), page.get("/mp/i1", null).getData().readAllBytes());
        WebResourceResponse r = page.get("/mp/i2", "bytes=100-199");
        assertEquals("206 bytes 100-199/5024", r.getStatusCode() + " " + r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(AppStart.mp4(5000), 100, 200), r.getData().readAllBytes());
        MotionInfo info = MotionCache.loadMotionInfo(page.activity, page.activity.vault, "i2");
        try (InputStream in = MotionCache.openMotionStream(page.activity, "i2", info, 100, 200)) {
            in.skip(50);
            assertArrayEquals(Arrays.copyOfRange(AppStart.mp4(5000), 150, 200), in.readAllBytes());
        }
        assertEquals(404, page.get("/mp/i3", null).getStatusCode());
    }

    @Test
    public void exportSavesTheMotionPartAsAVideo() throws Exception {
        JSONObject saved = new JSONObject(page.call("motionExport", "i2"));
        assertEquals("v4 trailer.mp4", saved.getString("id") + " " + saved.getString("n"));
        assertArrayEquals(AppStart.mp4(5000), page.get("/m/v4", null).getData().readAllBytes());
        assertEquals("Not a motion photo", new JSONObject(page.call("motionExport", "i3")).getString("error"));
    }

    @Test
    public void exifHasTheWrittenTags() throws Exception {
        JSONObject exif = new JSONObject(page.call("exif", "i3"));
        assertEquals("Tordavo Test Camera", exif.getString("Make") + " " + exif.getString("Model"));
        assertEquals(48.8583, exif.getDouble("lat"), 1e-3);
        assertEquals(2.29, exif.getDouble("lng"), 1e-3);
    }

    @Test
    public void gpsScanNamesThePhotoWithALocation() throws Exception {
        assertEquals("{\"ids\":[\"i3\"],\"scanned\":3}", page.call("gpsScan"));
    }
}
