/*
 * Opens input streams for a byte range or a whole export item, from encrypted vault files or
 * content URIs. In openRange, kind 1 reads the vault file named by source, and any other kind
 * treats source as a content Uri. openItem instead treats host and source as two VaultStore
 * objects chosen by the id prefix.
 */
package com.tordavo.photos;

import android.net.Uri;

import app.vault.VaultStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamSource implements RangeSource {
    // 1: host is MainActivity, source a vault file name; otherwise source is a content Uri
    public final int kind;
    public final Object host;
    public final Object source;

    public StreamSource(Object host, Object source, int kind) {
        this.kind = kind;
        this.host = host;
        this.source = source;
    }

    @Override
    public java.io.InputStream openRange(long start, long end) throws java.io.IOException {
        switch (kind) {
            case 1: {
                VaultReader r = ((MainActivity) host).vault.openEncryptedFile((String) source, false);
                return new VaultInputStream(r, start, end);
            }
        }
        FileInputStream in = ((MainActivity) host).getContentResolver()
                .openAssetFileDescriptor((Uri) source, "r").createInputStream();
        try {
            // Skips to start and wraps the stream with length end - start; for example, start 100
            // and end 250 skip 100 bytes and pass 150.
            WebResponses.skipFully(in, start);
        } catch (IOException e) {
            // Closing before rethrowing keeps a failed skip from leaving the descriptor open.
            in.close();
            throw e;
        }
        return new MotionStream(in, end - start);
    }

    public java.io.InputStream openItem(ExportItem r) throws java.io.IOException {
        try {
            String id = r.id;
            // Ids without the v: prefix come from source; prefixed ids are stripped of it and read
            // in full from host's encrypted storage.
            if (!id.startsWith("v:")) return ((VaultStore) source).openInput(id);
            VaultStore store = (VaultStore) host;
            if (!store.isUnlocked()) throw new java.io.IOException("Hidden album locked");
            try {
                VaultReader rdr = store.openEncryptedFile(id.substring(2), false);
                return new VaultInputStream(rdr, 0L, rdr.length);
            } catch (java.io.IOException ioe) {
                throw ioe;
            } catch (Exception e) {
                // Other exceptions become IOExceptions carrying only the message.
                throw new java.io.IOException(e.getMessage());
            }
        } catch (Throwable t) {
            // rethrow never returns, so the original throwable reaches the caller unchanged.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
