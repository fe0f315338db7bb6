package com.tordavo.photos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import com.tordavo.stubs.DocumentTreeProvider;
import com.tordavo.stubs.MediaStoreProvider;
import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;
import com.tordavo.stubs.SensorPrompt;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app under Robolectric, as the README says: fills the MediaStore stand-in from the
 * folder -Dphotos.dir (or makes 3 photos and 1 video), opens MainActivity, then plays the page:
 * each line of -Dphotos.script (or "call query" and "look") is one of the commands the README
 * lists, where {N} stands for the N-th id (or uuid) of the last query, vaultList or trashed. It
 * prints what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PageWebView.class, SensorPrompt.class })
public class AppStart {
    public List<String> ids = new ArrayList<>();
    public String lastSent;
    public Object lastAsked;

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("photos.dir", "");
        if (dir.isEmpty()) makeLibrary(); else fillLibrary(new File(dir));
        if (Boolean.getBoolean("photos.motion")) makeMotionPhotos();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Page page = Page.open();
        String script = System.getProperty("photos.script", "");
        List<String> lines = script.isEmpty() ? List.of("call query", "look") : Files.readAllLines(new File(script).toPath());
        int seen = 0, mark = 0, lineStart = 0;
        for (String line : lines) {
            for (int i = 0; i < ids.size(); i++) line = line.replace("{" + i + "}", ids.get(i));
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (!w[0].equals("wait")) {
                mark = lineStart;
                lineStart = PageWebView.scripts.size();
            }
            if (w[0].equals("call")) {
                String[] args = java.util.Arrays.copyOfRange(w, 2, w.length);
                String key = page.send(w[1], args);
                if (picked != null) pick(page, picked);
                if (pickedFile != null) pickFile(page, pickedFile);
                String reply = page.await(key);
                if (w[1].equals("query") || w[1].equals("vaultList") || w[1].equals("trashed")) remember(reply);
            } else if (w[0].equals("send")) {
                lastSent = page.send(w[1], java.util.Arrays.copyOfRange(w, 2, w.length));
            } else if (w[0].equals("answer")) {
                page.answer(w[1].equals("ok"));
            } else if (w[0].equals("sensor")) {
                page.sensor(w[1]);
                page.await(lastSent);
            } else if (w[0].equals("grant")) {
                page.grant(w[1].equals("yes"));
            } else if (w[0].equals("device")) {
                device(page);
            } else if (w[0].equals("away")) {
                page.away();
            } else if (w[0].equals("pick")) {
                picked = w[1];
            } else if (w[0].equals("pickfile")) {
                pickedFile = w[1];
            } else if (w[0].equals("cut")) {
                cut(w[1], w[2]);
            } else if (w[0].equals("services")) {
                services();
            } else if (w[0].equals("wait")) {
                page.awaitEvent(w[1], mark, w[2]);
            } else if (w[0].equals("hold")) {
                hold();
            } else if (w[0].equals("release")) {
                release();
            } else if (w[0].equals("kill")) {
                kill();
            } else if (w[0].equals("files")) {
                files(w[1]);
            } else if (w[0].equals("zips")) {
                zips();
            } else if (w[0].equals("look")) {
                look(page);
            } else if (w[0].equals("get")) {
                show(page.get(w[1], w.length > 2 ? w[2] : null));
            } else if (w[0].equals("add")) {
                add(w);
            }
            page.idle();
            for (; seen < PageWebView.scripts.size(); seen++) System.out.println("  page: " + PageWebView.scripts.get(seen));
            started(page);
        }
    }

    // ---- export: what the system and the user do ----
    /** The folder (of the document stand-in) that the user picks when the app asks for one. */
    public String picked;
    public static ServiceController<ExportService> service;
    public static int startId;

    /** Answers the folder picker that the app opened, if any, with a folder of the stand-in. */
    public static boolean pick(Page page, String folder) {
        ShadowActivity sa = shadowOf(page.activity);
        ShadowActivity.IntentForResult asked = sa.peekNextStartedActivityForResult();
        if (asked == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) return false;
        sa.getNextStartedActivityForResult();
        // The picker covers the app meanwhile.
        page.app.pause().stop();
        page.idle();
        page.app.restart();
        sa.callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(DocumentTreeProvider.tree(folder)));
        page.app.resume();
        return true;
    }

    // ---- backup and restore: the file pickers ----
    /** The file (a path in the document stand-in) that the user picks when the app asks for one. */
    public String pickedFile;

    /**
     * Answers the file picker that the app opened, if any, as the user would: the app is in the
     * background meanwhile. For a new file the picker makes path's document when it is not there
     * (an existing one the user agrees to overwrite); a file to open is path's document.
     */
    public static boolean pickFile(Page page, String path) throws Exception {
        ShadowActivity sa = shadowOf(page.activity);
        ShadowActivity.IntentForResult asked = sa.peekNextStartedActivityForResult();
        String action = asked == null ? null : asked.intent.getAction();
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(action) && !Intent.ACTION_OPEN_DOCUMENT.equals(action)) return false;
        sa.getNextStartedActivityForResult();
        page.app.pause().stop();
        page.idle();
        String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        DocumentTreeProvider.tree(folder);
        Uri doc = DocumentsContract.buildDocumentUri(DocumentTreeProvider.AUTHORITY, "primary:" + path);
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action) && !DocumentTreeProvider.provider.file("primary:" + path).exists()) {
            doc = DocumentsContract.createDocument(page.activity.getContentResolver(),
                    DocumentsContract.buildDocumentUri(DocumentTreeProvider.AUTHORITY, "primary:" + folder),
                    asked.intent.getType(), path.substring(folder.isEmpty() ? 0 : folder.length() + 1));
        }
        page.app.restart();
        sa.callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(doc));
        page.app.resume();
        return true;
    }

    /** Makes copy in the document stand-in: the first half of file's bytes, as a copy cut short. */
    public static void cut(String file, String copy) throws Exception {
        byte[] bytes = Files.readAllBytes(DocumentTreeProvider.provider.file("primary:" + file).toPath());
        File to = DocumentTreeProvider.provider.file("primary:" + copy);
        Files.write(to.toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));
        System.out.println("  " + copy + " " + bytes.length / 2 + " of " + bytes.length + " bytes");
    }

    /**
     * Plays the system's part for the services the app started: each intent reaches
     * ExportService's onStartCommand; a plain start reaches a new service once the last job's
     * thread has ended, and returns once the new job runs.
     */
    public static void services() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service != null && service.get().getApplication() != RuntimeEnvironment.getApplication()) service = null;
            if (service == null || intent.getAction() == null) {
                if (service != null && service.get().exportThread != null) service.get().exportThread.join(60000);
                service = Robolectric.buildService(ExportService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            Thread t = service.get().exportThread;
            while (intent.getAction() == null && t != null && t.isAlive() && ExportManager.activeRunner == null) Thread.sleep(5);
            // While the library is held, the new job goes on until it waits for the library.
            while (intent.getAction() == null && t != null && t.isAlive() && free != null && free.getCount() > 0 && !waitsForLibrary(t)) Thread.sleep(5);
        }
    }

    public static boolean waitsForLibrary(Thread t) {
        if (t.getState() != Thread.State.BLOCKED) return false;
        for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().equals(MediaStoreProvider.class.getName())) return true;
        return false;
    }

    public static Thread holder;
    public static CountDownLatch free;

    /** The library answers nothing until release, as a busy MediaStore would: the export waits at its next item. */
    public static void hold() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch freed = new CountDownLatch(1);
        Object media = Page.media();
        holder = new Thread(() -> {
            synchronized (media) {
                held.countDown();
                try {
                    freed.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        holder.start();
        held.await();
        free = freed;
    }

    /** The library answers again; waits until the export stands paused or has ended. */
    public static void release() throws InterruptedException {
        free.countDown();
        holder.join();
        parked();
    }

    /** Waits (up to a minute) until the export's thread stands paused or has ended. */
    public static void parked() throws InterruptedException {
        Thread t = service == null ? null : service.get().exportThread;
        for (int i = 0; i < 6000 && t != null && t.isAlive() && t.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
    }

    /**
     * The app's process dies during an export: its runner stops where it is without saving, and
     * the runner and the service are gone; what was saved and written stays.
     */
    public static void kill() throws InterruptedException {
        ZipExportTask runner = ExportManager.activeRunner;
        if (runner != null) {
            synchronized (runner.lock) {
                runner.paused = true;
            }
            parked();
        }
        ExportManager.activeRunner = null;
        service = null;
    }

    /** The bytes of the library's item of that name; null when there is none. */
    public static byte[] libraryBytes(String name) throws Exception {
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(MediaStore.Files.getContentUri("external"), new String[] { "_data" },
                "media_type IN (1,3) AND _display_name = ?", new String[] { name }, null)) {
            return c.moveToFirst() ? Files.readAllBytes(new File(c.getString(0)).toPath()) : null;
        }
    }

    public static String same(String name, byte[] bytes) throws Exception {
        return java.util.Arrays.equals(libraryBytes(name), bytes) ? ", same bytes as the library's" : ", not the library's bytes";
    }

    /** Each file in a folder of the document stand-in and its subfolders. */
    public static void files(String folder) throws Exception {
        File root = new File(DocumentTreeProvider.provider.folder, folder);
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(root.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) all.sorted()::iterator) {
                if (!Files.isRegularFile(f)) continue;
                byte[] bytes = Files.readAllBytes(f);
                System.out.println("  " + root.toPath().relativize(f) + " " + bytes.length + " bytes" + same(f.getFileName().toString(), bytes));
            }
        }
    }

    /** The entries of a zip file, in order: name and bytes. */
    public static List<Map.Entry<String, byte[]>> unzip(File file) throws Exception {
        List<Map.Entry<String, byte[]>> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(file))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(Map.entry(e.getName(), in.readAllBytes()));
        }
        return entries;
    }

    /** The zip parts in Downloads and their entries. */
    public static void zips() throws Exception {
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(ExportCompat.downloadsUri(), new String[] { "_display_name", "_data", "is_pending" }, null, null, "_id")) {
            while (c.moveToNext()) {
                File f = new File(c.getString(1));
                System.out.println("  " + c.getString(0) + " " + f.length() + " bytes" + (c.getInt(2) == 1 ? ", pending" : ""));
                if (c.getInt(2) == 0) for (Map.Entry<String, byte[]> e : unzip(f)) {
                    System.out.println("    " + e.getKey() + " " + e.getValue().length + " bytes" + same(e.getKey(), e.getValue()));
                }
            }
        }
    }

    /** The activities that the app started, and the permissions that it asked for, since the last line. */
    public void started(Page page) throws Exception {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(page.activity);
        for (android.content.Intent i; (i = shadow.getNextStartedActivity()) != null;) {
            System.out.println("  started: action " + i.getAction() + ", data " + i.getData());
            carried(page.activity, i);
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != lastAsked) {
            System.out.println("  asks: " + String.join(", ", asked.requestedPermissions) + " (request " + asked.requestCode + ")");
        }
        lastAsked = asked;
    }

    /** What the window shows (its flags and system bars), the clipboard, the last haptic feedback and vibration. */
    public static void device(Page page) {
        android.view.Window window = page.activity.getWindow();
        android.view.WindowInsetsController bars = window.getInsetsController();
        int appearance = bars.getSystemBarsAppearance();
        int systemBars = android.view.WindowInsets.Type.systemBars();
        System.out.println("  window: secure " + ((window.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0)
                + ", light status bar " + ((appearance & android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0)
                + ", light navigation bar " + ((appearance & android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0)
                + ", system bars shown " + ((bars.getRequestedVisibleTypes() & systemBars) == systemBars)
                + ", bars behavior " + bars.getSystemBarsBehavior() + ", closing " + page.activity.isFinishing());
        android.content.ClipData clip = page.activity.getSystemService(android.content.ClipboardManager.class).getPrimaryClip();
        System.out.println("  clipboard: " + (clip == null ? "empty" : clip.getItemAt(0).getText())
                + ", haptic feedback " + org.robolectric.Shadows.shadowOf(page.activity.webView).lastHapticFeedbackPerformed()
                + ", vibrated " + (org.robolectric.Shadows.shadowOf(page.activity.getSystemService(android.os.Vibrator.class))
                        .getVibrationAttributesFromLastVibration() != null));
    }

    /** What the grid and the viewer fetch for each item of the last query, and an unknown id. */
    public void look(Page page) throws Exception {
        for (String id : ids) {
            System.out.println("  /t/" + id + "?s=128");
            show(page.get("/t/" + id + "?s=128", null));
            String path = id.startsWith("v") ? "/m/" + id : "/d/" + id + "?w=256";
            System.out.println("  " + path);
            show(page.get(path, id.startsWith("v") ? "bytes=100-199" : null));
        }
        System.out.println("  /t/i999999");
        show(page.get("/t/i999999", null));
    }

    public void remember(String reply) throws Exception {
        if (!reply.startsWith("[")) return;
        JSONArray list = new JSONArray(reply);
        ids.clear();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).optString("id", list.getJSONObject(i).optString("uuid")));
    }

    public static void show(WebResourceResponse r) throws Exception {
        byte[] body = new byte[0];
        if (r.getData() != null) try (java.io.InputStream in = r.getData()) { body = in.readAllBytes(); }
        String text = r.getStatusCode() + " " + r.getMimeType() + ", " + body.length + " bytes, sha1 " + digest(body);
        if (r.getResponseHeaders() != null && r.getResponseHeaders().containsKey("Content-Range")) {
            text += ", " + r.getResponseHeaders().get("Content-Range");
        }
        Bitmap b = r.getMimeType().startsWith("image/") ? BitmapFactory.decodeByteArray(body, 0, body.length) : null;
        if (b != null) text += ", " + b.getWidth() + "x" + b.getHeight();
        System.out.println("  " + text);
    }

    public static String digest(byte[] bytes) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(bytes);
        return String.format("%02x%02x%02x%02x%02x%02x", d[0], d[1], d[2], d[3], d[4], d[5]);
    }

    /** Adds a file to the library as a camera app would: insert, write, publish. */
    public static Uri addMedia(String name, String mime, byte[] bytes) throws Exception {
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        Page.media();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, mime.startsWith("video/") ? "Movies" : "DCIM/Camera");
        v.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = cr.insert(mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = cr.openOutputStream(uri, "w")) {
            out.write(bytes);
        }
        System.out.println("library: " + name + " " + uri + ", " + bytes.length + " bytes, sha1 " + digest(bytes));
        return uri;
    }

    public static void fillLibrary(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) throw new IllegalArgumentException("no folder " + dir);
        java.util.Arrays.sort(files);
        for (File f : files) {
            String mime = WebResponses.mimeTypeOf(f.getName());
            if (mime.startsWith("image/") || mime.startsWith("video/")) addMedia(f.getName(), mime, Files.readAllBytes(f.toPath()));
        }
    }

    // ---- share, video edit and caches ----
    /** "add gps NAME": a photo with a location; "add video NAME SECONDS": a video of that length. */
    public static void add(String[] w) throws Exception {
        boolean photo = w[1].equals("gps");
        byte[] bytes = photo ? gpsJpeg(1000, 750, Color.YELLOW) : video(Integer.parseInt(w[3]));
        System.out.println("  added " + addMedia(w[2], photo ? "image/jpeg" : "video/mp4", bytes) + ", " + bytes.length + " bytes, " + describe(bytes));
    }

    /** What a started activity (the share sheet) carries: its type, and each item's size and location. */
    public static void carried(MainActivity activity, Intent started) throws Exception {
        ContentResolver cr = activity.getContentResolver();
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Intent send = inner != null ? inner : started;
        if (send.getType() == null) return;
        System.out.println("    " + (inner != null ? "of " + send.getAction() + " " : "") + send.getType()
                + ((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? ", read grant" : ""));
        List<Uri> streams = Intent.ACTION_SEND_MULTIPLE.equals(send.getAction())
                ? send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : send.hasExtra(Intent.EXTRA_STREAM) ? List.of(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)) : List.of();
        for (Uri uri : streams) {
            try (InputStream in = cr.openInputStream(uri)) {
                byte[] bytes = in.readAllBytes();
                System.out.println("    " + uri + " " + cr.getType(uri) + ", " + bytes.length + " bytes, " + describe(bytes));
            }
        }
    }

    /** The location in a photo's EXIF tags, or the length of an MP4's tracks. */
    public static String describe(byte[] bytes) throws Exception {
        if (new String(bytes, 4, 4).equals("ftyp")) {
            File f = File.createTempFile("look", ".mp4");
            Files.write(f.toPath(), bytes);
            android.media.MediaExtractor x = new android.media.MediaExtractor();
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                x.setDataSource(in.getFD());
                String text = "";
                for (int i = 0; i < x.getTrackCount(); i++) {
                    MediaFormat format = x.getTrackFormat(i);
                    text += (i > 0 ? ", " : "") + format.getString(MediaFormat.KEY_MIME) + " " + format.getLong(MediaFormat.KEY_DURATION) / 1000 + " ms";
                }
                return text;
            } catch (java.io.IOException e) {
                return "no tracks that the extractor reads";
            } finally {
                x.release();
                f.delete();
            }
        }
        float[] latLong = new float[2];
        return new ExifInterface(new ByteArrayInputStream(bytes)).getLatLong(latLong) ? "GPS " + latLong[0] + "," + latLong[1] : "no GPS";
    }

    /** A photo with camera tags and the camera's location in its EXIF (GPS) tags, written by ExifInterface. */
    public static byte[] gpsJpeg(int width, int height, int color) throws Exception {
        File f = File.createTempFile("gps", ".jpg");
        Files.write(f.toPath(), jpeg(width, height, color));
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Tordavo");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Test Camera");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,30/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,24/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    /**
     * A video as a phone records it through MediaMuxer: 640x360 at 30 frames a second with a key
     * frame every half second, and stereo 44.1 kHz audio in frames of 1024 samples.
     */
    public static byte[] video(int seconds) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            MediaMuxer muxer = new MediaMuxer(out.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int video = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 360));
            int audio = muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer frame = ByteBuffer.allocate(4000);
            long audioUs = 0;
            for (int i = 0; i < seconds * 30; i++) {
                long t = i * 1000000L / 30;
                for (; audioUs <= t; audioUs += 1024 * 1000000L / 44100) {
                    info.set(0, 300, audioUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    muxer.writeSampleData(audio, frame, info);
                }
                Arrays.fill(frame.array(), (byte) i);
                info.set(0, i % 15 == 0 ? 4000 : 800, t, i % 15 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(video, frame, info);
            }
            muxer.stop();
            muxer.release();
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    /** Three photos of plain colours and one short MP4-framed video. */
    public static void makeLibrary() throws Exception {
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < colors.length; i++) addMedia("photo" + (i + 1) + ".jpg", "image/jpeg", jpeg(1200 + 200 * i, 900, colors[i]));
        addMedia("clip.mp4", "video/mp4", mp4(3000));
    }

    public static byte[] jpeg(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A motion photo with an XMP container, one with a Samsung-style trailer (videos mp4(3000) and mp4(5000)), a JPEG with GPS tags. */
    public static void makeMotionPhotos() throws Exception {
        addMedia("container.jpg", "image/jpeg", xmpMotionPhoto(mp4(3000)));
        addMedia("trailer.jpg", "image/jpeg", samsungMotionPhoto(mp4(5000)));
        addMedia("located.jpg", "image/jpeg", gpsJpeg(800, 600, Color.YELLOW));
    }

    /** A JPEG whose XMP (APP1) names a MotionPhoto video item of the video's length, then the video. */
    public static byte[] xmpMotionPhoto(byte[] video) {
        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:Container=\"http://ns.google.com/photos/1.0/container/\""
                + " xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\"><Container:Directory><rdf:Seq>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\"/></rdf:li>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\""
                + " Item:Length=\"" + video.length + "\"/></rdf:li></rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>";
        byte[] body = xmp.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int size = 2 + MotionParser.XMP_NAMESPACE.length + body.length;
        byte[] photo = jpeg(640, 480, Color.CYAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (size >>> 8), (byte) size });
        out.writeBytes(MotionParser.XMP_NAMESPACE);
        out.writeBytes(body);
        out.write(photo, 2, photo.length - 2);
        out.writeBytes(video);
        return out.toByteArray();
    }

    /** A JPEG, then a MotionPhoto_Data item holding the video, then a SEF trailer that points back at it. */
    public static byte[] samsungMotionPhoto(byte[] video) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(jpeg(640, 480, Color.MAGENTA));
        int item = 24 + video.length;
        out.writeBytes(new byte[] { 0, 0, 0x30, 0x0A });
        out.writeBytes(le(16));
        out.writeBytes("MotionPhoto_Data".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        out.writeBytes(video);
        // SEF: "SEFH", version, count, then per item a type, its distance back from SEFH and its length.
        out.writeBytes(new byte[] { 'S', 'E', 'F', 'H' });
        out.writeBytes(le(106));
        out.writeBytes(le(1));
        out.writeBytes(new byte[] { 0, 0, 0x30, 0x0A });
        out.writeBytes(le(item));
        out.writeBytes(le(item));
        out.writeBytes(le(24));
        out.writeBytes(new byte[] { 'S', 'E', 'F', 'T' });
        return out.toByteArray();
    }

    public static byte[] le(int n) {
        return new byte[] { (byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24) };
    }

    /** An ftyp box and an mdat box of n counting bytes. */
    public static byte[] mp4(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 });
        int size = n + 8;
        out.writeBytes(new byte[] { (byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 'm', 'd', 'a', 't' });
        for (int i = 0; i < n; i++) out.write(i);
        return out.toByteArray();
    }
}
