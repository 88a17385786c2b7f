/*
 * Holds one news article as a mutable bean, with a getter and setter for each field and no checks.
 * It is Serializable, and so is NewsThumb, the type of its image field, so an article can be
 * serialized together with its image path.
 */
package com.maven.noticias.model;

import java.io.Serializable;

/** A news article; summary is HTML. */
public class News implements Serializable {
    private long id;
    private String title;
    private String summary;
    private String category;
    private NewsThumb thumb;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public NewsThumb getThumb() { return thumb; }
    public void setThumb(NewsThumb thumb) { this.thumb = thumb; }
}
