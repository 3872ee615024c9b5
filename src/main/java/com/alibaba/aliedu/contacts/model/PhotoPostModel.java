/*
 * JSON model for a square region: x and y give its origin and sideLen its edge. The side length
 * defaults to 80 scaled by the screen density.
 */
package com.alibaba.aliedu.contacts.model;

import com.alibaba.aliedu.Email;

public class PhotoPostModel extends BaseJsonModel {

    public int x;
    public int y;
    public int sideLen;

    public PhotoPostModel() {
        this.x = 0;
        this.y = 0;
        // Density is multiplied before truncating to int, so 2.75 gives 220.
        this.sideLen = (int) (Email.getDensity() * 80);
    }

    /**
     * Delegates with the same density-based side length as the no-argument constructor, so a
     * density of 2.0 gives 160.
     */
    public PhotoPostModel(int x, int y) {
        this(x, y, (int) (Email.getDensity() * 80));
    }

    public PhotoPostModel(int x, int y, int sideLen) {
        this.x = x;
        this.y = y;
        this.sideLen = sideLen;
    }
}
