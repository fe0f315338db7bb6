package com.tordavo.photos;

import android.app.Activity;

/**
 * Posted work: kind 0 refreshes the export notification, any other kind recreates
 * the activity after the WebView renderer went away.
 */
public final class SwitchRunnable implements Runnable {
    /**
     * kind also fixes the type of target: 0 needs an ExportService, any other value an
     * AppWebViewClient.
     */
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((ExportService) target).notifyProgress(false);
                return;
            }
            default: {
                Activity activity = ((AppWebViewClient) target).activity;
                // An activity already finishing is left alone rather than recreated.
                if (!activity.isFinishing()) {
                    activity.recreate();
                }
                return;
            }
        }
    }

    public SwitchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
