/*
 * Checks, under Robolectric with the PageWebView shadow, what a page sees of a prepared library:
 * the JSON list from the "query" call, JPEG images scaled to the asked sizes, a 500 status for an
 * unknown id, and a partial response to a byte range. Each test starts from a fresh library and
 * page built in the @Before method.
 */
package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceResponse;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class BrowseTest {
    Page page;

    @Before
    public void library() throws Exception {
        // Runs before every test, so each test sees the same four-item library.
        AppStart.makeLibrary();
        page = Page.open();
    }

    @Test
    public void queryListsPhotosAndVideos() throws Exception {
        JSONArray list = new JSONArray(page.call("query"));
        assertEquals(4, list.length());
        assertEquals("v4", list.getJSONObject(0).getString("id"));
        assertEquals("clip.mp4", list.getJSONObject(0).getString("n"));
        assertEquals(1600, list.getJSONObject(1).getInt("w"));
        assertEquals("image/jpeg", list.getJSONObject(1).getString("m"));
        assertEquals("Exporting", page.activity.getString(R.string.export_title));
    }

    @Test
    public void thumbnailAndDisplayAreJpegsOfTheAskedSize() throws Exception {
        // Here s=128 sets the decoded width; the height is not checked.
        byte[] thumb = page.get("/t/i3?s=128", null).getData().readAllBytes();
        Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(128, t.getWidth());
        byte[] shown = page.get("/d/i1?w=256", null).getData().readAllBytes();
        Bitmap d = BitmapFactory.decodeByteArray(shown, 0, shown.length);
        assertEquals(256, d.getWidth());
        // 192 is 256 × 3/4, so the height follows a 4:3 ratio.
        assertEquals(192, d.getHeight());
        assertEquals(500, page.get("/t/i99", null).getStatusCode());
        // The failed request above must leave the list unchanged at four entries.
        assertEquals(4, new JSONArray(page.call("query")).length());
    }

    @Test
    public void videoAnswersARange() throws Exception {
        WebResourceResponse r = page.get("/m/v4", "bytes=100-199");
        assertEquals(206, r.getStatusCode());
        // Range ends are inclusive, so 100-199 is 100 bytes, the same as copyOfRange(100, 200)
        // below, whose end is exclusive.
        assertEquals("bytes 100-199/3024", r.getResponseHeaders().get("Content-Range"));
        byte[] whole = AppStart.mp4(3000);
        assertArrayEquals(Arrays.copyOfRange(whole, 100, 200), r.getData().readAllBytes());
    }
}
