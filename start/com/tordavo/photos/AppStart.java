package com.tordavo.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, as the README says: fills the MediaStore stand-in from the
 * folder -Dphotos.dir (or makes 3 photos and 1 video), opens MainActivity, then plays the page:
 * each line of -Dphotos.script (or "call query" and "look") is one of the commands the README
 * lists, where {N} stands for the N-th id (or uuid) of the last query, vaultList or trashed. It
 * prints what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class AppStart {
    public List<String> ids = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("photos.dir", "");
        if (dir.isEmpty()) makeLibrary(); else fillLibrary(new File(dir));
        if (Boolean.getBoolean("photos.motion")) makeMotionPhotos();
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
                if (w[1].equals("query") || w[1].equals("vaultList") || w[1].equals("trashed")) remember(reply);
            } else if (w[0].equals("send")) {
                page.send(w[1], java.util.Arrays.copyOfRange(w, 2, w.length));
            } else if (w[0].equals("answer")) {
                page.answer(w[1].equals("ok"));
            } else if (w[0].equals("away")) {
                page.away();
            } else if (w[0].equals("look")) {
                look(page);
            } else if (w[0].equals("get")) {
                show(page.get(w[1], w.length > 2 ? w[2] : null));
            }
            page.idle();
            for (; seen < PageWebView.scripts.size(); seen++) System.out.println("  page: " + PageWebView.scripts.get(seen));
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
        addMedia("located.jpg", "image/jpeg", gpsJpeg());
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

    /** A JPEG with camera and GPS tags written by ExifInterface. */
    public static byte[] gpsJpeg() throws Exception {
        File f = File.createTempFile("located", ".jpg");
        Files.write(f.toPath(), jpeg(800, 600, Color.YELLOW));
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
