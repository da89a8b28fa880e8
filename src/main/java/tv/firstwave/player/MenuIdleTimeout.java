package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Closes a menu after a period without interaction while the window has focus. */
final class MenuIdleTimeout {
    static final long DELAY_MS = 120_000L;

    /**
     * Callbacks run on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable expire = this::expire;
    final long delayMs;
    final BooleanSupplier eligible;
    final Runnable close;
    boolean active;
    boolean focused;

    MenuIdleTimeout(long delayMs, BooleanSupplier eligible, Runnable close) {
        this.delayMs = delayMs;
        this.eligible = eligible;
        this.close = close;
    }

    /** Uses the default two-minute delay. */
    MenuIdleTimeout(BooleanSupplier eligible, Runnable close) {
        this(DELAY_MS, eligible, close);
    }

    /** Activates the timeout and applies the current focus state. */
    void start(boolean windowFocused) {
        active = true;
        windowFocusChanged(windowFocused);
    }

    /** Restarts the deadline while active and focused. */
    void interacted() {
        // Removing first keeps at most one pending close.
        handler.removeCallbacks(expire);
        if (active && focused) handler.postDelayed(expire, delayMs);
    }

    /** Focus loss disposes the delayed close until focus returns. */
    void windowFocusChanged(boolean focused) {
        this.focused = focused;
        interacted();
    }

    /** Deactivates and cancels any pending close. */
    void stop() {
        active = false;
        handler.removeCallbacks(expire);
    }

    void expire() {
        // A skipped expiry is not rescheduled; the next interaction or focus change arms a new
        // deadline.
        if (!active || !focused || !eligible.getAsBoolean()) return;
        // Stopping before close runs lets close call start again without being undone.
        stop();
        close.run();
    }
}
