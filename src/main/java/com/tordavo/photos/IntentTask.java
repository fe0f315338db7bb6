/*
 * Runnable that forwards the stored Intent to MainActivity.Bridge.invokeShareIntent for kind 0, or
 * to invokeShareBytes for any other kind, so one class serves both share calls.
 */
package com.tordavo.photos;

import android.content.Intent;

/** Handles intent tasks. */
public final class IntentTask implements Runnable {

    public final int kind;
    public final MainActivity.Bridge bridge;
    public final Intent intent;

    public IntentTask(MainActivity.Bridge bridge, Intent intent, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeShareIntent(bridge, intent);
            default -> MainActivity.Bridge.invokeShareBytes(bridge, intent);
        }
    }
}
