/*
 * Eases a float position toward a selected category index over 160 ms with a cubic ease-out.
 * update() sets a new target and asks the view to redraw while the motion runs; sample(now) moves
 * position from the time elapsed since the start.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;

final class CategoryMotion {
    static final long DURATION = 160L;

    final View view;
    float position;
    float from;
    long started;
    int target = -1;
    boolean running;

    CategoryMotion(View view) {
        this.view = view;
    }

    void update(int index) {
        // A target of -1 means nothing has been shown yet, so the first index is set at once
        // without animating.
        if (target < 0) {
            target = index;
            position = index;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Sampling before retargeting starts the new motion from the current mid-animation
        // position.
        sample(now);
        if (target != index) {
            target = index;
            from = position;
            started = now;
            // The jump is instant when the view has not been laid out or animators are turned off.
            running = view.isLaidOut() && ValueAnimator.areAnimatorsEnabled();
            if (!running) position = index;
        }
        sample(now);
        if (running) view.postInvalidateOnAnimation();
    }

    void sample(long now) {
        if (!running) return;
        // After 80 ms, progress is 0.5 and eased is 0.875, so position has covered 87.5% of the
        // distance.
        float progress = Math.min(1f, (now - started) / (float) DURATION);
        // Cubic ease-out.
        float eased = 1f - (1f - progress) * (1f - progress) * (1f - progress);
        position = from + (target - from) * eased;
        if (progress >= 1f) running = false;
    }
}
