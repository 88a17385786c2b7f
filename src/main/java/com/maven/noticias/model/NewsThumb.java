package com.maven.noticias.model;

import java.io.Serializable;

/** The image of a news article. */
public class NewsThumb implements Serializable {
    private String pathThumb;

    public String getPathThumb() { return pathThumb; }
    public void setPathThumb(String pathThumb) { this.pathThumb = pathThumb; }
}
