package com.tordavo.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;

import com.tordavo.stubs.DocumentTreeProvider;
import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ExportTest {
    static final String FOLDER = "{\"mode\":\"folder\"}", ZIP = "{\"mode\":\"zip\"}";
    Page page;
    int from;

    @Before
    public void library() throws Exception {
        AppStart.makeLibrary();
        AppStart.addMedia("photo4.jpg", "image/jpeg", AppStart.jpeg(640, 480, Color.GRAY));
        page = Page.open();
    }

    /** Starts an export as the page does; a folder export gets the folder Export, as the user picks it. */
    JSONObject start(String json) throws Exception {
        from = PageWebView.scripts.size();
        String key = page.send("exportStart", json);
        AppStart.pick(page, "Export");
        return new JSONObject(page.await(key));
    }

    JSONObject until(String state) throws Exception {
        return new JSONObject(page.awaitEvent("export", from, "\"state\":\"" + state + "\""));
    }

    /** Starts an export whose first item waits (the library is busy) until the page has paused it; its runner. */
    ZipExportTask startPausedAfterFirstItem(String json) throws Exception {
        start(json);
        AppStart.hold();
        AppStart.services();
        assertEquals("{\"ok\":true}", page.call("exportPause"));
        AppStart.services();
        ZipExportTask runner = ExportManager.activeRunner;
        AppStart.release();
        return runner;
    }

    File[] exported() {
        return new File(DocumentTreeProvider.provider.folder, "Export").listFiles();
    }

    /** The entries of every zip part in Downloads, each checked against the library's bytes. */
    List<String> zipEntries() throws Exception {
        List<String> names = new ArrayList<>();
        try (Cursor c = page.activity.getContentResolver().query(ExportCompat.downloadsUri(),
                new String[] { "_data", "is_pending" }, null, null, null)) {
            while (c.moveToNext()) {
                assertEquals(0, c.getInt(1));
                for (Map.Entry<String, byte[]> e : AppStart.unzip(new File(c.getString(0)))) {
                    assertArrayEquals(e.getKey(), AppStart.libraryBytes(e.getKey()), e.getValue());
                    names.add(e.getKey());
                }
            }
        }
        return names;
    }

    @Test
    public void filesArriveByteForByteAndAreSkippedTheSecondTime() throws Exception {
        start(FOLDER);
        AppStart.services();
        assertEquals(5, until("done").getInt("exported"));
        assertEquals(5, exported().length);
        for (File f : exported()) assertArrayEquals(AppStart.libraryBytes(f.getName()), Files.readAllBytes(f.toPath()));
        start(FOLDER);
        AppStart.services();
        JSONObject again = until("done");
        assertEquals(5, again.getInt("skipped"));
        assertEquals(0, again.getInt("exported"));
        assertEquals(5, exported().length);
    }

    @Test
    public void hiddenItemsOfTheOpenAlbumGoIntoTheirFolder() throws Exception {
        byte[] photo = AppStart.libraryBytes("photo1.jpg");
        page.call("pinSet", "1234");
        String key = page.send("vaultAdd", "{\"ids\":[\"i1\"]}");
        page.answer(true);
        page.await(key);
        start("{\"mode\":\"folder\",\"includeHidden\":true}");
        AppStart.services();
        assertEquals(5, until("done").getInt("exported"));
        assertArrayEquals(photo, Files.readAllBytes(new File(exported()[0].getParentFile(), "Hidden/photo1.jpg").toPath()));
    }

    @Test
    public void zipSplitsIntoPartsThatUnzipByteForByte() throws Exception {
        byte[] big = new byte[26_000_000];
        new java.util.Random(1).nextBytes(big);
        AppStart.addMedia("big1.mp4", "video/mp4", big);
        big[0]++;
        AppStart.addMedia("big2.mp4", "video/mp4", big);
        // 50 MB is the smallest split that createJob takes.
        start("{\"mode\":\"zip\",\"splitBytes\":50000000}");
        AppStart.services();
        assertEquals(2, until("done").getJSONArray("parts").length());
        List<String> names = zipEntries();
        assertEquals(7, names.size());
        assertEquals(7, new HashSet<>(names).size());
    }

    @Test
    public void pausedExportStaysAtItsItemUntilResumed() throws Exception {
        startPausedAfterFirstItem(FOLDER);
        JSONObject paused = new JSONObject(page.call("exportState"));
        assertEquals("paused", paused.getString("state"));
        assertEquals(1, paused.getInt("done"));
        assertEquals(1, exported().length);
        page.call("exportResume");
        AppStart.services();
        assertEquals(5, until("done").getInt("exported"));
        for (File f : exported()) assertArrayEquals(AppStart.libraryBytes(f.getName()), Files.readAllBytes(f.toPath()));
    }

    /** The only item ends after the pause, so the export ends paused; a resume then leaves it done. */
    @Test
    public void resumeAfterTheLastItemEndedLeavesTheExportDone() throws Exception {
        ZipExportTask runner = startPausedAfterFirstItem("{\"mode\":\"folder\",\"filter\":\"videos\"}");
        runner.resume();
        assertEquals("done", runner.task.state);
    }

    @Test
    public void cancelRemovesTheUnfinishedPartWithOrWithoutARunner() throws Exception {
        File parts = new File(Page.media().folder, "Download/Photos by Example");
        startPausedAfterFirstItem(ZIP);
        assertEquals(1, parts.list().length);
        page.call("exportCancel");
        AppStart.services();
        assertEquals(0, until("cancelled").getJSONArray("parts").length());
        assertEquals(0, parts.list().length);
        // The app's process died while the next export was paused: no runner is left.
        startPausedAfterFirstItem(ZIP);
        AppStart.kill();
        assertEquals("cancelled", new JSONObject(page.call("exportCancel")).getString("state"));
        assertEquals(0, parts.list().length);
        assertEquals(0, zipEntries().size());
    }

    @Test
    public void interruptedExportResumesWithoutADuplicateEntry() throws Exception {
        startPausedAfterFirstItem(ZIP);
        AppStart.kill();
        assertEquals("interrupted", new JSONObject(page.call("exportState")).getString("state"));
        page.call("exportResumeInterrupted");
        AppStart.services();
        assertEquals(5, until("done").getInt("exported"));
        List<String> names = zipEntries();
        assertEquals(5, names.size());
        assertEquals(5, new HashSet<>(names).size());
    }

    @Test
    public void stateAndFolderNameOfAJobNotYetTakenByTheService() throws Exception {
        assertEquals("null", page.call("exportState"));
        assertTrue(page.call("exportFolderName").contains("error"));
        assertTrue(page.call("exportPause").contains("No export is running"));
        String key = page.send("exportStart", FOLDER);
        int request = shadowOf(page.activity).getNextStartedActivityForResult().requestCode;
        shadowOf(page.activity).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("{\"error\":\"Cancelled\"}", page.await(key));
        assertEquals("Phone storage/Export", start(FOLDER).getString("dest"));
        // Until the service's runner takes it, the saved job reads as running, not interrupted.
        assertEquals("running", new JSONObject(page.call("exportState")).getString("state"));
        assertEquals("Phone storage/Export", new JSONObject(page.call("exportFolderName")).getString("name"));
        assertTrue(start(ZIP).getString("error").contains("already running"));
        assertEquals("cancelled", new JSONObject(page.call("exportCancel")).getString("state"));
        assertEquals(0, exported().length);
    }
}
