package com.alibaba.aliedu.message;

public class MessageEntry {

    public final static int TYPE_ONE = 1;
    public final static int TYPE_TWO = 2;
    public final static int TYPE_THREE = 3;
    public final static int TYPE_FOUR = 4;
    /**
     * Same value as TYPE_FOUR, so a kind of 4 cannot be told apart between the two. Both cannot
     * appear as labels in one switch.
     */
    public final static int TYPE_FOUR_ALT = 4;
    public final static int TYPE_FIVE = 5;

    private int kind;
    private String label;
    /**
     * Every entry starts enabled.
     */
    private boolean enabled = true;
    private int count;

    /**
     * unreadCount becomes count. kind is not checked against the TYPE_ constants.
     */
    public MessageEntry(int entryKind, String entryLabel, int unreadCount) {

        this.kind = entryKind;
        this.label = entryLabel;
        this.count = unreadCount;
    }

    /**
     * @return the kind
     */
    public int getKind() {
        return kind;
    }

    /**
     * @param kind the kind to set
     */
    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

}
