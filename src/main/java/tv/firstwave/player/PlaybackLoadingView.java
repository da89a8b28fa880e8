/*
 * Draws a loading spinner: a dim full circle with a 95-degree accent arc that turns once every 1.1
 * s. It paints over black, or over the existing picture when retainPicture is set. Visibility is
 * the loading state. The rotation animator runs only while the view is visible, attached and in a
 * visible window, and each change of those conditions goes through updateAnimation to start or
 * cancel it. The view takes no focus, clicks or accessibility attention.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class PlaybackLoadingView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    int accent;
    float angle;
    boolean retainPicture;

    PlaybackLoadingView(Context context, int accent) {
        super(context);
        this.accent = accent;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
        rotation.setDuration(1100);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        // Each frame stores the angle and redraws, and onDraw reads that angle.
        rotation.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    void setRetainPicture(boolean retain) {
        if (retainPicture != retain) {
            retainPicture = retain;
            invalidate();
        }
    }

    boolean isLoading() {
        return getVisibility() == VISIBLE;
    }

    void setLoading(boolean loading) {
        setVisibility(loading ? VISIBLE : GONE);
        updateAnimation();
    }

    void updateAnimation() {
        if (isLoading() && isAttachedToWindow() && getWindowVisibility() == VISIBLE) {
            // The isStarted check avoids restarting a running animator, which would snap the arc
            // back to 0.
            if (!rotation.isStarted()) rotation.start();
        } else {
            rotation.cancel();
            // Reset so the next start draws the arc from the top.
            angle = 0f;
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        rotation.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // May be called from the View constructor before the animator field is set
        if (rotation != null) updateAnimation();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With retainPicture set, whatever is behind stays visible instead of being covered in
        // black.
        if (!retainPicture) canvas.drawColor(Color.BLACK);
        float density = getResources().getDisplayMetrics().density;
        // Radius is 24 dp, or 9% of the shorter side if that is smaller: a 200 px tall view at
        // density 2 gives min(48, 18) = 18 px.
        float radius = Math.min(24f * density, Math.min(getWidth(), getHeight()) * 0.09f);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 14% of the radius, but never thinner than 2 px.
        paint.setStrokeWidth(Math.max(2f, radius * 0.14f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF273536);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(accent);
        // Canvas angles start at three o'clock, so subtracting 90 puts angle 0 at twelve o'clock.
        canvas.drawArc(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius,
                angle - 90f,
                95f,
                false,
                paint);
    }
}
