/*
 * Caches JSON objects on disk under files/provider-cache, with one file per scope and kind; the
 * scope is "demo" or host:username. File names are the SHA-256 hex of "scope:kind", with an epg-
 * or prepared- prefix kept in plain text, so clearEpg and trimPreparedPages can find whole groups
 * by name. Reads and writes go through AtomicFile and StreamingJson, and the file's modification
 * time serves as the save time. Every failure becomes a null result or is ignored, so a missing or
 * broken file acts as a cache miss.
 */
package tv.firstwave.player;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

final class ProviderCache {
    final MainActivity activity;

    ProviderCache(MainActivity activity) {
        this.activity = activity;
    }

    String scope() {
        return activity.demo ? "demo" : activity.host + ":" + activity.username;
    }

    File file(String kind) throws Exception {
        return file(scope(), kind);
    }

    File file(String scope, String kind) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String name = scope + ":" + kind;
        StringBuilder hex = new StringBuilder();
        for (byte part : digest.digest(name.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", part));
        File directory = new File(activity.getFilesDir(), "provider-cache");
        directory.mkdirs();
        // For example, kind "epg-7" gives "epg-" plus 64 hex digits plus ".json", while
        // "prepared-page:x" gives the "prepared-" prefix.
        String prefix = kind.startsWith("epg-") ? "epg-" : kind.startsWith("prepared-page:") ? "prepared-" : "";
        return new File(directory, prefix + hex + ".json");
    }

    static final class Entry {
        final JSONObject value;
        final long savedAt;

        Entry(JSONObject value, long savedAt) {
            this.value = value;
            this.savedAt = savedAt;
        }
    }

    /**
     * Age is checked against the modification time before parsing, so stale files are never
     * parsed. With maxAge 60000, a file saved 61 seconds ago returns null. The parse is given a
     * 32,000,000 limit, and a top-level value that is not an object also returns null.
     */
    Entry readEntry(String scope, String kind, long maxAge) {
        try {
            File source = file(scope, kind);
            AtomicFile atomic = new AtomicFile(source);
            try (InputStream input = atomic.openRead()) {
                long savedAt = source.lastModified();
                if (System.currentTimeMillis() - savedAt > maxAge) return null;
                Object parsed = StreamingJson.read(input, 32_000_000L);
                return parsed instanceof JSONObject ? new Entry((JSONObject) parsed, savedAt) : null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    JSONObject read(String kind, long maxAge) {
        Entry entry = readEntry(scope(), kind, maxAge);
        return entry != null ? entry.value : null;
    }

    void write(String kind, JSONObject value) {
        write(scope(), kind, value);
    }

    /**
     * On a failed write, failWrite discards the partial output and the previous file stays
     * readable; other errors are swallowed.
     */
    void write(String scope, String kind, JSONObject value) {
        try {
            File destination = file(scope, kind);
            AtomicFile atomic = new AtomicFile(destination);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                StreamingJson.write(output, value);
                atomic.finishWrite(output);
            } catch (Exception failed) {
                if (output != null) atomic.failWrite(output);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sorts newest first and adds up sizes while walking. A file is deleted once its index reaches
     * 60 or the running total passes 16,000,000 bytes. The total includes deleted files, so once
     * passed, every older file goes too. For example, with 10 MB then 7 MB, the second and all
     * older files are deleted.
     */
    synchronized void trimPreparedPages() {
        File[] files = new File(activity.getFilesDir(), "provider-cache")
                .listFiles((directory, name) -> name.startsWith("prepared-") && name.endsWith(".json"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long retained = 0L;
        for (int index = 0; index < files.length; index++) {
            retained += files[index].length();
            if (index >= 60 || retained > 16_000_000L) new AtomicFile(files[index]).delete();
        }
    }

    void clearEpg() {
        File directory = new File(activity.getFilesDir(), "provider-cache");
        File[] files = directory.listFiles();
        if (files == null) return;
        // Removes epg- files of every scope, not just the current account.
        for (File file : files) if (file.getName().startsWith("epg-")) file.delete();
    }

    void clear(String kind) {
        try {
            // Deletes only the current scope's file for this kind.
            new AtomicFile(file(kind)).delete();
        } catch (Exception ignored) {
        }
    }
}
