/*
 * Builds and runs photo and video exports, and strips GPS data from exported images. createJob
 * writes a TSV item list for the chosen items, hidden vault entries first and then MediaStore
 * rows, and returns a job that runJob hands to a ZipExportTask on the calling thread. Job state
 * goes to job.txt through saveJob and loadJob. The static activeRunner, stallDeadline and
 * uiListener fields let currentJob and notifyProgress see a live export from other threads.
 * copyStripped and writeImage either clear GPS tags in place on a byte copy or re-encode the image
 * through a bitmap.
 */
package com.tordavo.photos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.vault.VaultStore;

/**
 * Export jobs: building the item list, persisting job state, progress
 * reporting to the page, and GPS stripping of exported images.
 */
public abstract class ExportManager {

    /** UI listener; progress is only reported while one is set. */
    public static volatile FileRef uiListener;
    /**
     * Set by runJob just before the task runs and cleared in its finally block; while set,
     * currentJob returns its task instead of reading job.txt.
     */
    public volatile static ZipExportTask activeRunner;
    /** Time of the last progress report, used to throttle updates. */
    public static long lastNotifyTime;
    /** After this time a saved running/paused job with no live runner counts as interrupted. */
    public volatile static long stallDeadline;

    /**
     * Tag names cleared by copyStripped and probed by hasGpsTags; a tag missing from this list
     * survives the in-place strip.
     */
    public static final String[] gpsTagNames = {
        "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
        "GPSAltitude", "GPSAltitudeRef", "GPSTimeStamp", "GPSDateStamp",
        "GPSProcessingMethod", "GPSVersionID", "GPSSatellites", "GPSStatus",
        "GPSMeasureMode", "GPSDOP", "GPSSpeedRef", "GPSSpeed", "GPSTrackRef",
        "GPSTrack", "GPSImgDirectionRef", "GPSImgDirection", "GPSMapDatum",
        "GPSDestLatitudeRef", "GPSDestLatitude", "GPSDestLongitudeRef",
        "GPSDestLongitude", "GPSDestBearingRef", "GPSDestBearing",
        "GPSDestDistanceRef", "GPSDestDistance", "GPSAreaInformation",
        "GPSDifferential", "GPSHPositioningError"
    };

    // ====================================================================
    // Job lifecycle
    // ====================================================================

    public static ExportJob createJob(Context ctx, VaultStore vault, JSONObject msg,
            String mode, String destUri, String dest) throws IOException, JSONException {
        String filter = msg.optString("filter", "all");
        boolean hidden = msg.optBoolean("includeHidden", false);
        // Checked before any file is touched, so a locked vault leaves no item list behind.
        if (hidden && !vault.isUnlocked()) throw new IllegalStateException("Unlock Hidden first");

        ExportJob job = new ExportJob();
        // The id is the creation time in milliseconds written in base 36, so two jobs made in the
        // same millisecond get the same id and the same items file.
        job.jobId = Long.toString(System.currentTimeMillis(), 36);
        job.mode = mode;
        job.filter = filter;
        job.hidden = hidden;
        job.destUri = destUri == null ? "" : destUri;
        job.dest = dest == null ? "" : dest;
        // The default is 2,000,000,000 when the message has no splitBytes.
        long splitMb = msg.optLong("splitBytes", 2000000000L);
        // Example: a requested 10,000,000 becomes 50,000,000, while 3,000,000,000 is kept as is.
        job.splitBytes = Math.max(50_000_000L, splitMb); // 50 MB floor
        job.createdTime = System.currentTimeMillis();
        job.zipPrefix = "Photos-by-CRS-" +
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());

        // Sweep item lists left behind by earlier runs.
        File[] stale = exportDir(ctx).listFiles();
        // This runs before the new list is written, so only this job's items file remains
        // afterwards.
        if (stale != null) {
            for (File f : stale) {
                if (f.getName().startsWith("items-")) f.delete();
            }
        }
        File items = itemsFile(ctx, job.jobId);
        // One-element arrays let appendMediaItems add to the count and byte total across several
        // calls.
        int[] n = {0};
        long[] bytes = {0};
        // One TSV line per item: id, size, time, name, mime type, album.
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(items), StandardCharsets.UTF_8), 65536)) {
            // Hidden entries are all added when includeHidden is set, whether or not an ids list
            // was given; they come before any MediaStore rows.
            if (hidden) {
                JSONArray hiddenIdx = vault.entryList();
                for (int i = 0; i < hiddenIdx.length(); i++) {
                    JSONObject ent = hiddenIdx.getJSONObject(i);
                    boolean isVideo = "v".equals(ent.optString("k"));
                    // "all" keeps everything, "videos" keeps only entries whose k is "v", and any
                    // other filter value keeps only non-video entries.
                    if ("all".equals(filter) || "videos".equals(filter) == isVideo) {
                        long sz = ent.optLong("sz");
                        // Hidden ids carry a "v:" prefix before the uuid, and their album column
                        // is always "Hidden".
                        w.write(ExportItem.sanitize("v:" + ent.optString("uuid")) + "\t" + sz + "\t" + ent.optLong("t")
                                + "\t" + ExportItem.sanitize(ent.optString("n", "photo.jpg")) + "\t"
                                + ExportItem.sanitize(ent.optString("m", "")) + "\t" + ExportItem.sanitize("Hidden"));
                        w.write('\n');
                        n[0]++;
                        bytes[0] += sz;
                    }
                }
            }
            JSONArray ids = msg.optJSONArray("ids");
            // A missing or empty ids array exports the whole MediaStore library that matches the
            // filter.
            if (ids == null || ids.length() <= 0) {
                appendMediaItems(ctx, null, null, filter, w, n, bytes);
            } else {
                // Query MediaStore in batches of 500 ids; hidden ("v:") and "x" ids are skipped.
                for (int start = 0; start < ids.length(); start += 500) {
                    // Each batch builds its own placeholder list, so a batch whose ids are all
                    // skipped makes no query.
                    StringBuilder inSql = new StringBuilder();
                    ArrayList<String> inArgs = new ArrayList<>();
                    for (int i = start; i < Math.min(ids.length(), start + 500); i++) {
                        String id = ids.optString(i);
                        // Ids need at least two characters because the first one is a type letter
                        // that is stripped below.
                        if (id.length() < 2 || id.startsWith("v:") || id.startsWith("x")) continue;
                        inSql.append(inArgs.isEmpty() ? "?" : ",?");
                        // Example: "i123" is bound as "123" against _id.
                        inArgs.add(id.substring(1));
                    }
                    // 1,200 ids make batches that start at 0, 500 and 1,000, with the last batch
                    // holding 200 ids.
                    if (!inArgs.isEmpty()) appendMediaItems(ctx,
                            "_id IN (" + inSql + ")", inArgs.toArray(new String[0]), filter, w, n, bytes);
                }
            }
        }
        // The totals cover both the hidden entries and the MediaStore rows.
        job.total = n[0];
        job.totalBytes = bytes[0];
        // An empty export deletes its empty list file before failing, so no stray items file is
        // left behind.
        if (job.total == 0) {
            items.delete();
            throw new IllegalStateException("Nothing to export");
        }
        return job;
    }

    /**
     * Appends one TSV line per matching MediaStore row to w, and adds to n[0] and bytes[0]; ids is
     * an SQL fragment whose placeholders are filled by idArgs.
     */
    public static void appendMediaItems(Context ctx, String ids, String[] idArgs, String filter,
                                        BufferedWriter w, int[] n, long[] bytes)
            throws IOException {
        // The codes are the MediaStore media-type values for image (1) and video (3).
        String typeClause = "photos".equals(filter) ? "1"
                : "videos".equals(filter) ? "3"
                : "1,3";
        // The caller's id clause is wrapped in parentheses and ANDed with the media-type filter.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + typeClause + ")" +
                (ids == null ? "" : " AND (" + ids + ")");
        String[] cols = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        // Sorting by _ID ascending keeps the list order the same across repeated runs.
        try (Cursor cur = ctx.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                cols, selection, idArgs, MediaStore.Files.FileColumns._ID + " ASC")) {
            // A null cursor adds nothing and leaves the counters as they were.
            if (cur == null) return;
            while (cur.moveToNext()) {
                boolean isVideo = cur.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                long id = cur.getLong(0);
                long sz = cur.getLong(2);
                // Capture date, else modification date, else date added.
                long t = cur.isNull(3) ? 0 : cur.getLong(3);
                // DATE_TAKEN is already in milliseconds, but DATE_MODIFIED and DATE_ADDED are in
                // seconds, hence the multiplication by 1000.
                if (t <= 0) t = cur.getLong(5) * 1000L;
                if (t <= 0) t = cur.getLong(4) * 1000L;
                String name = cur.getString(6);
                String mimeType = cur.getString(7);
                // Rows without a display name get a name made from the item kind and the row id.
                if (name == null || name.isEmpty()) {
                    String e = isVideo ? ".mp4" : ".jpg";
                    if (mimeType != null) {
                        String fromMime = MimeTypeMap.getSingleton()
                                .getExtensionFromMimeType(mimeType);
                        // Example: video id 42 with mime "video/mp4" gives "VID_42.mp4"; an
                        // unknown mime falls back to .mp4 for videos and .jpg for images.
                        e = fromMime != null ? "." + fromMime : isVideo ? ".mp4" : ".jpg";
                    }
                    name = (isVideo ? "VID_" : "IMG_") + id + e;
                }
                // MediaStore ids start with "i" or "v", which the ids-list branch of createJob
                // strips off again; the album column is empty.
                w.write(ExportItem.sanitize((isVideo ? "v" : "i") + id) + "\t" + sz + "\t" + t + "\t"
                        + ExportItem.sanitize(name) + "\t" + ExportItem.sanitize(mimeType == null ? "" : mimeType) + "\t"
                        + ExportItem.sanitize(""));
                w.write('\n');
                n[0]++;
                // Negative sizes add nothing to the byte total.
                bytes[0] += Math.max(0, sz);
            }
        }
    }

    /** The live runner's job if one is running; otherwise the saved job,
     *  marked interrupted once the stall deadline has passed. */
    public static ExportJob currentJob(Context ctx) {
        // The field is read once into a local, so a runner cleared by another thread between the
        // check and the use cannot cause a null dereference.
        ZipExportTask r = activeRunner;
        if (r != null) return r.task;
        ExportJob j = loadJob(ctx);
        // The change to "interrupted" exists only in the returned object; job.txt is not rewritten
        // here.
        if (j != null && System.currentTimeMillis() > stallDeadline
                && ("running".equals(j.state) || "paused".equals(j.state))) {
            j.state = "interrupted";
        }
        return j;
    }

    /**
     * Deletes the half-written output of the current item or part, then records the job as
     * cancelled, saves it, removes its item list and forces a progress report.
     */
    public static void cancelJob(Context ctx, ExportJob job) {
        // In zip mode only the last part is removed, and only if it is not yet finished;
        // finished parts stay in the job.
        if (job.isZipMode()) {
            // Parts that already finished stay on disk and stay listed in the job.
            if (!job.parts.isEmpty()) {
                ExportPart p = job.parts.get(job.parts.size() - 1);
                if (!p.finished) {
                    ContentResolver backing = ctx.getContentResolver();
                    try {
                        Uri pu = Uri.parse(p.uri);
                        // Parts may be plain files or content uris, and each kind is deleted its
                        // own way.
                        if ("file".equals(pu.getScheme())) new File(pu.getPath()).delete();
                        else backing.delete(pu, null, null);
                    } catch (Exception ignored) { /* best effort */ }
                    // The part is dropped from the list even if deleting it failed.
                    job.parts.remove(p);
                }
            }
        } else if (job.inflight != null && !job.inflight.isEmpty()) {
            // Files mode: inflight is the document uri of the file being written.
            try {
                Uri tree = Uri.parse(job.destUri);
                ContentResolver backing = ctx.getContentResolver();
                // throws if the destination is not a tree uri
                DocumentsContract.getTreeDocumentId(tree);
                // Reached only when the destination parses as a tree uri.
                DocumentsContract.deleteDocument(backing, Uri.parse(job.inflight));
            } catch (Exception ignored) { /* best effort */ }
            // Cleared even if the delete failed, so a later cancel does not retry it.
            job.inflight = "";
        }
        job.state = "cancelled";
        job.finishedTime = System.currentTimeMillis();
        saveJob(ctx, job);
        // Done after saveJob so that the saved state already reads cancelled when the list
        // disappears.
        itemsFile(ctx, job.jobId).delete();
        // Forced, so the cancelled state reaches the page even inside the 250 ms throttle window.
        notifyProgress(job, true);
    }

    /**
     * Removes one output file of the job, with every error swallowed; the job's parts list is left
     * as it is.
     */
    public static void deletePart(Context ctx, ExportJob job, String uri) {
        if (job.isZipMode()) {
            ContentResolver backing = ctx.getContentResolver();
            try {
                Uri pu = Uri.parse(uri);
                if ("file".equals(pu.getScheme())) new File(pu.getPath()).delete();
                else backing.delete(pu, null, null);
            } catch (Exception ignored) { /* best effort */ }
        } else {
            try {
                Uri tree = Uri.parse(job.destUri);
                ContentResolver backing = ctx.getContentResolver();
                // Throws when destUri is not a tree uri, which skips the delete.
                DocumentsContract.getTreeDocumentId(tree);
                DocumentsContract.deleteDocument(backing, Uri.parse(uri));
            } catch (Exception ignored) { /* best effort */ }
        }
    }

    /**
     * Depth first: the children go before their directory, because File.delete fails on a
     * non-empty directory.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        // The result is ignored, so a file that cannot be removed is left silently.
        file.delete();
    }

    /** Human-readable name of a granted document tree. */
    public static String folderName(Context ctx, Uri tree) {
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            if ("com.android.externalstorage.documents".equals(tree.getAuthority())) {
                // Tree ids look like "<volume>:<path>".
                int colon = id.indexOf(':');
                // A tree id without a colon is taken to be all volume with an empty path.
                String vol = colon > 0 ? id.substring(0, colon) : id;
                String path = colon > 0 ? id.substring(colon + 1) : "";
                String name = "primary".equals(vol) ? "Phone storage"
                        : "USB / SD card (" + vol + ")";
                // Example: "primary:DCIM/Camera" gives "Phone storage/DCIM/Camera", and
                // "ABCD-1234:" gives "USB / SD card (ABCD-1234)".
                return path.isEmpty() ? name : name + "/" + path;
            }
            // Other providers are asked for the display name of the tree's root document.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
            try (Cursor cur = ctx.getContentResolver().query(docUri,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                if (cur != null && cur.moveToFirst() && cur.getString(0) != null) return cur.getString(0);
            }
        } catch (Exception ignored) { /* fall back to the generic name */ }
        // Also returned when the provider gives no name or the uri is not a tree.
        return "chosen folder";
    }

    // ====================================================================
    // Job state on disk and progress reporting
    // ====================================================================

    public static File exportDir(Context ctx) {
        // Every caller goes through here, so the directory is created on demand and later file
        // writes find it.
        File dir = new File(ctx.getFilesDir(), "export");
        dir.mkdirs();
        return dir;
    }

    /** Sends the job's progress to the page, at most every 250 ms unless forced. */
    public static void notifyProgress(ExportJob job, boolean force) {
        // Read once so that a listener cleared concurrently is not used after the check.
        FileRef listener = uiListener;
        if (listener == null) return;
        long now = System.currentTimeMillis();
        // The time is checked and updated under the class lock, so two threads cannot both pass
        // the throttle; the JSON is built and sent outside the lock.
        synchronized (ExportManager.class) {
            // Example: after a report at 1000 ms, an unforced call at 1200 ms is dropped and one
            // at 1260 ms is sent; forced calls always pass and also reset the window.
            if (!force && now - lastNotifyTime < 250L) return;
            lastNotifyTime = now;
        }
        try {
            // Send failures, including a JSON error, are swallowed and do not affect the job.
            String json = toJson(job).toString();
            ((MainActivity) listener.value).sendToPage("export", json);
        } catch (Exception ignored) { /* best effort */ }
    }

    /**
     * Name pattern shared with the stale-file sweep in createJob, which matches on the "items-"
     * prefix.
     */
    public static File itemsFile(Context ctx, String jobId) {
        return new File(exportDir(ctx), "items-" + jobId + ".tsv");
    }

    /**
     * Builds the progress object sent to the page; error appears only when non-empty, and summary
     * only once finishedTime has been set.
     */
    public static JSONObject toJson(ExportJob job) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("jobId", job.jobId);
        o.put("state", job.state);
        o.put("mode", job.mode);
        o.put("done", job.done);
        o.put("total", job.total);
        o.put("bytes", job.bytes);
        o.put("totalBytes", job.totalBytes);
        o.put("exported", job.exported);
        o.put("skipped", job.skipped);
        o.put("failed", job.failed);
        o.put("current", job.current);
        o.put("dest", job.dest);
        // Files-mode jobs always send an empty parts array.
        ArrayList<Object> partNames = new ArrayList<>();
        if (job.isZipMode()) {
            for (ExportPart p : job.parts) {
                // Only finished parts are listed.
                if (p.finished) partNames.add(p.fileName);
            }
        }
        o.put("parts", new JSONArray(partNames));
        if (job.error != null && !job.error.isEmpty()) {
            o.put("error", job.error);
        }
        if (job.finishedTime > 0L) {
            o.put("summary", WebResponses.summarize(job));
        }
        return o;
    }

    /** Identity key of an item: name|size|time. */
    public static String itemKey(JSONObject item) {
        // Example: name "a.jpg", size 2048 and time 1700000000000 give "a.jpg|2048|1700000000000";
        // missing fields become "" or 0.
        return item.optString("n") + "|" + item.optLong("sz") + "|" + item.optLong("t");
    }

    /**
     * Synchronized on the class together with saveJob, so a read never sees a rename in progress
     * from this class.
     */
    public static synchronized ExportJob loadJob(Context ctx) {
        try {
            return ExportJob.parse(new String(VaultStore.readFully(
                    new FileInputStream(new File(exportDir(ctx), "job.txt"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A missing, unreadable or unparsable job.txt all give null, which means no saved job.
            return null;
        }
    }

    /** Writes to a temp file first and renames it, so job.txt is never half-written. */
    public static synchronized void saveJob(Context ctx, ExportJob job) {
        try {
            // The temp name is fixed, so concurrent saves rely on the class lock.
            File tmp = new File(exportDir(ctx), "job.tmp");
            try (FileOutputStream os = new FileOutputStream(tmp)) {
                os.write(job.serialize().getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename keeps the new contents on disk if the process dies
                // right after.
                os.getFD().sync();
            }
            // The rename replaces job.txt in a single step; its boolean result is not checked.
            tmp.renameTo(new File(exportDir(ctx), "job.txt"));
        } catch (IOException ignored) { /* best effort */ }
    }

    // ====================================================================
    // Worker
    // ====================================================================

    /** Runs the job on the calling thread; the item list is deleted once
     *  the job is done or cancelled. */
    public static void runJob(Context ctx, ExportJob job, SwitchRunnable cb) {
        // Builds the task's collaborators, then runs it synchronously.
        VaultStore photoStore = WebResponses.getPhotoStore(ctx);
        VaultStore vault = WebResponses.getVault(ctx);
        // The source opener gets both the vault and the photo store, so it can read hidden entries
        // as well as library items.
        StreamSource opener = new StreamSource(vault, photoStore, 0);
        File items = itemsFile(ctx, job.jobId);
        FileRef itemSource = new FileRef(items);
        FileRef save = new FileRef(itemSource);
        // Files mode writes into the granted document tree.
        VaultStore destination = null;
        // Files mode needs a tree uri; getTreeDocumentId throws on anything else before the task
        // starts.
        if (!job.isZipMode()) {
            Uri tree = Uri.parse(job.destUri);
            destination = new VaultStore();
            destination.resolver = ctx.getContentResolver();
            destination.root = tree;
            destination.treeDocumentId = DocumentsContract.getTreeDocumentId(tree);
        }
        // Only zip mode gets the storage writer, and only files mode gets the tree destination;
        // the other one is null.
        DownloadWriter zipStorage = job.isZipMode()
                ? new DownloadWriter(ctx) : null;
        DownloadWriter reporter = new DownloadWriter(cb, ctx);
        ZipExportTask r = new ZipExportTask(job, save, opener, destination, zipStorage, reporter);
        // Published before the run so that currentJob and notifyProgress see the live task.
        activeRunner = r;
        // With the deadline at zero, a saved running or paused job with no runner counts as
        // interrupted as soon as this runner clears.
        stallDeadline = 0;
        try {
            r.run();
        } finally {
            activeRunner = null;
            // Paused, interrupted or failed jobs keep their item list, so only done and cancelled
            // jobs lose it here.
            if ("done".equals(job.state) || "cancelled".equals(job.state)) {
                items.delete();
            }
        }
    }

    // ====================================================================
    // Shared storage helpers
    // ====================================================================

    /** True if the EXIF data holds a location or any GPS tag. */
    public static boolean hasGpsTags(ExifInterface ei) {
        // getLatLong covers a readable position; the loop below also catches partial or
        // non-position GPS tags.
        if (ei.getLatLong(new float[2])) return true;
        for (String t : gpsTagNames) if (ei.getAttribute(t) != null) return true;
        return false;
    }

    /** A file in dir named name, numbered if that name is taken. */
    public static File uniqueFile(File dir, String name) {
        // The first candidate is the plain name, and numbered names start from 1 and increase
        // until a free name is found.
        File f = new File(dir, name);
        int n = 1;
        while (f.exists()) f = new File(dir, WebResponses.numberedName(n++, name));
        return f;
    }

    /** Re-encodes the image as PNG or JPEG, which leaves no EXIF behind. */
    public static void writeImage(Context ctx, VaultStore vault, File dir, Uri uri,
                                  String name, boolean png, PendingFile out) throws IOException {
        // Decoded through the vault with a limit of 8192 on each side, so the output may be
        // smaller than the source.
        Bitmap raw = vault.decodeThumbnail(uri, 8192, 8192);
        if (raw == null) throw new IOException("Could not read " + name);
        // hadGps is only set here if still false, recording whether the source held GPS data.
        if (!out.hadGps) {
            try (InputStream pre = ctx.getContentResolver().openInputStream(uri)) {
                if (pre != null) out.hadGps = hasGpsTags(new ExifInterface(pre));
            } catch (Exception ignored) { /* best effort */ }
        }
        // Example: "IMG_1.heic" becomes "IMG_1.jpg"; ".hidden" has its dot at index 0, so the
        // whole name is kept as the base.
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        File result = uniqueFile(dir, base + (png ? ".png" : ".jpg"));
        try (OutputStream os = new FileOutputStream(result)) {
            // PNG ignores the quality value, while JPEG is written at 95.
            raw.compress(png ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, png ? 100 : 95, os);
        }
        // The bitmap is freed only after compress returns normally; an exception leaves that to
        // garbage collection.
        raw.recycle();
        out.file = result;
        out.mimeType = png ? "image/png" : "image/jpeg";
    }

    /**
     * Writes an image into dir without GPS data. JPEG, GIF and (on API 30+)
     * PNG/WebP are copied as-is and their GPS tags cleared in place; anything
     * else, or a file whose tags could not be cleared, is re-encoded.
     */
    public static PendingFile copyStripped(Context ctx, VaultStore vault, File dir,
                                             InputStream in, Uri uri, String name, String mimeType)
            throws IOException {
        // On return, out.file is the written file, mimeType its type, and hadGps whether any GPS
        // data was seen.
        PendingFile out = new PendingFile();
        // A null mime type becomes "", which matches no format and goes straight to re-encoding.
        String lower = mimeType == null ? "" : mimeType.toLowerCase();
        // A null name becomes "photo.jpg" before it is sanitized.
        name = WebResponses.sanitizeFileName(name == null ? "photo.jpg" : name);
        boolean jpeg = lower.equals("image/jpeg") || lower.equals("image/jpg");

        // JPEG and GIF are always copied byte for byte, while PNG and WebP are copied only on API
        // 30 or later; && binds tighter than ||, so the SDK check applies to PNG and WebP alone.
        if (jpeg
                || (lower.equals("image/png") || lower.equals("image/webp"))
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || lower.equals("image/gif")) {
            // The copy keeps the sanitized name, so its extension is whatever the source had.
            File copy = uniqueFile(dir, name);
            try (OutputStream os = new FileOutputStream(copy)) {
                byte[] buf = new byte[1 << 16];
                int len;
                while ((len = in.read(buf)) > 0) os.write(buf, 0, len);
            } catch (Throwable t) {
                // When the copy fails, the stream is closed here and the original error is
                // rethrown with any close error attached.
                try {
                    in.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
                throw t;
            }
            // in is closed on both paths, so the re-encode path below closes it a second time.
            in.close();
            out.file = copy;
            // "image/jpg" is normalized to "image/jpeg" in the reported type.
            out.mimeType = lower.equals("image/jpg") ? "image/jpeg" : lower;
            // GIFs go out as copied, with no EXIF probe.
            if (lower.equals("image/gif")) return out;
            try {
                // Reopened from the file path, because saveAttributes needs a file to write back
                // to.
                ExifInterface ei = new ExifInterface(copy.getAbsolutePath());
                out.hadGps = hasGpsTags(ei);
                // Files without GPS skip the rewrite but are still checked below.
                if (out.hadGps) {
                    // Lossless GPS strip via EXIF tag clearing (no re-encode).
                    for (String tag : gpsTagNames) ei.setAttribute(tag, null);
                    // setAttribute with null removes each tag, and saveAttributes rewrites the
                    // copy.
                    ei.saveAttributes();
                }
                // Verify GPS is gone.
                if (hasGpsTags(new ExifInterface(copy.getAbsolutePath()))) {
                    // Thrown into the catch below, which drops the copy and goes on to re-encode.
                    throw new IOException("GPS still present");
                }
                return out;
            } catch (Exception bad) {
                // Clearing the tags failed: drop the copy and re-encode instead.
                copy.delete();
                // A failed JPEG is re-encoded as JPEG; a failed PNG or WebP falls through to the
                // shared re-encode below.
                if (jpeg) {
                    // hadGps may already be set from the copy, in which case writeImage does not
                    // probe the source again.
                    writeImage(ctx, vault, dir, uri, name, false, out);
                    return out;
                }
            }
        }

        // Formats that are never copied, and PNG or WebP whose strip failed, reach this point.
        try { in.close(); } catch (Exception ignored) {}
        // Only PNG stays PNG; WebP and every other type become JPEG.
        writeImage(ctx, vault, dir, uri, name,
                lower.equals("image/png"), out);
        return out;
    }

    // ====================================================================
    // Disk accounting
    // ====================================================================

    /** Total size of a file or directory tree, skipping symlinks; counts files into count[0]. */
    public static long measureSize(File item, long[] count) {
        // A null or missing item counts as zero bytes and zero files.
        if (item == null || !item.exists()) return 0;
        try {
            // A symlink adds nothing, which stops links from being counted twice or from looping
            // back into a parent.
            if (Files.isSymbolicLink(item.toPath())) return 0;
        } catch (Throwable ignored) { /* best effort */ }
        // Only regular files are counted; directories add the sizes of their children.
        if (item.isFile()) {
            if (count != null) count[0]++;
            return item.length();
        }
        // An unreadable directory, where listFiles returns null, adds zero.
        long total = 0;
        File[] children = item.listFiles();
        if (children != null) for (File c : children) total += measureSize(c, count);
        return total;
    }

    /**
     * Sums the sizes of the cache directories WebView may use in the cache and data directories;
     * paths that do not exist add zero.
     */
    public static long webViewCacheBytes(Context ctx) {
        // getDataDir needs API 24 or later.
        File cache = ctx.getCacheDir();
        File data = ctx.getDataDir();
        long total = 0;
        // Overlapping entries, such as a directory and one inside it, are each measured, so nested
        // paths count more than once.
        for (File f : new File[] {
                new File(cache, "WebView"),
                new File(cache, "org.chromium.android_webview"),
                new File(data, "app_webview/Cache"),
                new File(data, "app_webview/Default/Cache"),
                new File(data, "app_webview/Default/HTTP Cache"),
                new File(data, "app_webview/GPUCache"),
                new File(data, "app_webview/Default/GPUCache") }) {
            // A null count array makes measureSize skip file counting.
            total += measureSize(f, null);
        }
        return total;
    }

    /** A 384 px JPEG thumbnail of a hidden item; null for images over 80 MB or videos without a frame. */
    public static byte[] fetchThumbnail(VaultStore vault, JSONObject msg)
            throws IOException, JSONException {
        // getString throws JSONException when uuid is missing; k "v" marks a video.
        String uuid = msg.getString("uuid");
        boolean video = "v".equals(msg.optString("k"));
        // The handle is opened before the image and video branches split, and each branch closes
        // it itself.
        VaultReader h = vault.openEncryptedFile(uuid, false);
        if (!video) {
            byte[] scaled;
            try {
                // The limit is 80 × 1024 × 1024 = 83,886,080 bytes; larger images return null
                // without being read.
                if (h.length > 80L * 1024 * 1024) {
                    scaled = null;
                } else {
                    // The whole file is read into memory and then downscaled with 384 as the size
                    // argument.
                    scaled = WebResponses.downscaleJpeg(h.readAll(), 384);
                }
            } catch (Throwable t) {
                // On failure, the handle is closed and the original error rethrown with any close
                // error attached.
                try {
                    h.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
                throw t;
            }
            // On success, the handle is closed once, here.
            h.close();
            return scaled;
        }
        // Videos are read through an adapter over the vault handle, so the decrypted data is never
        // written to a file.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The finally block releases the retriever and closes the handle on every path,
            // including a null frame.
            mmr.setDataSource(new MediaSourceAdapter(h));
            Bitmap frame = mmr.getFrameAtTime(
                    0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // CLOSEST_SYNC at time 0 takes the sync frame nearest the start; no frame gives null.
            if (frame == null) return null;
            // The short side becomes 384, so a 1920×1080 frame becomes about 683×384.
            Bitmap scaled = VaultStore.scaleToShortSide(frame, 384);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Compressed at JPEG quality 82; the bitmap returned by getFrameAtTime is not recycled
            // here.
            scaled.compress(Bitmap.CompressFormat.JPEG, 82, bo);
            scaled.recycle();
            return bo.toByteArray();
        } finally {
            // Each cleanup step has its own try, so a failure in release still lets the handle
            // close.
            try { mmr.release(); } catch (Exception ignored) { /* best effort */ }
            try { h.close(); } catch (Exception ignored) { /* best effort */ }
        }
    }
}
