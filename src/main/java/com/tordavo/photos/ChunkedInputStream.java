/*
 * Presents a fixed number of 'D' records from a BackupReader as one InputStream. ensureBuffered
 * pulls the next record only once the current payload is used up, and both read methods serve
 * bytes from that payload. bytesRead tracks the total handed out.
 */
package com.tordavo.photos;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a backup entry's chunks in sequence as one stream, keeping a single chunk
 * in memory rather than concatenating the whole file.
 */
public final class ChunkedInputStream extends InputStream {
    public final BackupReader chunkReader;
    /**
     * Starting empty makes the first read load a chunk.
     */
    public byte[] buffer = new byte[0];
    public int bufferPos;
    /**
     * Records still expected; at zero the stream reports end of data.
     */
    public int chunksLeft;
    public long bytesRead;

    public final boolean ensureBuffered() throws IOException {
        // A loop rather than an if, so a zero-length payload is skipped and the next chunk is
        // loaded.
        while (this.bufferPos >= this.buffer.length) {
            if (this.chunksLeft == 0) {
                return false;
            }
            BackupRecord record = this.chunkReader.readRecord();
            // Running out of records, or meeting a non-'D' record, while chunks are still owed
            // means the file is damaged.
            if (record == null || record.type != 'D') {
                throw new BackupException("corrupt", "Backup file is damaged (missing data)");
            }
            this.buffer = record.payload;
            this.bufferPos = 0;
            this.chunksLeft--;
        }
        return true;
    }

    @Override
    public final int read() throws IOException {
        if (!ensureBuffered()) {
            return -1;
        }
        this.bytesRead++;
        // Masking with 255 maps the signed byte to 0..255, keeping -1 free for end of stream.
        return this.buffer[this.bufferPos++] & 255;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!ensureBuffered()) {
            return -1;
        }
        // A read never crosses a chunk boundary: asking for 100 bytes with 30 left in the chunk
        // returns 30.
        int n = Math.min(len, this.buffer.length - this.bufferPos);
        System.arraycopy(this.buffer, this.bufferPos, b, off, n);
        this.bufferPos += n;
        this.bytesRead += n;
        return n;
    }

    public ChunkedInputStream(BackupReader backupReader, int chunks) {
        this.chunkReader = backupReader;
        this.chunksLeft = chunks;
    }
}
