/*
 * One HttpServer on a free loopback port answers every path from a single handler, which looks the
 * path up in pages and returns the match as UTF-8 HTML. Tests fill pages before the code under
 * test requests them, build addresses with url, and call stop afterwards to free the port. await
 * connects the server's threads with the main looper, where the results are delivered.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Serves small pages in the shape of each site's search and detail pages from 127.0.0.1, since the
 * sites can't be reached here. Any other path answers 404. Keeps the last request's body.
 */
class Pages {

    /**
     * Seven filler rows come first, and a row without a title link sits between the results;
     * ParserTest and MainActivityTest still expect exactly Alpha and Beta from this page.
     */
    static final String TORLOCK_PAGE = "<table>" + "<tr><td>head</td></tr>".repeat(7) + """
            <tr><td><div style="float:left"><a href="/torrent/1/alpha.html">Alpha</a></div></td>
            <td class="td">Today</td><td class="ts">1 GB</td><td class="tul">10</td><td class="tdl">2</td></tr>
            <tr><td>no title here</td></tr>
            <tr><td><div style="float:left"><a href="/torrent/2/beta.html">Beta</a></div></td>
            <td class="td">Yesterday</td><td class="ts">2 GB</td><td class="tul">30</td><td class="tdl">4</td></tr>
            </table>""";

    /**
     * The two result rows carry different classes, tlr and tlz. In the first, a category link
     * comes before the title link, yet ParserTest still expects Alpha as the title.
     */
    static final String EXTRATORRENT_NEW_PAGE = """
            <table>
            <tr class="tlr"><td><a href="magnet:?xt=urn:btih:AAA">m</a></td>
            <td class="tli"><a href="https://extratorrent.si/category/4">Movies</a><a href="https://extratorrent.si/torrent/1">Alpha</a></td>
            <td>2 days</td><td>700 MB</td><td class="sn">5</td><td class="ln">1</td></tr>
            <tr class="tlz"><td><a href="magnet:?xt=urn:btih:BBB">m</a></td>
            <td class="tli"><a href="https://extratorrent.si/torrent/2">Beta</a></td>
            <td>3 days</td><td>1.4 GB</td><td class="sn">7</td><td class="ln">3</td></tr>
            </table>""";

    final Map<String, String> pages = new HashMap<>();
    /**
     * Written on a server thread and read by the test thread, hence volatile; every request
     * overwrites it, and a GET leaves the empty string.
     */
    volatile String lastBody;
    private final HttpServer server;

    Pages() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // getPath drops the query, so /etnew?search=abc is served the /etnew page.
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = (page == null ? "not found" : page).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The content length is the byte count, which differs from the string length for
            // non-ASCII text.
            exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper, where AsyncTask and Glide post their results, until done holds, for at
     * most a minute: a site that never answers takes up to its 30-second timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of 50 ms make up the minute; the final assert fails the test if done still
        // does not hold.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
