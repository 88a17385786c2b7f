/*
 * Stores a favourite as publication cd, edition ed, page, image URL, title and a long date, each
 * stored and returned unchanged.
 */
package com.maven.mavenflip.model.neoflip;

import java.io.Serializable;

/** A favourite edition (page -1) or page. */
public class Favorite implements Serializable {
    private String cd;
    private String ed;
    /**
     * Nothing here enforces the -1 convention: any int is stored. Code that tells an edition from
     * a page must compare page with -1 itself.
     */
    private int page;
    private String imageUrl;
    private String title;
    private long date;

    public String getCd() { return cd; }
    public void setCd(String cd) { this.cd = cd; }

    public String getEd() { return ed; }
    public void setEd(String ed) { this.ed = ed; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
}
