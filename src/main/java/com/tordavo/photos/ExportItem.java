package com.tordavo.photos;

public final class ExportItem {
    public final String name;
    public final long size;
    public final long modified;
    public final String title;
    public final String label;

    // mimeType is accepted but not stored.
    public ExportItem(String name, long size, long modified, String title,
            String mimeType, String label) {
        this.name = name;
        this.size = size;
        this.modified = modified;
        this.title = title;
        // A null label is stored as an empty string, so readers of label never see null.
        this.label = label == null ? "" : label;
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
