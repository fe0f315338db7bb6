/*
 * Runnable that dispatches on kind. Kind 0 passes a JSONObject to
 * MainActivity.Bridge.invokeExportStart, kind 1 passes a String to invokeVaultRestoreBackup, kind
 * 2 calls MainActivity.startExport, and any other value runs a ThrowingSupplier. target and
 * payload are cast for the chosen kind, so a mismatched pair fails with ClassCastException when
 * run.
 */
package com.tordavo.photos;

import android.util.Log;

import org.json.JSONObject;

/** Handles bridge call tasks. */
public final class BridgeCallTask implements Runnable {

    /**
     * Selects the branch in run and so also decides which runtime types target and payload must
     * have.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final String key;

    /**
     * This constructor always sets kind 3, so run() takes the default branch and treats the
     * payload as a ThrowingSupplier.
     */
    public BridgeCallTask(MainActivity activity, ThrowingSupplier work, String key) {
        kind = 3;
        this.target = activity;
        this.payload = work;
        this.key = key;
    }

    public BridgeCallTask(Object target, String key, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var bridge = (MainActivity.Bridge) target;
                var json = (JSONObject) payload;
                MainActivity.Bridge.invokeExportStart(bridge, key, json);
            }
            case 1 -> {
                var bridge = (MainActivity.Bridge) target;
                var json = (String) payload;
                MainActivity.Bridge.invokeVaultRestoreBackup(bridge, key, json);
            }
            case 2 -> {
                var activity = (MainActivity) target;
                var json = (String) payload;
                activity.startExport(key, json, null);
            }
            default -> {
                var job = (ThrowingSupplier) payload;
                var activity = (MainActivity) target;
                try {
                    // A null result sends no reply from here.
                    var result = job.run();
                    if (result != null) {
                        activity.replyJson(key, result);
                    }
                } catch (Throwable e) {
                    Log.w("Acme", "job", e);
                    String msg = e.getMessage();
                    activity.replyJson(key, MainActivity.errorJson(msg != null ? msg : e.toString()));
                }
            }
        }
    }
}
