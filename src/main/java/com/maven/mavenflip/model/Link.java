/*
 * Stores one link area's position, size, target and icon as independent fields, each setter
 * storing its value unchanged. Nothing here parses href.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** A link area on a page; href "anchN" jumps to page id N. */
public class Link implements Serializable {
    private float x;
    private float y;
    private int width;
    private int height;
    /**
     * Kept as the raw string: for example, "anch12" is returned as "anch12", not as page id 12.
     */
    private String href;
    private String icon;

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
}
