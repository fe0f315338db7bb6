/*
 * Holds one record's type character and its payload bytes, as produced by BackupReader.readRecord.
 */
package com.tordavo.photos;

/** One decrypted record. */
public final class BackupRecord {

    public final char type;
    public final byte[] payload;

    public BackupRecord(char type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }
}
