/*
 * Pairs a page id with its text in two independent fields; textContent is null until set.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** The stored text of a downloaded page. */
public class PageText implements Serializable {
    private int pageId;
    private String textContent;

    public int getPageId() { return pageId; }
    public void setPageId(int pageId) { this.pageId = pageId; }

    public String getTextContent() { return textContent; }
    public void setTextContent(String textContent) { this.textContent = textContent; }
}
