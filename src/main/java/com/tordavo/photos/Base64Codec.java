/*
 * Supplies the standard Base64 alphabet, which BackupWriter uses to encode the salt, and the
 * decoder BackupReader uses to read it back. decode strips whitespace and requires a multiple of
 * four characters. It packs each group of four 6-bit values into up to three bytes and throws
 * IllegalArgumentException on any other character.
 */
package com.tordavo.photos;

import java.io.ByteArrayOutputStream;

/** Base64 alphabet and decoder. */
public abstract class Base64Codec {

    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static byte[] decode(String encoded) {
        var clean = encoded.replaceAll("\\s", "");
        if (clean.length() % 4 != 0) throw new IllegalArgumentException("base64");
        var out = new ByteArrayOutputStream();
        for (int j = 0; j < clean.length(); j += 4) {
            int val = 0, pad = 0;
            for (int i = 0; i < 4; i++) {
                char ch = clean.charAt(j + i);
                int v;
                if (ch == '=') { v = 0; pad++; }
                else if (ch >= 'A' && ch <= 'Z') v = ch - 'A';
                else if (ch >= 'a' && ch <= 'z') v = ch - 'a' + 26;
                else if (ch >= '0' && ch <= '9') v = ch - '0' + 52;
                else if (ch == '+') v = 62;
                else if (ch == '/') v = 63;
                else throw new IllegalArgumentException("base64");
                val = (val << 6) | v;
            }
            out.write((val >>> 16) & 0xff);
            // Each '=' drops one trailing byte: "QQ==" packs to 0x410000 and emits only 0x41.
            if (pad < 2) out.write((val >>> 8) & 0xff);
            if (pad < 1) out.write(val & 0xff);
        }
        return out.toByteArray();
    }
}
