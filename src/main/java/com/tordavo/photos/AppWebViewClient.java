/*
 * Controls page loading for the app's WebView. Requests to the appassets host are answered
 * in-process through WebResponses, and every other navigation is handed to an external VIEW
 * intent. After a page load it re-applies the window insets, and when the renderer process dies it
 * posts a recreation of the activity.
 */
package com.tordavo.photos;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Blanking the cached insets string before the call makes applyWindowInsets start from
        // empty. When no root insets exist yet, the old value is put back so it is not lost.
        String old = this.activity.lastInsets;
        this.activity.lastInsets = "";
        if (this.activity.webView == null || this.activity.webView.getRootWindowInsets() == null) {
            this.activity.lastInsets = old;
        } else {
            this.activity.applyWindowInsets(this.activity.webView.getRootWindowInsets());
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        MainActivity activity = this.activity;
        // detail can be null; the crash flag is only logged and does not change what happens next.
        boolean didCrash = detail != null && detail.didCrash();
        Log.w("ACME", "renderer gone, crash=" + didCrash);
        activity.mainHandler.post(new SwitchRunnable(this, 1));
        // Returning true tells WebView the loss was handled, so the app process is not killed; the
        // activity is recreated later by SwitchRunnable kind 1.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // Requests to any other host return null, so WebView fetches them over the network as
        // usual.
        if (!"appassets.androidplatform.net".equals(uri.getHost())) {
            return null;
        }
        try {
            return WebResponses.serveRequest(this.activity, uri, req.getRequestHeaders());
        } catch (Throwable th) {
            Log.w("ACME", "serve " + uri, th);
            return WebResponses.errorResponse(500, "error");
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // Links on the app's own host stay in the WebView, and all others are opened outside it.
        if ("appassets.androidplatform.net".equals(uri.getHost())) {
            return false;
        }
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (Exception ignored) {
        }
        // true cancels the in-WebView load even when no app could handle the VIEW intent and the
        // exception was ignored.
        return true;
    }

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
}
