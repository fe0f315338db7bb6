/*
 * Connects the WebView's browser-level events to the main activity. Console output is swallowed,
 * permission requests are deferred to the activity's main-thread handler, and file chooser
 * requests become a system GET_CONTENT chooser. The callback that must receive the picked files is
 * parked on the activity's filePathCallback field until the result comes back.
 */
package com.tordavo.photos;

import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    @Override
    public final boolean onConsoleMessage(ConsoleMessage msg) {
        // Returning true marks each console message as handled, so none are passed on to the
        // default logging.
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // The request is not answered here; it is wrapped in an ActionTask of kind 2 and run later
        // on the main handler.
        this.activity.mainHandler.post(new ActionTask(this, request, 2));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams params) {
        MainActivity activity = this.activity;
        // Only one chooser can be pending at a time. WebView expects every callback to be
        // answered, so an earlier one gets null, which counts as a cancel.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = valueCallback;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        String[] acceptTypes = params.getAcceptTypes();
        String mime;
        if (acceptTypes != null && acceptTypes.length > 0 && acceptTypes[0] != null && !acceptTypes[0].isEmpty()) {
            mime = acceptTypes[0];
        } else {
            mime = "*/*";
        }
        // A bare file extension is taken to mean audio.
        intent.setType(mime.startsWith(".") ? "audio/*" : mime);
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        try {
            // The request code 31 is what comes back with the chooser's result, tying it to
            // filePathCallback.
            activity.startActivityForResult(Intent.createChooser(intent, "Choose"), 31);
            return true;
        } catch (Exception e) {
            // If no chooser can start, the callback is dropped and false tells WebView that no
            // chooser was shown.
            activity.filePathCallback = null;
            return false;
        }
    }

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }
}
