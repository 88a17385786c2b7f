/*
 * Implements IssueInterface by holding each of its five values in a field of its own, so lists can
 * show it beside search hits. The setters fill those fields unchanged.
 */
package com.maven.mavenflip.model.neoflip;

/** An archive edition, shown on the library dashboard and in its event rows. */
public class LibraryEventEditionItem implements IssueInterface {
    private String ed;
    /**
     * An Integer that may be null; unboxing it to an int would throw.
     */
    private Integer pageId;
    private String thumb;
    private long date;
    private String title;

    public String getEd() { return ed; }
    public void setEd(String ed) { this.ed = ed; }

    public Integer getPageId() { return pageId; }
    public void setPageId(Integer pageId) { this.pageId = pageId; }

    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }

    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
