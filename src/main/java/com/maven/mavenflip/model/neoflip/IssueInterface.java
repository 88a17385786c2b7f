package com.maven.mavenflip.model.neoflip;

/** What the library's lists show of an edition: archive editions and search hits alike. */
public interface IssueInterface {
    String getEd();
    Integer getPageId();
    String getThumb();
    long getDate();
    String getTitle();
}
