package com.tordavo.photos;

public final class ExportPart {
    public String fileName;
    public String relativePath;
    public int index;
    public long compressedSize;
    public long uncompressedSize;
    public long crc;
    public long offset;
    public long headerSize;
    public long flags;
    public boolean encrypted;

    /**
     * Expects ten fields in ExportJob.serialize order. Fewer fields or a bad number throws, and
     * ExportJob.parse then drops the part.
     */
    public static ExportPart parse(final String value) {
        // A limit of -1 keeps trailing empty fields, so an empty last field still counts.
        final String[] values = value.split("\\|", -1);
        final ExportPart part = new ExportPart();
        part.fileName = ExportUtils.unescapeField(values[0]);
        part.relativePath = ExportUtils.unescapeField(values[1]);
        part.index = Integer.parseInt(values[2]);
        part.compressedSize = Long.parseLong(values[3]);
        part.uncompressedSize = Long.parseLong(values[4]);
        part.crc = Long.parseLong(values[5]);
        part.offset = Long.parseLong(values[6]);
        part.headerSize = Long.parseLong(values[7]);
        part.flags = Long.parseLong(values[8]);
        part.encrypted = "1".equals(values[9]);
        return part;
    }

}
