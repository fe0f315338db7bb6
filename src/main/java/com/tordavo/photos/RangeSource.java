package com.tordavo.photos;

import java.io.IOException;
import java.io.InputStream;

/** Opens a stream over a byte range of a source. */
public interface RangeSource {
    /**
     * Returns a stream over at most size bytes starting at offset.
     */
    InputStream openRange(long offset, long size) throws IOException;
}
