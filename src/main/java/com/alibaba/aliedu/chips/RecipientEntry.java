/*
 * Holds one recipient's display name, address and optional avatar, with no setters. The display
 * name falls back to the address when the given name is null, empty or only whitespace; otherwise
 * it is stored trimmed.
 */
package com.alibaba.aliedu.chips;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class RecipientEntry {
    private String displayName;
    private String address;
    private Drawable avatar;

    public RecipientEntry(String displayName, String address) {
        this(displayName, address, null);
    }

    public RecipientEntry(String displayName, String address, Drawable avatar) {
        if (TextUtils.isEmpty(displayName)) {
            this.displayName = address;
        } else {
            // For example, "  Li " is stored as "Li", and "   " becomes the address.
            String trim = displayName.trim();
            this.displayName = TextUtils.isEmpty(trim) ? address : trim;
        }

        this.address = address;
        this.avatar = avatar;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAddress() {
        return address;
    }

    public Drawable getAvatar() {
        return avatar;
    }

}
