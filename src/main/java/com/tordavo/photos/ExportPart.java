/*
 * Records one segment of an export together with the job's counters as they stood when it began;
 * parse decodes the pipe-joined form that ExportJob.serialize writes.
 */
package com.tordavo.photos;

public final class ExportPart {
    public String fileName;
    public String uri;
    public int index;
    public long doneAtStart;
    public long exportedAtStart;
    public long skippedAtStart;
    public long failedAtStart;
    public long bytesAtStart;
    public long writtenAtStart;
    public boolean finished;

    public static ExportPart parse(final String value) {
        // The -1 limit keeps trailing empty fields. A line with fewer than ten fields throws here,
        // which ExportJob.parse swallows.
        final String[] values = value.split("\\|", -1);
        final ExportPart part = new ExportPart();
        part.fileName = WebResponses.unescapeField(values[0]);
        part.uri = WebResponses.unescapeField(values[1]);
        part.index = Integer.parseInt(values[2]);
        part.doneAtStart = Long.parseLong(values[3]);
        part.exportedAtStart = Long.parseLong(values[4]);
        part.skippedAtStart = Long.parseLong(values[5]);
        part.failedAtStart = Long.parseLong(values[6]);
        part.bytesAtStart = Long.parseLong(values[7]);
        part.writtenAtStart = Long.parseLong(values[8]);
        part.finished = "1".equals(values[9]);
        return part;
    }

}
