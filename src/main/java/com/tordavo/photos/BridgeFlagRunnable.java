/*
 * Wraps one boolean-argument bridge setter as a Runnable, fixing the flag and a kind code at
 * construction; run() passes the flag to the matching static invoke method.
 */
package com.tordavo.photos;

/**
 * Runs one of the bridge's boolean-argument calls, chosen by kind.
 */
public final class BridgeFlagRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final boolean flag;
    public final int kind;

    @Override
    public final void run() {
        // Codes 0 to 2 select app lock, bars and secure mode; code 3 and any other value select
        // immersive mode.
        switch (this.kind) {
            case 0: MainActivity.Bridge.invokeSetAppLock(this.bridge, this.flag);
                return;
            case 1: MainActivity.Bridge.invokeSetBars(this.bridge, this.flag);
                return;
            case 2: MainActivity.Bridge.invokeSetSecure(this.bridge, this.flag);
                return;
            default: MainActivity.Bridge.invokeSetImmersive(this.bridge, this.flag);
                return;
        }
    }

    public BridgeFlagRunnable(MainActivity.Bridge bridge, boolean flag, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.flag = flag;
    }
}
