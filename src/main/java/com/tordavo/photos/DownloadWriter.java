/*
 * Creates a zip file in the public Downloads folder, opens output streams to it and reports
 * per-item export progress. createDownloadFile returns a two-element array holding a URI string
 * and the actual file name. openOutputStream takes that URI string back and writes through a
 * FileOutputStream for file URIs and through the ContentResolver otherwise. On API 29 and later a
 * pending MediaStore Downloads row is inserted, while earlier versions create a real file in a
 * subfolder of the Downloads directory. The store field holds either the ContentResolver or a
 * completion callback, depending on the constructor, so the resolver paths need the Context-only
 * constructor.
 */
package com.tordavo.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DownloadWriter {
    public final Context context;
    // ContentResolver, or the SwitchRunnable run after an item completes
    public final Object store;

    public DownloadWriter(Context context) {
        this.context = context;
        this.store = context.getContentResolver();
    }

    public String[] createDownloadFile(String suggestedName) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, suggestedName);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
            v.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Photos by Example");
            // Marks the entry as pending so it stays hidden from other apps while it is being
            // written.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = ExportCompat.downloadsUri();
            Uri row = ((ContentResolver) store).insert(uri, v);
            if (row == null) throw new IOException("Could not create " + suggestedName + " in Downloads");

            String actual = suggestedName;
            try (android.database.Cursor c = ((ContentResolver) store).query(row,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                    null, null, null)) {
                // The provider may change the display name when one already exists, so the stored
                // name is read back and returned instead of the suggested one.
                if (c != null && c.moveToFirst() && c.getString(0) != null) {
                    actual = c.getString(0);
                }
            }
            return new String[]{row.toString(), actual};
        }

        // Pre-Android 10: write directly to Downloads
        File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Photos by Example");
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();

        // Find a free name if needed
        String name = suggestedName;
        File f = new File(folder, name);
        int i = 1;
        // Tries numbered variants starting at 1 until a name is free; for example, if the
        // suggested name and variant 1 both exist, variant 2 is used.
        while (f.exists()) {
            name = WebResponses.numberedName(i++, suggestedName);
            f = new File(folder, name);
        }
        // A false result with the file present, such as when it appeared after the loop, is still
        // accepted.
        if (!f.createNewFile() && !f.exists()) {
            throw new IOException("Could not create " + name + " in Downloads");
        }
        return new String[]{Uri.fromFile(f).toString(), name};
    }

    public OutputStream openOutputStream(String uriStr) throws IOException {
        Uri uri = Uri.parse(uriStr);
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        OutputStream os = ((ContentResolver) store).openOutputStream(uri, "w");
        if (os == null) throw new IOException("Could not write");
        return os;
    }

    public void saveJob(ExportJob job) {
        ExportManager.saveJob(context, job);
    }

    public void completeItem(ExportJob job, boolean success) {
        ExportManager.notifyProgress(job, success);
        // Only the SwitchRunnable constructor puts a callback in store; a ContentResolver is passed over.
        if (store instanceof Runnable) ((Runnable) store).run();
    }

    public DownloadWriter(SwitchRunnable onComplete, Context context) {
        this.store = onComplete;
        this.context = context;
    }

}
