/*
 * Parses the CRSV1 header written by VaultCrypto.encryptToFile, keeps the file open, and answers
 * byte-range reads by locating the chunks a range covers and decrypting each with its derived
 * nonce and its index as associated data. The last decrypted chunk is kept in chunkBuffer under
 * chunkIndex, so sequential small reads decrypt each chunk once.
 */
package com.tordavo.photos;

import java.io.IOException;
import java.security.MessageDigest;

/** Random-access reader for a chunked vault file: decrypts only the chunks a requested byte range touches, caching the last one. */
public final class VaultReader implements AutoCloseable, RangeReader {
	public final javax.crypto.SecretKey key;
	public final java.io.RandomAccessFile file;
	public final int chunkSize;
	public final byte[] nonce;
	public final long length;

	/**
	 * -1 means no chunk is cached yet; both fields change only after a successful decrypt.
	 */
	public long chunkIndex = -1;
	public byte[] chunkBuffer;

	public VaultReader(javax.crypto.spec.SecretKeySpec key, java.io.File vaultFile) throws IOException {
		this.key = key;
		this.file = new java.io.RandomAccessFile(vaultFile, "r");
		try {
			byte[] magic = new byte[5];
			file.readFully(magic);
			if (!MessageDigest.isEqual(magic, VaultCrypto.magic)) throw new IOException("bad vault file");
			this.chunkSize = file.readInt();
			this.nonce = new byte[12];
			file.readFully(nonce);
			this.length = file.readLong();
		} catch (IOException e) {
			// No reader reaches the caller, so the file is closed here.
			file.close();
			throw e;
		}
	}

	/** Plaintext bytes [offset, offset+count) (clamped to the file's length). */
	public byte[] readRange(long offset, int count) throws IOException {
		// Clamped to what remains before length, so an offset at or beyond length returns an empty
		// array.
		int want = (int) Math.max(0, Math.min(count, length - offset));
		byte[] out = new byte[want];
		int filled = 0;
		while (filled < want) {
			long position = offset + filled;
			// With chunk size 262144, offset 300000 falls in chunk 1 at in-chunk offset 37856; a
			// range crossing a boundary loops into the next chunk.
			long chunk = position / chunkSize;
			int inChunk = (int) (position % chunkSize);
			byte[] plain = chunkBuffer;
			if (chunk != chunkIndex) {
				long chunkStart = chunk * chunkSize;
				if (chunkStart >= length) plain = new byte[0];
				else {
					// Only the final chunk can be shorter than chunkSize; each stored chunk is its
					// plaintext plus a 16-byte GCM tag.
					int dataLength = (int) Math.min(chunkSize, length - chunkStart);
					byte[] cipherChunk = new byte[dataLength + 16];
					// header: 5-byte magic, chunk size, 12-byte nonce, plaintext length
					file.seek(5 + 4 + 12 + 8 + chunk * (chunkSize + 16L));
					// The seek above puts chunk 2 at 29 + 2 × 262160 = 524349 when chunkSize is
					// 262144.
					file.readFully(cipherChunk);
					try {
						javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
						cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, VaultCrypto.chunkNonce(nonce, chunk)));
						cipher.updateAAD(java.nio.ByteBuffer.allocate(8).putLong(chunk).array());
						plain = cipher.doFinal(cipherChunk);
						chunkBuffer = plain;
						chunkIndex = chunk;
					} catch (java.security.GeneralSecurityException generalSecurityException) {
						// A tag mismatch surfaces as an IOException and leaves the previous cache
						// intact.
						throw new IOException("decrypt failed (wrong key or tampered)", generalSecurityException);
					}
				}
			}
			int n = Math.min(plain.length - inChunk, want - filled);
			if (n <= 0) break;
			System.arraycopy(plain, inChunk, out, filled, n);
			filled += n;
		}
		return out;
	}

	/** The whole plaintext. */
	public byte[] readAll() throws IOException {
		// The whole plaintext must fit in one Java array.
		if (length > Integer.MAX_VALUE) throw new IOException("too big");
		return readRange(0, (int) length);
	}

	@Override public long size() { return length; }

	@Override public byte[] readBytes(long offset, int count) throws IOException { return readRange(offset, count); }

	@Override public void close() throws IOException { file.close(); }
}
