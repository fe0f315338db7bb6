/*
 * Writes an encrypted backup in the layout BackupReader expects. The constructor writes the magic,
 * a 4-byte length and a JSON header that carries a fresh 16-byte salt and 200000 PBKDF2
 * iterations, then derives the AES key. writeItem writes one 'M' record with the item's metadata,
 * followed by 'D' records of at most 1048576 bytes each. close appends the 'E' record. recordIndex
 * and bytesWritten are shared by every record, so calls must be made in sequence.
 */
package com.tordavo.photos;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sequential writer. Usage: writeItem(...) per item, then close().
 */
public final class BackupWriter implements AutoCloseable {

    public final OutputStream output;
    public final SecretKeySpec key;
    /**
     * Index of the next record, used as its AAD; it advances in step with the count that the
     * reader keeps.
     */
    public long recordIndex = 0;
    /**
     * Running total of bytes emitted, including the file head and each record's 4-byte length
     * prefix.
     */
    public long bytesWritten;
    public int itemCount = 0;

    public BackupWriter(BufferedOutputStream rawStream, String passphrase, int count) throws IOException, InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        long assumedCount = count;
        long createdMillis = System.currentTimeMillis();
        byte[] salt = VaultCrypto.randomBytes(16);
        int iterations = 200000;
        // Base64 of the salt, padded with '='
        var encodedSalt = new StringBuilder((salt.length + 2) / 3 * 4);
        for (int i = 0; i < salt.length; i += 3) {
            int triple = (salt[i] & 0xff) << 16
                    | (i + 1 < salt.length ? (salt[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < salt.length ? salt[i + 2] & 0xff : 0);
            encodedSalt.append(Base64Codec.ALPHABET[triple >>> 18 & 0x3f]);
            encodedSalt.append(Base64Codec.ALPHABET[triple >>> 12 & 0x3f]);
            // For the last group of a 16-byte salt (i = 15) only one byte remains, so both of the
            // final two characters become '=', the padding Base64Codec.decode counts.
            encodedSalt.append(i + 1 < salt.length ? Base64Codec.ALPHABET[triple >>> 6 & 0x3f] : '=');
            encodedSalt.append(i + 2 < salt.length ? Base64Codec.ALPHABET[triple & 0x3f] : '=');
        }
        var sb = new StringBuilder("{\"v\":1,\"kdf\":\"PBKDF2-SHA256\",\"iter\":").append(iterations)
                .append(",\"salt\":\"").append(encodedSalt).append("\"")
                .append(",\"count\":").append(assumedCount)
                .append(",\"created\":").append(createdMillis)
                .append(",\"app\":\"Photos by Acme\"}");
        byte[] headerJson = sb.toString().getBytes(StandardCharsets.UTF_8);

        // The check runs before the output field is set or anything is written, so an empty
        // passphrase leaves the stream untouched.
        if (passphrase == null || passphrase.isEmpty()) throw new IllegalArgumentException("Enter a passphrase");
        output = rawStream;
        key = BackupUtil.deriveAesKey(passphrase, salt, iterations);
        /* file head */
        rawStream.write(BackupUtil.magic);
        BackupUtil.writeUint32(rawStream, headerJson.length);
        rawStream.write(headerJson);
        bytesWritten += BackupUtil.magic.length + 4 + headerJson.length;
    }

    public final void writeItem(String manifestJson, VaultInputStream dataStream, long size) throws IOException {
        var manifestBytes = manifestJson.getBytes(StandardCharsets.UTF_8);
        // A manifest over 4080 UTF-8 bytes is refused before any record is written for the item.
        if (manifestBytes.length > 4080) throw new IOException("metadata too large");
        writeRecord((byte) 'M', manifestBytes, manifestBytes.length);
        itemCount++;
        long remaining = size;
        // The buffer is the item size capped at 1048576 and floored at 1. A zero-length item gets
        // a one-byte buffer, skips the loop and yields only its 'M' record. For example, size
        // 2500000 gives 'D' records of 1048576, 1048576 and 402848 bytes.
        int chunkSize = (int) Math.min(1048576L, Math.max(1, remaining));
        var buffer = new byte[chunkSize];
        while (remaining > 0) {
            int want = (int) Math.min(chunkSize, remaining);
            int pos = 0;
            // Keeps reading until the chunk is full, because a single read may return fewer bytes;
            // a negative result means the stream ended early.
            while (pos < want) {
                int n = dataStream.read(buffer, pos, want - pos);
                if (n < 0) break;
                pos += n;
            }
            if (pos < want) throw new EOFException("item shorter than its size");
            if (pos > 1048576) throw new IOException("chunk too large");
            writeRecord((byte) 'D', buffer, pos);
            remaining -= pos;
        }
    }

    /**
     * Each record is a 4-byte length, a fresh 12-byte IV, then the GCM output for the type byte
     * plus the data, which includes a 16-byte tag. A 10-byte payload therefore gives a length of
     * 12 + 11 + 16 = 39.
     */
    public final void writeRecord(byte type, byte[] data, int length) throws IOException {
        var out = output;
        var pt = new byte[length + 1];
        pt[0] = type;
        System.arraycopy(data, 0, pt, 1, length);
        try {
            // A new random IV for each record keeps IVs distinct under the single key.
            byte[] iv = VaultCrypto.randomBytes(12);
            var cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // Each record is authenticated together with its index.
            cipher.updateAAD(Long.toString(recordIndex).getBytes(StandardCharsets.US_ASCII));
            byte[] ciphertext = cipher.doFinal(pt);
            BackupUtil.writeUint32(out, iv.length + ciphertext.length);
            out.write(iv);
            out.write(ciphertext);
            bytesWritten += 4 + iv.length + ciphertext.length;
            // If anything throws, recordIndex does not advance; the finally block zeroes the
            // plaintext copy in every case.
            recordIndex++;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            java.util.Arrays.fill(pt, (byte) 0);
        }
    }

    @Override
    public final void close() throws IOException {
        // Closing writes the 'E' end record first; without it the reader reports "truncated"
        // after the last record.
        writeRecord((byte) 'E', new byte[0], 0);
        output.close();
    }
}
