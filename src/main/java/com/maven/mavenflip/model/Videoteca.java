/*
 * Holds one library video's id, title, url and thumb as four independent fields. Each setter
 * stores its value unchanged, and the strings are null until set.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** A video of the video library. */
public class Videoteca implements Serializable {
    private int id;
    private String title;
    private String url;
    private String thumb;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
}
