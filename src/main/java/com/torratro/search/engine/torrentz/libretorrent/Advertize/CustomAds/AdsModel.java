/*
 * Plain data holder for one advertised app, with a getter and setter per field and no checks, so
 * every value may be null until it is set.
 */
package com.torratro.search.engine.torrentz.libretorrent.Advertize.CustomAds;

/**
 * One ad: an app's icon URL, description, package name and name. Gson stores a list of them.
 */
public class AdsModel {

    /**
     * The field names double as the keys of the stored JSON, such as appName in CustomAdsTest, so
     * renaming one leaves earlier stored entries without that value.
     */
    private String appIcon;
    private String appDescription;
    private String packageName;
    private String appName;

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
