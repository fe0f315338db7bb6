/*
 * Holds an export's settings and progress counters as public mutable fields, and round-trips them
 * through a line-based key=value text form. serialize writes one line per field, escaping each
 * value with WebResponses.escapeField, then one "part" line per ExportPart. parse splits the text
 * on newlines, unescapes each value and assigns it by key, handing part lines to ExportPart.parse.
 * Any key missing from the text leaves that field at its initializer default, and the timestamp
 * keys are "created" and "finished", not the field names.
 */
package com.tordavo.photos;

import java.util.ArrayList;

public final class ExportJob {
    public String jobId = "";
    public String mode = "folder";
    public String filter = "all";
    public String state = "running";
    public String current = "";
    public String dest = "";
    public String destUri = "";
    public String error = "";
    public String inflight = "";
    public String zipPrefix = "";
    public int total;
    public int cursor;
    public long totalBytes;
    public long done;
    public long exported;
    public long skipped;
    public long failed;
    public long bytes;
    public long written;
    /**
     * Kept only when the text has no splitBytes line or that line fails to parse.
     */
    public long splitBytes = 2000000000L;
    public long createdTime;
    public long finishedTime;
    public boolean hidden;
    public final ArrayList<ExportPart> parts = new ArrayList<>();

    public static ExportJob parse(final String text) {
        final ExportJob job = new ExportJob();
        // Only the first '=' divides key from value, so "error=a=b" yields key "error" and value
        // "a=b". A blank line, a line without '=', or one starting with '=' gives divider <= 0 and
        // is skipped.
        for (final String line : text.split("\n")) {
            final int divider = line.indexOf('=');
            if (divider <= 0) {
                continue;
            }
            final String key = line.substring(0, divider);
            final String value = WebResponses.unescapeField(line.substring(divider + 1));
            // A bad number throws NumberFormatException, and a short part line throws out of
            // ExportPart.parse. Both are RuntimeExceptions caught below, so only that one field
            // keeps its default and the remaining lines still load.
            try {
                switch (key) {
                    case "jobId":
                        job.jobId = value;
                        break;
                    case "mode":
                        job.mode = value;
                        break;
                    case "filter":
                        job.filter = value;
                        break;
                    case "state":
                        job.state = value;
                        break;
                    case "current":
                        job.current = value;
                        break;
                    case "dest":
                        job.dest = value;
                        break;
                    case "destUri":
                        job.destUri = value;
                        break;
                    case "error":
                        job.error = value;
                        break;
                    case "inflight":
                        job.inflight = value;
                        break;
                    case "zipPrefix":
                        job.zipPrefix = value;
                        break;
                    case "total":
                        job.total = Integer.parseInt(value);
                        break;
                    case "cursor":
                        job.cursor = Integer.parseInt(value);
                        break;
                    case "totalBytes":
                        job.totalBytes = Long.parseLong(value);
                        break;
                    case "done":
                        job.done = Long.parseLong(value);
                        break;
                    case "exported":
                        job.exported = Long.parseLong(value);
                        break;
                    case "skipped":
                        job.skipped = Long.parseLong(value);
                        break;
                    case "failed":
                        job.failed = Long.parseLong(value);
                        break;
                    case "bytes":
                        job.bytes = Long.parseLong(value);
                        break;
                    case "written":
                        job.written = Long.parseLong(value);
                        break;
                    case "splitBytes":
                        job.splitBytes = Long.parseLong(value);
                        break;
                    case "created":
                        job.createdTime = Long.parseLong(value);
                        break;
                    case "finished":
                        job.finishedTime = Long.parseLong(value);
                        break;
                    case "hidden":
                        // Only the exact string "1" sets hidden; any other value, including
                        // "true", clears it.
                        job.hidden = "1".equals(value);
                        break;
                    case "part":
                        // Each part line appends, so the list order follows the order of the lines
                        // and repeated lines are all kept.
                        job.parts.add(ExportPart.parse(value));
                        break;
                    // Unknown keys are ignored, so text with extra lines still loads.
                    default:
                        break;
                }
            } catch (final RuntimeException ignored) {
            }
        }
        return job;
    }

    /**
     * Exact, case-sensitive match; "ZIP" is not zip mode.
     */
    public final boolean isZipMode() {
        return "zip".equals(mode);
    }

    /**
     * Every field is written, defaults included, and each line ends with '\n'. The keys here must
     * match the cases in parse, including "created" and "finished".
     */
    public final String serialize() {
        final StringBuilder out = new StringBuilder();
        appendField(out, "jobId", jobId);
        appendField(out, "mode", mode);
        appendField(out, "filter", filter);
        appendField(out, "state", state);
        appendField(out, "current", current);
        appendField(out, "dest", dest);
        appendField(out, "destUri", destUri);
        appendField(out, "error", error);
        appendField(out, "inflight", inflight);
        appendField(out, "zipPrefix", zipPrefix);
        appendField(out, "total", total + "");
        appendField(out, "cursor", cursor + "");
        appendField(out, "totalBytes", totalBytes + "");
        appendField(out, "done", done + "");
        appendField(out, "exported", exported + "");
        appendField(out, "skipped", skipped + "");
        appendField(out, "failed", failed + "");
        appendField(out, "bytes", bytes + "");
        appendField(out, "written", written + "");
        appendField(out, "splitBytes", splitBytes + "");
        appendField(out, "created", createdTime + "");
        appendField(out, "finished", finishedTime + "");
        appendField(out, "hidden", hidden ? "1" : "0");
        for (final ExportPart part : parts) {
            // A part value is escaped twice: its two text fields here, then the whole joined line
            // again by appendField. parse removes the outer layer and ExportPart.parse removes the
            // inner one. The ten fields appear in the order ExportPart.parse reads them, with
            // finished written as 1 or 0.
            appendField(out, "part", WebResponses.escapeField(part.fileName)
                    + "|" + WebResponses.escapeField(part.uri)
                    + "|" + part.index
                    + "|" + part.doneAtStart
                    + "|" + part.exportedAtStart
                    + "|" + part.skippedAtStart
                    + "|" + part.failedAtStart
                    + "|" + part.bytesAtStart
                    + "|" + part.writtenAtStart
                    + "|" + (part.finished ? 1 : 0));
        }
        return out.toString();
    }

    /**
     * Only the value is escaped; the key is written as given, so a key containing '=' or '\n'
     * would not split back correctly in parse.
     */
    public static void appendField(final StringBuilder builder, final String key,
            final String value) {
        builder.append(key).append('=').append(WebResponses.escapeField(value)).append('\n');
    }

}
