/*
 * Implements IssueInterface with one field per value and adds coverThumb and text, which that
 * interface does not expose. Callers must hold the concrete type to read them.
 */
package com.maven.mavenflip.model.neoflip;

/** A search hit: the page of an edition where the words were found; text marks them with &lt;em&gt;. */
public class LibrarySearchItem implements IssueInterface {
    private String ed;
    private Integer pageId;
    /**
     * thumb and coverThumb are separate strings; getThumb returns thumb only, never coverThumb.
     */
    private String thumb;
    private String coverThumb;
    private long date;
    private String title;
    /**
     * Stored raw with its em markup; nothing here strips or renders it.
     */
    private String text;

    public String getEd() { return ed; }
    public void setEd(String ed) { this.ed = ed; }

    public Integer getPageId() { return pageId; }
    public void setPageId(Integer pageId) { this.pageId = pageId; }

    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }

    public String getCoverThumb() { return coverThumb; }
    public void setCoverThumb(String coverThumb) { this.coverThumb = coverThumb; }

    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
