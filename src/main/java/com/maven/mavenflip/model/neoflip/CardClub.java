/*
 * Wraps the list of club cards; getListCardItem returns the stored list itself, which is null
 * until set.
 */
package com.maven.mavenflip.model.neoflip;

import java.util.List;

/** The subscriber club's cards. */
public class CardClub {
    private List<CardItem> listCardItem;

    public List<CardItem> getListCardItem() { return listCardItem; }
    public void setListCardItem(List<CardItem> listCardItem) { this.listCardItem = listCardItem; }
}
