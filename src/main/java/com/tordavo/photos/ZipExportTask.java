package com.tordavo.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Runs one export: either copies each item into the destination folder as
 *  its own file, or packs the selection into one or more numbered zip parts.
 *  In copy mode an item already present with the same size is skipped, a
 *  partial file is deleted, and three destination failures in a row stop the
 *  run. */
public final class ZipExportTask {

    public final StreamSource opener;
    public final DownloadWriter zipStorage, reporter;
    public final app.vault.VaultStore destination;
    public final ExportJob task;
    public final FileRef items;
    public final Object lock = new Object();
    public volatile boolean cancelled, paused;

    public ZipExportTask(ExportJob task, FileRef items, StreamSource opener,
                         app.vault.VaultStore destination, DownloadWriter zipStorage,
                         DownloadWriter reporter) {
        this.task = task;
        this.items = items;
        this.opener = opener;
        this.destination = destination;
        this.zipStorage = zipStorage;
        this.reporter = reporter;
    }

    /** Pauses a running task; the worker stops at its next pause check. */
    public final void pause() {
        synchronized (lock) {
            if (cancelled || !"running".equals(task.state)) return;
            paused = true;
            task.state = "paused";
            // The state change is reported both to the item and to the completion listener, so any
            // view of the task sees "paused" at once.
            reporter.saveJob(task);
            reporter.completeItem(task, true);
        }
    }

    public final void resume() {
        synchronized (lock) {
            // A task that ended while paused keeps its end state.
            if (!paused || !"paused".equals(task.state)) return;
            paused = false;
            task.state = "running";
            reporter.saveJob(task);
            reporter.completeItem(task, true);
            lock.notifyAll();
        }
    }

    public final void cancel() {
        synchronized (lock) {
            cancelled = true;
            // Clearing the pause here matters because waitWhilePaused only leaves its loop once
            // paused is false or cancelled is true.
            paused = false; // let the worker wake up and notice the cancel
            lock.notifyAll();
        }
    }

    /** Block while paused, then throw if the task was cancelled instead.
     *  Called between items and between copied chunks. */
    public final void waitWhilePaused() throws ExportCancelledException {
        synchronized (lock) {
            while (paused && !cancelled) {
                // The 500 ms timeout re-reads both flags even without a notify. An interrupt is
                // treated as a cancel.
                try { lock.wait(500); } catch (InterruptedException e) { cancelled = true; break; }
            }
        }
        if (cancelled) throw new ExportCancelledException();
    }

    public final void run() {
        task.state = "running";
        reporter.saveJob(task);
        reporter.completeItem(task, true);
        try {
            if (task.isZipMode()) writeZipParts();
            else copyEntries();
            task.state = "done"; task.current = "";
        } catch (ExportCancelledException cancel) {
            task.state = "cancelled"; task.current = "";
        } catch (Throwable e) {
            task.state = "error";
            // Some throwables carry no message; toString keeps at least the type name for the
            // error shown.
            task.error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        task.finishedTime = System.currentTimeMillis();
        reporter.saveJob(task);
        reporter.completeItem(task, true);
    }

    // ---- Copy mode: one real file per item ----

    public final void copyEntries() throws ExportCancelledException, IOException {
        // Paths already at the destination, mapped to their sizes, from the root and, for hidden
        // exports, the Hidden folder. Used for deciding whether to skip or rename.
        Map<String, Long> existing = new HashMap<>();
        ContentResolver resolver = destination.resolver;
        for (Map.Entry<String, Long> f : destination.listFolder("").entrySet())
            existing.put(WebResponses.joinPath("", f.getKey()), f.getValue());
        if (task.hidden)
            for (Map.Entry<String, Long> f : destination.listFolder("Hidden").entrySet())
                existing.put(WebResponses.joinPath("Hidden", f.getKey()), f.getValue());

        // Starts at the saved cursor, so a resumed task continues after the last item it finished.
        int index = task.cursor, consecutiveFailures = 0;
        RecordIterator records = new RecordIterator((FileRef) items.value, index);
        while (records.hasNext()) {
            ExportItem item = (ExportItem) records.next();
            waitWhilePaused();
            task.current = item.title;
            String base = WebResponses.sanitizeFileName(item.title);
            int version = 0;
            String name;
            while (true) {
                name = WebResponses.numberedName(version, base);
                Long size = existing.get(WebResponses.joinPath(item.album, name));
                if (size == null) break;
                // A negative size means unknown and never counts as a match. Such an item always
                // gets the next free numbered name instead of being skipped.
                if (item.size >= 0 && size == item.size) { name = null; break; }
                version++;
            }
            if (name == null) {
                task.skipped++;
            } else {
                InputStream in = null;
                // An item that can't be opened is only counted as failed. No destination file is
                // created for it.
                try { in = opener.openItem(item); } catch (IOException | RuntimeException ignored) { }
                if (in == null) {
                    task.failed++;
                } else {
                    boolean ok = false;
                    String doc = null;
                    try (InputStream source = in) {
                        // The file is created only here, after the source
                        // opened: an unreadable original never leaves an empty
                        // file behind.
                        try { doc = destination.createExportFile(item.album, name); }
                        catch (IOException | RuntimeException e) { throw new WrappedIOException(e); }
                        task.inflight = doc;
                        reporter.saveJob(task);
                        OutputStream out;
                        try { out = destination.openOutput(doc); }
                        catch (IOException | RuntimeException e) { throw new WrappedIOException(e); }
                        try (BufferedOutputStream w = new BufferedOutputStream(
                                new UriOutputStream(out), 262144)) {
                            copyStream(source, w);
                        }
                        ok = true;
                        // Only a successful copy resets the streak. Source failures neither reset
                        // nor extend it.
                        consecutiveFailures = 0;
                    } catch (ExportCancelledException cancel) {
                        // The unfinished file is removed before the cancel goes on to run, which
                        // marks the task cancelled.
                        if (doc != null) try { DocumentsContract.deleteDocument(resolver, Uri.parse(doc)); } catch (Exception ignored) { }
                        task.inflight = "";
                        throw cancel;
                    } catch (WrappedIOException e) {
                        // The destination failed: the file in hand is rolled
                        // back, and three such failures in a row stop the run.
                        if (doc != null) try { DocumentsContract.deleteDocument(resolver, Uri.parse(doc)); } catch (Exception ignored) { }
                        task.inflight = "";
                        if (++consecutiveFailures >= 3)
                            throw new IOException("Stopped: can't write to the destination "
                                    + "(unplugged or full?)", e.getCause());
                    } catch (IOException | RuntimeException ignored) {
                        // This item's source failed: remove the partial file
                        // and move on to the next item.
                        if (doc != null) try { DocumentsContract.deleteDocument(resolver, Uri.parse(doc)); } catch (Exception ignoredDelete) { }
                    }
                    task.inflight = "";
                    if (ok) {
                        task.exported++;
                        // Recording the new name makes a later item with the same title and folder
                        // take the next number.
                        existing.put(WebResponses.joinPath(item.album, name), item.size);
                    } else {
                        task.failed++;
                    }
                }
            }
            task.done++;
            // An unknown, negative size adds nothing to the byte total.
            task.bytes += Math.max(0, item.size);
            index++;
            // The cursor advances for every item, whether it was exported, skipped or failed. A
            // resume never retries a failed item.
            task.cursor = index;
            // The full item report is sent every 20 items, e.g. at cursor 20, 40, 60. The lighter
            // progress report is sent every item.
            if (index % 20 == 0) reporter.saveJob(task);
            reporter.completeItem(task, false);
        }
    }

    // ---- Pack mode: many items into one or more zip files ----

    /** Packs every item as an entry, starting a new numbered part when the
     *  next entry would push the current one past the split size. On resume,
     *  the entry names of items packed before are reserved first so new names
     *  don't collide with them. A cancelled run deletes the part in progress. */
    public final void writeZipParts() throws ExportCancelledException, IOException {
        Set<String> witnesses = new HashSet<>();
        int index = task.cursor;
        ArrayList<ExportPart> parts = task.parts;
        // Replays the naming of the first cursor items in the same order. This loop must follow
        // the same rule as the naming loop below, or resumed entries would get shifted names.
        if (index > 0) {
            RecordIterator packed = new RecordIterator((FileRef) items.value, 0);
            int n = 0;
            while (packed.hasNext()) {
                ExportItem item = (ExportItem) packed.next();
                // Stops after exactly task.cursor items have reserved their names.
                if (n++ >= task.cursor) break;
                String name = WebResponses.sanitizeFileName(item.title);
                // The empty body just raises the version until an unused path is found.
                for (int version = 0; !witnesses.add(WebResponses.joinPath(
                        item.album, WebResponses.numberedName(version, name))); version++)
                    ;
            }
        }
        ZipOutputStream zip = null;
        ExportPart part = null;
        try {
            RecordIterator records = new RecordIterator((FileRef) items.value, index);
            CountingOutputStream counted = null;
            long partOverhead = 0;
            int partEntries = 0;
            while (records.hasNext()) {
                ExportItem item = (ExportItem) records.next();
                waitWhilePaused();
                String folder = item.album;
                task.current = item.title;
                String name = WebResponses.sanitizeFileName(item.title), entry;
                for (int version = 0; ; version++) {
                    String candidate = WebResponses.numberedName(version, name);
                    if (witnesses.add(WebResponses.joinPath(folder, candidate))) {
                        // Zip entry paths use "/" as separator. An empty folder puts the entry at
                        // the archive root.
                        entry = folder.isEmpty() ? candidate : folder + "/" + candidate;
                        break;
                    }
                }
                InputStream source = null;
                try { source = opener.openItem(item); } catch (IOException | RuntimeException ignored) { }
                long entryBytes = item.size;
                if (source != null) {
                    try (InputStream in = source) {
                        if (part != null) {
                            long partBytes = counted.byteCount;
                            long splitLimit = task.splitBytes;
                            // The first entry of a part is never split off, so one item larger
                            // than the limit still gets a part. A limit of zero or less disables
                            // splitting.
                            if (partEntries != 0 && splitLimit > 0) {
                                int nameBytes = entry.getBytes(StandardCharsets.UTF_8).length;
                                // Estimated part size once this entry and the
                                // closing directory are written.
                                long withEntry = (entryBytes / 65535 + 1) * 5 + (nameBytes + 90) + 16
                                        + (partBytes + partOverhead) + entryBytes;
                                if (nameBytes + 110 + withEntry + 98 > splitLimit) {
                                    finishPart(zip, part);
                                    part = null;
                                    zip = null;
                                }
                            }
                        }
                        if (part == null) {
                            part = new ExportPart();
                            // Counters as they stood when this part began, kept with the part
                            // record.
                            part.index = index;
                            part.doneAtStart = task.done;
                            part.exportedAtStart = task.exported;
                            part.skippedAtStart = task.skipped;
                            part.failedAtStart = task.failed;
                            part.bytesAtStart = task.bytes;
                            part.writtenAtStart = task.written;
                            // Numbering follows the parts list, which keeps earlier parts across a
                            // resume. The next part continues the sequence, e.g. part3 after two
                            // parts.
                            String partName = task.zipPrefix + "-part" + (parts.size() + 1) + ".zip";
                            String[] located = zipStorage.createDownloadFile(partName);
                            part.uri = located[0];
                            // The storage may hand back a different file name, for example when
                            // the requested one is taken.
                            if (located[1] != null) partName = located[1];
                            part.fileName = partName;
                            parts.add(part);
                            reporter.saveJob(task);
                            OutputStream out;
                            try { out = zipStorage.openOutputStream(part.uri); }
                            catch (IOException e) { throw new WrappedIOException(e); }
                            counted = new CountingOutputStream(new BufferedOutputStream(
                                    new UriOutputStream(out), 262144));
                            zip = new ZipOutputStream(counted, StandardCharsets.UTF_8);
                            // Deflated entries at level 0, i.e. without compression.
                            zip.setMethod(ZipOutputStream.DEFLATED);
                            zip.setLevel(0);
                            partOverhead = 0;
                            partEntries = 0;
                        }
                        ZipEntry entryHeader = new ZipEntry(entry);
                        if (item.modified > 0) entryHeader.setTime(item.modified);
                        zip.putNextEntry(entryHeader);
                        boolean sealed = false;
                        try { copyStream(in, zip); sealed = true; }
                        catch (WrappedIOException e) { throw e; }
                        catch (IOException ignored) {
                            // Only this item's source failed: its entry is
                            // closed and the archive continues.
                        }
                        zip.closeEntry();
                        // Per-entry cost counted toward the closing directory, used by the split
                        // estimate above.
                        partOverhead += entry.getBytes(StandardCharsets.UTF_8).length + 110;
                        partEntries++;
                        if (sealed) task.exported++; else task.failed++;
                    }
                } else {
                    task.failed++;
                }
                task.done++;
                task.bytes += Math.max(0, item.size);
                index++;
                task.cursor = index;
                if (index % 20 == 0) reporter.saveJob(task);
                reporter.completeItem(task, false);
            }
            // The last part is closed and published only after every item was packed.
            if (part != null) finishPart(zip, part);
        } catch (ExportCancelledException cancel) {
            // Closing here releases the output before the part's file is deleted below.
            if (zip != null) { try { zip.close(); } catch (IOException ignored) { } }
            if (part != null) {
                // The part being written when the cancel hit is incomplete:
                // remove its file and its record.
                try {
                    Uri u = Uri.parse(part.uri);
                    // A file Uri is a plain path. Anything else is removed through the content
                    // resolver of the store.
                    if ("file".equals(u.getScheme())) new File(u.getPath()).delete();
                    else ((ContentResolver) zipStorage.store).delete(u, null, null);
                } catch (Exception ignored) { }
                parts.remove(part);
            }
            throw cancel;
        } catch (Exception e) {
            // On other errors the zip is closed but the part's file and record stay in place.
            if (zip != null) { try { zip.close(); } catch (IOException ignored) { } }
            throw e;
        }
    }

    /** Closes a finished part and publishes it: a file path is handed to the
     *  media scanner, a content Uri has its pending flag cleared. */
    public final void finishPart(ZipOutputStream zip, ExportPart part) throws IOException {
        // finish writes the closing directory. Without it the part is not a readable zip.
        zip.finish(); zip.close();
        Uri uri = Uri.parse(part.uri);
        if ("file".equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(zipStorage.context, new String[]{uri.getPath()},
                    new String[]{"application/zip"}, null);
        } else {
            ContentValues values = new ContentValues();
            // Clearing is_pending makes the MediaStore entry visible to other apps.
            values.put("is_pending", 0);
            ((ContentResolver) zipStorage.store).update(uri, values, null, null);
        }
        part.finished = true;
        reporter.saveJob(task);
    }

    /** Copies the input to the output, counting written bytes; after every
     *  megabyte it reports progress and honours a pause or cancel. */
    public final void copyStream(InputStream input, FilterOutputStream output)
            throws ExportCancelledException, IOException {
        byte[] buffer = new byte[64 * 1024];
        long pending = 0;
        // The loop ends on -1 at end of stream, and also on a read that returns 0.
        for (int read; (read = input.read(buffer)) > 0;) {
            output.write(buffer, 0, read);
            task.written += read;
            pending += read;
            // Checked only between writes, so a pause can land in the middle
            // of one large file.
            if (pending >= 1 << 20) {
                pending = 0;
                reporter.completeItem(task, false);
                waitWhilePaused();
            }
        }
    }
}
