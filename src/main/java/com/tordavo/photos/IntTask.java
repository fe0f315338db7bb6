/*
 * Runnable that passes number to MainActivity.Bridge.invokeHaptic2 when kind is 0, and to
 * invokeHaptic for any other kind.
 */
package com.tordavo.photos;

/** Handles integer tasks. */
public final class IntTask implements Runnable {

    /**
     * Only 0 is special; every other value falls to the default branch.
     */
    public final int kind;
    public final MainActivity.Bridge bridge;
    public final int number;

    public IntTask(MainActivity.Bridge bridge, int number, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeHaptic2(bridge, number);
            default -> MainActivity.Bridge.invokeHaptic(bridge, number);
        }
    }
}
