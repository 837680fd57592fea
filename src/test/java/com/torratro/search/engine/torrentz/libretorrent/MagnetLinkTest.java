/*
 * Serves one detail page per torrent type from Pages and runs MagnetLink on a result that points
 * at it. It then checks the found flag and the fields written back into that same result. Some
 * pages carry a full magnet link, which is used as is; others carry only a hash, from which
 * MagnetLink builds the link.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torratro.search.engine.torrentz.libretorrent.Parser.MagnetLink;
import com.torratro.search.engine.torrentz.libretorrent.model.TorrentResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A result's detail page, fetched from 127.0.0.1, gives its magnet link. */
@RunWith(RobolectricTestRunner.class)
public class MagnetLinkTest {

    /**
     * Expected right after the hash for the hash-based types: dn is the result's title, Alpha,
     * followed by a tracker; startsWith lets further parameters follow.
     */
    private static final String TRACKERS = "&dn=Alpha&tr=udp%3A%2F%2Ftracker.openbittorrent.com%3A80";
    private final Pages pages = new Pages();

    public MagnetLinkTest() throws Exception {
        pages.pages.put("/pirate", "<div class=\"download\"><a href=\"magnet:?xt=urn:btih:P1\">Get</a></div>");
        // TORLOCK's hash is the dd that follows the Hash term.
        pages.pages.put("/torlock", "<dl><dt>Hash</dt><dd style=\"color:gray\">T1</dd></dl>");
        // EXTRATORRENT's hash is the path segment after torrent-hash in the second link, and the
        // spans also give seeds and leechs.
        pages.pages.put("/et", """
                <div class="seedbar row"><div class="column"><span>Alpha</span><span>Seed: 42</span><span>Leech: 7</span>
                <a href="https://example.com/">mirror</a><a href="https://hash2magnet.com/torrent-hash/E1/">magnet</a></div></div>""");
        pages.pages.put("/kat", """
                <div class="contentTabContainer"><span class="lightgrey font10px">Torrent hash: K1</span></div>""");
        // Of the two magnet anchors the first, X1, wins, and the .torrent link is ignored.
        pages.pages.put("/1337x", """
                <ul class="download-links-dontblock btn-wrap-list"><li><a href="https://example.com/a.torrent">Torrent</a></li>
                <li><a href="magnet:?xt=urn:btih:X1">Magnet</a></li><li><a href="magnet:?xt=urn:btih:X2">Other</a></li></ul>""");
        pages.pages.put("/none", "<div>no link</div>");
    }

    @After
    public void stop() {
        pages.stop();
    }

    @Test
    public void eachTypeFindsTheMagnetOnItsDetailPage() throws Exception {
        assertEquals("magnet:?xt=urn:btih:P1", resolve("PIRATE", "/pirate", true).getMagnet());
        assertTrue(resolve("TORLOCK", "/torlock", true).getMagnet().startsWith("magnet:?xt=urn:btih:T1" + TRACKERS));
        TorrentResult extratorrent = resolve("EXTRATORRENT", "/et", true);
        // The EXTRATORRENT detail page is requested with the result's provider_id posted as id.
        assertEquals("id=101", pages.lastBody);
        assertTrue(extratorrent.getMagnet().startsWith("magnet:?xt=urn:btih:E1" + TRACKERS));
        assertEquals("42", extratorrent.getSeeds());
        assertEquals("7", extratorrent.getLeechs());
        assertTrue(resolve("KICKASSTORRENT", "/kat", true).getMagnet().startsWith("magnet:?xt=urn:btih:K1" + TRACKERS));
        assertEquals("magnet:?xt=urn:btih:X1", resolve("1337x", "/1337x", true).getMagnet());
    }

    @Test
    public void aPageWithoutTheLinkIsNotFoundAndKeepsTheMagnet() throws Exception {
        for (String type : new String[]{"PIRATE", "TORLOCK", "EXTRATORRENT", "KICKASSTORRENT", "1337x"}) {
            // Given a page without its link, each type reports not found and leaves magnet as
            // diff; /missing checks the same for a 404.
            assertEquals("diff", resolve(type, "/none", false).getMagnet());
        }
        assertEquals("diff", resolve("PIRATE", "/missing", false).getMagnet());
    }

    private TorrentResult resolve(String type, String path, boolean expectFound) throws Exception {
        TorrentResult torrentResult = new TorrentResult();
        torrentResult.setTitle("Alpha");
        torrentResult.setProvider_id("101");
        torrentResult.setMagnet("diff");
        torrentResult.setMagnet_page_param(pages.url(path));
        torrentResult.setTorrentType(type);
        // An array, so that the anonymous listener can write to it; null means onFinish has not
        // run yet.
        Boolean[] found = new Boolean[1];
        new MagnetLink(RuntimeEnvironment.getApplication()).callParserApi(torrentResult, new MagnetLink.ParserListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean isFound, TorrentResult result) {
                found[0] = isFound;
            }
        });
        // await runs the main looper until onFinish has run.
        Pages.await(() -> found[0] != null);
        // The type serves as the failure message, naming the channel that broke.
        assertEquals(type, expectFound, found[0]);
        return torrentResult;
    }
}
