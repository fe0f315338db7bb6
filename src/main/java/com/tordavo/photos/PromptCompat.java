/*
 * Static wrappers for BiometricPrompt, ImageDecoder and cutout-mode calls, each forwarding
 * straight to one platform member. Together the biometric ones build a prompt with a fixed
 * subtitle and a passcode button, and wrap a cipher for it.
 */
package com.tordavo.photos;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.hardware.biometrics.BiometricPrompt;
import android.view.WindowManager;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Biometric prompt, image decoder and display cutout calls of newer API levels,
 * kept apart from their callers.
 */
public abstract class PromptCompat {
    public static BiometricPrompt.Builder newPromptBuilder(Context ctx) {
        return new BiometricPrompt.Builder(ctx);
    }

    public static BiometricPrompt.Builder withSubtitle(BiometricPrompt.Builder b) {
        // The subtitle is fixed text and does not vary by caller.
        return b.setSubtitle("Photos by Acme");
    }

    public static void setPasscodeFallback(BiometricPrompt.Builder b, Executor ex, DialogConfirmListener onFallback) {
        // A negative button is required when device-credential fallback is not allowed; tapping it
        // runs onFallback on the given executor.
        b.setNegativeButton("Use Passcode", ex, onFallback);
    }

    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher cipher) {
        // Wrapping the cipher makes it come back in the authentication result after a successful
        // prompt.
        return new BiometricPrompt.CryptoObject(cipher);
    }

    // API 28: decode into software bitmaps.
    public static void useSoftwareAllocator(ImageDecoder dec) {
        dec.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        // mode is a WindowManager.LayoutParams cutout constant and is stored unchecked.
        lp.layoutInDisplayCutoutMode = mode;
    }
}
