/*
 * Keeps each recording as a .ts video plus a .json metadata row with the same id in the app's
 * private recordings directory. Every metadata read, write, listing and delete runs under one
 * static LOCK, so separate instances still take turns. Listing also repairs rows that still say
 * Recording for an id that is no longer active, marking them Interrupted and saving them back.
 */
package tv.firstwave.player;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class RecordingStore {
    /**
     * Static so the lock covers every instance; Java monitors are reentrant, so list can call read
     * and save while already holding it.
     */
    static final Object LOCK = new Object();
    final File directory;

    RecordingStore(Context context) {
        directory = new File(context.getFilesDir(), "recordings");
        directory.mkdirs();
    }

    File file(String id) {
        // Only exactly 36 lowercase hex digits or hyphens pass, so an id can never contain a slash
        // or dot; anything else throws.
        if (!id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid recording");
        return new File(directory, id + ".ts");
    }

    File metadata(String id) {
        // Called only for its check, so metadata paths follow the same id rule as video paths.
        file(id);
        return new File(directory, id + ".json");
    }

    void save(JSONObject row) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(metadata(row.getString("id")));
            FileOutputStream output = file.startWrite();
            try {
                output.write(row.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception error) {
                // failWrite discards the partial new file and leaves any earlier metadata in
                // place.
                file.failWrite(output);
                throw error;
            }
        }
    }

    JSONObject read(String id) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(metadata(id));
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        }
    }

    List<JSONObject> list(String owner) throws Exception {
        synchronized (LOCK) {
            List<JSONObject> rows = new ArrayList<>();
            File[] files = directory.listFiles();
            if (files == null) return rows;
            for (File file : files) {
                if (!file.getName().endsWith(".json")) continue;
                try {
                    // A name whose id breaks the pattern makes read throw, and the catch below
                    // skips it along with unreadable or malformed rows.
                    String id = file.getName().replace(".json", "");
                    JSONObject row = read(id);
                    if (!owner.equals(row.optString("owner"))) continue;
                    if (row.optString("status").equals("Recording") && !RecordingService.isActive(id)) {
                        row.put("status", "Interrupted")
                                .put("message", "Recording was interrupted when the app or device stopped.");
                        save(row);
                    }
                    // bytes is refilled on each listing from the video's length; a missing video
                    // gives 0.
                    row.put("bytes", file(id).length());
                    rows.add(row);
                } catch (Exception ignored) {}
            }
            // Newest first by started; rows without it count as 0 and sort last.
            rows.sort((a, b) -> Long.compare(b.optLong("started"), a.optLong("started")));
            return rows;
        }
    }

    void delete(String id) throws Exception {
        synchronized (LOCK) {
            if (RecordingService.isActive(id)) throw new IOException("Stop recording first");
            File video = file(id);
            if (video.exists() && !video.delete()) throw new IOException("Could not delete recording");
            new AtomicFile(metadata(id)).delete();
        }
    }

    static String owner(MainActivity a) {
        try {
            return M3uPlaylist.hash((a.activePlaylistId.isEmpty()
                    ? "managed:" + a.username : "playlist:" + a.activePlaylistId));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
