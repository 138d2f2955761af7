/*
 * Views form a tree through mParentView and a child list guarded by its own monitor. Callers walk
 * snapshots of the list, so the tree may change during a walk. Layout is top-down: layoutPass
 * sizes full-size children, lets the subclass place the rest in onLayout, then recurses. Drawing
 * and touch use the same order in opposite directions, so the child drawn last gets a touch first.
 * Changes ask the context for a frame or a root layout rather than drawing directly.
 */
package com.gartalin.opengl;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A view of the GL tree: bounds relative to its parent, children drawn in z order (lower first,
 * later-added on top among equals), visibility, padding, layout passes and touch dispatch in
 * view-local coordinates. The constructor does not use the context.
 */
public class GLView
{
    /** An event broadcast to the views of a surface. */
    public static class Event
    {
    }

    private final GLContext mGLContext;
    /** The callers' construction flags; their meaning is not used by the toolkit. */
    private final int mViewFlags;
    private GLView mParentView;
    private final ArrayList<GLView> mChildViews = new ArrayList<GLView>();
    /**
     * Set by addView and used only to keep the child list sorted.
     */
    private int mZOrder;

    private int mBoundLeft;
    private int mBoundTop;
    private int mBoundWidth;
    private int mBoundHeight;
    /**
     * The size at the last layout pass. It starts at -1, so the first pass always reports a size
     * change.
     */
    private int mLaidOutWidth = -1;
    private int mLaidOutHeight = -1;
    private boolean mLayoutRequested;

    /**
     * Volatile, so values set on other threads are seen by the GL thread.
     */
    private volatile boolean mVisible = true;
    private volatile boolean mFocusable = true;
    private final Rect mPaddingRect = new Rect();

    /** The child (or this view itself) that took the current touch gesture. */
    private GLView mTouchTarget;

    public GLView(GLContext context, int flags)
    {
        mGLContext = context;
        mViewFlags = flags;
    }

    public GLContext glContext()
    {
        return mGLContext;
    }

    public void setVisibility(boolean visible)
    {
        // Only an actual change asks for a frame.
        if (mVisible != visible) {
            mVisible = visible;
            invalidate();
        }
    }

    public boolean isVisibility()
    {
        return mVisible;
    }

    /** Sets the bounds (relative to the parent) at once, without a layout pass. */
    public void layoutWH(int x, int y, int width, int height)
    {
        // No frame or layout is requested here.
        mBoundLeft = x;
        mBoundTop = y;
        mBoundWidth = width;
        mBoundHeight = height;
    }

    /** Sets the bounds and lays out this subtree. */
    public void layout(int left, int top, int right, int bottom)
    {
        // right and bottom are exclusive edges, so layout(0, 0, 480, 800) gives width 480 and
        // height 800.
        layoutWH(left, top, right - left, bottom - top);
        layoutPass();
    }

    /**
     * Runs a layout pass over this subtree: children asking for full size get these bounds, then
     * onLayout places children as it wants, then each child lays out its own subtree.
     */
    void layoutPass()
    {
        mLayoutRequested = false;
        // Compared with the last pass, so a view laid out at 480x800 twice reports false the
        // second time.
        boolean changeSize = mBoundWidth != mLaidOutWidth || mBoundHeight != mLaidOutHeight;
        mLaidOutWidth = mBoundWidth;
        mLaidOutHeight = mBoundHeight;
        GLView[] children = children();
        for (GLView child : children) {
            // A fresh param for each child, so one child's answer does not leak into the next.
            LayoutParam lp = new LayoutParam();
            child.onGetLayoutParam(lp);
            if (lp.isFullSize()) {
                // Full-size children are placed at the parent's origin with its size before
                // onLayout, so the subclass already sees them placed.
                child.layoutWH(0, 0, mBoundWidth, mBoundHeight);
            }
        }
        onLayout(changeSize);
        // A second snapshot, so children that onLayout added or removed are laid out as they now
        // stand.
        for (GLView child : children()) {
            child.layoutPass();
        }
    }

    /** The next layout pass runs again; the root is laid out on the next frame. */
    public void requestLayout()
    {
        mLayoutRequested = true;
        // A view with no parent (the root, or one not yet added) only sets the flag.
        if (mParentView != null) {
            requestRootLayout();
        }
    }

    private void requestRootLayout()
    {
        // Prefers a root layout on the next frame; a plain GLContext can only be asked for a
        // frame.
        if (mGLContext instanceof GLPrivContext) {
            ((GLPrivContext) mGLContext).requestRootLayout();
        } else if (mGLContext != null) {
            mGLContext.requestRenderDelay(0);
        }
    }

    /** Asks for a frame; any thread. */
    public void invalidate()
    {
        if (mGLContext != null) {
            mGLContext.requestRenderDelay(0);
        }
    }

    public int getWidth()
    {
        return mBoundWidth;
    }

    public int getHeight()
    {
        return mBoundHeight;
    }

    public void addView(GLView child)
    {
        addView(child, 0);
    }

    /** Adds a child at a z order: lower orders are drawn first and touched last. */
    public void addView(GLView child, int zOrder)
    {
        synchronized (mChildViews) {
            child.mParentView = this;
            child.mZOrder = zOrder;
            int i = mChildViews.size();
            // Steps back only past higher orders, so the child goes after every child of equal or
            // lower order. With orders 0, 5, 5, a new 5 lands at index 3 and is drawn after both.
            while (i > 0 && mChildViews.get(i - 1).mZOrder > zOrder) {
                i--;
            }
            mChildViews.add(i, child);
        }
        // Adding changes the layout, so the root is laid out again on the next frame.
        requestRootLayout();
    }

    public void removeView(GLView child)
    {
        synchronized (mChildViews) {
            if (mChildViews.remove(child)) {
                child.mParentView = null;
            }
            // A gesture in progress on the removed child is dropped, and its later events reach no
            // view.
            if (mTouchTarget == child) {
                mTouchTarget = null;
            }
        }
        invalidate();
    }

    public void removeAllView()
    {
        synchronized (mChildViews) {
            for (GLView child : mChildViews) {
                child.mParentView = null;
            }
            mChildViews.clear();
            mTouchTarget = null;
        }
    }

    GLView[] children()
    {
        synchronized (mChildViews) {
            // The copy is made under the lock, so callers iterate it without holding the lock.
            return mChildViews.toArray(new GLView[mChildViews.size()]);
        }
    }

    GLView parentView()
    {
        return mParentView;
    }

    public void setFocusable(boolean focusable)
    {
        mFocusable = focusable;
    }

    /** Takes the key focus of its root view when focusable. */
    public boolean requestFocus()
    {
        if (!mFocusable) {
            return false;
        }
        GLView v = this;
        // Climbs to the topmost ancestor; a view that is not under a GLRootView cannot take focus.
        while (v.mParentView != null) {
            v = v.mParentView;
        }
        if (!(v instanceof GLRootView)) {
            return false;
        }
        ((GLRootView) v).setFocusedView(this);
        invalidate();
        return true;
    }

    boolean hasFocusView()
    {
        GLView v = this;
        while (v.mParentView != null) {
            v = v.mParentView;
        }
        return v instanceof GLRootView && ((GLRootView) v).focusedView() == this;
    }

    /** The live padding rect; callers may change its fields. */
    public Rect getPaddingRect()
    {
        return mPaddingRect;
    }

    public void setPadding(int left, int top, int right, int bottom)
    {
        mPaddingRect.set(left, top, right, bottom);
    }

    /** Draws this view's own content with its top-left at (left, top). */
    protected void onRender(GLCanvas canvas, int left, int top)
    {
    }

    /** Called in a layout pass after the children's layout params were applied. */
    protected void onLayout(boolean changeSize)
    {
    }

    protected void onGetLayoutParam(LayoutParam lp)
    {
    }

    /** The event is in view-local coordinates; true when consumed. */
    protected boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

    /**
     * Offers the event (in this view's coordinates) to the child component whose top-left is at
     * (x, y), if it falls inside the child's bounds or checkBounds is false.
     */
    protected boolean dispatchTouchEvent(MotionEvent event, int x, int y, GLView component,
            boolean checkBounds)
    {
        if (checkBounds) {
            float ex = event.getX();
            float ey = event.getY();
            // Right and bottom edges are exclusive: a 100-wide child at x 20 takes x from 20 up
            // to, but not including, 120.
            if (ex < x || ey < y || ex >= x + component.getWidth()
                    || ey >= y + component.getHeight()) {
                return false;
            }
        }
        // The event is shifted into the child's coordinates for the call and shifted back in
        // finally, so the caller's event is unchanged even if the child throws.
        event.offsetLocation(-x, -y);
        try {
            return component.dispatchTouch(event);
        } finally {
            event.offsetLocation(x, y);
        }
    }

    /**
     * Delivers a touch in view-local coordinates: a down goes to the topmost visible child under
     * it, then to this view; the rest of the gesture follows the view that took the down.
     */
    boolean dispatchTouch(MotionEvent event)
    {
        if (!mVisible) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture forgets the previous target.
            mTouchTarget = null;
            GLView[] children = children();
            // Starts from the end, so the child drawn on top is tried first.
            for (int i = children.length - 1; i >= 0; i--) {
                GLView child = children[i];
                if (!child.mVisible) {
                    continue;
                }
                // The child's bounds are relative to this view, the same frame as the event.
                if (dispatchTouchEvent(event, child.mBoundLeft, child.mBoundTop, child, true)) {
                    mTouchTarget = child;
                    return true;
                }
            }
            if (onTouchEvent(event)) {
                mTouchTarget = this;
                return true;
            }
            return false;
        }
        GLView target = mTouchTarget;
        // The target is read before it is cleared, so the up or cancel itself still reaches the
        // view that took the down.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchTarget = null;
        }
        if (target == null) {
            return false;
        }
        if (target == this) {
            return onTouchEvent(event);
        }
        // No bounds check, so moves that leave the child still go to it.
        return dispatchTouchEvent(event, target.mBoundLeft, target.mBoundTop, target, false);
    }

    /**
     * Draws this view (at the parent origin plus its own offset) and then its children, leaving
     * the canvas alpha and GL matrix as the caller set them.
     */
    public void renderTree(GLCanvas canvas, int parentX, int parentY)
    {
        // A hidden view hides its whole subtree.
        if (!mVisible) {
            return;
        }
        // Offsets add up down the tree: a child at (10, 5) in a parent drawn at (100, 200) is
        // drawn at (110, 205).
        int x = parentX + mBoundLeft;
        int y = parentY + mBoundTop;
        onRender(canvas, x, y);
        // Children are drawn after the view's own content, in z order, so later ones cover earlier
        // ones.
        for (GLView child : children()) {
            child.renderTree(canvas, x, y);
        }
    }
}
