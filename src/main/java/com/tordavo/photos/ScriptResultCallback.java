/*
 * A WebView script callback that closes the activity unless the script confirms.
 */
package com.tordavo.photos;

import android.webkit.ValueCallback;

/**
 * Finishes the activity unless the script answered "1".
 */
public final class ScriptResultCallback implements ValueCallback {
    public final MainActivity activity;

    @Override
    public final void onReceiveValue(Object boxed) {
        // evaluateJavascript returns JSON text, so "1" matches a numeric 1 result; the string "1"
        // arrives as "\"1\"", and it, null or anything else finishes the activity.
        if (!"1".equals(boxed)) {
            this.activity.finish();
        }
    }

    public ScriptResultCallback(MainActivity activity) {
        this.activity = activity;
    }
}
