/*
 * Holds the data for one popup menu entry: an icon resource, a label, an id reported back on
 * click, and whether clicking should close the popup.
 */
package com.alibaba.aliedu.popup;

public class PopupItem {
    
	//文字、icon、Tile、钩
    public final static int TYPE_TEXT = 1;
    public final static int TYPE_ICON = 2;
    public final static int TYPE_TITLE = 3;
    public final static int TYPE_CHECK = 4;

    /**
     * Zero means no icon; the popup sets a compound drawable only when this is nonzero.
     */
    private int iconRes = 0;
    /**
     * Null leaves the item view's text as inflated from its layout.
     */
    private String text = null;
    /**
     * The id defaults to TYPE_TITLE (3) and is passed to onItemClick when the item is clicked.
     */
    private int id = TYPE_TITLE;
    /**
     * Defaults to false, and is read only when an item click listener is set, so without one the
     * popup stays open.
     */
    private boolean dismissOnClick;

    public PopupItem() {
    }

    public PopupItem(int iconRes, String text, int id) {
        this.iconRes = iconRes;
        this.text = text;
        this.id = id;
    }
    
    public void setId(int id) {
        this.id = id;
    }

    public int getId(){
    	return id;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public void setText(String text) {
        this.text = text;
    }
    public String getText() {
        return this.text;
    }

	public void setDismissOnClick(boolean dismissOnClick) {
		this.dismissOnClick = dismissOnClick;
	}
	
	public boolean isDismissOnClick(){
	    return dismissOnClick;
	}
}
