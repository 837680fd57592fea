/*
 * Serves one search page per channel, in the shape each site uses, and runs Parser on it for the
 * keyword abc. The search helper flattens each result into ten fields joined by a bar. The order
 * is title, date, size, seeds, leechs, genre, provider_id, magnet, magnet_page_param, torrentType,
 * so one string per row compares every field. The other tests cover channels without results, a
 * 404 and a server that never answers.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import static org.junit.Assert.assertEquals;

import com.torratro.search.engine.torrentz.libretorrent.Parser.Parser;
import com.torratro.search.engine.torrentz.libretorrent.model.TorrentResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Each channel's search page, fetched from 127.0.0.1, becomes its results. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private final Pages pages = new Pages();

    public ParserTest() throws Exception {
        // PIRATE's address already holds the keyword, so the page lives at /pirate/abc.
        pages.pages.put("/pirate/abc", """
                <table>
                <tr><td class="vertTh">Video</td><td><a class="detLink" href="/torrent/1">Alpha</a>
                <font class="detDesc">Uploaded 01-02, Size 1.2 GiB, ULed by x</font></td><td align="right">10</td><td align="right">2</td></tr>
                <tr><td class="vertTh">Audio</td><td><a class="detLink" href="/torrent/2">Beta</a>
                <font class="detDesc">Uploaded 03-04</font></td><td align="right">30</td><td align="right">4</td></tr>
                </table>""");
        // TORLOCK fetches its address plus abc.html.
        pages.pages.put("/torlock/abc.html", Pages.TORLOCK_PAGE);
        pages.pages.put("/etnew", Pages.EXTRATORRENT_NEW_PAGE);
        // Each item gives the provider_id in a hidden input, and the size, category and age as
        // lines of the seedbar.
        pages.pages.put("/et", """
                <ul>
                <li><input type="hidden" value="101"><button type="submit">Alpha</button><div class="seedbar">
                Size: 1 GB
                Category: Movies
                Age: 2 days</div></li>
                <li><input type="hidden" value="102"><button type="submit">Beta</button><div class="seedbar">
                Size: 2 GB
                Category: Music
                Age: 5 days</div></li>
                </ul>""");
        pages.pages.put("/kat/abc", """
                <table>
                <tr><td><a class="cellMainLink" href="/alpha.html">Alpha</a></td><td class="nobr center">1 GB</td>
                <td class="center">2 days</td><td class="green center">10</td><td class="red lasttd center">2</td></tr>
                <tr><td><a class="cellMainLink" href="/beta.html">Beta</a></td><td class="nobr center">2 GB</td>
                <td class="center">3 days</td><td class="green center">30</td><td class="red lasttd center">4</td></tr>
                </table>""");
        // 1337x fetches its address plus abc/1/.
        pages.pages.put("/1337x/abc/1/", """
                <table><tr><th>name</th></tr>
                <tr><td class="coll-1 name"><a href="/sub/4/">Movies</a><a href="/torrent/1/alpha/">Alpha</a></td>
                <td class="coll-2 seeds">10</td><td class="coll-3 leeches">2</td><td class="coll-date">Jan. 1st</td>
                <td class="coll-4 size mob-user">710.4 MB<span>10</span></td></tr>
                <tr><td class="coll-1 name"><a href="/torrent/2/beta/">Beta</a></td>
                <td class="coll-2 seeds">30</td><td class="coll-3 leeches">4</td><td class="coll-date">Feb. 2nd</td>
                <td class="coll-4 size mob-vip">2 GB<span>30</span></td></tr>
                </table>""");
        // Even a page with a table row gives no TORRENTZ results.
        pages.pages.put("/torrentz/abc", "<table><tr><td>Alpha</td></tr></table>");
    }

    @After
    public void stop() {
        pages.stop();
    }

    @Test
    public void eachChannelListsTheResultsOfItsPage() throws Exception {
        // The whole detDesc text becomes the date, and the size is the part after Size up to the
        // comma, with -- when it is missing. The detail page is the href joined to a fixed host,
        // not to the fetched address.
        assertEquals(List.of(
                "Alpha|Uploaded 01-02, Size 1.2 GiB, ULed by x|1.2 GiB|10|2|Video|1|diff|https://ahoypirate.in/torrent/1|PIRATE",
                "Beta|Uploaded 03-04|--|30|4|Audio|1|diff|https://ahoypirate.in/torrent/2|PIRATE"),
                search("PIRATE", pages.url("/pirate/abc")));
        // The genre is the same Movies, Songs for every row, and provider_id is the channel name.
        assertEquals(List.of(
                "Alpha|Today|1 GB|10|2|Movies, Songs|TORLOCK|diff|https://www.torlock.com/torrent/1/alpha.html|TORLOCK",
                "Beta|Yesterday|2 GB|30|4|Movies, Songs|TORLOCK|diff|https://www.torlock.com/torrent/2/beta.html|TORLOCK"),
                search("TORLOCK", pages.url("/torlock/")));
        // The magnet comes from the row itself, which leaves magnet_page_param empty.
        assertEquals(List.of(
                "Alpha|Uploaded at : 2 days|700 MB|5|1|Movies, Songs|EXTRATORRENT New|magnet:?xt=urn:btih:AAA||EXTRATORRENT New",
                "Beta|Uploaded at : 3 days|1.4 GB|7|3|Movies, Songs|EXTRATORRENT New|magnet:?xt=urn:btih:BBB||EXTRATORRENT New"),
                search("EXTRATORRENT New", pages.url("/etnew?search=")));
        // Age becomes Uploaded 2 days ago, and seeds and leechs are --. Every row shares one
        // detail page and is told apart only by its provider_id.
        assertEquals(List.of(
                "Alpha|Uploaded 2 days ago|1 GB|--|--|Movies|101|diff|https://extratorrents2019.site/et-page/|EXTRATORRENT",
                "Beta|Uploaded 5 days ago|2 GB|--|--|Music|102|diff|https://extratorrents2019.site/et-page/|EXTRATORRENT"),
                search("EXTRATORRENT", pages.url("/et")));
        // EXTRATORRENT posts its search as this form body instead of putting abc in the path.
        assertEquals("q=abc&x=12&y=4", pages.lastBody);
        // KICKASSTORRENT fetches its address plus abc, and its provider_id is 3 for both rows.
        assertEquals(List.of(
                "Alpha|2 days|1 GB|10|2|Movies|3|diff|https://kickass.best/alpha.html|KICKASSTORRENT",
                "Beta|3 days|2 GB|30|4|Movies|3|diff|https://kickass.best/beta.html|KICKASSTORRENT"),
                search("KICKASSTORRENT", pages.url("/kat/")));
        // The header row is skipped, the title is the last anchor of the name cell, and the size
        // leaves out the span inside its cell.
        assertEquals(List.of(
                "Alpha|Jan. 1st|710.4 MB|10|2|Movies, Songs|1337x|diff|https://1337x.to/torrent/1/alpha/|1337x",
                "Beta|Feb. 2nd|2 GB|30|4|Movies, Songs|1337x|diff|https://1337x.to/torrent/2/beta/|1337x"),
                search("1337x", pages.url("/1337x/")));
    }

    @Test
    public void torrentzAnUnknownChannelAndAMissingPageGiveNoResults() throws Exception {
        // Each case still calls onStart and then onFinish once with an empty list, which the
        // helper checks.
        assertEquals(List.of(), search("TORRENTZ", pages.url("/torrentz/")));
        assertEquals(List.of(), search("NOSUCHSITE", pages.url("/torrentz/")));
        assertEquals(List.of(), search("KICKASSTORRENT", pages.url("/missing/")));
    }

    @Test
    public void aSiteThatNeverAnswersEndsItsSearchWithinAMinute() throws Exception {
        // Backlog 1 and no accept: the connection is queued but never answered, so only the
        // client's read timeout ends the search.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(List.of(), search("EXTRATORRENT New", "http://127.0.0.1:" + silent.getLocalPort() + "/etnew?search="));
        }
    }

    /** Searches for "abc"; onStart must come before the one onFinish. */
    private List<String> search(String channel, String url) throws Exception {
        // calls records the listener's calls in arrival order, and results gets one flattened
        // string per result.
        List<String> calls = new ArrayList<>();
        List<String> results = new ArrayList<>();
        new Parser(RuntimeEnvironment.getApplication()).callParserApi(channel, url, "abc", new Parser.ParserListener() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onFinish(ArrayList<TorrentResult> torrentResults) {
                calls.add("finish");
                for (TorrentResult r : torrentResults) {
                    results.add(String.join("|", r.getTitle(), r.getDate(), r.getSize(), r.getSeeds(), r.getLeechs(),
                            r.getGenre(), r.getProvider_id(), r.getMagnet(), r.getMagnet_page_param(), r.getTorrentType()));
                }
            }
        });
        // Waits until both calls have happened, for up to a minute.
        Pages.await(() -> calls.size() == 2);
        assertEquals(List.of("start", "finish"), calls);
        return results;
    }
}
