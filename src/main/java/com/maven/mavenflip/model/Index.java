/*
 * Carries one index entry as three independent fields, set and read one by one. Because it is
 * Serializable, it is written along with an Issue's index list when the Issue is serialized.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** An entry of an edition's index, pointing at a page. */
public class Index implements Serializable {
    private int pageId;
    private int numberPage;
    private String title;

    public int getPageId() { return pageId; }
    public void setPageId(int pageId) { this.pageId = pageId; }

    public int getNumberPage() { return numberPage; }
    public void setNumberPage(int numberPage) { this.numberPage = numberPage; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
