/*
 * Describes one page of an edition by its ids, the URLs of its files, its size and three lists of
 * interactive areas. Each field has a getter and setter that store it unchanged. Serializing a
 * Page also writes its links, videos and galleries, so those lists and their contents must be
 * serializable.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.List;

/** One page of an edition; image ending in ".zip" is an HTML5 page. */
public class Page implements Serializable {
    private int pageId;
    private int pageNumber;
    private String cd;
    private String ed;
    private String pdf;
    /**
     * A plain string; this class does not test it for the ".zip" ending.
     */
    private String image;
    private String thumb;
    private String textURL;
    /**
     * width and height are ints, unlike the float x and y of the Link, Video and Gallery areas.
     */
    private int width;
    private int height;
    /**
     * The list getters return the stored lists themselves, which are null until set.
     */
    private List<Link> links;
    private List<Video> videos;
    private List<Gallery> galleries;

    public int getPageId() { return pageId; }
    public void setPageId(int pageId) { this.pageId = pageId; }

    public int getPageNumber() { return pageNumber; }
    public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }

    public String getCd() { return cd; }
    public void setCd(String cd) { this.cd = cd; }

    public String getEd() { return ed; }
    public void setEd(String ed) { this.ed = ed; }

    public String getPdf() { return pdf; }
    public void setPdf(String pdf) { this.pdf = pdf; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }

    public String getTextURL() { return textURL; }
    public void setTextURL(String textURL) { this.textURL = textURL; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public List<Link> getLinks() { return links; }
    public void setLinks(List<Link> links) { this.links = links; }

    public List<Video> getVideos() { return videos; }
    public void setVideos(List<Video> videos) { this.videos = videos; }

    public List<Gallery> getGalleries() { return galleries; }
    public void setGalleries(List<Gallery> galleries) { this.galleries = galleries; }
}
