package com.tordavo.photos;

public final class ExportItem {
    public final String name;
    public final long size;
    public final long modified;
    public final String mimeType;
    public final String key;

    // relativePath is accepted but not stored.
    public ExportItem(String name, long size, long modified, String mimeType,
            String relativePath, String key) {
        this.name = name;
        this.size = size;
        this.modified = modified;
        this.mimeType = mimeType;
        // A null key is stored as an empty string, so readers of key never see null.
        this.key = key == null ? "" : key;
    }

    /**
     * Null becomes an empty string, and each tab, newline or carriage return becomes one space.
     */
    public static String sanitize(String value) {
        return value == null
                ? ""
                : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
