/*
 * A click on the search button works out the chosen site's address and starts a Parser search.
 * When the search finishes, it refills two parallel lists: torrentResults with the results and
 * resultsAdapter with one display string per result. A row tap uses the row's position to pick its
 * result from torrentResults. The result's magnet then opens at once, or after MagnetLink resolves
 * it. The options menu holds a single item that opens CustomAdsActivity.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torratro.search.engine.torrentz.R;
import com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds.CustomAdsActivity;
import com.torratro.search.engine.torrentz.libretorrent.Parser.MagnetLink;
import com.torratro.search.engine.torrentz.libretorrent.Parser.Parser;
import com.torratro.search.engine.torrentz.libretorrent.model.TorrentResult;

import java.util.ArrayList;

/**
 * Launcher screen: searches the picked site for a keyword with Parser, lists the results, and
 * hands a tapped result's magnet link, resolved by MagnetLink when needed, to the torrent client.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Index i holds the result shown in row i of resultsAdapter, which is what lets a tap's
     * position select it.
     */
    private final ArrayList<TorrentResult> torrentResults = new ArrayList<>();
    private ArrayAdapter<String> resultsAdapter;
    private EditText keyword;
    private Spinner site;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        keyword = findViewById(R.id.keyword);
        site = findViewById(R.id.site);
        resultsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView results = findViewById(R.id.results);
        results.setAdapter(resultsAdapter);
        results.setOnItemClickListener((parent, view, position, id) -> openMagnet(torrentResults.get(position)));
        findViewById(R.id.search).setOnClickListener(view -> search());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.more_apps).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, CustomAdsActivity.class));
            return true;
        });
        return true;
    }

    /**
     * The site's address is the string stored under its name in the default SharedPreferences,
     * else its entry in site_addresses.
     */
    private void search() {
        String name = site.getSelectedItem().toString();
        // The spinner position indexes site_addresses, so that array must list the sites in the
        // spinner's order; in MainActivityTest position 1 is TORLOCK, and a stored TORLOCK value
        // replaces element 1.
        String address = PreferenceManager.getDefaultSharedPreferences(this).getString(name,
                getResources().getStringArray(R.array.site_addresses)[site.getSelectedItemPosition()]);
        String searchKeyword = keyword.getText().toString();
        // Parser fetches the PIRATE address as given, without the keyword.
        if (name.equalsIgnoreCase("PIRATE")) {
            // With a stored PIRATE address ending in /pirate/ and the keyword abc, the page
            // fetched is /pirate/abc.
            address += searchKeyword;
        }
        new Parser(this).callParserApi(name, address, searchKeyword, new Parser.ParserListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(ArrayList<TorrentResult> found) {
                // Clearing and refilling both lists from found in one pass keeps each row aligned
                // with its index; an empty found also removes the previous rows.
                torrentResults.clear();
                torrentResults.addAll(found);
                resultsAdapter.clear();
                for (TorrentResult result : found) {
                    // Example: Alpha, 1 GB, 10 seeds and 2 leechs show as Alpha over "1 GB
                    // Seeds: 10   Leechs: 2".
                    resultsAdapter.add(result.getTitle() + "\n" + result.getSize()
                            + "   Seeds: " + result.getSeeds() + "   Leechs: " + result.getLeechs());
                }
                if (found.isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.nothing_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openMagnet(TorrentResult torrentResult) {
        // A magnet already starting with magnet:? opens directly; any other value, such as the
        // text diff that ParserTest expects for most channels, needs the detail page first.
        if (torrentResult.getMagnet().startsWith("magnet:?")) {
            viewMagnet(torrentResult.getMagnet());
            return;
        }
        new MagnetLink(this).callParserApi(torrentResult, new MagnetLink.ParserListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean found, TorrentResult result) {
                // MagnetLink writes the found link into the same TorrentResult, as MagnetLinkTest
                // checks, so a later tap on this row opens it directly.
                if (found) {
                    viewMagnet(result.getMagnet());
                } else {
                    // The result keeps its old magnet, so tapping the row again fetches the detail
                    // page again.
                    Toast.makeText(MainActivity.this, R.string.no_magnet, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** The torrent client is another app, which handles the magnet link. */
    private void viewMagnet(String magnet) {
        // startActivity throws ActivityNotFoundException when no installed app handles a view of
        // this URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)));
    }
}
