/*
 * Manages the trash folder under the app's files directory together with its JSON index. The
 * constructor creates the folder. binFile and jpgFile map an item id to its two file paths, while
 * readIndex, writeIndex and findRecord load, replace and search index.json. The index methods
 * synchronize on the instance, so concurrent calls do not interleave their file reads and writes.
 */
package com.tordavo.photos;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.vault.VaultStore;

/**
 * Trash folder: trash/<id>.jpg and trash/<id>.bin per item (the id without its
 * first character), with trash/index.json listing the trashed items.
 */
public final class TrashStore {

    public final Context context;
    public final VaultStore photoStore;
    public final File trashDir;

    public TrashStore(Context ctx, VaultStore photoStore) {
        // Uses the application context, so a Context passed in from an activity is not the one
        // kept in this store.
        context = ctx.getApplicationContext();
        this.photoStore = photoStore;
        trashDir = new File(context.getFilesDir(), "trash");
        trashDir.mkdirs();
    }

    public final File binFile(String id) {
        // The id's first character is dropped, so "x123" maps to trash/123.bin; an empty id throws
        // StringIndexOutOfBoundsException.
        return new File(trashDir, id.substring(1) + ".bin");
    }

    public final File jpgFile(String id) {
        return new File(trashDir, id.substring(1) + ".jpg");
    }

    public final synchronized JSONArray readIndex() {
        try {
            // Any failure, such as a missing file or malformed JSON, yields an empty array, so an
            // absent index reads as an empty trash.
            return new JSONArray(new String(VaultStore.readFully(new FileInputStream(new File(trashDir, "index.json"))), "UTF-8"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public final synchronized void writeIndex(JSONArray index) throws IOException {
        // Replaces the whole file with the serialized array; nothing is merged with the existing
        // contents.
        try (OutputStream stream = new FileOutputStream(new File(trashDir, "index.json"))) {
            stream.write(index.toString().getBytes("UTF-8"));
        }
    }

    public final synchronized JSONObject findRecord(String id) throws JSONException {
        var array = readIndex();
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            // optString gives "" for an entry with no id, so such entries match only an empty id;
            // the first match wins, and null means the id was not found.
            if (id.equals(record.optString("id"))) {
                return record;
            }
        }
        return null;
    }
}
