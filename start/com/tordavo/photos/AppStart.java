package com.tordavo.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import com.tordavo.stubs.Page;
import com.tordavo.stubs.PageWebView;
import com.tordavo.stubs.SensorPrompt;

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
 * lists, where {N} stands for the N-th id (or uuid) of the last query or vaultList. It prints what
 * the page receives.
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
                if (w[1].equals("query") || w[1].equals("vaultList")) remember(reply);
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
            } else if (w[0].equals("look")) {
                look(page);
            } else if (w[0].equals("get")) {
                show(page.get(w[1], w.length > 2 ? w[2] : null));
            }
            page.idle();
            for (; seen < PageWebView.scripts.size(); seen++) System.out.println("  page: " + PageWebView.scripts.get(seen));
            started(page);
        }
    }

    /** The activities that the app started, and the permissions that it asked for, since the last line. */
    public void started(Page page) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(page.activity);
        for (android.content.Intent i; (i = shadow.getNextStartedActivity()) != null;) {
            System.out.println("  started: action " + i.getAction() + ", data " + i.getData());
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
