package com.tordavo.photos;

import java.io.IOException;
import java.io.InputStream;

/** Opens a stream over a byte range of a source. */
public interface RangeSource {
    /**
     * Returns a stream over the bytes from offset up to end, which is exclusive.
     */
    InputStream openRange(long offset, long end) throws IOException;
}
