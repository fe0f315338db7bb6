/*
 * Every thread is named "acme-scan", so scan threads are indistinguishable by name.
 */
package com.tordavo.photos;

import java.util.concurrent.ThreadFactory;

/**
 * Makes low-priority daemon threads for scanning.
 */
public final class ScanThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable work) {
        Thread thread = new Thread(work, "acme-scan");
        // Minimum priority keeps scanning from competing with UI work.
        thread.setPriority(Thread.MIN_PRIORITY);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    }

    public ScanThreadFactory() {
    }
}
