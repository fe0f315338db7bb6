package com.tordavo.photos;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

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

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, as the README says: fills the MediaStore stand-in from the
 * folder -Dphotos.dir (or makes 3 photos and 1 video), opens MainActivity, then plays the page:
 * each line of -Dphotos.script (or "call query" and "look") is "call METHOD ARGS…", "get PATH
 * [RANGE]" or "look" (thumbnail and view of each item), where {N} stands for the N-th id of the
 * last query. It prints what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class AppStart {
    public List<String> ids = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("photos.dir", "");
        if (dir.isEmpty()) makeLibrary(); else fillLibrary(new File(dir));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Page page = Page.open();
        String script = System.getProperty("photos.script", "");
        List<String> lines = script.isEmpty() ? List.of("call query", "look") : Files.readAllLines(new File(script).toPath());
        int seen = 0;
        for (String line : lines) {
            for (int i = 0; i < ids.size(); i++) line = line.replace("{" + i + "}", ids.get(i));
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (w[0].equals("call")) {
                String[] args = java.util.Arrays.copyOfRange(w, 2, w.length);
                String reply = page.call(w[1], args);
                if (w[1].equals("query")) remember(reply);
            } else if (w[0].equals("look")) {
                look(page);
            } else if (w[0].equals("get")) {
                show(page.get(w[1], w.length > 2 ? w[2] : null));
            } else if (w[0].equals("add")) {
                add(w);
            }
            page.idle();
            for (; seen < PageWebView.scripts.size(); seen++) System.out.println("  page: " + PageWebView.scripts.get(seen));
            started(page.activity);
        }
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
        JSONArray list = new JSONArray(reply);
        ids.clear();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString("id"));
    }

    public static void show(WebResourceResponse r) throws Exception {
        byte[] body = new byte[0];
        if (r.getData() != null) try (java.io.InputStream in = r.getData()) { body = in.readAllBytes(); }
        String text = r.getStatusCode() + " " + r.getMimeType() + ", " + body.length + " bytes";
        if (r.getResponseHeaders() != null && r.getResponseHeaders().containsKey("Content-Range")) {
            text += ", " + r.getResponseHeaders().get("Content-Range");
        }
        Bitmap b = r.getMimeType().startsWith("image/") ? BitmapFactory.decodeByteArray(body, 0, body.length) : null;
        if (b != null) text += ", " + b.getWidth() + "x" + b.getHeight();
        System.out.println("  " + text);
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

    /** The activities the app started (the share sheet): what they carry, with size and location. */
    public static void started(MainActivity activity) throws Exception {
        ContentResolver cr = activity.getContentResolver();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            Intent send = inner != null ? inner : started;
            System.out.println("  started: " + started.getAction() + (inner != null ? " of " + send.getAction() : "") + " " + send.getType()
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
            } finally {
                x.release();
                f.delete();
            }
        }
        float[] latLong = new float[2];
        return new ExifInterface(new ByteArrayInputStream(bytes)).getLatLong(latLong) ? "GPS " + latLong[0] + "," + latLong[1] : "no GPS";
    }

    /** A photo with the camera's location in its EXIF (GPS) tags. */
    public static byte[] gpsJpeg(int width, int height, int color) throws Exception {
        File f = File.createTempFile("gps", ".jpg");
        Files.write(f.toPath(), jpeg(width, height, color));
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2956/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,4000/100");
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
