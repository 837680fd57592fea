/*
 * Runs a torrent search against one of several sites and turns the returned HTML page into a list
 * of TorrentResult objects. callParserApi stores the listener and starts a background AsyncTask.
 * Its onPreExecute makes a fresh list and calls onStart; doInBackground fetches the page with
 * Jsoup in the way the channel name selects and hands the Document to DataParser; onPostExecute
 * passes the filled list to onFinish. DataParser branches on the same channel name again and
 * copies each site's table cells, found by CSS selectors, into that list. Exceptions are printed
 * and not rethrown, so onFinish still receives whatever rows were parsed before a failure.
 */
package com.torratro.search.engine.torrentz.libretorrent.Parser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.torratro.search.engine.torrentz.libretorrent.model.TorrentResult;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Parser {


    private static final String TAG = "Parser";
    private final Context context;
    String responseString = "";
    /**
     * Read by each running task when its callbacks fire, not captured when the task starts, so a
     * later callParserApi or setParserListener call also redirects onStart/onFinish of tasks
     * already in flight.
     */
    private ParserListener parserListener  ;

    /**
     * The listener must be set before execute(), because onPreExecute calls
     * parserListener.onStart() straight away. Each call starts its own task, so several searches
     * can be in progress at once and each delivers its own result list.
     */
    public void callParserApi(String torrentChannelName,String torrentChannelURL,String searchKeyword  , ParserListener parserListener){

        this.parserListener = parserListener;

        new getParserApi(torrentChannelName,torrentChannelURL,searchKeyword).execute() ;
    }

    public Parser(Context context) {
        this.context = context;
    }


    /**
     * One search request: the constructor captures the channel, base URL and keyword, and
     * AsyncTask runs onPreExecute and onPostExecute on the main thread with doInBackground in
     * between on a worker thread.
     */
    class getParserApi extends AsyncTask<Void, Void, Void> {

        String torrentChannelName;
        String torrentChannelURL;
        String searchKeyword;

        /**
         * Created on the main thread, filled on the worker thread by DataParser, then handed as
         * the same object to onFinish; it is not copied on the way.
         */
        ArrayList<TorrentResult> torrentResults;

        public getParserApi(String torrentChannelName,String torrentChannelURL,String searchKeyword){

            this.torrentChannelName = torrentChannelName;
            this.torrentChannelURL= torrentChannelURL;
            this.searchKeyword= searchKeyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list per execution means a list already given to an earlier onFinish is never
            // cleared or appended to by a later search.
            torrentResults = new ArrayList<>();
            parserListener.onStart();

       }

        @Override
        protected Void doInBackground(Void... params) {

            // Each branch builds the request from this base in its own way: PIRATE uses it
            // unchanged, so the query must already be in the URL; TORLOCK appends keyword plus
            // ".html"; KICKASSTORRENT and TORRENTZ append the keyword alone. The keyword is
            // concatenated exactly as given.
            String url = torrentChannelURL;
            torrentResults.clear();

            try {
                Document doc = null;

                // Channel names match case-insensitively; a name that matches no branch leaves doc
                // null, so nothing is parsed and onFinish gets an empty list.
                if(torrentChannelName.equalsIgnoreCase("PIRATE")){
                     doc = Jsoup.connect(url).get();
                }
                else if(torrentChannelName.equalsIgnoreCase("TORLOCK")){
                    doc = Jsoup.connect(url + searchKeyword + ".html").get();
                    Log.d(TAG, "doInBackground: " + url + searchKeyword + ".html");
                }
                else if(torrentChannelName.equalsIgnoreCase("EXTRATORRENT New")){
                    // Jsoup timeouts are in milliseconds: 30000 is 30 seconds, Jsoup's default, so a
                    // silent site doesn't hold up the searches queued after it.
                    doc = Jsoup.connect(url + searchKeyword +"&new=1&x=0&y=0").timeout(30000).get();
                    Log.d(TAG, "doInBackground: EXTRATORRENT New : " +  url + searchKeyword +"&new=1&x=0&y=0");
                }
                else if(torrentChannelName.equalsIgnoreCase("EXTRATORRENT")){
                    // This channel submits a form by POST instead of building a URL: the keyword
                    // goes in field q and the fixed pair x=12, y=4 is sent with it.
                    doc = Jsoup.connect(url )
                            .data("q", searchKeyword)
                                .data("x", String.valueOf(12)).data("y", String.valueOf(4)).post();
                }
                else if(torrentChannelName.equalsIgnoreCase("KICKASSTORRENT")){
                    doc = Jsoup.connect(url + searchKeyword ).get();
                }
                else if(torrentChannelName.equalsIgnoreCase("1337x")){
                    Log.d(TAG, "doInBackground: call : " + url + searchKeyword + "/1/" );
                    // 30000 ms is 30 seconds. The "/1/" suffix is appended after the keyword.
                    doc = Jsoup.connect(url + searchKeyword + "/1/").timeout(30000).get();

                }
                else if(torrentChannelName.equalsIgnoreCase("TORRENTZ")){
                    Log.d(TAG, "doInBackground: call : " + url + searchKeyword );
                    doc = Jsoup.connect(url + searchKeyword ).get();
                }


                // doc is only null when no branch matched, since a failed connect throws and jumps
                // to the catch instead.
                if(doc != null){
                    DataParser(torrentChannelName,doc,torrentResults);
                }


            } catch (Exception e) {
                // Network and HTTP errors land here; doInBackground still returns normally, so
                // onPostExecute runs and onFinish is called with an empty or partial list.
                e.printStackTrace();

            }

            return null;

         }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            parserListener.onFinish(torrentResults);
        }
    }

    /**
     * Appends parsed rows to torrentResults in page order. Each branch either walks parallel
     * selector lists by a shared index or walks table rows one at a time. An exception from any
     * row ends the whole method at the outer catch, keeping the rows already added and dropping
     * the rest.
     */
    private void DataParser(String torrentChannelName, Document doc, ArrayList<TorrentResult> torrentResults) {

        try {
            if (torrentChannelName.equalsIgnoreCase("PIRATE")) {
                // The four selections below are flat lists over the whole page, paired only by
                // position: title i is matched with stats i, genre i and the right-aligned cells
                // of row i.
                Elements root = doc.select("tr");
                Elements title = root.select("a[class=detLink]");

                Elements stats = root.select("font[class=detDesc]");
                Elements genre = root.select("td[class=vertTh]");

                Elements sl = root.select("td[align='right']");


                for (int i = 0; i < title.size(); i++) {

                    String magnet = title.get(i).attr("href");
                    String tt = title.get(i).wholeText();
                    String statsTxt = stats.get(i).wholeText();

                    String genreTxt = genre.get(i).text();

                    String seedTxt = "", leechTxt = "";

                    // seeds and leechers alternate in the right-aligned cells, two per row
                    if (i == 0) {
                        seedTxt = sl.get(i).wholeText();
                        leechTxt = sl.get(i + 1).wholeText();
                    } else {

                        // For example row i = 2 reads seeds from sl[4] and leechers from sl[5];
                        // row 0 reads sl[0] and sl[1], the same cells this formula gives.
                        final int position = i * 2;

                        seedTxt = sl.get(position).wholeText();
                        leechTxt = sl.get(position + 1).wholeText();
                    }

                    // The full description text is kept as the date; only the size is cut out of
                    // it.
                    String date = statsTxt;
                    String size = "--";
                    String[] array = statsTxt.split(",");

                    try {
                        if (array != null && array.length >= 1) {
                            // With a description such as "Uploaded X, Size 700 MiB, ULed by Y",
                            // element 1 is " Size 700 MiB", which becomes "700 MiB". If there is
                            // no comma, the index throws, the inner catch prints it, and size
                            // stays "--".
                            size = array[1].replace("Size", "").trim();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TorrentResult torrentResult = new TorrentResult();
                    torrentResult.setTitle(tt);
                    torrentResult.setDate(date);
                    torrentResult.setSize(size);
                    torrentResult.setSeeds(seedTxt);
                    torrentResult.setLeechs(leechTxt);
                    torrentResult.setGenre(genreTxt);
                    torrentResult.setProvider_id("1");
                    torrentResult.setMagnet("diff");
                    torrentResult.setMagnet_page_param("https://ahoypirate.in" + magnet);
                    torrentResult.setTorrentType("PIRATE");

                    torrentResults.add(torrentResult);


                }

            } else if (torrentChannelName.equalsIgnoreCase("TORLOCK")) {
                Elements root = doc.select("tr");
                // Rows with index 0 to 6 are skipped by the loop below, so a page with seven rows
                // or fewer yields nothing.
                if (root.size() > 6) {

                    for (int j = 7; j < root.size(); j++) {


                        // Only rows holding this left-floated div are results; other rows produce
                        // no entry. The first anchor inside it gives the relative link that is
                        // prefixed with the site base.
                        Elements title = root.get(j).select("div[style=float:left]");

                        if (title.size() > 0) {
                            Elements link = title.select("a[href]");
                            String magnet = "https://www.torlock.com" + link.get(0).attr("href");
                            String tt = title.get(0).wholeText();

                            Elements date = root.get(j).select("td[class=td]");
                            Elements size = root.get(j).select("td[class=ts]");
                            Elements seeds = root.get(j).select("td[class=tul]");
                            Elements leechs = root.get(j).select("td[class=tdl]");

                            // Each of these cells is taken with get(0), so a result row lacking
                            // one of them throws and stops the parse at the outer catch.
                            String ageTxt = date.get(0).wholeText();

                            String sizeTxt = size.get(0).wholeText();
                            String seedTxt = seeds.get(0).wholeText();
                            String leechTxt = leechs.get(0).wholeText();

                            TorrentResult torrentResult = new TorrentResult();
                            torrentResult.setTitle(tt);
                            torrentResult.setDate(ageTxt);
                            torrentResult.setSize(sizeTxt);
                            torrentResult.setSeeds(seedTxt);
                            torrentResult.setLeechs(leechTxt);
                            torrentResult.setGenre("Movies, Songs");
                            torrentResult.setProvider_id("TORLOCK");
                            torrentResult.setMagnet("diff");
                            torrentResult.setMagnet_page_param(magnet);
                            torrentResult.setTorrentType("TORLOCK");

                            torrentResults.add(torrentResult);
                            // One analytics event is sent per added result, in its own try so a
                            // logging failure does not stop parsing the remaining rows.
                            try {
                                Answers.getInstance().logCustom(new CustomEvent(
                                        "TORLOCK"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            } else if (torrentChannelName.equalsIgnoreCase("EXTRATORRENT New")) {
                Elements root = doc.select("tr");

                // Rows come from the tlr and tlz row classes and are matched to titleEle, seedEle
                // and leechEle by the same index i, so all four lists must be in the same order
                // and at least as long as titleEle.
                Elements rows = root.select("tr.tlr, .tlz");
                Elements titleEle = root.select("td[class=tli]");
                Elements seedEle = root.select("td[class=sn]");
                Elements leechEle = root.select("td[class=ln]");


                for (int i = 0; i < titleEle.size(); i++) {

                    Elements data = titleEle.get(i).select("a");
                    String txt = "";

                    // If several anchors match, the last one's text wins; with none, the title
                    // stays "".
                    for (int j = 0; j < data.size(); j++) {

                        String link = data.get(j).attr("href");

                        if (link.contains("extratorrent.si/torrent")) {
                            txt = data.get(j).wholeText();
                        }

                    }

                    Elements downloads = rows.get(i).select("a");
                    String download = "";

                    // Same rule for the magnet link: the last href containing "magnet:?" is kept,
                    // else download stays "".
                    for (int j = 0; j < downloads.size(); j++) {

                        String link = downloads.get(j).attr("href");

                        if (link.contains("magnet:?")) {
                            download = link;
                        }
                    }
                    String seedTxt = seedEle.get(i).wholeText();
                    String leechTxt = leechEle.get(i).wholeText();


                    Elements childData = rows.get(i).select("td");
                    String added = "";
                    String size = "";

                    // the added date and size follow the title cell
                    for (int j = 0; j < childData.size(); j++) {
                        Elements check = childData.get(j).select("td[class=tli]");
                        if (check.size() > 0) {

                            // Taking the two cells right after the title cell; for cells [title,
                            // added, size, ...] found at j = 0, added is cell 1 and size is cell
                            // 2.
                            added = childData.get(j + 1).wholeText();
                            size = childData.get(j + 2).wholeText();
                            break;
                        }
                    }


                    TorrentResult torrentResult = new TorrentResult();
                    torrentResult.setTitle(txt);
                    torrentResult.setDate("Uploaded at : " + added);
                    torrentResult.setSize(size);
                    torrentResult.setSeeds(seedTxt);
                    torrentResult.setLeechs(leechTxt);
                    torrentResult.setGenre("Movies, Songs");
                    torrentResult.setProvider_id("EXTRATORRENT New");
                    torrentResult.setMagnet(download);
                    // This channel stores the magnet link directly, so no page link is set.
                    torrentResult.setMagnet_page_param("");
                    torrentResult.setTorrentType("EXTRATORRENT New");

                    torrentResults.add(torrentResult);

                    try {
                        Answers.getInstance().logCustom(new CustomEvent(
                                "EXTRATORRENT New"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else if (torrentChannelName.equalsIgnoreCase("EXTRATORRENT")) {
                // Results here are list items. The submit buttons, hidden inputs and seed bars are
                // paired by index, and each hidden input's value becomes the provider id.
                Elements root = doc.select("li");

                Elements title = root.select("button[type=submit]");
                Elements torrent = root.select("input[type=hidden]");
                Elements stats = root.select("div[class=seedbar]");


                for (int i = 0; i < title.size(); i++) {

                    String t = title.get(i).wholeText();
                    String providerId = torrent.get(i).val();
                    String statsText = stats.get(i).wholeText();
                    String size = "--";
                    String category = "--";
                    String date = "";

                    String[] array = statsText.split("\n");

                    try {
                        if (array != null && array.length >= 1) {
                            // Each field has its own try, so a missing line only leaves that one
                            // field at its default ("--", or "" for the date) while the others are
                            // still filled.
                            size = array[1].replace("Size:", "").trim();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (array != null && array.length >= 2) {
                            category = array[2].replace("Category:", "").trim();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (array != null && array.length >= 3) {
                            date = "Uploaded " + array[3].replace("Age:", "").trim() + " ago";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TorrentResult torrentResult = new TorrentResult();
                    torrentResult.setTitle(t);
                    torrentResult.setDate(date);
                    torrentResult.setSize(size);
                    // This listing gives no seed or leech counts, so both are "--". The category
                    // text goes to genre.
                    torrentResult.setSeeds("--");
                    torrentResult.setLeechs("--");
                    torrentResult.setGenre(category);
                    torrentResult.setProvider_id(providerId);
                    torrentResult.setMagnet("diff");
                    torrentResult.setMagnet_page_param("https://extratorrents2019.site/et-page/");
                    torrentResult.setTorrentType("EXTRATORRENT");

                    torrentResults.add(torrentResult);

                }

            } else if (torrentChannelName.equalsIgnoreCase("KICKASSTORRENT")) {
                Elements root = doc.select("tr");

                Elements title = root.select("a[class=cellMainLink]");
                Elements size = root.select("td[class=nobr center]");
                Elements seed = root.select("td[class=green center]");
                Elements leech = root.select("td[class=red lasttd center]");
                // The date cells are selected by the single class "center", which the other
                // two-class cells do not equal, so they line up by index with the titles.
                Elements date = root.select("td[class=center]");


                for (int i = 0; i < title.size(); i++) {

                    String magnet = "https://kickass.best" + title.get(i).attr("href");
                    String t = title.get(i).wholeText();
                    String sizeTxt = size.get(i).wholeText();
                    String seedTxt = seed.get(i).wholeText();
                    String leechTxt = leech.get(i).wholeText();
                    String dateTxt = date.get(i).wholeText();

                    TorrentResult torrentResult = new TorrentResult();
                    torrentResult.setTitle(t);
                    torrentResult.setDate(dateTxt);
                    torrentResult.setSize(sizeTxt);
                    torrentResult.setSeeds(seedTxt);
                    torrentResult.setLeechs(leechTxt);
                    torrentResult.setGenre("Movies");
                    torrentResult.setProvider_id("3");
                    torrentResult.setMagnet("diff");
                    torrentResult.setMagnet_page_param(magnet);
                    torrentResult.setTorrentType("KICKASSTORRENT");

                    torrentResults.add(torrentResult);

                }
            } else if (torrentChannelName.equalsIgnoreCase("1337x")) {
                Elements root = doc.select("tr");
                // Every table row is visited; header rows and others without the "coll-1 name"
                // cell add nothing.
                for (int i = 0; i < root.size(); i++) {
                    String magnet = "", title = "", date = "", size = "", seeds = "", leechs = "";
                    Elements firstCol = root.get(i).select("td[class=coll-1 name]");

                    if (firstCol.size() > 0) {
                        Elements firstData = firstCol.select("a[href]");

                        // The result link is the anchor whose href contains "/torrent/"; if
                        // several do, the last one sets both link and title.
                        for (int l = 0; l < firstData.size(); l++) {
                            String txt = firstData.get(l).attr("href");

                            if (txt.contains("/torrent/")) {
                                magnet = "https://1337x.to" + txt;
                                title = firstData.get(l).wholeText();
                            }
                        }

                        Elements timeCol = root.get(i).select("td[class=coll-date]");
                        // A prefix match on the class attribute, so size cells with any class that
                        // begins with "coll-4 size mob-" are found.
                        Elements sizeCol = root.get(i).select("td[class^=coll-4 size mob-]");
                        Elements seedCol = root.get(i).select("td[class=coll-2 seeds]");
                        Elements leechCol = root.get(i).select("td[class=coll-3 leeches]");

                        date = timeCol.get(0).wholeText();
                        String sizeTxt = sizeCol.get(0).wholeText();
                        seeds = seedCol.get(0).wholeText();
                        leechs = leechCol.get(0).wholeText();

                        // the size cell ends with the seed count
                        size = sizeTxt.replaceFirst(Pattern.quote(seeds) + "$", "").trim();

                        TorrentResult torrentResult = new TorrentResult();
                        torrentResult.setTitle(title);
                        torrentResult.setDate(date);
                        torrentResult.setSize(size);
                        torrentResult.setSeeds(seeds);
                        torrentResult.setLeechs(leechs);
                        torrentResult.setGenre("Movies, Songs");
                        torrentResult.setProvider_id("1337x");
                        torrentResult.setMagnet("diff");
                        torrentResult.setMagnet_page_param(magnet);
                        torrentResult.setTorrentType("1337x");

                        torrentResults.add(torrentResult);

                        try {
                            Answers.getInstance().logCustom(new CustomEvent(
                                    "1337x"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "doInBackground: title : " + title + " magnet : " + magnet + " date : " + date + " Size : " + size + " seed : " + seeds + " leech : " + leechs);
                    }
                }
            } else if (torrentChannelName.equalsIgnoreCase("TORRENTZ")) {

                // This branch only logs the row count and adds no results, so a TORRENTZ search
                // finishes with an empty list.
                Elements root = doc.select("tr");
                Log.d(TAG, "doInBackground : " + root.size());

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Replaces the listener used by every task of this Parser, including tasks already running.
     */
    public void setParserListener(ParserListener parserListener){
        this.parserListener = parserListener;
    }
    /**
     * Callback pair for one search: onStart before the request is sent and onFinish with the
     * parsed list afterwards, both on the main thread as AsyncTask runs them.
     */
    public interface ParserListener {
        void onStart();
        void onFinish(ArrayList<TorrentResult> torrentResults);
    }
}
