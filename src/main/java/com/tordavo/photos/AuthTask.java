/*
 * A Runnable with two modes, each fixed by its constructor, that share the same fields under
 * different meanings. Kind 0 builds and shows a biometric prompt over a Cipher, using the same
 * runnable for the passcode button and for errors. Kind 1 stores a callback id, a JSON result and
 * a runnable on the activity, then starts a PendingIntent's IntentSender for a result, so the
 * activity can finish the call when the dialog returns.
 */
package com.tordavo.photos;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.function.Consumer;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Kind 0 shows a biometric prompt over the given cipher; kind 1 starts a system
 * dialog from a PendingIntent and remembers what to do with its result.
 */
public final class AuthTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String title;
    /**
     * In kind 0 this is the passcode/error fallback; in kind 1 it is the runnable parked on the
     * activity for after the dialog.
     */
    public final Runnable onCancel;
    /**
     * Holds a Cipher in kind 0 and a JSONObject in kind 1.
     */
    public final Object payload;
    /**
     * Holds the success Consumer in kind 0 and the PendingIntent in kind 1.
     */
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: MainActivity activity = this.activity;
                BiometricPrompt.Builder builder = PromptCompat.withSubtitle(PromptCompat.newPromptBuilder(activity).setTitle(this.title));
                // The fallback button and the AuthCallback error path on the next line run the
                // same runnable.
                PromptCompat.setPasscodeFallback(builder, activity.getMainExecutor(), new DialogConfirmListener(this.onCancel));
                builder.build().authenticate(PromptCompat.createCryptoObject((Cipher) this.payload), new CancellationSignal(), activity.getMainExecutor(), new AuthCallback((Consumer) this.target, this.onCancel));
                return;
            default: PendingIntent pending = (PendingIntent) this.target;
                // In kind 1, title is the bridge callback id. All three fields must be set before
                // launching, because the answer arrives later under request code 21.
                this.activity.callbackId = this.title;
                this.activity.pendingResult = (JSONObject) this.payload;
                this.activity.pendingRunnable = this.onCancel;
                try {
                    this.activity.startIntentSenderForResult(pending.getIntentSender(), 21, null, 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException unused) {
                    // If the sender cannot start, the id is cleared and the caller gets an error
                    // reply right away.
                    this.activity.callbackId = null;
                    this.activity.replyJson(this.title, MainActivity.errorJson("Could not open the system dialog"));
                    return;
                }
        }
    }

    /**
     * Builds a kind 1 task for a system dialog.
     */
    public AuthTask(MainActivity activity, String title, JSONObject result, ActionTask onCancel, PendingIntent pending) {
        this.kind = 1;
        this.activity = activity;
        this.title = title;
        this.payload = result;
        this.onCancel = onCancel;
        this.target = pending;
    }

    /**
     * Builds a kind 0 task for a biometric prompt.
     */
    public AuthTask(MainActivity activity, String title, Runnable onProceed, Cipher cipher, Consumer onAuthenticated) {
        this.kind = 0;
        this.activity = activity;
        this.title = title;
        this.onCancel = onProceed;
        this.payload = cipher;
        this.target = onAuthenticated;
    }
}
