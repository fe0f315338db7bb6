/*
 * Forwards writes to the wrapped stream, adding each one's size to byteCount only after the
 * underlying write returns without throwing.
 */
package com.tordavo.photos;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Counts bytes as they are written. */
public final class CountingOutputStream extends FilterOutputStream {
	public long byteCount;

	public CountingOutputStream(OutputStream output) { super(output); }

	@Override public void write(int oneByte) throws IOException {
		out.write(oneByte);
		byteCount += 1;
	}

	/**
	 * Overridden so an array goes through in one call and is counted once by its length.
	 */
	@Override public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		byteCount += length;
	}
}
