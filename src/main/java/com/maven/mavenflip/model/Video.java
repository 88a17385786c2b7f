/*
 * Stores one video area. Like Link, it has position, size, href and icon; it adds dbId, video_id
 * and online. Every field is read and written unchanged through its own getter and setter.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** A video area on a page. */
public class Video implements Serializable {
    private int dbId;
    private float x;
    private float y;
    private int width;
    private int height;
    private String href;
    private String icon;
    private String video_id;
    /**
     * An int, not a boolean; this class gives its values no meaning and stores any int as given.
     */
    private int online;

    public int getDbId() { return dbId; }
    public void setDbId(int dbId) { this.dbId = dbId; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }

    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }

    public String getVideo_id() { return video_id; }
    public void setVideo_id(String video_id) { this.video_id = video_id; }

    public int getOnline() { return online; }
    public void setOnline(int online) { this.online = online; }
}
