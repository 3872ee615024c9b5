package com.alibaba.aliedu.menu;

/**
 * One entry of a MenuDialog. A checkable entry closes the dialog once it has been handled.
 */
public class MenuItem2 {

    private final int id;
    private final String title;
    private final boolean checkable;

    public MenuItem2(int id, String title, boolean checkable) {
        this.id = id;
        this.title = title;
        this.checkable = checkable;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public String toString() {
        return title;
    }
}
