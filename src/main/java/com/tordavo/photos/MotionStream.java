/*
 * Wraps a stream so that at most max bytes come out of it. remaining counts down on every read and
 * skip, and once it reaches zero, reads return -1 even if the wrapped stream has more.
 */
package com.tordavo.photos;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Caps the number of bytes that can be read from the underlying stream. */
public final class MotionStream extends FilterInputStream {
        /**
         * A zero or negative max makes the stream look empty from the first call.
         */
        public long remaining;

        public MotionStream(final InputStream in, final long max) {
            super(in);
            remaining = max;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            final int value = super.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length)
                throws IOException {
            // A zero-length request returns 0 before the end check, as InputStream requires.
            if (length == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            // With remaining 10 and length 4096, only 10 bytes are requested. The min never
            // exceeds length, so the int cast keeps its value.
            final int read = super.read(buffer, offset, (int) Math.min(length, remaining));
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        @Override
        public long skip(final long n) throws IOException {
            // A skip is capped and counted like a read.
            if (remaining <= 0) {
                return 0;
            }
            final long skipped = super.skip(Math.min(n, remaining));
            if (skipped > 0) {
                remaining -= skipped;
            }
            return skipped;
        }
    }
