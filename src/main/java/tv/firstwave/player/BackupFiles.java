/*
 * Stores JSON backups in the shared Downloads folder, finds the newest one and opens it for
 * reading. On Android 10 and later, save and latest go through MediaStore Downloads. On older
 * versions, writeLegacy and findLegacy use one file with a fixed name in the public Downloads
 * directory. The URIs that save and latest return can be passed to open, which picks file or
 * content-resolver access by the URI's scheme.
 */
package tv.firstwave.player;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class BackupFiles {
    /**
     * MIME is the type given to the MediaStore entry; PREFIX starts every backup name and is what
     * latest and findLegacy search for.
     */
    static final String MIME = "application/json", PREFIX = "Sidekick-Player-backup";
    private BackupFiles() {}

    /**
     * Builds a name from PREFIX and the current local time as yyyyMMdd-HHmmss, so each save on
     * Android 10 and later gets its own sortable name; the fixed locale keeps the format
     * independent of the device language.
     */
    static String name() {
        return PREFIX + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
                + ".json";
    }

    static Uri save(Context context, byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // The entry is inserted as pending so it is not shown as finished while bytes are
            // still being written; the flag is cleared only after the write succeeds.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values);
            if (uri == null) throw new IOException("Downloads is unavailable");
            try (OutputStream out = context.getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Downloads is unavailable");
                out.write(bytes);
            } catch (Exception exc) {
                context.getContentResolver().delete(uri, null, null);
                throw exc instanceof IOException ? (IOException) exc : new IOException(exc);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return uri;
        }
        return writeLegacy(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), bytes);
    }

    /**
     * The name here is always PREFIX plus ".json", so each save replaces the previous backup in
     * that directory; open reads the returned file URI through its file branch.
     */
    static Uri writeLegacy(File directory, byte[] bytes) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Downloads is unavailable");
        File file = new File(directory, PREFIX + ".json");
        try (OutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        return Uri.fromFile(file);
    }

    static Uri latest(Context context) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] projection = {MediaStore.Downloads._ID};
            String selection = MediaStore.Downloads.DISPLAY_NAME + " LIKE ?";
            // LIKE with % matches both the timestamped names from save and the fixed legacy name;
            // sorting by DATE_MODIFIED descending puts the newest first.
            String[] args = {PREFIX + "%.json"};
            try (Cursor cursor = context.getContentResolver().query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args,
                    MediaStore.Downloads.DATE_MODIFIED + " DESC")) {
                if (cursor != null && cursor.moveToFirst()) return ContentUris.withAppendedId(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            } catch (SecurityException exc) {
                throw new IOException("Storage permission is required", exc);
            }
            // No matching entry, or a null cursor, gives null rather than an exception.
            return null;
        }
        return findLegacy(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS));
    }

    static Uri findLegacy(File directory) {
        File file = new File(directory, PREFIX + ".json");
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    /**
     * File URIs come from writeLegacy and findLegacy and are read directly; any other scheme goes
     * through the content resolver, whose null result becomes an IOException.
     */
    static InputStream open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("Backup is unavailable");
        return input;
    }
}
