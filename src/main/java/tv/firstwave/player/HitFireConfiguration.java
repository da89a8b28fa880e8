/*
 * Holds the default configuration as a JSON string with a name, revision, server address and
 * access flags.
 */
package tv.firstwave.player;

final class HitFireConfiguration {
    static final String DEFAULT_JSON = "{\"name\":\"Demo Channel Box\",\"revision\":1,\"serverUrl\":\"http://media-portal.example:25461\","
        + "\"managedOnly\":true,\"accessRequired\":false,\"standaloneEnabled\":false,\"browsingAvailable\":true}";
}
