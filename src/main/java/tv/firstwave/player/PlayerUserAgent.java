/*
 * Chooses the User-Agent for provider requests: a non-blank playlist value wins over the general
 * one, and a blank result or one of two recognized legacy values becomes the built-in default.
 */
package tv.firstwave.player;

/** Resolves legacy and per-playlist provider User-Agent values. */
final class PlayerUserAgent {
    private PlayerUserAgent() {}

    static String defaultValue() {
        return "SidekickPlayer/0.1.0-hitfire-preview";
    }

    /**
     * Values are trimmed before use.
     */
    static String resolve(String playlist, String general) {
        String preferred = clean(playlist);
        return normalize(preferred.isEmpty() ? general : preferred);
    }

    static String normalize(String value) {
        String agent = clean(value);
        return agent.isEmpty()
                || agent.equals("FirstWaveTV/0.11")
                || agent.equals("FirstWave")
                ? defaultValue()
                : agent;
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
