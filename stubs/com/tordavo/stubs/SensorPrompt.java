package com.tordavo.stubs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the fingerprint sensor and the system's prompt over it (Robolectric's own
 * BiometricPrompt answers without the CryptoObject): keeps the prompt that the app shows, and the
 * test or the start answers it as the user would: a known finger (the app gets the prompt's
 * CryptoObject back, and the key store lets its operation run), an error of the sensor, or the
 * prompt's negative button.
 */
@Implements(BiometricPrompt.class)
public class SensorPrompt {
    @RealObject public BiometricPrompt prompt;
    public BiometricPrompt.CryptoObject crypto;
    public Executor executor;
    public BiometricPrompt.AuthenticationCallback callback;
    /** The prompt on the screen; null when none is. */
    public static SensorPrompt shown;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        this.crypto = crypto;
        this.executor = executor;
        this.callback = callback;
        shown = this;
    }

    @Resetter
    public static void reset() {
        shown = null;
    }

    public static SensorPrompt take() {
        SensorPrompt p = shown;
        if (p == null) throw new IllegalStateException("no prompt on the screen");
        shown = null;
        return p;
    }

    /** A finger the sensor knows. */
    public static void touch() {
        SensorPrompt p = take();
        DeviceKeyStore.userConfirmed();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(p.crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        p.executor.execute(() -> p.callback.onAuthenticationSucceeded(result));
    }

    /** The sensor gives up, e.g. BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT after too many tries. */
    public static void error(int code, String message) {
        SensorPrompt p = take();
        p.executor.execute(() -> p.callback.onAuthenticationError(code, message));
    }

    /** The prompt's negative button. */
    public static void negativeButton() {
        SensorPrompt p = take();
        Object button = ReflectionHelpers.getField(p.prompt, "mNegativeButtonInfo");
        Executor ex = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        ex.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }
}
