package com.tordavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tordavo.photos.ExportManager;
import com.tordavo.photos.MainActivity;
import com.tordavo.photos.WebResponses;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the page in assets/www, which needs a browser engine: it calls the app's
 * JavaScript interface as the page's script does, reads the replies and events that the app
 * sends back, and fetches the page's URLs through the app's WebViewClient.
 */
public final class Page {
    public final ActivityController<MainActivity> app;
    public final MainActivity activity;
    public final Object bridge;
    public int next;

    public Page(ActivityController<MainActivity> app) {
        this.app = app;
        this.activity = app.get();
        this.bridge = shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /** Starts the app as a new process would: no caches from an earlier run. */
    public static Page open() {
        PageWebView.scripts.clear();
        media();
        DeviceKeyStore.install();
        WebResponses.photoStore = null;
        WebResponses.vault = null;
        ExportManager.activeRunner = null;
        apps();
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * The phone's other apps, as the app's intents find them: a browser, the settings screens, the
     * documents picker, the share sheet, the permission dialog and the MediaStore stand-in's delete
     * dialog. An intent that none of them opens fails, as on a phone.
     */
    public static void apps() {
        app("org.example.browser", Intent.ACTION_VIEW, null, "http", "https");
        app("org.example.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, "package");
        app("org.example.settings", Settings.ACTION_REQUEST_MANAGE_MEDIA, null, "package");
        app("org.example.documents", Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        app("org.example.documents", Intent.ACTION_CREATE_DOCUMENT, Intent.CATEGORY_OPENABLE);
        app("org.example.documents", Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE);
        app("org.example.chooser", Intent.ACTION_CHOOSER, null);
        app(RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName(),
                PackageManager.ACTION_REQUEST_PERMISSIONS, null);
        app("org.example.media", "android.provider.action.DELETE_REQUEST", null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** An activity of the package name that opens action, with a Uri of one of schemes or, for a category, any type. */
    public static void app(String name, String action, String category, String... schemes) {
        ComponentName activity = new ComponentName(name, name + ".Main");
        IntentFilter filter = category == null ? new IntentFilter(action) : IntentFilter.create(action, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, filter);
    }

    public static MediaStoreProvider media;
    public static Object mediaApp;

    /** The MediaStore stand-in of this run, registered on first use. */
    public static MediaStoreProvider media() {
        if (mediaApp != RuntimeEnvironment.getApplication()) {
            media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            mediaApp = RuntimeEnvironment.getApplication();
        }
        return media;
    }

    /** Calls a method of the page's interface with a new key, then waits for its reply. */
    public String call(String method, String... args) throws Exception {
        return await(send(method, args));
    }

    /** Calls a method of the page's interface with a new key; returns the key. */
    public String send(String method, String... args) throws Exception {
        String key = "k" + (++next);
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean keyed = types.length == args.length + 1;
            if (keyed) values[0] = key;
            for (int i = 0; i < args.length && i + (keyed ? 1 : 0) < types.length; i++) {
                int at = i + (keyed ? 1 : 0);
                Class<?> t = types[at];
                values[at] = t == boolean.class ? Boolean.parseBoolean(args[i]) : t == int.class ? Integer.parseInt(args[i])
                        : t == long.class ? Long.parseLong(args[i]) : args[i];
            }
            m.invoke(bridge, values);
            idle();
            return key;
        }
        throw new NoSuchMethodException(method);
    }

    /** The system dialog that answer answered last. */
    public Object answered;

    /**
     * The user's answer to the system dialog (delete the originals?) that the app opened after the
     * one answered last; waits for it.
     */
    public void answer(boolean agreed) throws InterruptedException {
        for (int i = 0; i < 6000 && (shadowOf(activity).getLastIntentSenderRequest() == null
                || shadowOf(activity).getLastIntentSenderRequest() == answered); i++) {
            idle();
            Thread.sleep(10);
        }
        answered = shadowOf(activity).getLastIntentSenderRequest();
        int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        media().answer(agreed);
        shadowOf(activity).callOnActivityResult(request, agreed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /**
     * The user's answer to the biometric prompt that the app shows: "finger" (one the sensor
     * knows), "button" (the prompt's passcode button) or anything else for a sensor error.
     */
    public void sensor(String answer) throws InterruptedException {
        for (int i = 0; i < 6000 && SensorPrompt.shown == null; i++) {
            idle();
            Thread.sleep(10);
        }
        if (answer.equals("finger")) SensorPrompt.touch();
        else if (answer.equals("button")) SensorPrompt.negativeButton();
        else SensorPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        idle();
    }

    /** The user's answer to the permissions that the app asked for last. */
    public void grant(boolean granted) {
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, asked.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "grant"));
        idle();
    }

    /** The user leaves the app for another and comes back. */
    public void away() {
        app.pause().stop();
        idle();
        app.restart().resume();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reply to key, as JSON text; waits up to a minute. */
    public String await(String key) throws InterruptedException {
        String head = "window.__reply&&window.__reply(\"" + key + "\",";
        for (int i = 0; i < 6000; i++) {
            // The app's clock runs on as it waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (PageWebView.scripts) {
                for (String s : PageWebView.scripts) {
                    if (s.startsWith(head)) return s.substring(head.length(), s.length() - 1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + key);
    }

    /** The data of every event of that name so far. */
    public List<String> events(String name) {
        idle();
        String head = "window.__event&&window.__event(\"" + name + "\",";
        List<String> out = new ArrayList<>();
        synchronized (PageWebView.scripts) {
            for (String s : PageWebView.scripts) {
                if (s.startsWith(head)) out.add(s.substring(head.length(), s.length() - 1));
            }
        }
        return out;
    }

    /** The data of the first event of that name holding text among the scripts from index from on; waits up to a minute. */
    public String awaitEvent(String name, int from, String text) throws InterruptedException {
        String head = "window.__event&&window.__event(\"" + name + "\",";
        for (int i = 0; i < 6000; i++) {
            idle();
            synchronized (PageWebView.scripts) {
                for (String s : PageWebView.scripts.subList(from, PageWebView.scripts.size())) {
                    if (s.startsWith(head) && s.contains(text)) return s.substring(head.length(), s.length() - 1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " event with " + text);
    }

    /** Fetches a page URL (path and query) with an optional Range header. */
    public WebResourceResponse get(String path, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        Uri url = Uri.parse("https://appassets.androidplatform.net" + path);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        WebResourceResponse r = shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
        try {
            return r == null ? null : PageWebView.cache(activity, url, r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
