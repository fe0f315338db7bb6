/*
 * Runnable that forwards text and number to one of three MainActivity.Bridge web-cache calls: kind
 * 0 invokeClearWebCacheDelayed, 1 invokeClearWebCacheAsync, and any other value
 * invokeClearWebCacheFreed.
 */
package com.tordavo.photos;

/** Handles string-long tasks. */
public final class StringLongTask implements Runnable {

    /**
     * Values other than 0 and 1 all select the "freed" call.
     */
    public final int kind;
    public final MainActivity.Bridge bridge;
    public final String text;
    public final long number;

    public StringLongTask(MainActivity.Bridge bridge, String text, long number, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.text = text;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeClearWebCacheDelayed(bridge, text, number);
            case 1 -> MainActivity.Bridge.invokeClearWebCacheAsync(bridge, text, number);
            default -> MainActivity.Bridge.invokeClearWebCacheFreed(bridge, text, number);
        }
    }
}
