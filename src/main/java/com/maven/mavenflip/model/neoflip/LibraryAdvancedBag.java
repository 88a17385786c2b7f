package com.maven.mavenflip.model.neoflip;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The advanced search's filters: terms holds all words, the exact phrase, any word and words to
 * leave out; order is "asc" or "desc"; dates and section may be null.
 */
public class LibraryAdvancedBag implements Serializable {
    private final List<String> terms;
    private final String order;
    private final Date date1;
    private final Date date2;
    private final String book;

    public LibraryAdvancedBag(List<String> terms, String order, Date date1, Date date2, String book) {
        this.terms = terms;
        this.order = order;
        this.date1 = date1;
        this.date2 = date2;
        this.book = book;
    }

    public List<String> getTerms() { return terms; }
    public String getOrder() { return order; }
    public Date getDate1() { return date1; }
    public Date getDate2() { return date2; }
    public String getBook() { return book; }
}
