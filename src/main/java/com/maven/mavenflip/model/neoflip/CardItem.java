/*
 * Holds one club offer's id, title, description and image as four independent fields, each stored
 * and returned unchanged. It does not implement Serializable, so it cannot travel inside a
 * serialized object graph.
 */
package com.maven.mavenflip.model.neoflip;

/** A partner offer of the subscriber club. */
public class CardItem {
    private int id;
    private String title;
    private String description;
    private String image;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
}
