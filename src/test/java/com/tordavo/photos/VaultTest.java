/*
 * Tests the app's hidden album through the page bridge under Robolectric. Each test starts from
 * the three photos and one video of makeLibrary, with PIN 1234 set. Items go into the vault
 * through hide, and the tests then check locking, the decoy PIN, byte-for-byte reads over /vm/,
 * declined removal, pasted bytes and deletion.
 */
package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class VaultTest {
    Page page;

    @Before
    public void library() throws Exception {
        AppStart.makeLibrary();
        page = Page.open();
        page.call("pinSet", "1234");
    }

    /**
     * Sends vaultAdd, answers the removal prompt with agreed, then awaits the reply under the
     * send's key. The "added" array gives each hidden item's uuid, and callers read entry 0 as the
     * first id they passed.
     */
    JSONArray hide(boolean agreed, String... ids) throws Exception {
        String key = page.send("vaultAdd", new JSONObject().put("ids", new JSONArray(ids)).toString());
        page.answer(agreed);
        return new JSONObject(page.await(key)).getJSONArray("added");
    }

    @Test
    public void pinOpensTheAlbumAndTheDecoyAnEmptyOne() throws Exception {
        hide(true, "i1");
        page.call("setDecoy", "0000");
        // After away, the vault is locked, so vaultList answers with the "Locked" error until a
        // PIN is checked.
        page.away();
        assertEquals("Locked", new JSONObject(page.call("vaultList")).getString("error"));
        assertEquals("Wrong PIN", new JSONObject(page.call("pinCheck", "9999")).getString("error"));
        // The decoy PIN opens an album with count 0, and vaultList then lists nothing, although
        // one item is hidden.
        assertEquals(0, new JSONObject(page.call("pinCheck", "0000")).getInt("count"));
        assertEquals(0, new JSONArray(page.call("vaultList")).length());
        assertEquals(1, new JSONObject(page.call("pinCheck", "1234")).getInt("count"));
        // With the PIN removed, the album stays open across away, and the decoy PIN no longer
        // matches either.
        page.call("pinRemove");
        page.away();
        assertEquals(1, new JSONArray(page.call("vaultList")).length());
        assertEquals("Wrong PIN", new JSONObject(page.call("pinCheck", "0000")).getString("error"));
    }

    @Test
    public void hiddenItemsLeaveTheLibraryAndComeBackByteForByte() throws Exception {
        // Reads the originals and fetches thumbnail and display sizes first, so the cache holds
        // copies that hiding must clear.
        byte[] photo = page.get("/m/i2", null).getData().readAllBytes();
        byte[] video = page.get("/m/v4", null).getData().readAllBytes();
        page.get("/t/i2?s=128", null);
        page.get("/d/i2?w=256", null);
        JSONArray added = hide(true, "i2", "v4");
        // Two of the four library items are left after hiding i2 and v4.
        assertEquals(2, new JSONArray(page.call("query")).length());
        // No plain copy stays in the library's cache: its old id answers as an unknown one.
        assertEquals(0, new File(page.activity.getCacheDir(), "thumbs").list((d, n) -> n.startsWith("i2_")).length);
        assertEquals(page.get("/t/i99?s=128", null).getStatusCode(), page.get("/t/i2?s=128", null).getStatusCode());
        assertEquals(page.get("/d/i99?w=256", null).getStatusCode(), page.get("/d/i2?w=256", null).getStatusCode());
        page.away();
        // While locked, a known uuid still answers 403.
        assertEquals(403, page.get("/vm/" + added.getJSONObject(0).getString("uuid"), null).getStatusCode());
        page.call("pinCheck", "1234");
        assertArrayEquals(photo, page.get("/vm/" + added.getJSONObject(0).getString("uuid"), null).getData().readAllBytes());
        assertArrayEquals(video, page.get("/vm/" + added.getJSONObject(1).getString("uuid"), null).getData().readAllBytes());
        // Checks every file in files/vault and one level of its subfolders for a 64-byte run from
        // offset 100 of each original. ISO-8859-1 maps each byte to one char, so a substring
        // search compares bytes.
        for (File f : new File(page.activity.getFilesDir(), "vault").listFiles()) {
            File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
            for (File each : files) {
                String text = new String(Files.readAllBytes(each.toPath()), "ISO-8859-1");
                assertFalse(text.contains(new String(photo, 100, 64, "ISO-8859-1")));
                assertFalse(text.contains(new String(video, 100, 64, "ISO-8859-1")));
            }
        }
    }

    @Test
    public void declinedRemovalKeepsTheOriginals() throws Exception {
        String key = page.send("vaultAdd", "{\"ids\":[\"i1\"]}");
        page.answer(false);
        // Declining removal reports kept, leaves all four items in the library and still adds the
        // item to the vault.
        assertTrue(new JSONObject(page.await(key)).getBoolean("kept"));
        assertEquals(4, new JSONArray(page.call("query")).length());
        assertEquals(1, new JSONArray(page.call("vaultList")).length());
    }

    @Test
    public void bytesFromThePageAreHidden() throws Exception {
        byte[] jpeg = AppStart.jpeg(300, 200, 0xff336699);
        // vaultAddBytes takes name, mime and base64 data in one JSON argument and answers with the
        // entry itself, where w is the decoded width.
        JSONObject entry = new JSONObject(page.call("vaultAddBytes", new JSONObject().put("name", "pasted.jpg")
                .put("mime", "image/jpeg").put("data", Base64.getEncoder().encodeToString(jpeg)).toString()));
        assertEquals(300, entry.getInt("w"));
        assertArrayEquals(jpeg, page.get("/vm/" + entry.getString("uuid"), null).getData().readAllBytes());
    }

    @Test
    public void deletedItemsAreGone() throws Exception {
        String uuid = hide(true, "i1", "i3").getJSONObject(0).getString("uuid");
        // Deleting photo1's uuid leaves photo3.jpg under "n". Its /vm/ answers 404 while unlocked,
        // not the 403 of a locked vault.
        page.call("vaultDelete", new JSONArray().put(uuid).toString());
        JSONArray left = new JSONArray(page.call("vaultList"));
        assertEquals(1, left.length());
        assertEquals("photo3.jpg", left.getJSONObject(0).getString("n"));
        assertEquals(404, page.get("/vm/" + uuid, null).getStatusCode());
    }
}
