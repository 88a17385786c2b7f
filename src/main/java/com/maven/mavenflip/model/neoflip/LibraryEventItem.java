package com.maven.mavenflip.model.neoflip;

import java.io.Serializable;

/** An event of the archive, with editions that covered it. */
public class LibraryEventItem implements Serializable {
    private int id;
    private String name;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
