package com.tordavo.photos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects a Motion Photo and locates its video payload (offset/size), without buffering it. */
public abstract class MotionParser {

    public static final byte[] XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\u0000".getBytes(
            StandardCharsets.ISO_8859_1);
    public static final byte[] SEF_MARKER = new byte[]{'S', 'E', 'F', 'H'};

    public static MotionInfo detect(RangeReader source) {
        final MotionInfo none = MotionInfo.NOT_MOTION;
        try {
            final long length = source.size();
            if (length < 64) {
                return none;
            }
            final byte[] header = source.readBytes(0, (int) Math.min(128 * 1024L, length));
            if (header.length < 4 || (header[0] & 255) != 0xFF || (header[1] & 255) != 0xD8) {
                return none;
            }

            String xml = null;
            int position = 2;
            while (position + 4 <= header.length && (header[position] & 255) == 0xFF) {
                final int markerType = header[position + 1] & 255;
                if (markerType == 0xFF) {
                    position++;
                    continue;
                }
                if (markerType == 0xD8
                        || (markerType >= 0xD0 && markerType <= 0xD7)
                        || markerType == 0x01) {
                    position += 2;
                    continue;
                }
                if (markerType == 0xDA || markerType == 0xD9) {
                    break;
                }
                final int segmentLength = ((header[position + 2] & 255) << 8)
                        | (header[position + 3] & 255);
                if (segmentLength < 2) {
                    break;
                }
                final int segmentEnd = position + 2 + segmentLength;
                if (markerType == 0xE1 && segmentEnd <= header.length
                        && segmentLength - 2 > XMP_NAMESPACE.length
                        && matchesAt(position + 4, header, XMP_NAMESPACE)) {
                    xml = new String(header, position + 4 + XMP_NAMESPACE.length,
                            segmentEnd - position - 4 - XMP_NAMESPACE.length,
                            StandardCharsets.UTF_8);
                    break;
                }
                position = segmentEnd;
            }

            if (xml != null) {
                final long[] item = findContainerItems(xml, length);
                if (item != null && isFtypBoxAt(source, item[0], item[1], length)) {
                    return new MotionInfo(true, item[0], item[1], length,
                            item[2] == 1 ? "container" : "microvideo");
                }
            }
            final long[] samsung = findSamsungMotionData(source, length);
            if (samsung != null && isFtypBoxAt(source, samsung[0], samsung[1], length)) {
                return new MotionInfo(true, samsung[0], samsung[1], length, "samsung");
            }
            return none;
        } catch (Throwable ignored) {
            return none;
        }
    }

    public static final Pattern ITEM_PATTERN =
            Pattern.compile("<(?:[A-Za-z0-9]+:)?Item\\b([^>]*?)(/?)>", Pattern.DOTALL);

    public static long[] findContainerItems(String xml, long length) {
        final Matcher items = ITEM_PATTERN.matcher(xml);
        final List<long[]> sizes = new ArrayList<>();
        final List<Boolean> isVideoItem = new ArrayList<>();
        while (items.find()) {
            final String attrs = items.group(1);
            final String semantic = findXmlAttribute(attrs, "Semantic");
            final String mime = findXmlAttribute(attrs, "Mime");
            final String lengthAttr = findXmlAttribute(attrs, "Length");
            long itemLength = 0;
            if (lengthAttr != null) {
                try {
                    itemLength = Long.parseLong(lengthAttr.trim());
                } catch (final NumberFormatException ignored) {
                }
            }
            final String paddingAttr = findXmlAttribute(attrs, "Padding");
            long itemPadding = 0;
            if (paddingAttr != null) {
                try {
                    itemPadding = Long.parseLong(paddingAttr.trim());
                } catch (final NumberFormatException ignored) {
                }
            }
            if (semantic == null && mime == null) {
                continue;
            }
            sizes.add(new long[]{Math.max(0, itemLength), Math.max(0, itemPadding)});
            isVideoItem.add("MotionPhoto".equalsIgnoreCase(semantic)
                    || (mime != null && mime.toLowerCase().startsWith("video/")));
        }
        final int videoIndex = isVideoItem.lastIndexOf(true);
        if (videoIndex > 0) {
            long trailing = 0;
            for (int i = sizes.size() - 1; i >= videoIndex; i--) {
                trailing += sizes.get(i)[1] + sizes.get(i)[0];
            }
            final long videoSize = sizes.get(videoIndex)[0];
            if (videoSize > 0 && length - trailing > 0) {
                return new long[]{length - trailing, videoSize, 1};
            }
        }
        String mva = null;
        final Matcher microAttr = Pattern.compile(
                "(?:[A-Za-z0-9]+:)?MicroVideoOffset\\s*=\\s*[\"']([^\"']*)[\"']").matcher(xml);
        if (microAttr.find()) {
            mva = microAttr.group(1).trim();
        } else {
            final Matcher microElem = Pattern.compile(
                    "<(?:[A-Za-z0-9]+:)?MicroVideoOffset>\\s*([^<]*?)\\s*</").matcher(xml);
            if (microElem.find()) {
                mva = microElem.group(1);
            }
        }
        long offset = 0;
        if (mva != null) {
            try {
                offset = Long.parseLong(mva.trim());
            } catch (final NumberFormatException ignored) {
            }
        }
        if (offset > 0 && offset < length) {
            return new long[]{length - offset, offset, 2};
        }
        return null;
    }

    public static String findXmlAttribute(String attrs, String name) {
        final Matcher match = Pattern.compile(
                "(?:^|\\s)(?:[A-Za-z0-9]+:)?" + name
                        + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(attrs);
        return match.find() ? match.group(1).trim() : null;
    }

    public static long readLittleEndianUint32(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFFL)
                | ((buffer[offset + 1] & 0xFFL) << 8)
                | ((buffer[offset + 2] & 0xFFL) << 16)
                | ((buffer[offset + 3] & 0xFFL) << 24);
    }

    /** Locates Samsung's MotionPhoto_Data box: {@code { videoOffset, videoSize }}, else null. */
    public static long[] findSamsungMotionData(RangeReader source, long length) throws IOException {
        final int window = (int) Math.min(65536, length);
        final long windowStart = length - window;
        final byte[] tail = source.readBytes(windowStart, window);
        if (tail.length != window) {
            return null;
        }
        final byte[] sef = SEF_MARKER;

        if (window >= 8
                && tail[window - 4] == 'S' && tail[window - 3] == 'E'
                && tail[window - 2] == 'F' && tail[window - 1] == 'T') {
            final long sefLen = readLittleEndianUint32(tail, window - 8);
            final long sefOff = length - 8 - sefLen;
            if (sefLen >= 12 && sefOff > 0) {
                byte[] sefBytes;
                if (sefOff >= windowStart) {
                    final int localStart = (int) (sefOff - windowStart);
                    sefBytes = Arrays.copyOfRange(tail,
                            localStart, (int) (localStart + sefLen));
                } else {
                    sefBytes = source.readBytes(sefOff, (int) Math.min(sefLen, 1048576L));
                }
                if (sefBytes.length >= 12 && matchesAt(0, sefBytes, sef)) {
                    final long count = readLittleEndianUint32(sefBytes, 8);
                    for (int i = 0; i < count; i++) {
                        if (i * 12 + 24 > sefBytes.length) {
                            break;
                        }
                        final long dataOff = readLittleEndianUint32(sefBytes, i * 12 + 16);
                        final long dataLen = readLittleEndianUint32(sefBytes, i * 12 + 20);
                        final long absoluteDataOffset = sefOff - dataOff;
                        if (dataOff <= 0 || absoluteDataOffset < 0 || dataLen < 8
                                || absoluteDataOffset + dataLen > sefOff) {
                            continue;
                        }
                        final byte[] itemHead = source.readBytes(absoluteDataOffset, 72);
                        if (itemHead.length < 8) {
                            continue;
                        }
                        final long idLen = readLittleEndianUint32(itemHead, 4);
                        if (idLen == 16 && 8 + idLen <= itemHead.length) {
                            final String id = new String(itemHead, 8, (int) idLen,
                                    StandardCharsets.ISO_8859_1);
                            if ("MotionPhoto_Data".equals(id)) {
                                final long videoOffset = absoluteDataOffset + 8 + idLen;
                                final long videoSize = dataLen - 8 - idLen;
                                if (videoSize > 0) {
                                    return new long[]{videoOffset, videoSize};
                                }
                            }
                        }
                    }
                }
            }
        }

        final byte[] idBytes = "MotionPhoto_Data".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = window - idBytes.length - 12; i >= 0; i--) {
            if (tail[i] != 'M' || !matchesAt(i, tail, idBytes)) {
                continue;
            }
            final long videoOffset = windowStart + i + idBytes.length;
            int sefAt = -1;
            for (int k = window - sef.length; k >= 0; k--) {
                if (matchesAt(k, tail, sef)) {
                    sefAt = k;
                    break;
                }
            }
            final long videoEnd = (sefAt > i) ? windowStart + sefAt : length;
            return new long[]{videoOffset, videoEnd - videoOffset};
        }
        return null;
    }

    public static boolean matchesAt(int offset, byte[] buffer, byte[] pattern) {
        if (offset + pattern.length > buffer.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (buffer[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /** True if {@code [offset, offset+size)} is a plausible ISO-BMFF ('ftyp') box in range. */
    public static boolean isFtypBoxAt(RangeReader source, long offset, long size, long length)
            throws IOException {
        if (offset <= 2 || size < 16 || offset + size > length) {
            return false;
        }
        final byte[] head = source.readBytes(offset, 12);
        if (head.length < 12) {
            return false;
        }
        final long boxSize = ((head[0] & 0xFFL) << 24) | ((head[1] & 0xFFL) << 16)
                | ((head[2] & 0xFFL) << 8) | (head[3] & 0xFFL);
        return head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p'
                && boxSize >= 8 && boxSize <= size;
    }
}
