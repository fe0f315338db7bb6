/*
 * Mutable holder pairing a file with its MIME type and a GPS flag.
 */
package com.tordavo.photos;

import java.io.File;

public final class PendingFile {
    public File file;
    public String mimeType;
    public boolean hadGps;
}
