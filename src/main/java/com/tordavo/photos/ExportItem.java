package com.tordavo.photos;

public final class ExportItem {
    public final String id;
    public final long size;
    public final long modified;
    public final String title;
    public final String album;

    // mimeType is accepted but not stored.
    public ExportItem(String id, long size, long modified, String title,
            String mimeType, String album) {
        this.id = id;
        this.size = size;
        this.modified = modified;
        this.title = title;
        // A null album is stored as an empty string, so readers of album never see null.
        this.album = album == null ? "" : album;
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
