/*
 * Turns each AdsModel in the shared list into a row showing the app name, description and image,
 * and opens the app's store page on tap. The list is the activity's own adsList, so changes made
 * there appear after the activity calls notifyDataSetChanged. Images come from the file CustomAds
 * downloaded when it exists, and otherwise straight from the stored icon URL.
 */
package com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torratro.search.engine.torrentz.R;

import java.io.File;
import java.util.ArrayList;

public class CustomAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "CustomAdsAdapter";
    private final Context mContext;
    /**
     * Not copied: the activity refills this same list in place.
     */
    private ArrayList<AdsModel> adsList;

    public CustomAdsAdapter(Context context, ArrayList<AdsModel> adsList) {
        this.mContext=context;
        this.adsList = adsList;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.custom_ads_item, parent, false);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AdsModel data = adsList.get(position);

        DataViewHolder dataHolder = (DataViewHolder) holder;

        // Set on every bind, so a recycled row opens the package of the entry it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://play.google.com/store/apps/details?id=" + data.getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // The activity passes itself as the context, so the store intent starts without a
                // new-task flag.
                mContext.startActivity(i);
            }
        });

        dataHolder.txtAppName.setText(data.getAppName());
        dataHolder.tvAppDesc.setText(data.getAppDescription());

        // Must match the path CustomAds.downloadImage writes to.
        File file = new File(Environment.getExternalStorageDirectory() + "/." + mContext.getPackageName() + "/" + data.getPackageName() + ".jpg");

        if (file.exists()) {
            Glide.with(mContext).load(file).centerCrop().crossFade().into(dataHolder.ivAds);
        } else {
            // Covers entries whose download has not finished yet or was never queued.
            Glide.with(mContext).load(data.getAppIcon()).centerCrop().crossFade().into(dataHolder.ivAds);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return adsList == null ? 0 : adsList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes when the list changes.
        return position;
    }

    /**
     * VIEW HOLDERS
     */

    private class DataViewHolder extends RecyclerView.ViewHolder {

        ImageView ivAds;
        TextView txtAppName,tvAppDesc;

        /**
         * Views are looked up once per holder, not on each bind.
         */
        DataViewHolder(View itemView) {
            super(itemView);
            ivAds = itemView.findViewById(R.id.ivAds);
            txtAppName = itemView.findViewById(R.id.txtAppName);
            tvAppDesc = itemView.findViewById(R.id.tvAppDesc);
        }
    }
}
