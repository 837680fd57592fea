/*
 * Builds a fresh MainActivity for each test and points two sites at a local Pages server through
 * the default SharedPreferences. It then drives the screen through its widgets: typing a keyword,
 * picking a spinner position, clicking search, and tapping rows and the menu item.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.torratro.search.engine.torrentz.R;
import com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds.CustomAdsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher screen as a user drives it, with the sites' addresses set to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Pages pages = new Pages();
    /**
     * Built after pages, since field initializers run in order; the preference values are set
     * later in the constructor, before any search reads them.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ListView results = activity.findViewById(R.id.results);

    public MainActivityTest() throws Exception {
        pages.pages.put("/torlock/ubuntu.html", Pages.TORLOCK_PAGE);
        pages.pages.put("/etnew", Pages.EXTRATORRENT_NEW_PAGE);
        // The keys are the spinner names that MainActivity looks up. The search for ubuntu makes
        // TORLOCK request /torlock/ubuntu.html, and because Pages ignores the query, /etnew serves
        // the other site.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("TORLOCK", pages.url("/torlock/"))
                .putString("EXTRATORRENT New", pages.url("/etnew?search=")).commit();
    }

    @After
    public void stop() {
        pages.stop();
    }

    private void search(int site) throws Exception {
        ((EditText) activity.findViewById(R.id.keyword)).setText("ubuntu");
        ((Spinner) activity.findViewById(R.id.site)).setSelection(site);
        activity.findViewById(R.id.search).performClick();
        // Both served pages hold two results, so a count of 2 marks the search as done.
        Pages.await(() -> results.getCount() == 2);
    }

    @Test
    public void searchListsTheSitesResults() throws Exception {
        search(1);
        assertEquals("Alpha\n1 GB   Seeds: 10   Leechs: 2", results.getItemAtPosition(0));
        assertEquals("Beta\n2 GB   Seeds: 30   Leechs: 4", results.getItemAtPosition(1));
    }

    @Test
    public void tappingAResultHandsItsMagnetToTheTorrentClient() throws Exception {
        search(2);
        // Row 1 is Beta, whose EXTRATORRENT New magnet already starts with magnet:?, so it opens
        // without MagnetLink.
        results.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("magnet:?xt=urn:btih:BBB", started.getDataString());
    }

    @Test
    public void theMoreAppsItemOpensTheAdsScreen() {
        // setSupportActionBar makes the toolbar host the options menu, so the toolbar's menu holds
        // the added item.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("More apps", menu.getItem(0).getTitle());
        assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
        assertEquals(CustomAdsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
