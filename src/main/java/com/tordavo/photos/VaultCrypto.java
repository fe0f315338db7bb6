/*
 * Writes the CRSV1 chunked format that VaultReader reads, and supplies key derivation, random
 * bytes and one-shot AES-GCM. encryptToFile writes a 29-byte header (magic, chunk size, base
 * nonce, plaintext length), then seals each 262144-byte plaintext chunk separately with a
 * per-chunk nonce and the chunk index as associated data, tying each chunk to its position.
 */
package com.tordavo.photos;

import java.io.IOException;

public abstract class VaultCrypto {

	/** "CRSV1" — magic of the chunked vault file format. */
	public static final byte[] magic = { 'C', 'R', 'S', 'V', '1' };

	public static final java.security.SecureRandom random = new java.security.SecureRandom();

	public static long encryptToFile(javax.crypto.spec.SecretKeySpec key, java.io.InputStream plain, java.io.File file) throws IOException,
			java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
			javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
		byte[] baseNonce = randomBytes(12);
		java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw");
		try {
			// Truncates any earlier content so stale bytes cannot follow the new chunks.
			out.setLength(0);
			out.write(magic);
			out.writeInt(262144);
			out.write(baseNonce);
			// Reserves the 8-byte plaintext length field, overwritten at offset 21 after the last
			// chunk.
			out.writeLong(0L);
			byte[] buffer = new byte[262144];
			long total = 0;
			long index = 0;
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			while (true) {
				int filled = 0;
				// Fills the buffer completely unless input ends, since a short chunk mid-file
				// would break the fixed chunk offsets VaultReader seeks to.
				while (filled < 262144) {
					int read = plain.read(buffer, filled, 262144 - filled);
					if (read < 0) break;
					filled += read;
				}
				// Empty input, or input that is an exact multiple of 262144, ends here with no
				// extra chunk; empty input leaves only the header with length 0.
				if (filled <= 0) break;
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, chunkNonce(baseNonce, index)));
				cipher.updateAAD(java.nio.ByteBuffer.allocate(8).putLong(index).array());
				out.write(cipher.doFinal(buffer, 0, filled));
				total += filled;
				index += 1;
				if (filled < 262144) break;
			}
			// plaintext length field follows the magic, chunk size and nonce
			out.seek(16 + 5);
			out.writeLong(total);
			return total;
		} finally { out.close(); }
	}

	/** The base nonce with its last 4 bytes XORed with the low 32 bits of the chunk index. */
	public static byte[] chunkNonce(byte[] base, long index) {
		// The base array is cloned so it stays unchanged for later chunks; index 1 flips only the
		// lowest bit of byte 11.
		byte[] nonce = base.clone();
		int i = (int) index;
		nonce[8] ^= (byte) (i >>> 24);
		nonce[9] ^= (byte) (i >>> 16);
		nonce[10] ^= (byte) (i >>> 8);
		nonce[11] ^= (byte) i;
		return nonce;
	}

	/** PBKDF2-HMAC-SHA256 (HMAC-SHA1 if unavailable), 120000 iterations, 64-byte output. */
	public static byte[] deriveKey(char[] password, byte[] salt) throws java.security.NoSuchAlgorithmException,
			java.security.spec.InvalidKeySpecException {
		final int PBKDF2_ITERATIONS = 120000;
		final int KEY_SIZE = 64;
		javax.crypto.SecretKeyFactory factory;
		try {
			factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		} catch (java.security.GeneralSecurityException e) {
			factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		}
		// Requests 512 bits of key material, 64 bytes times 8.
		return factory.generateSecret(new javax.crypto.spec.PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_SIZE * 8)).getEncoded();
	}

	public static byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	public static byte[] encrypt(javax.crypto.spec.SecretKeySpec key, byte[] plain) throws
			java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
			javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
		byte[] nonce = randomBytes(12);
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, nonce));
		byte[] combined = cipher.doFinal(plain);
		// Output is the 12-byte nonce followed by ciphertext and 16-byte tag, so it is 28 bytes
		// longer than the input.
		return java.nio.ByteBuffer.allocate(nonce.length + combined.length).put(nonce).put(combined).array();
	}
}
