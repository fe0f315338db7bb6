/*
 * Serves two roles, chosen by the constructor. The MotionInfo constructor prepares openRange,
 * which streams part of a motion photo either through MotionCache or from the vault's encrypted
 * file. The Uri constructor sets kind 2 and prepares run, which reads a backup record by record
 * with BackupReader. run adds each item whose ExportManager.itemKey is not already in the vault,
 * reports progress through restore events, and returns a JSON summary.
 */
package com.tordavo.photos;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serves byte ranges of a motion photo's video and restores a backup file into the vault. */
public final class MotionCallback implements RangeSource, ThrowingSupplier {
    /**
     * 0 makes openRange read through MotionCache; any other value reads the vault file.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * A MotionInfo or a Uri depending on the constructor; run casts it to Uri and openRange casts
     * it to MotionInfo.
     */
    public final Object source;
    /**
     * Passed to BackupReader in run, and to MotionCache or openEncryptedFile in openRange.
     */
    public final String passphrase;

    public MotionCallback(final MainActivity activity, final String passphrase,
            final MotionInfo info, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.passphrase = passphrase;
        this.source = info;
    }

    public MotionCallback(final MainActivity activity, final Uri backupUri,
            final String passphrase) {
        this.kind = 2;
        this.activity = activity;
        this.source = backupUri;
        this.passphrase = passphrase;
    }

    /**
     * On success returns ok, added and skipped. A BackupException returns its message, its code
     * under "kind" and the counts reached so far. Other exceptions leave run uncaught.
     */
    @Override
    public Object run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            ShortBufferException, JSONException {
        JSONObject out;
        final MainActivity a = activity;
        if (!a.vault.isUnlocked()) {
            out = new JSONObject(MainActivity.errorJson("Unlock Hidden first"));
        } else {
            // Keys of items already in the vault; each newly added key joins this set, so
            // duplicates inside one backup are skipped too.
            final Set<String> seen = new HashSet<>();
            final JSONArray existing = a.vault.snapshotIndex();
            for (int i = 0; i < existing.length(); i++) {
                seen.add(ExportManager.itemKey(existing.getJSONObject(i)));
            }
            final InputStream raw = a.getContentResolver().openInputStream((Uri) source);
            if (raw == null) {
                out = new JSONObject(MainActivity.errorJson("Could not open the file"));
            } else {
                int added = 0;
                int skipped = 0;
                try {
                    // raw is closed too when the reader's constructor refuses the file.
                    try (raw; final BackupReader reader = new BackupReader(
                            new BufferedInputStream(raw, 1024 * 1024), passphrase)) {
                        int done = 0;
                        // The header count feeds only the progress events; the loop ends on the
                        // 'E' record, not on this count.
                        final int total = reader.header.count;
                        a.dispatchEvent("restore", "{\"done\":0,\"total\":" + total + "}");
                        for (;;) {
                            final BackupRecord rec = reader.readRecord();
                            // The stream ran out before the end record.
                            if (rec == null) {
                                throw new BackupException("truncated",
                                        "Backup file is incomplete");
                            }
                            if (rec.type == 'E') {
                                break;
                            }
                            // At this level only metadata records are expected; an item's data
                            // records are read through ChunkedInputStream.
                            if (rec.type != 'M') {
                                throw new BackupException("corrupt",
                                        "Backup file is damaged");
                            }
                            final JSONObject meta = new JSONObject(
                                    new String(rec.payload, StandardCharsets.UTF_8));
                            // "parts" is the number of data chunks after this record; it is
                            // removed before the key is computed and before meta reaches the
                            // vault.
                            final int parts = meta.optInt("parts", 0);
                            meta.remove("parts");
                            // -1 when "sz" is absent, which turns off the size check below.
                            final long declaredSize = meta.optLong("sz", -1);
                            final String key = ExportManager.itemKey(meta);
                            // Every chunk of an item must be consumed in both branches so that the
                            // next readRecord lands on the next metadata record.
                            final ChunkedInputStream chunks = new ChunkedInputStream(
                                    reader, parts);
                            if (seen.contains(key)) {
                                // Already present: skip over the rest of this item's chunks.
                                while (chunks.ensureBuffered()) {
                                    // Discards the buffered chunk, so the next ensureBuffered
                                    // moves to the following chunk until none are left.
                                    chunks.bufferPos = chunks.buffer.length;
                                }
                                skipped++;
                            } else {
                                meta.remove("added");
                                final JSONObject entry = a.vault.addItem(chunks, null, meta);
                                // Leftover chunks, or a byte count different from "sz", mean the
                                // item is incomplete. For example, sz 5000 with 4096 bytes read
                                // removes the new entry and fails the whole restore.
                                if (chunks.chunksLeft != 0
                                        || (declaredSize >= 0
                                        && chunks.bytesRead != declaredSize)) {
                                    a.vault.removeEntry(entry.getString("uuid"));
                                    throw new BackupException("corrupt",
                                            "Backup file is damaged (item size)");
                                }
                                // Any thumbnail failure is ignored; the item still counts as
                                // added.
                                try {
                                    final byte[] thumb = ExportManager.fetchThumbnail(a.vault, entry);
                                    if (thumb != null) {
                                        final String uuid = entry.getString("uuid");
                                        // Encrypts the thumbnail with the session key into the
                                        // entry's tag file while holding the vault lock.
                                        synchronized (a.vault) {
                                            VaultCrypto.encryptToFile(a.vault.sessionKey(),
                                                    new ByteArrayInputStream(thumb),
                                                    a.vault.tagFile(uuid));
                                        }
                                    }
                                } catch (final Throwable ignored) {
                                }
                                seen.add(ExportManager.itemKey(meta));
                                added++;
                            }
                            // Counts skipped and added items alike, so done reaches total when
                            // every item is handled.
                            done++;
                            a.dispatchEvent("restore",
                                    "{\"done\":" + done + ",\"total\":" + total + "}");
                        }
                    }
                    // Reached only after the 'E' record, once try-with-resources has closed the
                    // reader and the raw stream.
                    out = new JSONObject();
                    out.put("ok", true);
                    out.put("added", added);
                    out.put("skipped", skipped);
                } catch (final BackupException e) {
                    out = new JSONObject(MainActivity.errorJson(e.getMessage()));
                    out.put("kind", e.code);
                    out.put("added", added);
                    out.put("skipped", skipped);
                }
            }
        }
        return out;
    }

    /**
     * Kind 0 reads through MotionCache. Any other kind reads the vault's encrypted file,
     * shifted by the MotionInfo start offset.
     */
    @Override
    public InputStream openRange(final long offset, final long end) throws IOException {
        switch (kind) {
            case 0:
                return MotionCache.openMotionStream(activity, passphrase,
                        (MotionInfo) source, offset, end);
            default: {
                // A new reader is opened on every call.
                final VaultReader reader = activity.vault.openEncryptedFile(passphrase, false);
                final long start = ((MotionInfo) source).startOffset;
                // Range offsets are relative to the video start: with a start of 1000, the range 0
                // to 500 reads vault bytes 1000 to 1500.
                return new VaultInputStream(reader, start + offset, start + end);
            }
        }
    }
}
