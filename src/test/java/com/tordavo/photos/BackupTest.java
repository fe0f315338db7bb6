/*
 * Tests the encrypted backup of hidden items end to end through the page bridge. Each test starts
 * from a fresh library with a PIN and three items added to the vault, backs them up to a file in
 * the document folder with a passphrase, then deletes and restores them. The first test checks
 * restored bytes, progress events and that a second restore skips everything. The second test
 * checks that a wrong passphrase, a truncated file and a flipped byte each report their own error
 * kind.
 */
package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tordavo.stubs.DocumentTreeProvider;
import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.io.File;
import java.nio.file.Files;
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
public class BackupTest {
    Page page;
    JSONArray uuids = new JSONArray();

    /** Three hidden items: two photos and the video. */
    @Before
    public void album() throws Exception {
        AppStart.makeLibrary();
        page = Page.open();
        page.call("pinSet", "1234");
        // The request is sent first and awaited by its key only after the page's answer, since the
        // add waits for that confirmation.
        String key = page.send("vaultAdd", "{\"ids\":[\"i1\",\"i2\",\"v4\"]}");
        page.answer(true);
        JSONArray added = new JSONObject(page.await(key)).getJSONArray("added");
        // The order of uuids follows the added array, so the tests can address the two photos and
        // the video by index 0 to 2.
        for (int i = 0; i < added.length(); i++) uuids.put(added.getJSONObject(i).getString("uuid"));
    }

    /** Backs up or restores as the page does, the user picking path of the document stand-in. */
    JSONObject pick(String method, String passphrase, String path) throws Exception {
        String key = page.send(method, new JSONObject().put("passphrase", passphrase).toString());
        // The pick comes between send and await so the pending request has its document before its
        // result is read.
        AppStart.pickFile(page, path);
        return new JSONObject(page.await(key));
    }

    File file(String path) {
        return new File(DocumentTreeProvider.provider.folder, path);
    }

    byte[] item(String uuid) throws Exception {
        return page.get("/vm/" + uuid, null).getData().readAllBytes();
    }

    @Test
    public void restoreBringsTheItemsBackByteForByteAndSkipsThemTheSecondTime() throws Exception {
        // Read before the backup and delete, because these bytes are the only copy left to compare
        // against after the restore.
        byte[][] bytes = { item(uuids.getString(0)), item(uuids.getString(1)), item(uuids.getString(2)) };
        assertEquals(3, pick("vaultBackup", "secret", "hidden.backup").getInt("count"));
        List<String> progress = page.events("backup");
        assertEquals("{\"done\":3,\"total\":3}", progress.get(progress.size() - 1));
        // A refused passphrase leaves the picked file as it was.
        byte[] backup = Files.readAllBytes(file("hidden.backup").toPath());
        assertEquals("Enter a passphrase", pick("vaultBackup", "", "hidden.backup").getString("error"));
        assertArrayEquals(backup, Files.readAllBytes(file("hidden.backup").toPath()));
        page.call("vaultDelete", uuids.toString());
        assertEquals("{\"ok\":true,\"added\":3,\"skipped\":0}", pick("vaultRestore", "secret", "hidden.backup").toString());
        JSONArray restored = new JSONArray(page.call("vaultList"));
        // The comparison pairs by index, so it relies on vaultList listing restored items in the
        // order they were backed up.
        for (int i = 0; i < 3; i++) assertArrayEquals(bytes[i], item(restored.getJSONObject(i).getString("uuid")));
        // All three uuids already exist again, so the restore counts them as skipped rather than
        // added.
        JSONObject again = pick("vaultRestore", "secret", "hidden.backup");
        assertEquals(0, again.getInt("added"));
        assertEquals(3, again.getInt("skipped"));
    }

    @Test
    public void wrongPassphraseCutAndDamagedFilesAreReportedByKind() throws Exception {
        pick("vaultBackup", "secret", "hidden.backup");
        page.call("vaultDelete", uuids.toString());
        assertEquals("password", pick("vaultRestore", "guess", "hidden.backup").getString("kind"));
        // Cut in the middle of the second photo's data: the first photo comes back.
        AppStart.cut("hidden.backup", "cut.backup");
        JSONObject cut = pick("vaultRestore", "secret", "cut.backup");
        assertEquals("truncated", cut.getString("kind"));
        assertEquals(1, cut.getInt("added"));
        byte[] damaged = Files.readAllBytes(file("hidden.backup").toPath());
        // Flipping the low bit of the middle byte, index 50 of a 100-byte file, leaves the length
        // intact so only the content check can catch it.
        damaged[damaged.length / 2] ^= 1;
        Files.write(file("damaged.backup").toPath(), damaged);
        assertEquals("corrupt", pick("vaultRestore", "secret", "damaged.backup").getString("kind"));
        // The album stays usable and holds no file of the items that failed.
        JSONArray left = new JSONArray(page.call("vaultList"));
        // The only survivor is the first photo from the truncated restore; the password and
        // corrupt restores added nothing.
        assertEquals(1, left.length());
        assertEquals(200, page.get("/vm/" + left.getJSONObject(0).getString("uuid"), null).getStatusCode());
        File slot = new File(page.activity.getFilesDir(), "vault/0");
        assertEquals(2, slot.list((dir, name) -> name.endsWith(".bin")).length);
    }
}
