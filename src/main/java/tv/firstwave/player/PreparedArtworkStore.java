/*
 * Caches artwork bytes on disk, one file per account, url and size combination, named by a digest
 * of the three. Reads treat missing, stale or oversized files as absent by returning null, and
 * each write prunes the folder by count, total size and age. MAX_AGE is seven days in
 * milliseconds.
 */
package tv.firstwave.player;

final class PreparedArtworkStore {
    static final int MAX_FILES = 80;
    static final long MAX_BYTES = 16_000_000L;
    static final long MAX_AGE = 1000L * 60 * 60 * 24 * 7;
    final java.io.File folder;

    PreparedArtworkStore(java.io.File root) {
        folder = new java.io.File(root, "prepared-artwork");
    }

    java.io.File file(String account, String url, String size) throws Exception {
        return new java.io.File(folder, PreparedBrowse.digest(account + "|" + size + "|" + url) + ".img");
    }

    byte[] read(String account, String url, String size) {
        try {
            java.io.File f = file(account, url, size);
            // Files over 1,000,000 bytes or older than MAX_AGE count as absent; any failure,
            // including a read error, also returns null.
            if (!f.exists() || f.length() > 1_000_000L || System.currentTimeMillis() - f.lastModified() > MAX_AGE) return null;
            try (java.io.InputStream in = new android.util.AtomicFile(f).openRead();
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    // The size is checked again while reading, since the length check above
                    // happens before any bytes are read.
                    if (out.size() > 1_000_000) return null;
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    synchronized void write(String account, String url, String size, byte[] data) {
        // Data over 1,000,000 bytes is never cached, matching the read limit.
        if (data.length > 1_000_000) return;
        try {
            folder.mkdirs();
            android.util.AtomicFile target = new android.util.AtomicFile(file(account, url, size));
            java.io.FileOutputStream out = null;
            try {
                out = target.startWrite();
                out.write(data);
                target.finishWrite(out);
            } catch (Exception e) {
                // failWrite discards the partial write so an earlier file for the same key is left
                // as it was.
                if (out != null) target.failWrite(out);
                return;
            }
            java.io.File[] files = folder.listFiles((directory, name) -> name.endsWith(".img"));
            if (files == null) return;
            // Newest first; anything past the count, size or age limits is pruned
            java.util.Arrays.sort(files, java.util.Comparator.comparingLong(java.io.File::lastModified).reversed());
            long retained = 0;
            for (int i = 0; i < files.length; i++) {
                // Because retained only grows, once the 16,000,000-byte total is passed every
                // older file is deleted too; e.g. with a newest file of 9 MB and a next of 8 MB,
                // the total reaches 17 MB and the second is removed.
                retained += files[i].length();
                if (i >= MAX_FILES || retained > MAX_BYTES || System.currentTimeMillis() - files[i].lastModified() > MAX_AGE) {
                    new android.util.AtomicFile(files[i]).delete();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
