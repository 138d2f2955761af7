/*
 * Holds the one request a view can make of its parent's layout: to fill the parent's full bounds.
 */
package com.gartalin.opengl;

/**
 * What a view asks of its parent's layout pass (GLView.onGetLayoutParam).
 */
public class LayoutParam
{
    private boolean mFullSize;

    /** The view takes its parent's full bounds. */
    public void setFullSize()
    {
        mFullSize = true;
    }

    boolean isFullSize()
    {
        return mFullSize;
    }
}
