package com.maven.mavenflip.model.neoflip;

/** A section (caderno) of the archive. */
public class LibraryBookItem {
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
