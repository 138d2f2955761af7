/*
 * Holds one focused view. GLView.requestFocus sets it when this root is the view's topmost
 * ancestor, and hasFocusView reads it back. Touch events enter the tree through the ordinary
 * dispatchTouch.
 */
package com.gartalin.opengl;

import android.view.MotionEvent;

/**
 * The root of a surface's view tree, laid out to the whole surface; it keeps the view with key
 * focus and takes the surface's touch events.
 */
public class GLRootView extends GLView
{
    private GLView mFocusedView;

    public GLRootView(GLContext context)
    {
        super(context, 7);
    }

    /**
     * Called after a surface change with the view whose subtree is to be drawn anew. Views here
     * keep no ready-to-draw state, so there is nothing to reset.
     */
    public void disableReadyDraw(GLView view)
    {
    }

    /** A touch in surface coordinates; true when a view consumed it. */
    public boolean dispatchRootTouchEvent(MotionEvent event)
    {
        return dispatchTouch(event);
    }

    void setFocusedView(GLView view)
    {
        mFocusedView = view;
    }

    GLView focusedView()
    {
        return mFocusedView;
    }
}
