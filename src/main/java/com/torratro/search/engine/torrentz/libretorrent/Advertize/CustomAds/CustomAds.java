/*
 * Fetches a photo-set listing from a REST endpoint chosen by a source key, turns each photo into
 * an AdsModel, and queues each photo's image for download into a hidden folder on external
 * storage. getAdsData builds the request and hands it to ResponseHandler. When the response
 * arrives, ResponseHandler parses the JSON and calls downloadImage for each kept entry. It then
 * saves the whole list as JSON in the default SharedPreferences under ADS_DATA. Each photo title
 * carries both the advertised package and its display name, split at the last underscore.
 */
package com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAds {
    /** The SharedPreferences key under which the last loaded list is stored as JSON. */
    public static final String ADS_DATA = "adsData";
    /**
     * Supplies the package name, the download service, the default preferences and the broadcast
     * target, for both this class and ResponseHandler.
     */
    private final Context context;
    public CustomAds(Context context) {
        this.context = context;
    }

    public void getAdsData(String api) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so 120000 allows two minutes before the request fails.
        client.setTimeout(120000);
        // Only "ad1" and "ad2", in any letter case, select a URL; any other key leaves mUrl empty.
        String mUrl="";
        if (api.equalsIgnoreCase("ad1")){
            mUrl= "https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key=YOUR_FLICKR_API_KEY&photoset_id=72157699903545254&user_id=YOUR_FLICKR_USER_ID&extras=description%2Curl_s%2C+url_m%2C+url_o&format=json&nojsoncallback=1";
        }else if (api.equalsIgnoreCase("ad2")) {
            mUrl= "https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key=YOUR_FLICKR_API_KEY&photoset_id=72157699903545254&user_id=YOUR_FLICKR_USER_ID&extras=description%2Curl_s%2C+url_m%2C+url_o&format=json&nojsoncallback=1";
        }
        // The request is asynchronous, so this returns at once. The handler keeps the key so it
        // can decide after parsing whether to broadcast.
        client.post(mUrl, new ResponseHandler(api));
    }

    public void downloadImage(String url, String file_path) {
        // The target is <external storage>/.<this package>/<file_path>.jpg. CustomAdsAdapter
        // builds the same path to find the image, so both must change together.
        File file = new File(Environment.getExternalStorageDirectory() + "/." + context.getPackageName()+"/" + file_path+".jpg");
        // An existing file is never replaced, so once an image for a package is stored, later URLs
        // for that package are not downloaded.
        if (!file.exists()) {
            Uri source = Uri.parse(url);
            Uri destination = Uri.fromFile(file);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                    .enqueue(new DownloadManager.Request(source).setDestinationUri(destination));
        }
    }

    /**
     * This is a non-static inner class, so it reads the outer context and calls downloadImage
     * directly.
     */
    public class ResponseHandler extends AsyncHttpResponseHandler {

        String api = "";

        public ResponseHandler(String api){
            this.api = api;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                // The bytes are decoded with the platform default charset.
                String response = new String(bytes);

                Log.e("Banner", "Banner" + response);

                ArrayList<AdsModel> data = new ArrayList<>();
                data.clear();

                // A JSON error, or a missing "stat", "photoset" or "photo" key, falls to the outer
                // catch and nothing is stored. A "stat" other than "ok" also stores nothing.
                JSONObject jsonObject = new JSONObject(response);
                String stat = jsonObject.getString("stat");
                if (stat.equalsIgnoreCase("ok")){
                    JSONObject photoSet = jsonObject.getJSONObject("photoset");

                    JSONArray photoArray = photoSet.getJSONArray("photo");

                    // The folder is created before any download is queued, because downloadImage
                    // targets a file inside it. mkdir makes only this last folder.
                    if (!new File(Environment.getExternalStorageDirectory() + "/." + context.getPackageName()).exists()) {
                        new File(Environment.getExternalStorageDirectory() + "/." + context.getPackageName()).mkdir();
                    }

                    for (int j = 0; j < photoArray.length(); j++) {

                        JSONObject photoData = photoArray.getJSONObject(j);

                        AdsModel adsModel = new AdsModel();

                        String imgUrl="";

                        // getString throws rather than returning null when a key is missing, so a
                        // missing "url_s" reaches the catch, which falls back to "url_o". If both
                        // are missing, imgUrl stays empty and no download is queued below.
                        try {
                            if (photoData.getString("url_s")!=null) {
                                adsModel.setAppIcon(photoData.getString("url_s"));
                                imgUrl = photoData.getString("url_s").trim();
                            }else {
                                adsModel.setAppIcon(photoData.getString("url_o"));
                                imgUrl = photoData.getString("url_o").trim();
                            }
                        }catch (Exception e1) {
                            try {
                                adsModel.setAppIcon(photoData.getString("url_o"));
                                imgUrl = photoData.getString("url_o").trim();
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        }

                        String photoTitle = photoData.getString("title");
                        // Example: the title "com.example.app_My App" gives packageName
                        // "com.example.app" and name "My App". A title with no underscore makes
                        // lastIndexOf return -1 and substring throw, so the outer catch drops the
                        // whole response and nothing is stored.
                        String packageName = photoTitle.substring(0,photoTitle.lastIndexOf("_")).trim();
                        String name = photoTitle.substring(photoTitle.lastIndexOf("_")+1,photoTitle.length());

                        Log.d("Data",  j + " onSuccess: "+packageName +" - "+name);

                        // Entries that advertise this app's own package are left out of the list
                        // and get no download.
                        if (!packageName.equalsIgnoreCase(context.getPackageName())){
                            adsModel.setAppIcon(imgUrl);

                            try {
                                // A missing description only skips setAppDescription; the entry is
                                // still kept.
                                String descrip = photoData.getJSONObject("description").getString("_content");
                                adsModel.setAppDescription(descrip);
                                Log.d("Data", "Desc: - " + descrip);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            // The file is named after the package, which is the same name the
                            // adapter looks up.
                            if (imgUrl!=null&&!imgUrl.equalsIgnoreCase("")){
                                downloadImage(imgUrl,packageName.trim());
                            }

                            adsModel.setPackageName(packageName.trim());
                            adsModel.setAppName(name.trim());
                            data.add(adsModel);
                        }
                    }

                    // The list is stored for CustomAdsActivity. Only the "ad2" source notifies
                    // anyone, and only through the broadcast.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(ADS_DATA, new Gson().toJson(data)).apply();
                    // For "ad1" the list is stored, but nothing is sent.
                    if (api.equalsIgnoreCase("ad1")) {

                    } else if (api.equalsIgnoreCase("ad2")) {
                        Log.d("adsData", "onSuccess: "+data.size());

                        Intent refreshIntent = new Intent("DataLoaded");
                        // CustomAdsActivity's receiver for this action reloads the stored list.
                        context.sendBroadcast(refreshIntent);
                    }
                }
            } catch (Exception e) {
                // A parse failure leaves the previously stored list as it was. Downloads already
                // queued for earlier entries still go ahead.
                Log.d("Error", "ErrorLog " + e.getMessage());
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // Network and HTTP failures are only logged. The stored list is untouched and no
            // broadcast is sent.
            Log.d("Error", "Error :- " + throwable.getMessage());
        }
    }
}
