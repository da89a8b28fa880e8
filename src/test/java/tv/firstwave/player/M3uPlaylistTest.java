/*
 * Feeds M3uPlaylist.parse a small playlist with a byte order mark, relative URLs, duplicates,
 * group tags and non-HTTP streams. It then checks the channels, categories and guide URLs that
 * parse builds, and the messages for three inputs it rejects.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class M3uPlaylistTest {
    static final String BASE = "http://iptv.test/lists/main.m3u";

    @Test
    public void parsesChannelsGroupsGuidesAndArchiveAttributes() throws Exception {
        M3uPlaylist list = M3uPlaylist.parse("\uFEFF#EXTM3U url-tvg=\"guide.xml, http://epg.test/b.xml\" catchup-correction=1\n"
                + "#EXTINF:-1 tvg-id=\"news.1\" tvg-name='News, Late' group-title=\"News\" catchup=\"default\","
                + "News One, HD\n"
                + "streams/1.ts\n"
                + "#EXTINF:-1 group-title=\"News\",Copy\n"
                + "http://iptv.test/lists/streams/1.ts\n"
                + "#EXTINF:-1 group-title=\"Sport\",\n"
                + "#EXTGRP:Films\n"
                + "http://cdn.test/2.ts\n"
                + "http://cdn.test/orphan.ts\n"
                + "#EXTINF:-1,Radio\n"
                + "rtp://239.0.0.1:5000\n", BASE);

        // guide.xml is resolved against BASE's directory; the absolute guide URL is kept, without
        // the space after the comma.
        assertEquals(List.of("http://iptv.test/lists/guide.xml", "http://epg.test/b.xml"), list.guides);
        // Two entries survive: the Copy entry, the orphan URL and the rtp entry are all dropped.
        assertEquals(2, list.channels.length());
        JSONObject first = list.channels.getJSONObject(0);
        // The comma inside the quoted tvg-name does not end the attributes, so the name keeps its
        // own comma.
        assertEquals("News One, HD", first.getString("name"));
        assertEquals("http://iptv.test/lists/streams/1.ts", first.getString("direct_url"));
        assertEquals("news.1", first.getString("epg_channel_id"));
        assertEquals("default", first.getString("catchup"));
        // The header's catchup-correction is copied onto the channel as a string.
        assertEquals("1", first.getString("catchup-correction"));
        assertEquals(M3uPlaylist.hash(first.getString("direct_url")), first.getString("stream_id"));
        JSONObject second = list.channels.getJSONObject(1);
        // An empty name is replaced, so the second channel kept reads Channel 2.
        assertEquals("Channel 2", second.getString("name"));
        assertFalse(second.has("catchup"));
        assertEquals("News", list.categories.getJSONObject(0).getString("category_name"));
        assertEquals("Films", list.categories.getJSONObject(1).getString("category_name"));
        // #EXTGRP overrides the entry's group-title, so Sport does not become this channel's
        // category.
        assertEquals(list.categories.getJSONObject(1).getString("category_id"), second.getString("category_id"));
    }

    @Test
    public void rejectsWhatIsNotAChannelPlaylist() {
        assertEquals("Not an extended M3U playlist", assertThrows(IOException.class,
                () -> M3uPlaylist.parse("#EXTINF:-1,A\nhttp://a.test/1.ts\n", BASE)).getMessage());
        // #EXT-X- tags mark a media manifest rather than a channel list.
        assertEquals("Use a channel playlist, not an HLS stream manifest", assertThrows(IOException.class,
                () -> M3uPlaylist.parse("#EXTM3U\n#EXT-X-VERSION:3\n#EXTINF:4,\nseg1.ts\n", BASE)).getMessage());
        assertEquals("No supported HTTP channels", assertThrows(IOException.class,
                () -> M3uPlaylist.parse("#EXTM3U\n#EXTINF:-1,A\nudp://239.0.0.1:1234\n", BASE)).getMessage());
    }
}
