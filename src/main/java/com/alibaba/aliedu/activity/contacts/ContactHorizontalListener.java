/*
 * Callback that receives the list of contact entries once loaded.
 */
package com.alibaba.aliedu.activity.contacts;

import java.util.ArrayList;

public interface ContactHorizontalListener {

    void onContactsLoaded(ArrayList<ContactEntry> contacts);

}
