package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ShareEditCacheTest {
    Page page;
    ContentResolver cr;

    @Before
    public void library() throws Exception {
        AppStart.makeLibrary();
        page = Page.open();
        cr = page.activity.getContentResolver();
    }

    /** The intent inside the share sheet that the app opened. */
    Intent shared() {
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    byte[] read(Uri uri) throws Exception {
        return cr.openInputStream(uri).readAllBytes();
    }

    @Test
    public void sharesPhotosWithoutLocationAndVideosAsTheyAre() throws Exception {
        AppStart.addMedia("paris.jpg", "image/jpeg", AppStart.gpsJpeg(400, 300, 0xffffff00));
        assertEquals("{\"shared\":3,\"stripped\":1}", page.call("share", "[\"i5\",\"i1\",\"v4\"]"));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.tordavo.photos.share/paris.jpg", streams.get(0).toString());
        assertEquals("no GPS", AppStart.describe(read(streams.get(0))));
        assertArrayEquals(read(Uri.parse("content://media/external/images/media/1")), read(streams.get(1)));
        assertEquals("content://media/external/video/media/4", streams.get(2).toString());
        assertEquals("{\"error\":\"Nothing to share\"}", page.call("share", "[]"));
    }

    @Test
    public void sharesBytesFromThePage() throws Exception {
        assertEquals("{\"shared\":1}", page.call("shareBytes", "note.txt", "text/plain", "aGVsbG8="));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", new String(read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))));
        assertEquals("{\"error\":\"base64\"}", page.call("shareBytes", "a.txt", "text/plain", "abc"));
    }

    @Test
    public void cutsAVideoIntoANewShorterOne() throws Exception {
        AppStart.addMedia("three.mp4", "video/mp4", AppStart.video(3));
        JSONObject cut = new JSONObject(page.call("videoEdit", "v5", "{\"start\":1000,\"end\":2000}"));
        assertEquals("v6", cut.getString("id"));
        assertEquals("three_cut.mp4", new JSONArray(page.call("query")).getJSONObject(0).getString("n"));
        MediaExtractor x = new MediaExtractor();
        try (ParcelFileDescriptor fd = cr.openFileDescriptor(Uri.parse("content://media/external/video/media/6"), "r")) {
            x.setDataSource(fd.getFileDescriptor());
            long ms = x.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000;
            assertTrue(ms + " ms", ms >= 1000 && ms < 1100);
            assertEquals(2, x.getTrackCount());
        }
        // The second cut takes the name that the library gives it.
        JSONObject again = new JSONObject(page.call("videoEdit", "v5", "{\"start\":1000,\"end\":2000}"));
        assertEquals("three_cut (1).mp4", again.getString("n"));
        assertEquals("three_cut (1).mp4", new JSONArray(page.call("query")).getJSONObject(0).getString("n"));
        // Nothing between the times: an error, and no new item.
        assertEquals("{\"error\":\"Failed to stop the muxer\"}", page.call("videoEdit", "v5", "{\"start\":2500,\"end\":1000}"));
        assertEquals(7, new JSONArray(page.call("query")).length());
    }

    @Test
    public void cacheSizesFallAfterEachClear() throws Exception {
        page.get("/t/i1?s=128", null);
        page.get("/d/i2?w=256", null);
        JSONObject info = new JSONObject(page.call("cacheInfo"));
        long thumbs = info.getLong("thumbs"), web = info.getLong("web");
        assertEquals(2, info.getLong("thumbFiles"));
        assertTrue(thumbs > 0 && web > 0);
        assertEquals(thumbs, new JSONObject(page.call("clearThumbs")).getLong("freed"));
        assertEquals(web, new JSONObject(page.call("clearWebCache")).getLong("freed"));
        assertEquals("{\"thumbs\":0,\"thumbFiles\":0,\"web\":0}", page.call("cacheInfo"));
        page.get("/t/i1?s=128", null);
        assertEquals(1, new JSONObject(page.call("cacheInfo")).getLong("thumbFiles"));
    }
}
