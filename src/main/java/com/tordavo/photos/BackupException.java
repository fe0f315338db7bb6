package com.tordavo.photos;

import java.io.IOException;

/**
 * Carries a machine-readable reason.
 * Reasons: "format" | "password" | "truncated" | "corrupt"
 */
public final class BackupException extends IOException {
    /**
     * One of the reason strings above, for callers to branch on.
     */
    public final String code;

    public BackupException(String code, String message) {
        super(message);
        this.code = code;
    }
}
