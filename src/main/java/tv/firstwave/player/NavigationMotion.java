/*
 * Tracks a three-level navigation layout (levels 0, 1 and 2) as two numbers, a rail width and a
 * left offset, and eases both toward that level's targets over 200 ms. The first update snaps
 * straight to the targets. After that, a level change starts an animation from the current values,
 * unless the view is not laid out or animators are disabled, in which case it snaps. sample
 * advances the animation from the uptime clock, and finish jumps straight to the targets.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;

final class NavigationMotion {
    final View view;
    final float expanded;
    final float compact;
    final float content;
    /**
     * -1 means no level has been set yet, so the first update snaps instead of animating.
     */
    int target = -1;
    float rail;
    float left;
    float fromRail;
    float fromLeft;
    boolean running;
    long started;

    NavigationMotion(View view, float expanded, float compact, float content) {
        this.view = view;
        this.expanded = expanded;
        this.compact = compact;
        this.content = content;
    }

    void update(int requested) {
        // Only the upper bound is clamped: a request of 5 becomes level 2.
        int clamped = Math.min(2, requested);
        if (target < 0) {
            target = clamped;
            rail = railTarget();
            left = leftTarget();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Sampling before a level change captures the in-flight position, so an interrupted
        // animation restarts from where it visibly is instead of jumping.
        sample(now);
        if (clamped != target) {
            target = clamped;
            fromRail = rail;
            fromLeft = left;
            started = now;
            running = view.isLaidOut() && ValueAnimator.areAnimatorsEnabled();
            if (!running) {
                rail = railTarget();
                left = leftTarget();
            }
        }
        sample(now);
        // Requests another animation frame so drawing can sample again until progress reaches 1.
        if (running) view.postInvalidateOnAnimation();
    }

    float railTarget() {
        return target == 0 ? 220f : target == 1 ? 72f : 0f;
    }

    float leftTarget() {
        return target == 0 ? expanded : target == 1 ? compact : content;
    }

    void sample(long now) {
        if (!running) return;
        // Example: 100 ms in gives progress 0.5 and eased 0.875, so a rail moving from 220 to 72
        // sits at 90.5.
        float progress = Math.min(1f, (float) (now - started) / 200f);
        // Cubic ease-out over 200 ms
        float eased = 1f - (1f - progress) * (1f - progress) * (1f - progress);
        rail = fromRail + (railTarget() - fromRail) * eased;
        left = fromLeft + (leftTarget() - fromLeft) * eased;
        if (progress >= 1f) running = false;
    }

    void finish() {
        running = false;
        rail = railTarget();
        left = leftTarget();
    }
}
