/*
 * Runnable holding a Cipher and text that, when run, passes both to
 * MainActivity.Bridge.invokeBioEnableSecure for kind 0, or to invokeBioUnlockSecure for any other
 * kind.
 */
package com.tordavo.photos;

import javax.crypto.Cipher;

/** Handles cipher string tasks. */
public final class CipherStringTask implements Runnable {

    /**
     * Set at construction; only 0 is distinguished, and every other value takes the unlock branch.
     */
    public final int kind;
    public final MainActivity.Bridge bridge;
    public final Cipher cipher;
    public final String text;

    public CipherStringTask(MainActivity.Bridge bridge, Cipher cipher, String text, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.cipher = cipher;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeBioEnableSecure(bridge, text, cipher);
            default -> MainActivity.Bridge.invokeBioUnlockSecure(bridge, text, cipher);
        }
    }
}
