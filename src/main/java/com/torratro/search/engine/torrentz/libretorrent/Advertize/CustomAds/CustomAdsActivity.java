/*
 * Shows the advertised apps stored by CustomAds and keeps them current. onCreate sets up the
 * toolbar and calls initRecyclerView. That method binds the list to CustomAdsAdapter, shows
 * whatever list was stored earlier, registers a receiver for "DataLoaded" and starts a fresh "ad2"
 * fetch; a swipe starts another. When a fetch stores a new list and broadcasts, the receiver runs
 * loadAdsData again, and onDestroy removes the receiver.
 */
package com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torratro.search.engine.torrentz.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the ads. refreshData copies adsData into the shown list and switches between the
 * list and the empty-state layout.
 */
public class CustomAdsActivity extends AppCompatActivity {
    private static final String TAG = "CustomAdsActivity";
    /**
     * This is the same instance the adapter holds. refreshData refills it in place, so the adapter
     * sees the changes without being replaced.
     */
    public ArrayList<AdsModel> adsList;
    private CustomAdsActivity mContext;

    private Toolbar toolbar;
    private RecyclerView excludeRecyclerView;
    private CustomAdsAdapter customAdsAdapter;
    private SwipeRefreshLayout swipe_refresh;
    private LinearLayout no_vdo_found_layout;

    /**
     * Carries the generic element type, so Gson builds AdsModel objects rather than plain maps.
     */
    Type bannerType = new TypeToken<List<AdsModel>>() {
    }.getType();
    /**
     * The last list read from preferences, copied into adsList on each refresh.
     */
    ArrayList<AdsModel> adsData;

    /** CustomAds broadcasts "DataLoaded" once it has stored a new "ad2" list. */
    private final BroadcastReceiver dataLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAdsData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_ads);
        // Must be set before initRecyclerView, which passes it to the adapter and to CustomAds.
        mContext = this;

        toolbar = findViewById(R.id.toolbar);
        setTitle(R.string.more_apps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow behaves like the back button.
        toolbar.setNavigationOnClickListener(view -> this.onBackPressed());

        initRecyclerView();
    }

    private void initRecyclerView(){
        excludeRecyclerView = findViewById(R.id.excludeRecyclerView);
        swipe_refresh = findViewById(R.id.swipe_refresh);
        no_vdo_found_layout = findViewById(R.id.no_vdo_found_layout);

        adsList = new ArrayList<>();
        customAdsAdapter = new CustomAdsAdapter(mContext, adsList);
        excludeRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        excludeRecyclerView.setAdapter(customAdsAdapter);

        // Shows the previously stored list at once, before the network answers.
        loadAdsData();
        // Registered before the fetch below starts, so the broadcast from that fetch finds the
        // receiver in place. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        registerReceiver(dataLoaded, new IntentFilter("DataLoaded"), RECEIVER_NOT_EXPORTED);
        // A swipe only starts a fetch. refreshData clears the refresh indicator once the
        // DataLoaded broadcast arrives.
        swipe_refresh.setOnRefreshListener(() -> new CustomAds(mContext).getAdsData("ad2"));
        new CustomAds(mContext).getAdsData("ad2");
    }

    /**
     * Reads the list CustomAds stored, or an empty one when nothing is stored yet, and shows it.
     */
    private void loadAdsData() {
        String json = PreferenceManager.getDefaultSharedPreferences(mContext).getString(CustomAds.ADS_DATA, "[]");
        adsData = new Gson().fromJson(json, bannerType);
        refreshData();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initRecyclerView.
        unregisterReceiver(dataLoaded);
        super.onDestroy();
    }

    /**
     * Requires adsList, adsData, customAdsAdapter, swipe_refresh and no_vdo_found_layout to be
     * set before it is called.
     */
    public void refreshData() {

        swipe_refresh.setRefreshing(true);

        // The list is cleared first so that entries do not pile up across reloads.
        adsList.clear();

        //Adding ads data
        adsList.addAll(adsData);

        customAdsAdapter.notifyDataSetChanged();

        // While the list is empty, the swipe layout itself is hidden. Pull-to-refresh is then
        // unavailable until a DataLoaded broadcast brings entries back.
        if (adsList.size()<=0){
            swipe_refresh.setVisibility(View.GONE);
            no_vdo_found_layout.setVisibility(View.VISIBLE);
        }else {
            swipe_refresh.setVisibility(View.VISIBLE);
            no_vdo_found_layout.setVisibility(View.GONE);
        }

        // This also clears the indicator left on by a swipe.
        swipe_refresh.setRefreshing(false);
    }
}
