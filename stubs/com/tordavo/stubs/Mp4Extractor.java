/*
 * setDataSource walks the file's top-level boxes, hands each trak inside moov to track, and keeps
 * one Track for every trak whose handler is video or sound, holding each sample's file offset,
 * size, time in microseconds and key flag; it throws IOException when no such track is found. The
 * reading calls share one cursor per track: current picks the selected track whose next sample
 * time is smallest, the earlier track on a tie, so samples from several selected tracks come out
 * interleaved by time and advance moves only that track on.
 */
package com.tordavo.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's MP4 reader behind MediaExtractor, which Robolectric lacks (its own
 * shadow has neither sample times nor seeking): reads the video and audio tracks of an MP4 file
 * (sample tables: times, sizes, chunk offsets, key frames; rotation from the track matrix) and
 * hands out their samples in time order, as {@link Mp4Muxer} writes them and as phones record
 * them (codec configuration and composition offsets are not read).
 */
@Implements(MediaExtractor.class)
public class Mp4Extractor {
    public static final Map<String, String> MIMES = Map.of("avc1", "video/avc", "hvc1", "video/hevc", "mp4a", "audio/mp4a-latm");

    /** One track: its format and, per sample, file offset, size, time (us) and key flag. */
    public static final class Track {
        public MediaFormat format;
        public long[] offsets, times;
        public int[] sizes;
        public boolean[] sync;
        public boolean selected;
        public int next;
    }

    public FileChannel file;
    public final List<Track> tracks = new ArrayList<>();

    /** The four letters of a sample entry for a type. */
    public static String fourcc(String mime) {
        for (Map.Entry<String, String> e : MIMES.entrySet()) if (e.getValue().equals(mime)) return e.getKey();
        throw new IllegalArgumentException("unsupported mime " + mime);
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        // The descriptor stays open: it is the caller's.
        file = new FileInputStream(fd).getChannel();
        long end = file.size();
        for (long pos = 0; pos + 8 <= end; ) {
            ByteBuffer h = read(pos, 16);
            long size = h.getInt(0) & 0xffffffffL;
            int header = 8;
            if (size == 1) {
                size = h.getLong(8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) break;
            if (type(h, 4).equals("moov")) {
                ByteBuffer moov = read(pos + header, (int) (size - header));
                for (int p = 0; p + 8 <= moov.limit() && moov.getInt(p) >= 8; p += moov.getInt(p)) {
                    if (type(moov, p + 4).equals("trak")) track(moov, new int[] { p + 8, p + moov.getInt(p) });
                }
            }
            pos += size;
        }
        if (tracks.isEmpty()) throw new IOException("Failed to instantiate extractor.");
    }

    public ByteBuffer read(long pos, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining() && file.read(b, pos + b.position()) > 0) { }
        return b.flip();
    }

    public static String type(ByteBuffer b, int at) {
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) c[i] = (char) (b.get(at + i) & 0xff);
        return new String(c);
    }

    /** The content range of the box at path ("mdia/mdhd") within range; null when missing. */
    public static int[] find(ByteBuffer b, int[] range, String path) {
        int[] at = range;
        for (String name : path.split("/")) {
            int[] found = null;
            for (int p = at[0]; found == null && p + 8 <= at[1] && b.getInt(p) >= 8; p += b.getInt(p)) {
                if (type(b, p + 4).equals(name)) found = new int[] { p + 8, p + b.getInt(p) };
            }
            if (found == null) return null;
            at = found;
        }
        return at;
    }

    public void track(ByteBuffer b, int[] trak) {
        int[] hdlr = find(b, trak, "mdia/hdlr");
        String handler = hdlr == null ? "" : type(b, hdlr[0] + 8);
        boolean video = handler.equals("vide");
        if (!video && !handler.equals("soun")) return;
        int[] mdhd = find(b, trak, "mdia/mdhd"), tkhd = find(b, trak, "tkhd");
        long scale = b.getInt(mdhd[0] + (b.get(mdhd[0]) == 1 ? 20 : 12)) & 0xffffffffL;
        int m = tkhd[0] + (b.get(tkhd[0]) == 1 ? 52 : 40);
        int rotation = b.getInt(m) == 0 ? (b.getInt(m + 4) > 0 ? 90 : 270) : b.getInt(m) < 0 ? 180 : 0;
        int[] stbl = find(b, trak, "mdia/minf/stbl");
        int entry = find(b, stbl, "stsd")[0] + 8;
        String fourcc = type(b, entry + 4);
        String mime = MIMES.getOrDefault(fourcc, (video ? "video/" : "audio/") + fourcc.trim());
        Track t = new Track();
        t.format = video ? MediaFormat.createVideoFormat(mime, b.getShort(entry + 32) & 0xffff, b.getShort(entry + 34) & 0xffff)
                : MediaFormat.createAudioFormat(mime, b.getInt(entry + 32) >>> 16, b.getShort(entry + 24));
        if (video && rotation != 0) t.format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        int[] stsz = find(b, stbl, "stsz");
        int n = b.getInt(stsz[0] + 8), fixed = b.getInt(stsz[0] + 4), max = 0;
        t.sizes = new int[n];
        t.offsets = new long[n];
        t.times = new long[n];
        t.sync = new boolean[n];
        for (int i = 0; i < n; i++) max = Math.max(max, t.sizes[i] = fixed != 0 ? fixed : b.getInt(stsz[0] + 12 + 4 * i));
        // Decode times: runs of (count, delta) in the track's time scale.
        int[] stts = find(b, stbl, "stts");
        long dts = 0, delta = 0;
        for (int r = 0, i = 0; r < b.getInt(stts[0] + 4); r++) {
            delta = b.getInt(stts[0] + 12 + 8 * r) & 0xffffffffL;
            for (int k = b.getInt(stts[0] + 8 + 8 * r); k > 0 && i < n; k--, dts += delta) t.times[i++] = dts * 1000000L / scale;
        }
        int[] stss = find(b, stbl, "stss");
        for (int i = 0; i < n; i++) t.sync[i] = stss == null;
        for (int k = 0; stss != null && k < b.getInt(stss[0] + 4); k++) t.sync[b.getInt(stss[0] + 8 + 4 * k) - 1] = true;
        // Chunks: stsc runs of (first chunk, samples per chunk), offsets from stco or co64.
        int[] stco = find(b, stbl, "stco"), co64 = find(b, stbl, "co64"), stsc = find(b, stbl, "stsc");
        int chunks = b.getInt((stco != null ? stco : co64)[0] + 4), runs = b.getInt(stsc[0] + 4);
        for (int r = 0, i = 0; r < runs; r++) {
            int first = b.getInt(stsc[0] + 8 + 12 * r) - 1, per = b.getInt(stsc[0] + 12 + 12 * r);
            int last = r + 1 < runs ? b.getInt(stsc[0] + 20 + 12 * r) - 1 : chunks;
            for (int c = first; c < last; c++) {
                long off = stco != null ? b.getInt(stco[0] + 8 + 4 * c) & 0xffffffffL : b.getLong(co64[0] + 8 + 8 * c);
                for (int k = 0; k < per && i < n; k++, i++) {
                    t.offsets[i] = off;
                    off += t.sizes[i];
                }
            }
        }
        t.format.setLong(MediaFormat.KEY_DURATION, n == 0 ? 0 : t.times[n - 1] + delta * 1000000L / scale);
        t.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max);
        tracks.add(t);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        tracks.get(index).selected = true;
    }

    /** Each selected track goes to its last key frame at or before the time (SEEK_TO_PREVIOUS_SYNC). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode argument is never read, so SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC seek here
        // just as SEEK_TO_PREVIOUS_SYNC does, whereas the platform MediaExtractor honors each
        // mode.
        for (Track t : tracks) {
            if (!t.selected) continue;
            t.next = 0;
            for (int i = 0; i < t.times.length && t.times[i] <= timeUs; i++) if (t.sync[i]) t.next = i;
        }
    }

    /** The selected track whose next sample comes first; null at the end. */
    public Track current() {
        Track first = null;
        for (Track t : tracks) {
            if (t.selected && t.next < t.times.length && (first == null || t.times[t.next] < first.times[first.next])) first = t;
        }
        return first;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buf, int offset) {
        Track t = current();
        if (t == null) return -1;
        int size = t.sizes[t.next];
        buf.clear().position(offset).limit(offset + size);
        try {
            while (buf.hasRemaining() && file.read(buf, t.offsets[t.next] + buf.position() - offset) > 0) { }
        } catch (IOException e) {
            return -1;
        }
        buf.position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        Track t = current();
        return t == null ? -1 : t.times[t.next];
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return tracks.indexOf(current());
    }

    @Implementation
    protected int getSampleFlags() {
        Track t = current();
        return t != null && t.sync[t.next] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        Track t = current();
        if (t == null) return false;
        t.next++;
        return current() != null;
    }

    @Implementation
    protected void release() {
        file = null;
        tracks.clear();
    }
}
