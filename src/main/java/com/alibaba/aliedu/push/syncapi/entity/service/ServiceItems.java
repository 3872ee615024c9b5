/*
 * Holds the Service items of one folder in a sync result, adding a list to the fields of
 * SyncBaseMailItems. The list is null until setItems is called.
 */
package com.alibaba.aliedu.push.syncapi.entity.service;

import com.alibaba.aliedu.modle.model.Service;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseMailItems;

import java.util.ArrayList;

public class ServiceItems extends SyncBaseMailItems {
    private ArrayList<Service> items;

    public ArrayList<Service> getItems() {
        return items;
    }

    public void setItems(ArrayList<Service> items) {
        this.items = items;
    }
}
