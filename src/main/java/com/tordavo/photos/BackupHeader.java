package com.tordavo.photos;

/** Tracks backup header state. */
public final class BackupHeader {

    /**
     * BackupReader fills these; missing numeric fields read as -1.
     */
    public int version;
    public int iterations;
    public int count;
    public String kdf;
}
