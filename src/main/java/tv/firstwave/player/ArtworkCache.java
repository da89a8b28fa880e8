package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posters, backdrops and logos for one view, kept in a bitmap map that outlives the view. get()
 * reads memory only, so onDraw can call it. request() loads in the background and calls back on
 * the main thread only once a bitmap is stored; empty, cached, loading and failed URLs are
 * ignored, so callers may request again from the callback or from onDraw.
 */
final class ArtworkCache {
    final MainActivity activity;
    final Map<String, Bitmap> images;
    /** Keys loading now and keys that failed; touched on the main thread only. */
    final Set<String> pending = new HashSet<>(), failed = new HashSet<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService workers = Executors.newFixedThreadPool(2);
    boolean closed;

    /** Uses the activity's retained artwork and, while prepared browsing is active, its artwork. */
    ArtworkCache(MainActivity activity) { this(activity, activity.retainedArtwork); }

    ArtworkCache(Map<String, Bitmap> images) { this(null, images); }

    ArtworkCache(MainActivity activity, Map<String, Bitmap> images) {
        this.activity = activity;
        this.images = images;
    }

    /** The size is part of the key, so a poster and a backdrop of one URL are kept apart. */
    static String key(String url, int width, int height) { return width + "x" + height + ":" + url; }

    /**
     * The sample size doubles until both sides fit; a 1000×1500 poster for 384×384 decodes at 1/4
     * as 250×375. Bytes that are not an image give null.
     */
    static Bitmap decode(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > width || options.outHeight / options.inSampleSize > height)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** 384×384 is the poster size that LibraryPreparation warms. */
    Bitmap get(String url) { return get(url, 384, 384); }

    Bitmap get(String url, int width, int height) {
        return url.isEmpty() ? null : images.get(key(url, width, height));
    }

    void request(String url, Runnable ready) { request(url, 384, 384, ready); }

    void request(String url, int width, int height, Runnable ready) {
        if (closed || url.isEmpty()) return;
        String key = key(url, width, height);
        if (images.containsKey(key) || pending.contains(key) || failed.contains(key)) return;
        pending.add(key);
        workers.execute(() -> {
            Bitmap bitmap = load(url, width, height);
            handler.post(() -> {
                pending.remove(key);
                if (closed) return;
                if (bitmap == null) { failed.add(key); return; }
                images.put(key, bitmap);
                ready.run();
            });
        });
    }

    /**
     * As the guide loads logos: prepared artwork first while it is active, then a direct http(s)
     * download, 4 s timeouts and at most 1,000,000 bytes. Any failure gives null.
     */
    Bitmap load(String url, int width, int height) {
        Bitmap bitmap = null;
        if (activity != null && activity.prepared != null && activity.prepared.active()) try {
            bitmap = decode(activity.prepared.artwork(url, width, height), width, height);
        } catch (Exception ignored) {}
        if (bitmap == null) try {
            URL origin = new URL(url);
            if (!origin.getProtocol().equals("http") && !origin.getProtocol().equals("https")) throw new IOException();
            HttpURLConnection connection = (HttpURLConnection) origin.openConnection();
            connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n); if (out.size() > 1_000_000) throw new IOException();
                }
                bitmap = decode(out.toByteArray(), width, height);
            } finally { connection.disconnect(); }
        } catch (Exception ignored) {}
        return bitmap;
    }

    /** Stops the downloads and drops every pending callback; the shared map is kept. */
    void close() {
        closed = true;
        workers.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }
}
