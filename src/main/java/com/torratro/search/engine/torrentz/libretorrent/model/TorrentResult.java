/*
 * Mutable holder for one search result, with every field a string and no checks in its setters.
 * The same instance passes from Parser to MainActivity to MagnetLink, which overwrites its magnet
 * and, for some sites, its seeds and leechs.
 */
package com.torratro.search.engine.torrentz.libretorrent.model;

/**
 * One search result. Parser fills it from a site's listing, and MagnetLink resolves its magnet
 * from magnet_page_param when magnet is not yet a magnet link.
 */
public class TorrentResult {

    private String title;
    /**
     * Kept as each site shows it, for example Today, Jan. 1st or Uploaded 2 days ago in
     * ParserTest, and never parsed.
     */
    private String date;
    private String size;
    /**
     * Counts stay as text; ParserTest expects -- where a listing gives none.
     */
    private String seeds;
    private String leechs;
    private String genre;
    /**
     * Holds different things per channel in ParserTest: the id that MagnetLink posts for
     * EXTRATORRENT, otherwise the channel name or a fixed number.
     */
    private String provider_id;
    private String magnet;
    /**
     * The detail page that MagnetLink fetches; ParserTest expects it to be empty for EXTRATORRENT
     * New, whose listing already carries the magnet.
     */
    private String magnet_page_param;
    /**
     * The channel name, which decides how MagnetLink reads the detail page.
     */
    private String torrentType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSeeds() {
        return seeds;
    }

    public void setSeeds(String seeds) {
        this.seeds = seeds;
    }

    public String getLeechs() {
        return leechs;
    }

    public void setLeechs(String leechs) {
        this.leechs = leechs;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getProvider_id() {
        return provider_id;
    }

    public void setProvider_id(String provider_id) {
        this.provider_id = provider_id;
    }

    public String getMagnet() {
        return magnet;
    }

    public void setMagnet(String magnet) {
        this.magnet = magnet;
    }

    public String getMagnet_page_param() {
        return magnet_page_param;
    }

    public void setMagnet_page_param(String magnet_page_param) {
        this.magnet_page_param = magnet_page_param;
    }

    public String getTorrentType() {
        return torrentType;
    }

    public void setTorrentType(String torrentType) {
        this.torrentType = torrentType;
    }
}
