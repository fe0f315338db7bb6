/*
 * Runnable that passes text to one of six MainActivity.Bridge calls chosen by kind: 0
 * invokeOpenUrl, 1 invokeCopyText, 2 invokeRequestPerms, 3 invokeGpsScan, 4 invokeBioUnlock, and
 * any other value invokeBioEnableCancel.
 */
package com.tordavo.photos;

/** Handles string action tasks. */
public final class StringActionTask implements Runnable {

    /**
     * Values outside 0 to 4 all select the cancel call.
     */
    public final int kind;
    public final MainActivity.Bridge bridge;
    public final String text;

    public StringActionTask(MainActivity.Bridge bridge, String text, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.Bridge.invokeOpenUrl(bridge, text);
            case 1 -> MainActivity.Bridge.invokeCopyText(bridge, text);
            case 2 -> MainActivity.Bridge.invokeRequestPerms(bridge, text);
            case 3 -> MainActivity.Bridge.invokeGpsScan(bridge, text);
            case 4 -> MainActivity.Bridge.invokeBioUnlock(bridge, text);
            default -> MainActivity.Bridge.invokeBioEnableCancel(bridge, text);
        }
    }
}
