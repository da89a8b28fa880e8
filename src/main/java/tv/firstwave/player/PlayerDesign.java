/*
 * Builds the player's styled views: accent-tinted rounded backgrounds, text labels and titles, and
 * buttons that switch between white on a translucent accent and ink on the solid accent when
 * focused. The accent backgrounds all come from surface, and the button helpers build on action.
 * Focus styling lives in focus-change listeners, and a view keeps only one, so a later
 * setOnFocusChangeListener on the same view replaces it.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared visual shapes and control helpers. */
final class PlayerDesign {
    static final int WHITE = 0xfff2f6f5;
    static final int MUTED = 0xffafbfbd;
    static final int PANEL = 0xff152127;
    static final int INK = 0xff080e11;

    static GradientDrawable control(MainActivity a, boolean active) { return liveControl(a, active); }

    /**
     * Focused controls use the accent unchanged; otherwise the accent's RGB is kept and its alpha
     * replaced, so an accent of 0xff2a7fd0 gives 0x8c2a7fd0.
     */
    static int liveFill(MainActivity a, boolean active) {
        return active ? a.accent : (0x8c000000 | (a.accent & 0xffffff));
    }

    static GradientDrawable liveControl(MainActivity a, boolean active) {
        // The border uses the same masking with a higher fixed alpha, leaving unfocused controls
        // with an outline stronger than their fill.
        return surface(liveFill(a, active), active ? a.accent : (0x99000000 | (a.accent & 0xffffff)));
    }

    static GradientDrawable vodOption(MainActivity a, boolean active) {
        // Same scheme as liveControl with lower alphas for both fill and border, so unselected
        // options look fainter than unfocused live controls.
        return surface(active ? a.accent : (0x66000000 | (a.accent & 0xffffff)),
                active ? a.accent : (0x80000000 | (a.accent & 0xffffff)));
    }

    static void transportStyle(MainActivity a, ImageButton b) {
        StateListDrawable shape = new StateListDrawable();
        // The focused state must be added before the empty state set: StateListDrawable uses the
        // first matching entry, and an empty set matches every state.
        for (boolean active : new boolean[]{true, false}) {
            GradientDrawable background = control(a, active);
            background.setShape(GradientDrawable.OVAL);
            shape.addState(active ? new int[]{android.R.attr.state_focused} : new int[0], background);
        }
        b.setBackground(shape);
        b.setImageTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_focused}, {}}, new int[]{INK, WHITE}));
    }

    static void liveStyle(MainActivity a, TextView b) {
        // Applies the current focus state once, then keeps it in sync; compound drawables are
        // retinted only on focus changes.
        b.setBackground(liveControl(a, b.hasFocus()));
        b.setTextColor(b.hasFocus() ? INK : WHITE);
        b.setOnFocusChangeListener((v, f) -> {
            b.setBackground(liveControl(a, f));
            b.setTextColor(f ? INK : WHITE);
            for (Drawable d : b.getCompoundDrawables()) {
                if (d != null) d.setTint(f ? INK : WHITE);
            }
        });
    }

    static GradientDrawable surface(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(12f);
        // A stroke color of 0 skips the border, so surface(0, 0) is a transparent, borderless
        // background.
        if (stroke != 0) d.setStroke(2, stroke);
        return d;
    }

    static TextView label(MainActivity a, String s, int sp, int color) {
        TextView v = new TextView(a);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setFontFeatureSettings("kern");
        return v;
    }

    static TextView title(MainActivity a, String s, int sp) {
        TextView v = label(a, s, sp, WHITE);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        v.setMaxLines(2);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    static Button action(MainActivity a, String text, Runnable r) {
        Button b = new Button(a);
        b.setId(View.generateViewId());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(WHITE);
        b.setGravity(Gravity.CENTER);
        b.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        // Zeroing both minimum heights lets the padding set the height; removing the state list
        // animator and elevation drops the raised press shadow.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setStateListAnimator(null);
        b.setElevation(0);
        b.setBackground(control(a, false));
        b.setFocusable(true);
        b.setOnFocusChangeListener((v, f) -> {
            b.setTextColor(f ? INK : WHITE);
            b.setBackground(control(a, f));
        });
        b.setOnClickListener(v -> r.run());
        return b;
    }

    /**
     * Replaces the focus listener installed by action, since a view holds only one; the new
     * listener also tints the icon and keeps flat buttons transparent until focused.
     */
    static Button iconAction(MainActivity a, String label, int res, boolean flat, Runnable r) {
        Button b = action(a, label, r);
        b.setFocusableInTouchMode(true);
        b.setTextSize(14);
        b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        Drawable icon = a.getDrawable(res).mutate();
        icon.setBounds(0, 0, a.dp(17), a.dp(17));
        b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(a.dp(9));
        b.setBackground(flat ? PlayerDesign.surface(0, 0) : control(a, false));
        b.setOnFocusChangeListener((v, f) -> {
            b.setTextColor(f ? INK : WHITE);
            icon.setTint(f ? INK : WHITE);
            b.setBackground(flat && !f ? PlayerDesign.surface(0, 0) : control(a, f));
        });
        return b;
    }

    static void compactAction(LinearLayout row, Button b, MainActivity a) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(42));
        p.rightMargin = a.dp(9);
        row.addView(b, p);
    }

    static void addAction(LinearLayout row, Button b, MainActivity a) {
        // Width 0 with weight 1 gives each button added this way an equal share of the row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, a.dp(46), 1);
        p.setMargins(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
        row.addView(b, p);
    }

    static void appear(View v) {
        v.animate().cancel();
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        // With animations turned off the view just stays at full alpha; otherwise it fades in from
        // 0 over 180 ms.
        if (ValueAnimator.areAnimatorsEnabled()) {
            v.setAlpha(0f);
            v.animate().alpha(1f).setDuration(180).start();
        }
    }

    static GradientDrawable scrim() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00080e11, 0x99080e11, 0xb3080e11});
    }
}
