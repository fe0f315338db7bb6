/*
 * Static one-line wrappers around window-inset and strong-biometric platform methods. Each takes
 * the platform object and forwards to a single call, so callers never name those API 30 members
 * themselves.
 */
package com.tordavo.photos;

import android.hardware.biometrics.BiometricManager;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * API 30 window-inset and biometric calls, kept apart from their callers.
 */
public abstract class ApiCompat {
    public static void disableFitSystemWindows(Window w) {
        w.setDecorFitsSystemWindows(false);
    }

    public static void setTransientBarsBySwipe(WindowInsetsController wic) {
        wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * flags is applied only under the mask of the light status and navigation bar bits: passing
     * that same mask makes both bars light, and passing 0 clears both.
     */
    public static void setLightSystemBars(WindowInsetsController wic, int flags) {
        wic.setSystemBarsAppearance(flags,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /**
     * Returns the BiometricManager status code for strong biometrics, such as BIOMETRIC_SUCCESS
     * when one is enrolled and usable.
     */
    public static int canAuthenticateBiometric(BiometricManager bm) {
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
}
