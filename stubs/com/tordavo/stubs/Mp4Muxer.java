/*
 * Each written sample is copied into the data buffer, and its track records the sample's offset in
 * that buffer, its size, its time and its key flag. stop then writes ftyp, one mdat holding the
 * buffer and a moov whose trak boxes trak builds from those records, with box, full, fullBox and
 * ints laying out the big-endian box bytes. addTrack throws while started and writeSampleData
 * throws unless started, so tracks must be added before start.
 */
package com.tordavo.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's MP4 writer behind MediaMuxer, which Robolectric lacks (its own shadow
 * writes the bare sample bytes): writes an MP4 file (ftyp, mdat, moov with one trak per track and
 * its sample tables: times, sizes, offsets and key frames), which {@link Mp4Extractor} reads. It
 * keeps no codec configuration (no avcC or esds), so the samples are what the app wrote.
 */
@Implements(MediaMuxer.class)
public class Mp4Muxer {
    /** One track: its format and, per sample, offset in mdat, size, time (us) and key flag. */
    public static final class Track {
        public MediaFormat format;
        public List<long[]> samples = new ArrayList<>();
    }

    public FileDescriptor fd;
    public final List<Track> tracks = new ArrayList<>();
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();
    public int rotation;
    public boolean started;

    @Implementation
    protected void __constructor__(FileDescriptor fd, int format) {
        // The format argument is ignored and the output is always MP4, while the platform
        // MediaMuxer also writes other formats such as WebM and rejects an unknown one.
        this.fd = fd;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is not initialized.");
        Track t = new Track();
        t.format = format;
        tracks.add(t);
        return tracks.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // Any value is kept and it may be set after start, unlike the platform MediaMuxer, which
        // throws IllegalArgumentException for anything but 0, 90, 180 or 270 and
        // IllegalStateException once started.
        rotation = degrees;
    }

    @Implementation
    protected void start() {
        if (tracks.isEmpty()) throw new IllegalStateException("Failed to start the muxer");
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buf, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("Can't write, muxer is not started");
        byte[] bytes = new byte[info.size];
        ByteBuffer d = buf.duplicate();
        d.limit(info.offset + info.size).position(info.offset);
        d.get(bytes);
        tracks.get(track).samples.add(new long[] { data.size(), info.size, info.presentationTimeUs,
                info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME });
        data.writeBytes(bytes);
    }

    /** Writes the file; as on the phone, a track without samples makes it fail. */
    @Implementation
    protected void stop() {
        if (!started) throw new IllegalStateException("Can't stop due to wrong state.");
        started = false;
        for (Track t : tracks) if (t.samples.isEmpty()) throw new IllegalStateException("Failed to stop the muxer");
        byte[] ftyp = box("ftyp", "isom".getBytes(), new byte[] { 0, 0, 2, 0 }, "isommp41".getBytes());
        long mdatStart = ftyp.length + 8;
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        long movieMs = 0;
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            long duration = duration(t);
            movieMs = Math.max(movieMs, duration / 1000);
            moov.writeBytes(trak(t, i + 1, duration, mdatStart));
        }
        byte[] mvhd = full("mvhd", ints(0, 0, 1000, (int) movieMs, 0x00010000), new byte[] { 1, 0 }, new byte[10],
                matrix(0), new byte[24], ints(tracks.size() + 1));
        // The descriptor stays open: it is the caller's.
        FileOutputStream out = new FileOutputStream(fd);
        try {
            out.write(ftyp);
            out.write(ints(data.size() + 8));
            out.write("mdat".getBytes());
            data.writeTo(out);
            out.write(box("moov", mvhd, moov.toByteArray()));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }

    @Implementation
    protected void release() {
        started = false;
    }

    /** The time of the last sample plus the step before it (us). */
    public static long duration(Track t) {
        int n = t.samples.size();
        long last = t.samples.get(n - 1)[2];
        return n < 2 ? last : 2 * last - t.samples.get(n - 2)[2];
    }

    public byte[] trak(Track t, int id, long durationUs, long mdatStart) {
        String mime = t.format.getString(MediaFormat.KEY_MIME);
        boolean video = mime.startsWith("video/");
        int w = video ? t.format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        int h = video ? t.format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        byte[] tkhd = fullBox("tkhd", 3, ints(0, 0, id, 0, (int) (durationUs / 1000), 0, 0), new byte[] { 0, 0, 0, 0, (byte) (video ? 0 : 1), 0, 0, 0 },
                matrix(video ? rotation : 0), ints(w << 16, h << 16));
        byte[] mdhd = full("mdhd", ints(0, 0, 1000000, (int) durationUs), new byte[] { 0x55, (byte) 0xc4, 0, 0 });
        byte[] hdlr = full("hdlr", ints(0), (video ? "vide" : "soun").getBytes(), new byte[13]);
        String fourcc = Mp4Extractor.fourcc(mime);
        byte[] entry = video
                ? box(fourcc, new byte[6], new byte[] { 0, 1 }, new byte[16], new byte[] { (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h },
                        ints(0x00480000, 0x00480000, 0), new byte[] { 0, 1 }, new byte[32], new byte[] { 0, 0x18, -1, -1 })
                : box(fourcc, new byte[6], new byte[] { 0, 1 }, new byte[8],
                        new byte[] { 0, (byte) t.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 0, 16, 0, 0, 0, 0 },
                        ints(t.format.getInteger(MediaFormat.KEY_SAMPLE_RATE) << 16));
        ByteArrayOutputStream stts = new ByteArrayOutputStream(), stss = new ByteArrayOutputStream();
        ByteArrayOutputStream stsz = new ByteArrayOutputStream(), stco = new ByteArrayOutputStream();
        int runs = 0, keys = 0, n = t.samples.size();
        long runDelta = -1, runCount = 0;
        for (int i = 0; i < n; i++) {
            long[] s = t.samples.get(i);
            long delta = i + 1 < n ? t.samples.get(i + 1)[2] - s[2] : i > 0 ? s[2] - t.samples.get(i - 1)[2] : 0;
            if (delta != runDelta && runCount > 0) {
                stts.writeBytes(ints((int) runCount, (int) runDelta));
                runs++;
                runCount = 0;
            }
            runDelta = delta;
            runCount++;
            if (s[3] != 0) {
                stss.writeBytes(ints(i + 1));
                keys++;
            }
            stsz.writeBytes(ints((int) s[1]));
            stco.writeBytes(ints((int) (mdatStart + s[0])));
        }
        stts.writeBytes(ints((int) runCount, (int) runDelta));
        byte[] stbl = box("stbl", full("stsd", ints(1), entry), full("stts", ints(runs + 1), stts.toByteArray()),
                video ? full("stss", ints(keys), stss.toByteArray()) : new byte[0], full("stsc", ints(1, 1, 1, 1)),
                full("stsz", ints(0, n), stsz.toByteArray()), full("stco", ints(n), stco.toByteArray()));
        byte[] dinf = box("dinf", full("dref", ints(1), fullBox("url ", 1)));
        byte[] minf = box("minf", video ? full("vmhd", new byte[8]) : full("smhd", new byte[4]), dinf, stbl);
        return box("trak", tkhd, box("mdia", mdhd, hdlr, minf));
    }

    /** The display matrix of a rotation of 0, 90, 180 or 270 degrees. */
    public static byte[] matrix(int degrees) {
        int one = 0x10000, cos = degrees == 0 ? one : degrees == 180 ? -one : 0, sin = degrees == 90 ? one : degrees == 270 ? -one : 0;
        return ints(cos, sin, 0, -sin, cos, 0, 0, 0, 0x40000000);
    }

    public static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    public static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(out);
            int size = 8;
            for (byte[] p : parts) size += p.length;
            d.writeInt(size);
            d.writeBytes(type);
            for (byte[] p : parts) d.write(p);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A full box of version 0 and no flags. */
    public static byte[] full(String type, byte[]... parts) {
        return fullBox(type, 0, parts);
    }

    public static byte[] fullBox(String type, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = ints(flags);
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }
}
