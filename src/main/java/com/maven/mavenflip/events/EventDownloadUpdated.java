package com.maven.mavenflip.events;

/** Posted (sticky) by the downloader as an edition's download advances; percent 100 = done. */
public class EventDownloadUpdated {
    private final int percent;
    private final String ed;

    public EventDownloadUpdated(int percent, String ed) {
        this.percent = percent;
        this.ed = ed;
    }

    public int getPercent() { return percent; }
    public String getEd() { return ed; }
}
