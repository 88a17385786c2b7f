/*
 * Stores one gallery area's position and size as four independent fields; each setter writes its
 * value unchanged and each getter returns it.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** An image-gallery area on a page. */
public class Gallery implements Serializable {
    /**
     * Position is float and size is int, so only the position can hold fractions.
     */
    private float x;
    private float y;
    private int width;
    private int height;

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }

    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
