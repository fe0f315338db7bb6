/*
 * A Runnable whose action is picked by a kind code fixed in the constructor; run() switches on
 * that code and works only through the activity passed in.
 */
package com.tordavo.photos;

import app.vault.VaultStore;

/**
 * Kind 0 locks the vault, any other kind finishes the activity.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                VaultStore vaultStore = this.activity.vault;
                // With no vault set, kind 0 does nothing; it does not fall through to finishing
                // the activity.
                if (vaultStore != null) {
                    vaultStore.lock();
                    return;
                }
                return;
            }
            default: {
                this.activity.finish();
                return;
            }
        }
    }

    public ActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
