/*
 * Opens a content URI once as a read-only file descriptor and serves byte ranges from it, with the
 * total size taken from the descriptor's stat size or, when that is negative, from the channel.
 * Reads use positional channel reads; if one throws, the range is read again from a new input
 * stream skipped to the start. close releases the stream and then the descriptor, ignoring errors
 * from either.
 */
package com.tordavo.photos;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/** Reads a content:// source by byte range through a positional channel, falling back to a fresh stream skipped to the offset. */
public final class UriByteSource implements RangeReader, Closeable {
	public final ContentResolver resolver;
	public final Uri uri;
	public final android.os.ParcelFileDescriptor descriptor;
	public final java.io.FileInputStream stream;
	public final FileChannel channel;
	public final long length;

	public UriByteSource(ContentResolver resolver, Uri uri) throws IOException {
		this.resolver = resolver;
		this.uri = uri;
		descriptor = resolver.openFileDescriptor(uri, "r");
		if (descriptor == null) throw new IOException("cannot open");
		stream = new java.io.FileInputStream(descriptor.getFileDescriptor());
		channel = stream.getChannel();
		long statSize = descriptor.getStatSize();
		length = statSize >= 0 ? statSize : channel.size();
	}

	@Override public long size() { return length; }

	@Override public byte[] readBytes(long start, int count) throws IOException {
		// Clamps to the bytes left before length, so a start at or past the end yields an empty
		// array.
		int want = (int) Math.max(0, Math.min(count, length - start));
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(want);
		try {
			// Positional reads leave the channel's own position untouched; the loop ends when the
			// buffer is full or read reports end of stream.
			while (buffer.hasRemaining() && channel.read(buffer, buffer.position() + start) >= 0) {
			}
			byte[] out = new byte[buffer.position()];
			((java.nio.Buffer) buffer).flip();
			buffer.get(out);
			return out;
		} catch (IOException channelFailure) {
			try (InputStream rangeStream = resolver.openInputStream(uri)) {
				if (rangeStream == null) throw channelFailure;
				WebResponses.skipFully(rangeStream, start);
				byte[] temp = new byte[want];
				int n = 0;
				while (n < want) {
					int r = rangeStream.read(temp, n, want - n);
					if (r < 0) break;
					n += r;
				}
				// A stream that ends early gives a shorter array instead of an error.
				return n == want ? temp : java.util.Arrays.copyOf(temp, n);
			}
		}
	}

	@Override public void close() {
		try { stream.close(); } catch (IOException ignored) {}
		try { descriptor.close(); } catch (IOException ignored) {}
	}

}
