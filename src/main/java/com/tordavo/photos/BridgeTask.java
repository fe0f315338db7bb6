/*
 * Runnable that calls MainActivity.Bridge.invokeOpenAppSettings when kind is 0, and
 * invokeOpenManageMedia for any other kind, including negative ones.
 */
package com.tordavo.photos;

/** Handles bridge tasks. */
public final class BridgeTask implements Runnable {

    public final int kind;
    public final MainActivity.Bridge bridge;

    public BridgeTask(MainActivity.Bridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeOpenAppSettings(bridge);
            default -> MainActivity.Bridge.invokeOpenManageMedia(bridge);
        }
    }
}
