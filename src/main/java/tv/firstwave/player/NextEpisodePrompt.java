/*
 * Shows a dialog offering the next episode. When autoplay is on, it counts down from 10 seconds,
 * rewriting the message each second and starting playback at zero. Every exit ends through cancel,
 * or through the dismiss listener, and both mark the prompt closed and drop pending ticks, so a
 * later tick or button press does nothing. The allowed check is read on each tick and again before
 * playing.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

final class NextEpisodePrompt {
    final Handler handler = new Handler(Looper.getMainLooper());
    final AlertDialog dialog;
    final String title;
    final BooleanSupplier allowed;
    final Runnable play;
    int seconds;
    boolean closed;
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (!allowed.getAsBoolean()) {
                cancel();
                return;
            }
            seconds--;
            if (seconds <= 0) start();
            else {
                update();
                handler.postDelayed(this, 1000);
            }
        }
    };

    NextEpisodePrompt(Context context, String title, boolean autoplay,
                      BooleanSupplier allowed, Runnable play) {
        this.title = title;
        this.allowed = allowed;
        this.play = play;
        // With autoplay off, seconds is 0, so show posts no tick and update shows only the title.
        seconds = autoplay ? 10 : 0;
        dialog = new AlertDialog.Builder(context)
                .setTitle("Next episode")
                .setMessage(title)
                .setPositiveButton("Play next episode", (unusedDialog, unusedWhich) -> start())
                .setNegativeButton("Not now", (unusedDialog, unusedWhich) -> cancel())
                .create();
        dialog.setOnCancelListener(unusedDialog -> cancel());
        dialog.setOnDismissListener(unusedDialog -> {
            closed = true;
            handler.removeCallbacksAndMessages(null);
        });
    }

    void show() {
        dialog.show();
        // Focus starts on Not now, so a confirm press without moving focus declines instead of
        // playing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        update();
        if (seconds > 0) handler.postDelayed(tick, 1000);
    }

    void update() {
        dialog.setMessage(title + (seconds > 0
                ? "\n\nStarts in " + seconds + " seconds. Choose Not now to cancel." : ""));
    }

    void start() {
        if (closed) return;
        // allowed is read before cancel closes the prompt, and play runs only after the dialog has
        // been dismissed.
        boolean canPlay = allowed.getAsBoolean();
        cancel();
        if (canPlay) play.run();
    }

    void cancel() {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }
}
