package tv.firstwave.player;

import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.json.JSONObject;

/**
 * Background themes and highlight colours. Both choices are per profile, stored as
 * "backgroundTheme" and "highlightColor"; an unknown or missing id means entry 0.
 */
final class Appearance {
    static final class Theme {
        final String id;
        final int label;
        final int background, surface, cell, panel, row;

        Theme(String id, int label, int background, int surface, int cell, int panel, int row) {
            this.id = id; this.label = label; this.background = background; this.surface = surface;
            this.cell = cell; this.panel = panel; this.row = row;
        }

        /**
         * Callers pass their built-in colour, often translucent. The default theme keeps it; other
         * themes give their own colour with the caller's alpha.
         */
        int background(int builtIn) { return tint(builtIn, background); }
        int panel(int builtIn) { return tint(builtIn, panel); }
        int row(int builtIn) { return tint(builtIn, row); }

        int tint(int builtIn, int own) { return this == THEMES[0] ? builtIn : (builtIn & 0xFF000000) | (own & 0xFFFFFF); }
    }

    static final class Highlight {
        final String id;
        final int label;
        final int color;

        Highlight(String id, int label, int color) { this.id = id; this.label = label; this.color = color; }
    }

    static final Theme[] THEMES = {
        new Theme("default", R.string.theme_default, 0xFF10171B, 0xFF1F292E, 0xFF1F2627, 0xFF1B252C, 0xFF263139),
        new Theme("black", R.string.theme_black, 0xFF000000, 0xFF161616, 0xFF131313, 0xFF101010, 0xFF1E1E1E),
        new Theme("burgundy", R.string.theme_burgundy, 0xFF1A0C10, 0xFF2E171D, 0xFF2A151A, 0xFF261319, 0xFF3A1D25),
        new Theme("charcoal", R.string.theme_charcoal, 0xFF1A1A1C, 0xFF2A2A2D, 0xFF27272A, 0xFF232326, 0xFF333338),
        new Theme("espresso", R.string.theme_espresso, 0xFF1A130F, 0xFF2C211B, 0xFF291F19, 0xFF251C17, 0xFF382A22),
        new Theme("forest", R.string.theme_forest, 0xFF0D1A12, 0xFF1A2E21, 0xFF182A1E, 0xFF16261B, 0xFF213829),
        new Theme("indigo", R.string.theme_indigo, 0xFF11122A, 0xFF1E2044, 0xFF1C1E3F, 0xFF1A1C3A, 0xFF272A52),
        new Theme("midnight", R.string.theme_midnight, 0xFF0A0F1E, 0xFF161E33, 0xFF141C30, 0xFF12192B, 0xFF1E2840),
        new Theme("ocean", R.string.theme_ocean, 0xFF0A1820, 0xFF142B38, 0xFF132834, 0xFF11242F, 0xFF1B3444),
        new Theme("olive", R.string.theme_olive, 0xFF171A0D, 0xFF292E18, 0xFF262A16, 0xFF232714, 0xFF33381E),
        new Theme("plum", R.string.theme_plum, 0xFF1A0F1C, 0xFF2D1B30, 0xFF2A192D, 0xFF261729, 0xFF38223C),
        new Theme("slate", R.string.theme_slate, 0xFF141A20, 0xFF232C35, 0xFF212931, 0xFF1E262D, 0xFF2C3640),
    };

    static final Highlight[] HIGHLIGHTS = {
        new Highlight("default", R.string.highlight_default, 0xFF65E5C4),
        new Highlight("amber", R.string.highlight_amber, 0xFFFFC145),
        new Highlight("aqua", R.string.highlight_aqua, 0xFF3FD8E6),
        new Highlight("coral", R.string.highlight_coral, 0xFFFF7F6B),
        new Highlight("lavender", R.string.highlight_lavender, 0xFFB9A4FF),
        new Highlight("lemon", R.string.highlight_lemon, 0xFFF4E76E),
        new Highlight("lime", R.string.highlight_lime, 0xFFA8E063),
        new Highlight("peach", R.string.highlight_peach, 0xFFFFB38A),
        new Highlight("periwinkle", R.string.highlight_periwinkle, 0xFF8FA3FF),
        new Highlight("rose", R.string.highlight_rose, 0xFFFF8FB1),
        new Highlight("sky", R.string.highlight_sky, 0xFF6EC6FF),
        new Highlight("white", R.string.highlight_white, 0xFFF2F6F5),
    };

    /** The stored background theme, as the shared THEMES instance. */
    static Theme theme(SharedPreferences prefs) {
        String id = prefs.getString("backgroundTheme", "default");
        for (Theme theme : THEMES) if (theme.id.equals(id)) return theme;
        return THEMES[0];
    }

    /** The stored highlight, as the shared HIGHLIGHTS instance, so callers compare with ==. */
    static Highlight highlight(SharedPreferences prefs) {
        String id = prefs.getString("highlightColor", "default");
        for (Highlight highlight : HIGHLIGHTS) if (highlight.id.equals(id)) return highlight;
        return HIGHLIGHTS[0];
    }

    /** The config carries no accent field, so the default highlight is the mint fill colour. */
    static int defaultAccent(JSONObject config) { return 0xFF65E5C4; }

    static int accent(SharedPreferences prefs, JSONObject config) {
        Highlight highlight = highlight(prefs);
        return highlight == HIGHLIGHTS[0] ? defaultAccent(config) : highlight.color;
    }

    static int alpha(int color, int alpha) { return (alpha << 24) | (color & 0xFFFFFF); }

    /** The built-in fill under the default highlight; otherwise the accent with the fill's alpha. */
    static int highlightFill(MainActivity activity, int builtIn) {
        return highlight(activity.prefs) == HIGHLIGHTS[0] ? builtIn : (builtIn & 0xFF000000) | (activity.accent & 0xFFFFFF);
    }

    /**
     * Repaints the buttons under root in the current accent. Each button's own focus listener is
     * run again for its present focus, so it keeps its own style; transport buttons, which carry
     * their state in a StateListDrawable, are styled again.
     */
    static void refreshButtons(View root) {
        if (root == null) return;
        if (root instanceof Button || root instanceof ImageButton) {
            View.OnFocusChangeListener listener = root.getOnFocusChangeListener();
            if (listener != null) listener.onFocusChange(root, root.hasFocus());
            else if (root instanceof ImageButton && root.getBackground() instanceof StateListDrawable
                    && root.getContext() instanceof MainActivity)
                PlayerDesign.transportStyle((MainActivity) root.getContext(), (ImageButton) root);
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) refreshButtons(((ViewGroup) root).getChildAt(i));
    }

    static boolean valid(String id) {
        for (Theme theme : THEMES) if (theme.id.equals(id)) return true;
        return false;
    }

    static boolean validHighlight(String id) {
        for (Highlight highlight : HIGHLIGHTS) if (highlight.id.equals(id)) return true;
        return false;
    }

    private Appearance() {}
}
