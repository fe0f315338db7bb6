/*
 * Consumer that receives a javax.crypto.Cipher and passes it, with text, to MainActivity.Bridge:
 * kind 0 goes to invokeBioEnableExecute and any other kind to invokeBioUnlockCipher.
 */
package com.tordavo.photos;

import java.util.function.Consumer;

import javax.crypto.Cipher;

/** Handles cipher consumers. */
public final class CipherConsumer implements Consumer {

    public final int kind;
    public final MainActivity.Bridge bridge;
    public final String text;

    public CipherConsumer(MainActivity.Bridge bridge, String text, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void accept(Object value) {
        // The raw Consumer accepts any Object, so a value that is not a Cipher fails here with
        // ClassCastException.
        var cipher = (Cipher) value;
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeBioEnableExecute(bridge, text, cipher);
            default -> MainActivity.Bridge.invokeBioUnlockCipher(bridge, text, cipher);
        }
    }
}
