/*
 * Describes one tab by its tag, text view id and drawable id. fling is fixed at 9 and is only read
 * by toString.
 */
package com.gartalin.music;

public class TabDirectoryCategory {
    private String tag;
    private int textViewId;
    private int drawableId;
    private int fling;

    public TabDirectoryCategory(String tag, int textViewId, int drawableId) {
        this.tag = tag;
        this.textViewId = textViewId;
        this.drawableId = drawableId;
        this.fling = 9;
    }

    public String getTag() {
        return tag;
    }

    public int getTextViewId() {
        return textViewId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    @Override
    public String toString() {
        return super.toString() + ",tag:" + tag + "fling :" + fling;
    }
}
