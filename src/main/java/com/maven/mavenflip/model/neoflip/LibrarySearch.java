/*
 * Holds one result page: totalPages gives the search's page count, and listIssue holds this page's
 * hits, null until set.
 */
package com.maven.mavenflip.model.neoflip;

import java.util.List;

/** One page of archive search results. */
public class LibrarySearch {
    private int totalPages;
    private List<LibrarySearchItem> listIssue;

    public int getTotalPages() { return totalPages; }
    public void setTotalPages(int totalPages) { this.totalPages = totalPages; }

    public List<LibrarySearchItem> getListIssue() { return listIssue; }
    public void setListIssue(List<LibrarySearchItem> listIssue) { this.listIssue = listIssue; }
}
