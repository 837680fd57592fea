/*
 * Feeds photo-set JSON straight into CustomAds' response handler, with no network, and checks what
 * the ads screen, the download manager and the stored list end up with. Tests that need the screen
 * build CustomAdsActivity first, then deliver the answer, then idle the main looper so the update
 * reaches the list.
 */
package com.torratro.search.engine.torrentz.libretorrent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torratro.search.engine.torrentz.R;
import com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds.CustomAds;
import com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds.CustomAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** The photo-set feed's answer becomes the rows of the "More apps" screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomAdsTest {

    /**
     * Each title is a package, an underscore and a name, split at the last underscore:
     * com.example.tools_pro_Tools Pro gives the package com.example.tools_pro and the name Tools
     * Pro. The second photo carries this app's own namespace and does not become a row; the third
     * has only url_o and no description.
     */
    private static final String FEED = """
            {"stat":"ok","photoset":{"photo":[
            {"title":"com.example.notes_Notes","url_s":"http://127.0.0.1:9/notes.jpg","description":{"_content":"Take notes"}},
            {"title":"com.torratro.search.engine.torrentz_Self","url_s":"http://127.0.0.1:9/self.jpg"},
            {"title":"com.example.tools_pro_Tools Pro","url_o":"http://127.0.0.1:9/tools.jpg"}]}}""";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    private void respond(String json) {
        // Calls onSuccess directly with status 200 and no headers, as if the request had answered.
        new CustomAds(app).new ResponseHandler("ad2").onSuccess(200, null, json.getBytes());
    }

    private RecyclerView openWithFeed() {
        CustomAdsActivity activity = Robolectric.buildActivity(CustomAdsActivity.class).setup().get();
        respond(FEED);
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.excludeRecyclerView);
        // A RecyclerView adds its child rows only during layout, so without measure and layout
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void loadedAdsShowAsRowsAndTheirIconsAreDownloaded() {
        RecyclerView list = openWithFeed();
        assertEquals(2, list.getChildCount());
        assertEquals("Notes", text(list, 0, R.id.txtAppName));
        assertEquals("Take notes", text(list, 0, R.id.tvAppDesc));
        assertEquals("Tools Pro", text(list, 1, R.id.txtAppName));
        // A photo without a description shows an empty text, not null.
        assertEquals("", text(list, 1, R.id.tvAppDesc));

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE));
        // There is one icon download per shown ad, and the left-out entry fetches none; request 1
        // is for Tools Pro and takes url_o, since it has no url_s.
        assertEquals(2, downloads.getRequestCount());
        // Icons go to a hidden folder named after the app's package under external storage, and
        // each file is named after its ad's package plus .jpg.
        String cache = Environment.getExternalStorageDirectory() + "/." + app.getPackageName() + "/";
        assertEquals("http://127.0.0.1:9/tools.jpg", shadowOf(downloads.getRequest(1)).getUri().toString());
        assertEquals(cache + "com.example.tools_pro.jpg", shadowOf(downloads.getRequest(1)).getDestination().getPath());
    }

    @Test
    public void tappingARowOpensItsStorePage() {
        RecyclerView list = openWithFeed();
        // Row 1 is Tools Pro, so the store page opened is the one for com.example.tools_pro.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tools_pro", started.getDataString());
    }

    @Test
    public void anEmptyStoredListShowsTheEmptyState() {
        // An empty stored list, [] rather than no value, is what switches the screen to its empty
        // state.
        preferences.edit().putString(CustomAds.ADS_DATA, "[]").commit();
        CustomAdsActivity activity = Robolectric.buildActivity(CustomAdsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_vdo_found_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh).getVisibility());
    }

    @Test
    public void aFailedOrMalformedAnswerKeepsTheStoredList() {
        // Both answers must leave the stored list alone. The first reports stat fail; the second
        // is the good feed with one title lacking an underscore, so a single bad entry rejects the
        // whole answer.
        preferences.edit().putString(CustomAds.ADS_DATA, "[{\"appName\":\"Kept\"}]").commit();
        respond("{\"stat\":\"fail\",\"message\":\"Invalid API Key\"}");
        respond(FEED.replace("com.example.notes_Notes", "NoUnderscore"));
        assertEquals("[{\"appName\":\"Kept\"}]", preferences.getString(CustomAds.ADS_DATA, null));
        // A rejected answer also sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
