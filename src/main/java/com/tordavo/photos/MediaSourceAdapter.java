/*
 * Adapts a VaultReader into a MediaDataSource, so media players can read vault content by position
 * without it being copied out first.
 */
package com.tordavo.photos;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * MediaDataSource that reads its bytes from a VaultReader.
 */
public final class MediaSourceAdapter extends MediaDataSource {
    public final VaultReader source;

    @Override
    public final long getSize() {
        return this.source.length;
    }

    @Override
    public final int readAt(long position, byte[] dst, int offset, int length) throws IOException {
        // At or past the end, -1 signals end of data to the media framework.
        if (position >= source.length) {
            return -1;
        }
        byte[] data = source.readRange(position, length);
        // The count returned is however many bytes readRange gave back, which can be fewer than
        // length.
        System.arraycopy(data, 0, dst, offset, data.length);
        return data.length;
    }

    @Override
    public final void close() throws IOException {
        // Closing the adapter closes the underlying reader.
        this.source.close();
    }

    public MediaSourceAdapter(VaultReader reader) {
        this.source = reader;
    }
}
