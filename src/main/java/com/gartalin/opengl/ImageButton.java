/*
 * Draws the button as one quad chosen by state on each frame, then an optional focus layer over
 * it, and follows a single touch to decide whether to run its action. Touch events change the
 * pressed flag and call invalidate, and onRender reads the flags on the next frame. setImage and
 * setInvalid also invalidate, so new images or states appear.
 */
package com.gartalin.opengl;

import android.view.MotionEvent;

/**
 * A GL button drawn with one image per state (0 normal, 1 pressed, 3 focus overlay, 4 invalid;
 * 2 is kept but not drawn), stretched to its bounds; the focus overlay shows outside touch mode.
 * A tap released inside it runs its action on the thread that delivers touches.
 */
public class ImageButton extends GLView
{
    /**
     * Depth of the button's plane, passed to VertexDrawer, which sizes the quad so its pixel size
     * stays the same at this depth.
     */
    private static final float Z = -0.3f;

    /**
     * Indexed by state number. A null slot 1 or 4 makes onRender fall back to slot 0, and with
     * slot 0 null VertexDrawer draws nothing.
     */
    private final Texture[] mImages = new Texture[5];
    private final VertexDrawer mDrawer = new VertexDrawer(Z, null);
    private Runnable mAction;
    private volatile boolean mInvalid;
    private boolean mPressed;

    public ImageButton(GLContext context)
    {
        super(context, 7);
    }

    public void setImage(int state, int resId)
    {
        mImages[state] = new BitmapTexture(resId);
        invalidate();
    }

    public void setAction(Runnable action)
    {
        mAction = action;
    }

    public void setInvalid(boolean invalid)
    {
        mInvalid = invalid;
        // While invalid, touches are refused, so no up event would clear a press begun earlier;
        // clearing it here keeps the pressed image from coming back when the button is made valid
        // again.
        if (invalid) {
            mPressed = false;
        }
        invalidate();
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top)
    {
        // Invalid wins over pressed: with both flags set and slot 4 present, the invalid image is
        // drawn.
        Texture t = mImages[0];
        if (mInvalid && mImages[4] != null) {
            t = mImages[4];
        } else if (mPressed && mImages[1] != null) {
            t = mImages[1];
        }
        // Setting the draw size from the view's bounds stretches the image to them rather than
        // drawing it at the texture's own size.
        mDrawer.setDrawSize(getWidth(), getHeight());
        mDrawer.setTexture(t);
        mDrawer.draw(canvas, left, top, 0);
        // The overlay uses the same drawer and depth after the base image, so it is drawn over it.
        if (mImages[3] != null && hasFocusView() && !inTouchMode()) {
            mDrawer.setTexture(mImages[3]);
            mDrawer.draw(canvas, left, top, 0);
        }
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves the touch unhandled by this view and keeps the pressed flag
        // unchanged.
        if (mInvalid) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mPressed = true;
            break;
        case MotionEvent.ACTION_MOVE:
            // Sliding out clears the press and sliding back in sets it again, so the pressed image
            // follows the finger.
            mPressed = inside(event);
            break;
        case MotionEvent.ACTION_UP:
            // The action runs only if the last move left the finger inside and the release point
            // is inside too; a finger that slid out and was released outside runs nothing.
            boolean run = mPressed && inside(event);
            mPressed = false;
            if (run && mAction != null) {
                mAction.run();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mPressed = false;
            break;
        }
        invalidate();
        return true;
    }

    /** Focus is shown only to key (or remote) users, as Android views do. */
    private boolean inTouchMode()
    {
        return glContext() instanceof GLPrivContext && ((GLPrivContext) glContext()).isInTouchMode();
    }

    private boolean inside(MotionEvent event)
    {
        // View-local bounds with the right and bottom edges excluded: x equal to the width counts
        // as outside.
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth()
                && event.getY() < getHeight();
    }
}
