/*
 * Defers a script evaluation in the activity's WebView, with a kind code that decides whether a
 * missing WebView is tolerated.
 */
package com.tordavo.photos;

import android.webkit.WebView;

/**
 * Evaluates a script in the activity's WebView; kind 0 skips it when there is no WebView.
 */
public final class JsEvalRunnable implements Runnable {
    public final MainActivity activity;
    public final String script;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WebView webView = this.activity.webView;
                // Only kind 0 checks for a WebView; kinds 1 and above require the field to be set
                // when they run.
                if (webView != null) {
                    // A null callback means the script's result is discarded.
                    webView.evaluateJavascript(this.script, null);
                    return;
                }
                return;
            }
            // Kind 1 and the default branch do the same thing.
            case 1: {
                this.activity.webView.evaluateJavascript(this.script, null);
                return;
            }
            default: {
                this.activity.webView.evaluateJavascript(this.script, null);
                return;
            }
        }
    }

    public JsEvalRunnable(MainActivity activity, String script, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.script = script;
    }
}
