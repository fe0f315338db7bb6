package com.tordavo.photos;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.vault.VaultStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Caches and serves motion-photo detection results.
 *
 * <p>{@link #loadMotionInfo} handles both encrypted-vault entries (`v:` prefix, cached in
 * memory) and MediaStore photos (`i` prefix, cached in SharedPreferences keyed on
 * `dateModified * 1_000_003 + fileSize`).
 *
 * <p>{@link #openMotionStream} opens a {@link MotionStream} over a byte range of the
 * embedded MP4.
 */
public abstract class MotionCache {

  /**
   * Shared by all callers and guarded by synchronizing on the map itself. This class only adds
   * vault entries, keyed by the name after the `v:` prefix.
   */
  public static final HashMap<String, MotionInfo> cache = new HashMap<>();

  /**
   * Returns motion-photo information for the given URI, parsing and caching the result
   * if necessary.
   *
   * @param context  Android [Context], used to open ContentResolver streams and read prefs
   * @param uri      encoded image URI (starts with `v:` for vault, `i` for MediaStore)
   * @return         motion description, or [MotionInfo.NOT_MOTION] for other URIs
   */
  public static MotionInfo loadMotionInfo(Context context, VaultStore vaultStore, String uri)
      throws IOException {
    if (uri.startsWith("v:")) {
      String name = uri.substring(2);
      // The lookup and the store below take the lock separately, so decryption never holds it. Two
      // threads can both miss and parse the same entry; the later put replaces an equal result.
      synchronized (cache) {
        MotionInfo info = cache.get(name);
        if (info != null) return info;
      }
      // Checked only after a cache miss, so results already cached are still returned while the
      // vault is locked.
      if (!vaultStore.isUnlocked()) throw new IllegalStateException("Locked");
      MotionInfo info;
      try (VaultReader handle = vaultStore.openEncryptedFile(name, false)) {
        info = MotionParser.detect(handle);
      }
      synchronized (cache) {
        cache.put(name, info);
      }
      return info;
    }

    // An empty string throws here rather than returning NOT_MOTION.
    if (uri.charAt(0) != 'i') return MotionInfo.NOT_MOTION;

    ContentResolver resolver = context.getContentResolver();
    HashMap<String, Long> modifiedMap = queryModifiedAndSize(resolver, Collections.singletonList(uri));
    // The map is keyed by "i" plus the numeric id, so only URIs of exactly that form, such as
    // "i42", are found.
    Long modified = modifiedMap.get(uri);
    if (modified == null) throw new FileNotFoundException("Photo not found");
    String prefsName = "motion-cache";
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // Fails when the stored stamp differs, so a file whose date or size changed is parsed again.
    MotionInfo info = parseCachedInfo(preferences.getString(uri, null), modified);
    if (info != null) return info;

    Uri fileUri = VaultStore.toMediaUri(uri);
    try (UriByteSource reader = new UriByteSource(resolver, fileUri)) {
      info = MotionParser.detect(reader);
    }
    // apply() writes in the background, so the result is returned before it is persisted.
    preferences
        .edit()
        .putString(uri, formatCacheEntry(modified, info))
        .apply();
    return info;
  }

  /**
   * Opens a stream over the bytes `rangeStart` to `rangeEnd` of the embedded MP4 inside a
   * motion photo; both offsets are relative to the MP4 start.
   */
  public static MotionStream openMotionStream(
      Context context, String uri, MotionInfo info, long rangeStart, long rangeEnd)
      throws IOException {
    Uri fileUri = VaultStore.toMediaUri(uri);
    ContentResolver resolver = context.getContentResolver();
    InputStream input = resolver.openInputStream(fileUri);
    if (input == null) throw new FileNotFoundException(uri);
    // Example: startOffset 2,000,000 and rangeStart 500 skip 2,000,500 bytes of the photo.
    try {
      WebResponses.skipFully(input, info.startOffset + rangeStart);
    } catch (IOException e) {
      input.close();
      throw e;
    }
    // The length is rangeEnd - rangeStart, so rangeEnd is exclusive: 500 to 1,500 gives 1,000
    // bytes.
    return new MotionStream(input, rangeEnd - rangeStart);
  }

  // ---- helpers --------------------------------------------------------------------------------

  /**
   * Parses a SharedPreferences cache entry in the form `dateModified:start:len:total` (or
   * `dateModified:-` for non-motion). Returns null when the stamp no longer matches or the
   * entry cannot be parsed.
   */
  public static MotionInfo parseCachedInfo(String value, long dateModified) {
    if (value == null) return null;
    // "77:-" splits into two parts and so yields NOT_MOTION below.
    String[] parts = value.split(":");
    try {
      long cachedDateModified = Long.parseLong(parts[0]);
      // The argument is the combined stamp from queryModifiedAndSize, not a plain date.
      if (cachedDateModified != dateModified) return null;
      if (parts.length < 4) return MotionInfo.NOT_MOTION;
      long start = Long.parseLong(parts[1]);
      long length = Long.parseLong(parts[2]);
      long totalLength = Long.parseLong(parts[3]);
      return new MotionInfo(true, start, length, totalLength, "cache");
    } catch (Exception ex) {
      return null;
    }
  }

  /** Serialises a [MotionInfo] to the SharedPreferences cache string format. */
  public static String formatCacheEntry(long dateModified, MotionInfo info) {
    if (info.isMotion) {
      // Example: stamp 5, start 100, length 200, file 400 gives "5:100:200:400".
      return dateModified + ":" + info.startOffset + ":" + info.length + ":" + info.fileLength;
    }
    return dateModified + ":-";
  }

  /**
   * Bulk-queries `DATE_MODIFIED` and `SIZE` from MediaStore for a list of media
   * URIs, returning a map from URI to a combined stamp used as the cache invalidation key.
   */
  public static HashMap<String, Long> queryModifiedAndSize(
      ContentResolver resolver, List<String> uris) {
    HashMap<String, Long> modified = new HashMap<>();
    if (uris.isEmpty()) return modified;
    StringBuilder args = new StringBuilder();
    String[] selectionArgs = new String[uris.size()];
    for (int i = 0; i < uris.size(); ++i) {
      if (i > 0) args.append(",");
      args.append("?");
      // Drops the leading "i" to leave the MediaStore _ID.
      selectionArgs[i] = uris.get(i).substring(1);
    }
    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String[] projection = {
      MediaStore.MediaColumns._ID,
      MediaStore.MediaColumns.DATE_MODIFIED,
      MediaStore.MediaColumns.SIZE
    };
    // One placeholder per id, for example "_ID IN (?,?,?)".
    String selection = MediaStore.MediaColumns._ID + " IN (" + args + ")";
    try (Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          long id = cursor.getLong(0);
          long date = cursor.getLong(1);
          long size = cursor.getLong(2);
          // Example: date 10 and size 7 give 10 * 1000003 + 7 = 10000037. Ids with no row are
          // absent from the map.
          modified.put("i" + id, date * 1000003L + size);
        }
      }
    }
    return modified;
  }
}
