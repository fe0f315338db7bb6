/*
 * Wraps one argument-less bridge query or action as a ThrowingSupplier chosen by a kind code,
 * returning whatever the matching static invoke method returns.
 */
package com.tordavo.photos;

import java.io.IOException;

import org.json.JSONException;

/**
 * Runs one of the bridge's argument-less calls, chosen by kind.
 */
public final class BridgeSupplier implements ThrowingSupplier {
    public final MainActivity.Bridge bridge;
    public final int kind;

    @Override
    public final Object run() throws IOException, JSONException {
        // Codes 0 to 5 are explicit; 6 and any other value run invokeQuery.
        switch (this.kind) {
            case 0:
                return MainActivity.Bridge.invokeBioDisable(this.bridge);
            case 1:
                return MainActivity.Bridge.invokeClearThumbs(this.bridge);
            case 2:
                return MainActivity.Bridge.invokePinRemove(this.bridge);
            case 3:
                return MainActivity.Bridge.invokeTrashed(this.bridge);
            case 4:
                return MainActivity.Bridge.invokeVaultList(this.bridge);
            case 5:
                return MainActivity.Bridge.invokeCacheInfo(this.bridge);
            default:
                return MainActivity.Bridge.invokeQuery(this.bridge);
        }
    }

    public BridgeSupplier(MainActivity.Bridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }
}
