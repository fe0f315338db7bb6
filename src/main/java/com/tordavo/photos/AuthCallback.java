/*
 * Receives the outcome of a BiometricPrompt and routes it to one of two actions given at
 * construction.
 */
package com.tordavo.photos;

import android.hardware.biometrics.BiometricPrompt;

import java.util.function.Consumer;

/**
 * Hands the authenticated cipher on, or runs the fallback when authentication fails.
 */
public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final Consumer onSuccess;
    public final Runnable onError;

    @Override
    public final void onAuthenticationError(int code, CharSequence msg) {
        // Every error code, user cancellation included, takes the same fallback path; the code and
        // message are not inspected.
        this.onError.run();
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // This assumes the prompt was started with a CryptoObject. The unlocked cipher is passed
        // untyped to the raw Consumer.
        this.onSuccess.accept(result.getCryptoObject().getCipher());
    }

    public AuthCallback(Consumer onSuccess, Runnable onError) {
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}
