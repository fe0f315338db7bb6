/*
 * Wraps one string-argument bridge operation as a deferred ThrowingSupplier. The constructor fixes
 * the bridge, the argument and a kind code, and run() sends the argument unchanged to the matching
 * static invoke method, returning its result and letting its checked exceptions pass through.
 */
package com.tordavo.photos;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONException;

/**
 * Runs one of the bridge's string-argument calls, chosen by kind.
 */
public final class BridgeCall implements ThrowingSupplier {
    /**
     * The bridge instance is passed explicitly to the static invoke method rather than being
     * called through an instance.
     */
    public final MainActivity.Bridge bridge;
    public final String arg;
    /**
     * Codes 0 to 10 select a named operation; any other value, 11 included, falls to motion
     * export.
     */
    public final int kind;

    @Override
    public final Object run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException, JSONException {
        // Example: kind 6 with arg s returns invokeExif(bridge, s), and kind 42 returns
        // invokeMotionExport(bridge, s).
        switch (this.kind) {
            case 0:
                return MainActivity.Bridge.invokeShare(this.bridge, this.arg);
            case 1:
                return MainActivity.Bridge.invokeClearWebCacheNow(this.bridge, this.arg);
            case 2:
                return MainActivity.Bridge.invokeVaultBackup(this.bridge, this.arg);
            case 3:
                return MainActivity.Bridge.invokeVaultRestore(this.bridge, this.arg);
            case 4:
                return MainActivity.Bridge.invokePinSet(this.bridge, this.arg);
            case 5:
                return MainActivity.Bridge.invokeMotionScan(this.bridge, this.arg);
            case 6:
                return MainActivity.Bridge.invokeExif(this.bridge, this.arg);
            case 7:
                return MainActivity.Bridge.invokePinCheck(this.bridge, this.arg);
            case 8:
                return MainActivity.Bridge.invokeSetDecoy(this.bridge, this.arg);
            case 9:
                return MainActivity.Bridge.invokeVaultDelete(this.bridge, this.arg);
            case 10:
                return MainActivity.Bridge.invokeMotionCheck(this.bridge, this.arg);
            default:
                return MainActivity.Bridge.invokeMotionExport(this.bridge, this.arg);
        }
    }

    public BridgeCall(MainActivity.Bridge bridge, String arg, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.arg = arg;
    }
}
