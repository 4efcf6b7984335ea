/*
 * Holds static helpers that hash text to MD5 hex and read a whole stream into a UTF-8 string.
 */
package br.com.telbetix.leitor_manga.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {

    /**
     * The MD5 digest of the text's UTF-8 bytes, in lower-case hex (32 characters).
     */
    public static String MD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a byte gives two hex digits even for a negative byte (-1 becomes ff) and
                // pads small ones (10 becomes 0a), so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this unchecked wrap is not expected to
            // fire.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even when a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
