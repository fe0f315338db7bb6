/*
 * Answers WebView resource requests by routing on the first path segment. Library and external
 * media, encrypted vault items and motion-photo clips are served through fileResponse,
 * noStoreResponse, uriResponse or rangeResponse, and any other path is served from the bundled
 * assets. Those helpers set the caching headers, and rangeResponse answers byte-range requests so
 * video can seek. Two lazily created static VaultStore instances are kept for the process. The
 * rest are standalone helpers for file names, the backslash escaping of '|'-separated fields,
 * export counts and resetting an ExportJob before it resumes.
 */
package com.tordavo.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import app.vault.VaultStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the WebView request handler, export status text and file names.
 */
public abstract class WebResponses {
    /**
     * Created lazily by getPhotoStore; public and static, so one instance serves the whole
     * process.
     */
    public static VaultStore photoStore;
    /**
     * Created lazily by getVault, in the same way as photoStore.
     */
    public static VaultStore vault;

    /**
     * Serves a WebView request: /t/, /d/, /m/ and /mp/ for library media,
     * /vt/, /vd/, /vm/ and /vmp/ for vault items, anything else from assets/www.
     */
    public static WebResourceResponse serveRequest(MainActivity activity, Uri uri, Map<String, String> reqHeaders)
            throws IOException, JSONException {
        String path = uri.getPath();
        // A missing, empty or root path serves the app's index page.
        if (path == null || path.equals("/") || path.isEmpty()) path = "/index.html";
        // path: /<kind>/<id>
        String[] seg = path.split("/");
        // Splitting "/t/abc" gives {"", "t", "abc"}, so seg[1] is the kind and seg[2] the id;
        // "/app.js" gives only two segments and falls through to the assets, and segments after
        // the id are ignored.
        if (seg.length >= 3) {
            String kind = seg[1];
            String id = seg[2];
            if ("t".equals(kind)) {
                int size = 256;
                // A missing or unparsable "s" parameter leaves the default of 256.
                try { String ss = uri.getQueryParameter("s"); if (ss != null) size = Integer.parseInt(ss); } catch (Exception ignored) {}
                // Clamps to 64..1024, so s=5000 becomes 1024 and s=10 becomes 64.
                size = Math.max(64, Math.min(1024, size));
                // Ids starting with "x" use the external item's stored JPEG, and the requested
                // size is not used.
                if (id.startsWith("x")) return fileResponse(activity.externalItems.jpgFile(id), "image/jpeg", true);
                return fileResponse(activity.photoStore.getThumbnail(size, id), "image/jpeg", true);
            }
            if ("d".equals(kind)) {
                int maxSide = 2048;
                try { String ws = uri.getQueryParameter("w"); if (ws != null) maxSide = Integer.parseInt(ws); } catch (Exception ignored) {}
                // Clamps to 256..8192, so w=100 becomes 256.
                maxSide = Math.max(256, Math.min(8192, maxSide));
                if (id.startsWith("x")) {
                    JSONObject it = activity.externalItems.findRecord(id);
                    // An external item's original is sent with the mime type from its record, or
                    // "image/jpeg" when there is no record, and is marked no-store.
                    return fileResponse(activity.externalItems.binFile(id), it != null ? it.optString("m","image/jpeg") : "image/jpeg", false);
                }
                // Ids starting with 'v' are shown through the 1024 thumbnail rather than a decoded
                // preview.
                if (id.charAt(0) == 'v') return fileResponse(activity.photoStore.getThumbnail(1024, id), "image/jpeg", true);
                // The original is served for GIFs, for large requested sizes and when it
                // already fits maxSide; anything else gets a cached downscaled JPEG.
                String mime = null;
                JSONObject item = null;
                // Any failure while reading the info leaves mime null, which sends the request to
                // the cached-preview path below.
                try { item = activity.photoStore.getMediaInfo(id); if (item != null) mime = item.optString("m"); } catch (Exception e) { mime = null; }
                if (mime != null && (mime.equals("image/jpeg") || mime.equals("image/png")
                        || mime.equals("image/webp") || mime.equals("image/gif"))) {
                    boolean isGif = "image/gif".equals(mime);
                    // Example: a 3000x2000 JPEG with maxSide 2048 gives 3000 > 2560, so a preview
                    // is built; with w=2560 the limit is 3200 and the original is served.
                    if (isGif || maxSide >= 4096 || (item != null
                            && Math.max(item.optInt("w"), item.optInt("h")) <= maxSide * 1.25)) {
                        return uriResponse(activity, VaultStore.toMediaUri(id), mime, reqHeaders);
                    }
                }
                VaultStore store = activity.photoStore;
                File dir = store.cacheDir;
                // The cache name is keyed by id and size, for example "i42_2048.jpg", so each
                // requested size gets its own entry.
                File preview = new File(dir, id + "_" + maxSide + ".jpg");
                // A zero-length file counts as a miss and is rebuilt; a hit gets a new timestamp
                // so the trim below treats it as recently used.
                if (preview.exists() && preview.length() > 0) {
                    preview.setLastModified(System.currentTimeMillis());
                } else {
                    // The decode is bounded by maxSide on both axes; a null bitmap becomes
                    // FileNotFoundException, which propagates out of serveRequest.
                    Bitmap bitmap = store.loadBitmap(VaultStore.toMediaUri(id), maxSide, maxSide);
                    if (bitmap == null) throw new FileNotFoundException(id);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    bitmap.recycle();
                    // The returned File is used from here on.
                    preview = VaultStore.writeCacheFile(dir, preview, out.toByteArray());
                    // Keep at most 120 cached previews, dropping the oldest.
                    File[] files = dir.listFiles();
                    // Counts every entry in the cache directory; with 125 entries the 5 that sort
                    // first by modification time are deleted.
                    if (files != null && files.length > 120) {
                        // An IllegalArgumentException from the sort is ignored, and deletion then
                        // walks the array in whatever order it is in.
                        try { Arrays.sort(files, new LastModifiedComparator()); } catch (IllegalArgumentException ignored) {}
                        for (int i = 0; i < files.length - 120; i++) files[i].delete();
                    }
                }
                // A week-long cache is allowed because the name fixes both the item and the size.
                return fileResponse(preview, "image/jpeg", true);
            }
            if ("m".equals(kind)) {
                if (id.startsWith("x")) {
                    JSONObject it = activity.externalItems.findRecord(id);
                    return fileResponse(activity.externalItems.binFile(id), it != null ? it.optString("m","application/octet-stream") : "application/octet-stream", false);
                }
                JSONObject it = activity.photoStore.getMediaInfo(id);
                // If the info has no "m", ids starting with 'v' default to video/mp4 and others to
                // image/jpeg; an unknown id is sent as application/octet-stream.
                String mime = it != null ? it.optString("m", id.charAt(0) == 'v' ? "video/mp4" : "image/jpeg") : "application/octet-stream";
                return uriResponse(activity, VaultStore.toMediaUri(id), mime, reqHeaders);
            }
            if ("mp".equals(kind)) {
                // Range-aware MP4 stream of the motion part of a library photo.
                if (id.charAt(0) != 'i') return errorResponse(404, "not found");
                MotionInfo mi = MotionCache.loadMotionInfo(activity, activity.vault, id);
                if (!mi.isMotion) return errorResponse(404, "no motion");
                // The whole clip, offsets 0 to mi.length, backs the 200 response; MotionCallback
                // reopens any requested range instead.
                MotionStream whole = MotionCache.openMotionStream(activity, id, mi, 0L, mi.length);
                return rangeResponse(whole, mi.length, "video/mp4", reqHeaders,
                        new MotionCallback(activity, id, mi, 0));
            }
            if ("vm".equals(kind) || "vd".equals(kind) || "vt".equals(kind)) {
                // Vault routes answer 403 while the vault is locked, before any lookup.
                if (!activity.vault.isUnlocked()) return errorResponse(403, "locked");
                JSONObject item = activity.vault.findItem(id);
                if (item == null) return errorResponse(404, "not found");
                String mime = item.optString("m", "image/jpeg");
                if ("vt".equals(kind)) {
                    // The reader opened with true is sent as a JPEG, and try-with-resources closes
                    // it once its bytes are read.
                    try (VaultReader r = activity.vault.openEncryptedFile(id, true)) {
                        return noStoreResponse(r.readAll(), "image/jpeg");
                    }
                }
                // Non-video display: the original when it already fits, else a downscaled JPEG.
                if ("vd".equals(kind) && !"v".equals(item.optString("k"))) {
                    int maxD = 2048;
                    try { String ws = uri.getQueryParameter("w"); if (ws != null) maxD = Integer.parseInt(ws); } catch (Exception ignored) {}
                    maxD = Math.max(256, Math.min(8192, maxD));
                    // The whole original is read into memory before the size test.
                    try (VaultReader r = activity.vault.openEncryptedFile(id, false)) {
                        byte[] orig = r.readAll();
                        // Small enough and web-decodable: serve as is; otherwise re-encode.
                        if (Math.max(item.optInt("w"), item.optInt("h")) <= maxD * 1.25
                                && (mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/webp")))
                            return noStoreResponse(orig, mime);
                        // A null result from downscaleJpeg falls back to the original bytes with
                        // their own mime type.
                        byte[] down = downscaleJpeg(orig, maxD);
                        return noStoreResponse(down != null ? down : orig, down != null ? "image/jpeg" : mime);
                    }
                }
                // Video display: the poster image.
                if ("vd".equals(kind)) {
                    // Video items have no downscaled display image, so the reader opened with true
                    // is sent as a JPEG.
                    try (VaultReader r = activity.vault.openEncryptedFile(id, true)) {
                        return noStoreResponse(r.readAll(), "image/jpeg");
                    }
                }
                // The reader is not closed here; it goes into the VaultInputStream that the
                // response consumes.
                VaultReader r = activity.vault.openEncryptedFile(id, false);
                return rangeResponse(new VaultInputStream(r, 0L, r.length), r.length, mime,
                        reqHeaders, new StreamSource(activity, id, 1));
            }
            if ("vmp".equals(kind)) {
                // Range-aware MP4 stream of the motion part of a vault item.
                if (!activity.vault.isUnlocked()) return errorResponse(403, "locked");
                if (activity.vault.findItem(id) == null) return errorResponse(404, "not found");
                // The "v:" prefix keeps vault motion info apart from library ids such as "i42".
                MotionInfo mi = MotionCache.loadMotionInfo(activity, activity.vault, "v:" + id);
                if (!mi.isMotion) return errorResponse(404, "no motion");
                VaultReader r = activity.vault.openEncryptedFile(id, false);
                long base = mi.startOffset;
                // The window begins at the clip's start offset, so the response's byte 0 is the
                // clip's first byte: a start of 3,000,000 and a length of 1,500,000 read decrypted
                // bytes 3,000,000 to 4,500,000.
                InputStream whole = new VaultInputStream(r, base, base + mi.length);
                return rangeResponse(whole, mi.length, "video/mp4", reqHeaders,
                        new MotionCallback(activity, id, mi, 1));
            }
        }
        // App asset from assets/www/
        String assetPath = "www" + path;
        try {
            InputStream in = activity.getAssets().open(assetPath);
            String mime = mimeTypeOf(assetPath);
            // Only text, javascript and json types get a charset; binary assets get none.
            String enc = (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) ? "utf-8" : null;
            WebResourceResponse resp = new WebResourceResponse(mime, enc, in);
            Map<String, String> h = new HashMap<>();
            // HTML revalidates; other assets may be cached for a day.
            h.put("Cache-Control", path.endsWith(".html") ? "no-cache" : "max-age=86400");
            // Tells the WebView to keep the declared type instead of sniffing it.
            h.put("X-Content-Type-Options", "nosniff");
            if (path.endsWith(".html")) {
                // Content Security Policy for the app pages.
                h.put("Content-Security-Policy",
                      "default-src 'self'; img-src 'self' data: blob: https:; "
                    + "media-src 'self' blob: data:; "
                    + "connect-src 'self' blob: data: https://huggingface.co https://*.huggingface.co "
                    + "https://*.hf.co https://cdn.jsdelivr.net https://*.tile.openstreetmap.org "
                    + "https://tessdata.projectnaptha.com; "
                    + "script-src 'self' 'wasm-unsafe-eval' blob: https://cdn.jsdelivr.net; worker-src 'self' blob:; "
                    + "style-src 'self' 'unsafe-inline'; "
                    + "frame-src 'none'; object-src 'none'");
            }
            resp.setResponseHeaders(h);
            return resp;
        } catch (IOException e) {
            // Any IOException, including a missing asset, becomes a 404.
            return errorResponse(404, "not found");
        }
    }

    /**
     * Used for decrypted vault content; the no-store header tells the WebView not to keep a copy.
     */
    public static WebResourceResponse noStoreResponse(byte[] bytes, String mime) {
        WebResourceResponse r = new WebResourceResponse(mime, null, new ByteArrayInputStream(bytes));
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        r.setResponseHeaders(h);
        return r;
    }

    public static WebResourceResponse uriResponse(MainActivity activity, Uri uri, String mime,
                                                  Map<String, String> reqHeaders) throws IOException {
        // Length comes from the open descriptor; when unknown, from a stat of it.
        android.content.ContentResolver cr = activity.getContentResolver();
        android.content.res.AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
        // getLength returns AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider gives no
        // length, which falls back to the descriptor's stat size.
        long pinnedLen = afd.getLength();
        long length = pinnedLen >= 0 ? pinnedLen : afd.getParcelFileDescriptor().getStatSize();
        InputStream in = afd.createInputStream();
        // The descriptor is not closed here; its stream becomes the body, and StreamSource reopens
        // the uri for a partial request.
        return rangeResponse(in, length, mime, reqHeaders, new StreamSource(activity, uri, 2));
    }

    /**
     * immutableKey true allows caching for 604800 seconds (7 days), false sends no-store; a
     * missing file throws FileNotFoundException from the FileInputStream constructor.
     */
    public static WebResourceResponse fileResponse(File f, String mime, boolean immutableKey) throws FileNotFoundException {
        // Known length; content-keyed files may be cached for a week.
        WebResourceResponse r = new WebResourceResponse(mime, null, new FileInputStream(f));
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", immutableKey ? "max-age=604800" : "no-store");
        h.put("Content-Length", String.valueOf(f.length()));
        r.setResponseHeaders(h);
        return r;
    }

    // --- Range-aware streaming response for <video> seeking ---

    /**
     * A 200 with the whole stream, or, for a "Range: bytes=" request on a known
     * length, a 206 of the first requested range opened from {@code src} (416 when
     * it cannot be satisfied).
     */
    public static WebResourceResponse rangeResponse(InputStream allOrFile, long length, String mime,
                                                    Map<String, String> reqHeaders, RangeSource src) throws IOException {
        long[] range = null; // {start, end exclusive}; {-1, -1} when unsatisfiable
        String rng = null;
        if (reqHeaders != null) {
            // Header names are matched case-insensitively, and the last match wins.
            for (Map.Entry<String, String> e : reqHeaders.entrySet())
                if ("range".equalsIgnoreCase(e.getKey())) rng = e.getValue();
        }
        Map<String, String> ph = new HashMap<>();
        ph.put("Accept-Ranges", "bytes");
        ph.put("Cache-Control", "no-store");
        // Ranges are honoured only for a known length and the "bytes=" unit; anything else gets a
        // plain 200.
        if (length >= 0 && rng != null && rng.startsWith("bytes=")) {
            // Only the first range of a list such as "bytes=0-9,20-29" is used.
            String spec = rng.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            if (dash >= 0) {
                String first = spec.substring(0, dash).trim(), last = spec.substring(dash + 1).trim();
                try {
                    long start, end;
                    // With length 1000: "bytes=-200" gives 800..1000, "bytes=900-" gives
                    // 900..1000, and "bytes=0-5000" is clamped to 0..1000.
                    if (first.isEmpty()) { start = Math.max(0, length - Long.parseLong(last)); end = length; }
                    else { start = Long.parseLong(first); end = last.isEmpty() ? length : Math.min(length, Long.parseLong(last) + 1); }
                    // "bytes=1200-" or "bytes=500-100" is unsatisfiable and becomes a 416; an
                    // empty or non-numeric bound such as "bytes=-" throws NumberFormatException
                    // and leaves a full 200.
                    range = (start < length && start < end) ? new long[]{start, end} : new long[]{-1, -1};
                } catch (NumberFormatException ignored) { /* fall through to full */ }
            }
        }
        if (range == null) {
            ph.put("Content-Length", String.valueOf(length));
            return new WebResourceResponse(mime, null, 200, "OK", ph, allOrFile);
        }
        // A partial reply never reads the stream passed in, so it is closed and the bytes come
        // from src.openRange.
        try { allOrFile.close(); } catch (Exception ignored) {}
        if (range[0] < 0) {
            ph.put("Content-Range", "bytes */" + length);
            return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", ph,
                    new ByteArrayInputStream(new byte[0]));
        }
        // The header's end is inclusive, so {800, 1000} becomes "bytes 800-999/1000" with
        // Content-Length 200.
        ph.put("Content-Range", "bytes " + range[0] + "-" + (range[1] - 1) + "/" + length);
        ph.put("Content-Length", String.valueOf(range[1] - range[0]));
        return new WebResourceResponse(mime, null, 206, "Partial Content", ph,
                src.openRange(range[0], range[1]));
    }

    /** Decodes image bytes at a reduced size, applies the EXIF orientation and
     *  re-encodes as JPEG; null if undecodable. */
    public static byte[] downscaleJpeg(byte[] src, int maxSide) {
        try {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This first pass reads only the dimensions; no pixels are allocated.
            android.graphics.BitmapFactory.decodeByteArray(src, 0, src.length, o);
            // Example: 6000x4000 with maxSide 2048 stops at s=2 because 6000/4 = 1500 < 2048,
            // giving 3000x2000. The decoded long side is under twice maxSide and is not capped at
            // maxSide.
            int s = 1; while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= maxSide) s *= 2;
            android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
            o2.inSampleSize = s;
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(src, 0, src.length, o2);
            if (b == null) return null;
            // The decoded bitmap ignores EXIF orientation, so rotate it here.
            int rot = 0;
            try {
                int ori = new android.media.ExifInterface(new java.io.ByteArrayInputStream(src))
                        .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
                // Orientation 6 maps to 90 degrees, 3 to 180 and 8 to 270; every other value,
                // mirrored ones included, leaves rotation at 0.
                rot = ori == 6 ? 90 : ori == 3 ? 180 : ori == 8 ? 270 : 0;
            } catch (Exception ignored) {}
            if (rot != 0) {
                android.graphics.Matrix m = new android.graphics.Matrix(); m.postRotate(rot);
                android.graphics.Bitmap r = android.graphics.Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap can return the same bitmap, so the source is recycled only when a
                // new one was made.
                if (r != b) b.recycle(); b = r;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
            b.recycle();
            return out.toByteArray();
        } catch (Throwable t) { return null; }
    }

    public static String mimeTypeOf(String p) {
        // Lowercasing lets ".JPG" match; unknown extensions get application/octet-stream.
        p = p.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".txt")) return "text/plain";
        if (p.endsWith(".onnx")) return "application/octet-stream";
        return "application/octet-stream";
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the application context is
     * stored, so the instance holds no reference to the calling Activity.
     */
    public static synchronized VaultStore getPhotoStore(Context context) {
        if (photoStore == null) {
            photoStore = new VaultStore(context.getApplicationContext(), 2);
        }
        return photoStore;
    }

    public static synchronized VaultStore getVault(Context context) {
        // Same lazy pattern as getPhotoStore, with its own instance.
        if (vault == null) {
            vault = new VaultStore(context.getApplicationContext(), 3);
        }
        return vault;
    }

    // --- shared helpers ---

    public static String joinPath(String albumPath, String name) {
        // Only the name is lowercased: ("Trip", "IMG_01.JPG") gives "Trip/img_01.jpg".
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return albumPath + "/" + n;
    }

    /** Makes a name usable as a file name: control and reserved characters become '_',
     *  trailing dots and spaces are dropped and the length is capped at 200
     *  (keeping a short extension). */
    public static String sanitizeFileName(String name) {
        // A null name is treated as empty and ends as "file".
        if (name == null) name = "";
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Characters below 0x20 and any of / \ : * ? " < > | become '_'.
            boolean bad = c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0;
            sb.append(bad ? '_' : c);
        }
        String s = sb.toString().trim();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim();
        if (s.isEmpty()) s = "file";
        if (s.length() > 200) {
            int dot = s.lastIndexOf('.');
            // A 205-character name ending in ".jpeg" keeps its first 195 characters plus ".jpeg";
            // an extension of more than 9 characters after the dot, or a leading dot, is not kept.
            String ext = (dot > 0 && s.length() - dot <= 10) ? s.substring(dot) : "";
            s = s.substring(0, 200 - ext.length()) + ext;
        }
        return s;
    }

    /** A file in the cache's "share" folder; entries older than an hour are removed first. */
    public static File newShareFile(Context context, String name) {
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                // Runs on every call and removes any entry older than 3600000 ms, whatever its
                // name.
                if (System.currentTimeMillis() - f.lastModified() > 3600000L) f.delete();
            }
        }
        // Every character other than ASCII letters, digits, '.', '_', ' ' and '-' becomes '_', so
        // "été.jpg" gives "_t_.jpg"; calls with the same name get the same File.
        String safe = name == null ? "photo.jpg" : name.replaceAll("[^A-Za-z0-9._ -]", "_");
        return new File(dir, safe);
    }

    /** Inserts " (n)" before the extension; n == 0 keeps the name. */
    public static String numberedName(int n, String name) {
        if (n == 0) return name;
        int dot = name.lastIndexOf('.');
        // A name with no dot, or a leading dot such as ".hidden", gets the suffix at the end:
        // "noext" with 2 gives "noext (2)", while "a.jpg" gives "a (2).jpg".
        if (dot <= 0) return name + " (" + n + ")";
        return name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
    }

    public static String escapeField(String s) {
        if (s == null) return "";
        // Backslash first, then newline and the '|' separator.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("|", "\\p");
    }

    /** Reverses {@link #escapeField}. */
    public static String unescapeField(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash followed by any character emits that character, with 'n' and 'p' mapped
            // back; a lone backslash at the end is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                if (next == 'n') next = '\n';
                else if (next == 'p') next = '|';
                sb.append(next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String formatCount(long value) {
        // Locale.US grouping turns 1234567 into "1,234,567" whatever the device locale.
        return String.format(java.util.Locale.US, "%,d", value);
    }

    public static String summarize(ExportJob job) {
        // For example "Exported 1,200 · 3 skipped · 0 failed".
        return "Exported " + formatCount(job.exported) + " · " + formatCount(job.skipped) + " skipped · " + formatCount(job.failed) + " failed";
    }

    /**
     * In zip mode, the last part's saved counters rewind the job unless it is finished;
     * otherwise the inflight name moves to the status list and is cleared. State is always set
     * back to running with no error.
     */
    public static ArrayList<String> drainStatus(ExportJob job) {
        ArrayList<String> status = new ArrayList<>();
        if (job.isZipMode()) {
            if (!job.parts.isEmpty()) {
                // Restore the counters saved with the last part and drop it, unless it is finished.
                ExportPart tail = job.parts.get(job.parts.size() - 1);
                // A finished last part is kept and nothing is rewound, so only state and error
                // change.
                if (!tail.finished) {
                    // The unfinished part's uri, when present, is reported in the returned list.
                    if (tail.uri != null && !tail.uri.isEmpty()) status.add(tail.uri);
                    // Restoring the cursor and every counter together lets the unfinished part
                    // restart from its first item with consistent totals.
                    job.cursor = tail.index;
                    job.done = tail.doneAtStart;
                    job.exported = tail.exportedAtStart;
                    job.skipped = tail.skippedAtStart;
                    job.failed = tail.failedAtStart;
                    job.bytes = tail.bytesAtStart;
                    job.written = tail.writtenAtStart;
                    job.parts.remove(job.parts.size() - 1);
                }
            }
        } else if (job.inflight != null && !job.inflight.isEmpty()) {
            status.add(job.inflight);
            job.inflight = "";
        }
        job.state = "running";
        job.error = "";
        return status;
    }

    public static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            // skip may return 0 before the end, so a one-byte read tells a stalled skip from end
            // of stream; at end of stream the loop stops quietly with bytes still unskipped.
            if (s <= 0) { if (in.read() < 0) break; s = 1; }
            n -= s;
        }
    }

    public static WebResourceResponse errorResponse(int code, String msg) {
        Map<String, String> h = new HashMap<>();
        // Only 404 and 403 get their own reason phrases; every other code is sent as "Error", with
        // no extra headers.
        return new WebResourceResponse("text/plain", "utf-8", code,
                code == 404 ? "Not Found" : code == 403 ? "Forbidden" : "Error", h,
                new ByteArrayInputStream(msg.getBytes()));
    }
}
