package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class TrashTest {
    Page page;

    @Before
    public void library() throws Exception {
        AppStart.makeLibrary();
        page = Page.open();
    }

    JSONObject trash(String... ids) throws Exception {
        String key = page.send("trash", new JSONObject().put("ids", new JSONArray(ids)).toString());
        page.answer(true);
        return new JSONObject(page.await(key));
    }

    byte[] body(String path) throws Exception {
        return page.get(path, null).getData().readAllBytes();
    }

    @Test
    public void trashedItemsLeaveTheLibrary() throws Exception {
        assertEquals(2, trash("i2", "v4").getJSONArray("trashed").length());
        JSONArray left = new JSONArray(page.call("query"));
        assertEquals(2, left.length());
        assertEquals("i3", left.getJSONObject(0).getString("id"));
        assertEquals("i1", left.getJSONObject(1).getString("id"));
    }

    @Test
    public void declinedTrashLeavesNothingInTheTrashAndCanBeDoneAgain() throws Exception {
        String key = page.send("trash", "{\"ids\":[\"i1\"]}");
        page.answer(false);
        assertTrue(new JSONObject(page.await(key)).getBoolean("kept"));
        assertEquals(0, new JSONArray(page.call("trashed")).length());
        assertFalse(page.activity.externalItems.binFile("xi1").exists());
        assertFalse(page.activity.externalItems.jpgFile("xi1").exists());
        // The next answer goes to the next dialog, not to the declined one.
        key = page.send("trash", "{\"ids\":[\"i2\"]}");
        page.answer(true);
        assertEquals("xi2", new JSONObject(page.await(key)).getJSONArray("trashed").getJSONObject(0).getString("id"));
        assertEquals(3, new JSONArray(page.call("query")).length());
        assertEquals(1, new JSONArray(page.call("trashed")).length());
    }

    @Test
    public void trashListsAndServesItsItems() throws Exception {
        byte[] photo = body("/m/i2");
        trash("i2", "v4");
        JSONArray list = new JSONArray(page.call("trashed"));
        assertEquals("xi2", list.getJSONObject(0).getString("id"));
        assertEquals("clip.mp4", list.getJSONObject(1).getString("n"));
        assertEquals("v", list.getJSONObject(1).getString("k"));
        assertArrayEquals(photo, body("/d/xi2"));
        assertArrayEquals(AppStart.mp4(3000), body("/m/xv4"));
        assertEquals("video/mp4", page.get("/m/xv4", null).getMimeType());
        byte[] thumb = body("/t/xi2");
        Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(256, t.getWidth());
    }

    @Test
    public void restoredItemIsBackWithItsNameTimeAndBytes() throws Exception {
        byte[] photo = body("/m/i3");
        JSONObject before = trash("i3").getJSONArray("trashed").getJSONObject(0);
        String id = new JSONObject(page.call("restoreFromTrash", "{\"ids\":[\"xi3\"]}")).getJSONArray("restored").getString(0);
        JSONObject back = new JSONArray(page.call("query")).getJSONObject(0);
        assertEquals(id, back.getString("id"));
        assertEquals("photo3.jpg", back.getString("n"));
        assertEquals(before.getLong("t"), back.getLong("t"));
        assertArrayEquals(photo, body("/m/" + id));
        assertEquals(0, new JSONArray(page.call("trashed")).length());
        assertFalse(page.activity.externalItems.binFile("xi3").exists());
    }

    @Test
    public void deletedForeverLeavesNoFiles() throws Exception {
        trash("i1", "i2");
        page.call("deleteForever", "{\"ids\":[\"xi1\"]}");
        JSONArray list = new JSONArray(page.call("trashed"));
        assertEquals(1, list.length());
        assertEquals("xi2", list.getJSONObject(0).getString("id"));
        assertFalse(page.activity.externalItems.binFile("xi1").exists());
        assertFalse(page.activity.externalItems.jpgFile("xi1").exists());
        assertEquals(500, page.get("/m/xi1", null).getStatusCode());
    }
}
