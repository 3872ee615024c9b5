/*
 * Gathers contact search hits into a list created on the first hit, so getSearchContactItems
 * returns null when nothing was added.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.SearchBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.SearchItem;

import java.util.ArrayList;

public class SearchContactResponseEntity extends SearchBaseResponseEntity {
    private ArrayList<SearchContactItem> searchContactItems;

    public ArrayList<SearchContactItem> getSearchContactItems() {
        return searchContactItems;
    }

    @Override
    public void addSearchItem(SearchItem searchItem) {
        if (searchContactItems == null) {
            searchContactItems = new ArrayList<SearchContactItem>();
        }
        // The cast requires every search item to be a SearchContactItem; any other type throws
        // ClassCastException.
        searchContactItems.add((SearchContactItem) searchItem);
    }
    
}
