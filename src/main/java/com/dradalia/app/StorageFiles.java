/*
 * Static file helpers: a SHA-256 hex key derived from a string, size-limited reading and parsing
 * of JSON, and writing JSON through a synced temporary file that is then renamed over the target.
 */
package com.dradalia.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

final class StorageFiles {
    static String key(String value) {
        try {
            // Produces 64 lowercase hex characters. Any failure is rethrown unchecked, so callers
            // need not handle it.
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // Masking after the shift removes sign extension. For example, byte 0xAB is -85, which
            // shifts to -6, and & 0xf then gives 10, written as a.
            builder.append(Character.forDigit(b >> 4 & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    static JSONObject readJson(File file, int maxBytes) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            return new JSONObject(new String(read(input, maxBytes), "UTF-8"));
        }
    }

    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The check runs before writing, so input of exactly maxBytes is accepted and one byte
            // more fails with IOException.
            if (output.size() + count > maxBytes) throw new IOException("Response is too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static void writeJson(File file, JSONObject value) throws IOException {
        File directory = file.getParentFile();
        // Fails early if the parent directory is missing and cannot be created.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create directory");
        // Write to a temporary file first so the target is replaced atomically
        File temporary = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(value.toString().getBytes("UTF-8"));
                // sync forces the bytes to the device before the rename exposes them under the
                // target name.
                output.getFD().sync();
            }
            if (!temporary.renameTo(file)) throw new IOException("Cannot replace file");
        } finally {
            // Removes a leftover temporary file when writing or renaming fails; after a successful
            // rename that path no longer exists.
            temporary.delete();
        }
    }
}
