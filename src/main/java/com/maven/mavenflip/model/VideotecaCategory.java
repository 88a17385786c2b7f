/*
 * Pairs a category's id with its name; both are read and written unchanged, and name is null until
 * set.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** A category of the video library. */
public class VideotecaCategory implements Serializable {
    private int id;
    private String name;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
