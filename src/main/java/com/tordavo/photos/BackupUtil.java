package com.tordavo.photos;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/** Helpers for the backup file format: key derivation, a small regex-based JSON field reader and a fixed-width uint32 write. */
public abstract class BackupUtil {

	/** "CRSBAK1\n" — identifies the encrypted-backup file format. */
	public static final byte[] magic = "CRSBAK1\n".getBytes(StandardCharsets.US_ASCII);

	/** Derives an AES key from the PIN with PBKDF2-HMAC-SHA256. */
	public static SecretKeySpec deriveAesKey(String pin, byte[] salt, int pbkdf2Iterations)
			throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
		// The PIN bytes are zeroed in the finally block, so they are wiped even when derivation
		// throws.
		byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
		try {
			return new SecretKeySpec(pbkdf2HmacSha256(pbkdf2Iterations, pinBytes, salt), "AES");
		} finally { Arrays.fill(pinBytes, (byte) 0); }
	}

	/** Reads an integer field out of a flat JSON string without a JSON parser. */
	public static long jsonLong(String json, String key, long fallback) {
		// Pattern.quote makes regex characters in the key match literally. The first match
		// anywhere wins, including inside nested objects. Only the digits are read, so 3.5 yields
		// 3, and a number outside the long range throws NumberFormatException instead of returning
		// the fallback.
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? Long.parseLong(m.group(1)) : fallback;
	}

	/** Reads a string field out of a flat JSON string without a JSON parser. */
	public static String jsonString(String json, String key) {
		// Returns the raw text up to the next double quote, or null when the key is absent or its
		// value is not a string.
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	/** PBKDF2-HMAC-SHA256 producing a single 32-byte block. */
	public static byte[] pbkdf2HmacSha256(int iterations, byte[] password, byte[] salt)
			throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
		Mac hmac = Mac.getInstance("HmacSHA256");
		// SecretKeySpec rejects an empty key. HMAC pads short keys with zeros to its 64-byte
		// block, so 64 zero bytes give the same MAC an empty password would.
		hmac.init(new SecretKeySpec(password.length == 0 ? new byte[64] : password, "HmacSHA256"));
		byte[] out = new byte[32];
		byte[] u = new byte[32];
		byte[] t = new byte[32];
		// A single 32-byte SHA-256 block fills the whole output. The block counter is 1-based and
		// encoded as a big-endian int.
		for (int block = 1; block <= 1; block++) {
			hmac.update(salt);
			hmac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
			hmac.doFinal(u, 0);
			System.arraycopy(u, 0, t, 0, 32);
			// With iterations of 1 or less, the result is the first HMAC output alone.
			for (int iter = 1; iter < iterations; iter++) {
				hmac.update(u);
				hmac.doFinal(u, 0);
				for (int j = 0; j < 32; j++) t[j] ^= u[j];
			}
			int offset = (block - 1) * 32;
			System.arraycopy(t, 0, out, offset, Math.min(32, 32 - offset));
		}
		Arrays.fill(u, (byte) 0);
		Arrays.fill(t, (byte) 0);
		return out;
	}

	/** Writes a big-endian uint32. */
	public static void writeUint32(OutputStream out, long value) throws IOException {
		// Only the low 32 bits are written; for example, 0x100000005 writes 00 00 00 05.
		out.write((int) (value >>> 24) & 0xff);
		out.write((int) (value >>> 16) & 0xff);
		out.write((int) (value >>> 8) & 0xff);
		out.write((int) value & 0xff);
	}
}
