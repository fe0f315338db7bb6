/*
 * Opens an encrypted backup stream and yields its records one at a time. The constructor checks
 * the 8-byte magic and reads a length-prefixed JSON header. It then checks the header's version,
 * KDF name, iteration range and salt, and derives the AES key. readRecord must then be called in
 * order, because each record is authenticated together with its position, held in recordIndex.
 * Once an 'E' record is read, ended is set and later calls return null.
 */
package com.tordavo.photos;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sequential reader for passphrase-encrypted backups.
 */
public final class BackupReader implements AutoCloseable {

    public final BackupHeader header;
    public final SecretKeySpec key;
    public final DataInputStream input;
    /**
     * Counts the records decrypted so far and is also the AAD of the next one, so a skipped or
     * reordered record fails to decrypt.
     */
    public long recordIndex = 0;
    public boolean ended;

    public BackupReader(BufferedInputStream rawStream, String passphrase) throws IOException, InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        input = new DataInputStream(rawStream);
        var magic = new byte[8];
        try {
            input.readFully(magic);
        } catch (EOFException e) {
            throw new BackupException("format", "Not a Photos by Acme backup");
        }
        if (!Arrays.equals(magic, BackupUtil.magic)) throw new BackupException("format", "Not a Photos by Acme backup");
        // Read unsigned, so a value with the top bit set becomes a large positive number and is
        // rejected instead of going negative; the 65536 cap bounds the allocation below.
        long headerLength = input.readInt() & 0xffffffffL;
        if (headerLength <= 0 || headerLength > 65536) throw new BackupException("format", "Backup header is damaged");
        var headerBytes = new byte[(int) headerLength];
        try {
            input.readFully(headerBytes);
        } catch (EOFException e) {
            throw new BackupException("truncated", "Backup file is incomplete");
        }
        var json = new String(headerBytes, StandardCharsets.UTF_8);
        var parsed = new BackupHeader();
        parsed.version = (int) BackupUtil.jsonLong(json, "v", -1);
        parsed.kdf = BackupUtil.jsonString(json, "kdf");
        parsed.iterations = (int) BackupUtil.jsonLong(json, "iter", -1);
        var saltText = BackupUtil.jsonString(json, "salt");
        parsed.count = (int) BackupUtil.jsonLong(json, "count", -1);
        BackupUtil.jsonLong(json, "created", 0);
        if (parsed.version != 1) throw new BackupException("format", "This backup was made by a newer version of the app");
        // Iteration counts outside 1000..10000000 are refused, so the key derivation cost named by
        // a header stays within that range.
        if (!"PBKDF2-SHA256".equals(parsed.kdf) || saltText == null || parsed.iterations < 1000 || parsed.iterations > 10000000) throw new BackupException("format", "Backup header is damaged");
        byte[] salt;
        try {
            salt = Base64Codec.decode(saltText);
        } catch (IllegalArgumentException e) {
            throw new BackupException("format", "Backup header is damaged");
        }
        if (salt.length < 8) throw new BackupException("format", "Backup header is damaged");
        header = parsed;
        // A null passphrase becomes the empty string, so a wrong key shows up later as a
        // decryption failure on record 0 rather than an exception here.
        var secret = passphrase == null ? "" : passphrase;
        key = BackupUtil.deriveAesKey(secret, salt, header.iterations);
    }

    /**
     * Reads one record: a 4-byte unsigned length, then a blob of a 12-byte IV followed by GCM
     * ciphertext with its 16-byte tag. The first plaintext byte is the type and the rest is the
     * payload, and each failure maps to a BackupException code.
     */
    public final BackupRecord readRecord() throws IOException {
        if (ended) return null;
        int recordLength;
        try {
            recordLength = input.readInt();
        } catch (EOFException e) {
            throw new BackupException("truncated", "Backup file is incomplete (it ends before its last record)");
        }
        long length = recordLength & 0xffffffffL;
        // The minimum of 29 is 12 IV bytes plus 16 tag bytes plus one type byte; a bad length on
        // the first record is reported as "format", and on later records as "corrupt".
        if (length < 12 + 16 + 1 || length > 1052701L) {
            throw new BackupException(recordIndex == 0 ? "format" : "corrupt", "Backup file is damaged");
        }
        var blob = new byte[(int) length];
        try {
            input.readFully(blob);
        } catch (EOFException e) {
            throw new BackupException("truncated", "Backup file is incomplete (it ends before its last record)");
        }
        byte[] plain;
        try {
            var cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, 12));
            // The AAD is the index as decimal ASCII text, for example "0" for the first record,
            // matching what BackupWriter.writeRecord authenticates.
            cipher.updateAAD(Long.toString(recordIndex).getBytes(StandardCharsets.US_ASCII));
            plain = cipher.doFinal(blob, 12, blob.length - 12);
        } catch (GeneralSecurityException e) {
            // Record 0 is the first data decrypted with the derived key, so a failure there is
            // reported as a wrong passphrase; a failure on a later record comes after the key has
            // already worked, so it is reported as damage.
            if (recordIndex == 0) throw new BackupException("password", "Wrong passphrase");
            throw new BackupException("corrupt", "Backup file is damaged (record " + recordIndex + ")");
        }
        if (plain.length < 1) throw new BackupException("corrupt", "Backup file is damaged");
        char type = (char) plain[0];
        var payload = Arrays.copyOfRange(plain, 1, plain.length);
        // The combined plaintext is zeroed once the payload is copied out; the payload copy
        // returned in the BackupRecord is not cleared here.
        Arrays.fill(plain, (byte) 0);
        if (type != 'M' && type != 'D' && type != 'E') throw new BackupException("corrupt", "Backup file is damaged (unknown record)");
        // Advanced only after the type check passes, so a rejected record leaves the index
        // unchanged.
        recordIndex++;
        var record = new BackupRecord(type, payload);
        // The 'E' record itself is still returned to the caller; only later calls return null.
        if (type == 'E') ended = true;
        return record;
    }

    @Override
    public final void close() throws IOException {
        input.close();
    }
}
