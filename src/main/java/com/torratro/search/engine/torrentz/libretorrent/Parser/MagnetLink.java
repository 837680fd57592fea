/*
 * Finds a magnet URI for a TorrentResult by loading its detail page with Jsoup on a background
 * AsyncTask. callParserApi saves the listener and starts the task; onPreExecute reports onStart,
 * and doInBackground picks a scraping rule from the result's torrent type. onPostExecute then
 * reports whether a magnet was stored, along with the same result object, now updated. Some rules
 * read a magnet link straight from the page, while others read only the info hash and build the
 * magnet locally with getMagnetFromHash. The listener is one field shared by all tasks, so a later
 * callParserApi redirects the callbacks of a task still running.
 */
package com.torratro.search.engine.torrentz.libretorrent.Parser;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torratro.search.engine.torrentz.libretorrent.model.TorrentResult;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MagnetLink {

    private final Context context;
    private static final String TAG = "Parser";
    /**
     * Replaced on every callParserApi, and read again when each task starts and finishes.
     */
    private ParserListener parserListener;
    public interface ParserListener {
        public void onStart();
        /**
         * Both methods run on the main thread. onFinish receives the object that was passed in,
         * with the magnet and possibly seeds and leeches filled in.
         */
        public void onFinish(boolean found, TorrentResult torrentResult);
    }

    public MagnetLink(Context context){
        this.context = context;
    }

    public void callParserApi(TorrentResult torrentResult, ParserListener parserListener){
        this.parserListener = parserListener;
        // Tasks started with execute run one at a time on AsyncTask's default serial executor.
        new getParserApi(torrentResult).execute();
    }
    class getParserApi extends AsyncTask<Void, Void, Void>
    {
        /**
         * Set true only after a magnet has been stored. A torrent type that matches no rule leaves
         * it false.
         */
        boolean found = false;
        TorrentResult torrentResult;

        public getParserApi(TorrentResult torrentResult) {
            this.torrentResult = torrentResult;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            found = false;
            parserListener.onStart();
        }


        protected Void doInBackground(Void... arg0)
        {
            try
            {
                // Types are compared ignoring case. PIRATE, TORLOCK, EXTRATORRENT, KICKASSTORRENT
                // and 1337x each have a rule.
                if (torrentResult.getTorrentType().equalsIgnoreCase("PIRATE")) {
                    Document doc = Jsoup.connect(torrentResult.getMagnet_page_param()).get();
                    // The first link inside a div with class download is taken as the magnet as
                    // is. If there is no link, get(0) throws and the inner catch logs it, with
                    // found still false.
                    Elements downloadLinks = doc.select("div").select("div[class=download]").select("a[href]");
                    try {
                        String magnetLink = downloadLinks.get(0).attr("href");
                        torrentResult.setMagnet(magnetLink);
                        found = true;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if (torrentResult.getTorrentType().equalsIgnoreCase("TORLOCK")) {
                    Document doc = Jsoup.connect(torrentResult.getMagnet_page_param()).get();
                    // The info hash is the first dd styled gray. If there is none, get(0) throws
                    // before the log line and the outer catch leaves found false.
                    Elements infoHash = doc.select("dd[style=color:gray]");

                    Log.d(TAG, "doInBackground: " + infoHash.get(0).wholeText());
                    String infoHashStr = infoHash.get(0).wholeText();
                    if (!infoHashStr.equalsIgnoreCase("")){
                        String magnet = getMagnetFromHash(infoHashStr, torrentResult.getTitle());
                        if (!magnet.equalsIgnoreCase("")){
                            torrentResult.setMagnet(magnet);
                            found = true;
                        }else {
                            found = false;
                        }
                    }else {
                        found = false;
                    }
                }else if (torrentResult.getTorrentType().equalsIgnoreCase("EXTRATORRENT")) {
                    // This page is requested by POST, with the provider id sent as the form field
                    // id.
                    Document doc = Jsoup.connect(torrentResult.getMagnet_page_param()).data("id",torrentResult.getProvider_id()).post();
                    Elements seedlist = doc.select("div[class=seedbar row]").select("div[class=column]").select("span");
                    try {
                        // Spans 1 and 2 hold seeds and leeches, so "Seed: 12" becomes "12". Fewer
                        // than three spans throws into the inner catch, which sets found false.
                        String seeds = seedlist.get(1).wholeText().replace("Seed:", "").trim();
                        String leechs = seedlist.get(2).wholeText().replace("Leech:", "").trim();

                        Log.d(TAG, "doInBackground: Seed : "+seeds+" Leech : "+leechs);

                        Elements magnetselect = doc.select("div[class=column]").select("a[href]");
                        String info_hash="";
                        String magnetLink="";
                        for (int i = 0; i < magnetselect.size(); i++) {
                            String href = magnetselect.get(i).attr("href");
                            if (href.contains("https://hash2magnet.com/")) {
                                Log.d(TAG, "doInBackground:  "+"infoHash : " + href);
                                info_hash = href.replace("https://hash2magnet.com/torrent-hash/", "");
                                info_hash = info_hash.substring(0, info_hash.length() - 1);
                                Log.d(TAG, "doInBackground:  "+"infoHash : " + info_hash);
                                // Used only as a flag that a hash link was seen. That address is
                                // never fetched, since the magnet is built locally.
                                magnetLink = href;
                            }
                        }
                        if (!magnetLink.equalsIgnoreCase("")){
                            String magnet = getMagnetFromHash(info_hash, torrentResult.getTitle());
                            if (!magnet.equalsIgnoreCase("")){
                                torrentResult.setMagnet(magnet);
                                // Seeds and leeches are written only when a magnet was built.
                                torrentResult.setSeeds(seeds);
                                torrentResult.setLeechs(leechs);
                                found = true;
                            }else {
                                found = false;
                            }
                        }else {
                            found = false;
                        }
                    }catch (Exception e){
                        found = false;
                        e.printStackTrace();
                    }
                }else if (torrentResult.getTorrentType().equalsIgnoreCase("KICKASSTORRENT")) {
                    Document doc = Jsoup.connect(torrentResult.getMagnet_page_param()).get();
                    Elements infoHash_selector = doc.select("div[class=contentTabContainer]").select("span[class=lightgrey font10px]");
                    String magnetLink="";
                    String info_hash="";
                    for (int i = 0; i < infoHash_selector.size(); i++) {
                        // Example: "Torrent hash: ABC" gives "ABC". Each matching span overwrites
                        // the one before, so the last wins; magnetLink again only marks that at
                        // least one span was found.
                        info_hash = infoHash_selector.get(i).wholeText().replace("Torrent hash:", "").trim();
                        magnetLink = "https://hash2magnet.com/?hash=" + info_hash + "&x=0&y=0";

                        Log.d(TAG, "doInBackground: "+"hash : " + magnetLink);
                    }

                    if (!magnetLink.equalsIgnoreCase("")){
                        String magnet = getMagnetFromHash(info_hash, torrentResult.getTitle());
                        if (!magnet.equalsIgnoreCase("")){
                            torrentResult.setMagnet(magnet);
                            found = true;
                        }else {
                            found = false;
                        }
                    }else {
                        found = false;
                    }
                }else if (torrentResult.getTorrentType().equalsIgnoreCase("1337x")) {
                    Document doc = Jsoup.connect(torrentResult.getMagnet_page_param()).get();
                    // The first href in the download list that contains "magnet:?" is used, and
                    // break ends the search there. With no such link, found stays false.
                    Elements magnetData = doc.select("ul[class=download-links-dontblock btn-wrap-list]").select("li").select("a[href]");
                    for (int i=0;i<magnetData.size();i++) {
                        try {
                            String magnetLink = magnetData.get(i).attr("href");
                            if (magnetLink.contains("magnet:?")) {
                                torrentResult.setMagnet(magnetLink);
                                Log.d(TAG, "doInBackground: magnet : " + magnetLink);
                                found = true;
                                break;
                            }
                        } catch (Exception e) {
                            found = false;
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs whether or not a magnet was found, so onStart is always followed by onFinish.
            parserListener.onFinish(found, torrentResult);
        }
    }

    /**
     * Builds the magnet URI locally with no network call. For example, hash "ABC" and title "Foo"
     * give "magnet:?xt=urn:btih:ABC&dn=Foo&tr=...". The title is URL-encoded, so "A & B" gives
     * "dn=A%20%26%20B".
     */
    private String getMagnetFromHash(String infoHashStr, String title) {
        // The tracker parameters are written already percent-encoded, so only the title goes
        // through Uri.encode; the hash is inserted as received.
        String magnetUri = "magnet:?xt=urn:btih:"+infoHashStr+"&dn="+Uri.encode(title)+"&tr=udp%3A%2F%2Ftracker.openbittorrent.com%3A80&tr=udp%3A%2F%2Fopentor.org%3A2710&tr=udp%3A%2F%2Ftracker.ccc.de%3A80&tr=udp%3A%2F%2Ftracker.blackunicorn.xyz%3A6969&tr=udp%3A%2F%2Ftracker.coppersurfer.tk%3A6969&tr=udp%3A%2F%2Ftracker.leechers-paradise.org%3A6969";
        return magnetUri;
    }
}
