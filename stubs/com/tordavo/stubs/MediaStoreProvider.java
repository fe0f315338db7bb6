package com.tordavo.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's MediaStore provider (authority "media"), for running the app under
 * Robolectric: rows in SQLite, files in a folder of this machine. It serves the collections the
 * app names (external/file, external/images/media, external/video/media and
 * external_primary/downloads), and like the real one fills in size, width and height of a
 * finished file the first time it is queried.
 */
public final class MediaStoreProvider extends ContentProvider {
    public static final String[] COLUMNS = { "_id", "media_type", "_display_name", "mime_type", "_size",
            "datetaken", "date_added", "date_modified", "width", "height", "relative_path", "is_pending",
            "is_download", "_data" };
    public SQLiteDatabase db;
    public File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getDataDir(), "media-store");
        folder.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER DEFAULT 0,"
                + " _display_name TEXT, mime_type TEXT, _size INTEGER, datetaken INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, width INTEGER, height INTEGER, relative_path TEXT,"
                + " is_pending INTEGER DEFAULT 0, is_download INTEGER DEFAULT 0, _data TEXT)");
        return true;
    }

    /** The rows a Uri stands for: a selection and its arguments. */
    public String[] where(Uri uri, String selection, String[] args, List<String> outArgs) {
        List<String> seg = uri.getPathSegments();
        StringBuilder sb = new StringBuilder("1");
        if (seg.contains("images")) sb.append(" AND media_type = 1");
        else if (seg.contains("video")) sb.append(" AND media_type = 3");
        else if (seg.contains("downloads")) sb.append(" AND is_download = 1");
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (last.matches("\\d+")) {
            sb.append(" AND _id = ?");
            outArgs.add(last);
        }
        if (selection != null && !selection.isEmpty()) sb.append(" AND (").append(selection).append(")");
        if (args != null) outArgs.addAll(Arrays.asList(args));
        return new String[] { sb.toString() };
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        scanFinished();
        List<String> all = new ArrayList<>();
        String sql = where(uri, selection, args, all)[0];
        return db.query("files", projection, sql, all.toArray(new String[0]), null, null, sort);
    }

    /** Reads size and, for images, pixel size of files that were written since the last look. */
    public void scanFinished() {
        try (Cursor c = db.rawQuery("SELECT _id, _data, media_type FROM files WHERE is_pending = 0 AND width IS NULL", null)) {
            while (c.moveToNext()) {
                File f = new File(c.getString(1));
                ContentValues v = new ContentValues();
                v.put("_size", f.length());
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                if (c.getInt(2) == 1) BitmapFactory.decodeFile(f.getPath(), o);
                v.put("width", Math.max(0, o.outWidth));
                v.put("height", Math.max(0, o.outHeight));
                db.update("files", v, "_id = ?", new String[] { c.getString(0) });
            }
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        List<String> seg = uri.getPathSegments();
        String mime = v.getAsString("mime_type");
        if (seg.contains("downloads")) v.put("is_download", 1);
        v.put("media_type", seg.contains("images") || mime != null && mime.startsWith("image/") ? 1
                : seg.contains("video") || mime != null && mime.startsWith("video/") ? 3 : 0);
        String name = v.getAsString("_display_name");
        if (name == null) name = "file";
        String path = v.getAsString("relative_path");
        File dir = new File(folder, path == null ? "" : path);
        dir.mkdirs();
        // A name already taken gets a number, as MediaStore does.
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.substring(base.length());
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) file = new File(dir, base + " (" + n + ")" + ext);
        try {
            file.createNewFile();
        } catch (java.io.IOException e) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        v.put("_display_name", file.getName());
        v.put("_data", file.getPath());
        if (!v.containsKey("date_added")) v.put("date_added", now);
        if (!v.containsKey("date_modified")) v.put("date_modified", now);
        long id = db.insert("files", null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        return db.update("files", values, where(uri, selection, args, all)[0], all.toArray(new String[0]));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        String sql = where(uri, selection, args, all)[0];
        String[] a = all.toArray(new String[0]);
        try (Cursor c = db.query("files", new String[] { "_data" }, sql, a, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", sql, a);
    }

    /** The system dialogs that the app asked for, each with the Uris it would delete. */
    public final List<ArrayList<Uri>> requests = new ArrayList<>();

    /** MediaStore.createDeleteRequest: a dialog that asks the user to let the app delete items. */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) throw new UnsupportedOperationException(method);
        ClipData clip = extras.getParcelable("clip_data");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        requests.add(uris);
        Intent dialog = new Intent("android.provider.action.DELETE_REQUEST").putExtra("request", requests.size() - 1);
        Bundle out = new Bundle();
        out.putParcelable("result", PendingIntent.getActivity(getContext(), requests.size(), dialog, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    /** The user's answer to the last dialog: agreed, its items are deleted. */
    public void answer(boolean agreed) {
        if (agreed) for (Uri uri : requests.get(requests.size() - 1)) delete(uri, null, null);
    }

    @Override
    public synchronized String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only an item opens, as on the phone: a collection (such as the one ExifInterface asks
        // for the original of a file it reads) has no file.
        if (!String.valueOf(uri.getLastPathSegment()).matches("\\d+")) throw new FileNotFoundException(uri.toString());
        String path;
        synchronized (this) {
            try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                path = c.getString(0);
            }
            if (!"r".equals(mode)) {
                // A file being written is looked at again once it is finished.
                ContentValues v = new ContentValues();
                v.putNull("width");
                db.update("files", v, "_data = ?", new String[] { path });
            }
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
