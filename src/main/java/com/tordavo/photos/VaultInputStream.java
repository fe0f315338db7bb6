/*
 * Adapts VaultReader to InputStream, reading plaintext from start up to end by calling readRange
 * at the current position and advancing by what came back; closing the stream closes the reader.
 */
package com.tordavo.photos;

import java.io.IOException;
import java.io.InputStream;

/** Streams the plaintext range [start, end) of a VaultReader. */
public final class VaultInputStream extends InputStream {
	public final VaultReader vault;
	public final long limit;
	public long position;

	public VaultInputStream(VaultReader vault, long start, long end) {
		this.vault = vault;
		this.limit = end;
		this.position = start;
	}

	@Override public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
	}

	@Override public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) return 0;
		if (position >= limit) return -1;
		// With start 10, end 15 and an 8-byte request, only 5 bytes are asked for.
		int want = (int) Math.min(length, limit - position);
		byte[] data = vault.readRange(position, want);
		if (data.length == 0) return -1;
		System.arraycopy(data, 0, buffer, offset, data.length);
		position += data.length;
		return data.length;
	}

	@Override public void close() throws IOException { vault.close(); }
}
