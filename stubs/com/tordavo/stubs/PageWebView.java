package com.tordavo.stubs;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's renderer under Robolectric: keeps every script the app sends to the
 * page, in order, so that {@link Page} can read the replies and events, and keeps the responses
 * that may be cached (max-age) in its disk cache, which clearCache(true) empties.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    public static volatile ValueCallback<String> lastCallback;
    @RealObject
    public WebView view;

    /** The renderer's HTTP cache folder. */
    public static File cacheDir(Context context) {
        return new File(context.getDataDir(), "app_webview/Default/HTTP Cache");
    }

    /** Keeps the body of a response that may be cached, one file per URL. */
    public static WebResourceResponse cache(Context context, Uri url, WebResourceResponse r) throws IOException {
        Map<String, String> headers = r.getResponseHeaders();
        String control = headers == null ? null : headers.get("Cache-Control");
        if (r.getData() == null || control == null || !control.matches("max-age=[1-9].*")) return r;
        byte[] body = r.getData().readAllBytes();
        cacheDir(context).mkdirs();
        Files.write(new File(cacheDir(context), Integer.toHexString(url.toString().hashCode())).toPath(), body);
        r.setData(new ByteArrayInputStream(body));
        return r;
    }

    @Implementation
    @Override
    protected void clearCache(boolean includeDiskFiles) {
        super.clearCache(includeDiskFiles);
        File[] files = cacheDir(view.getContext()).listFiles();
        if (includeDiskFiles && files != null) for (File f : files) f.delete();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        lastCallback = callback;
    }
}
