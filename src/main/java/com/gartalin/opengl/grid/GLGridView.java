/*
 * Keeps one scroll offset, mScrollY, which dragging, the fling and setScrollY change and which
 * onRender clamps and reads on every frame. Touch handling uses the touch slop and the long-press
 * timeout to tell a drag from a tap or a long press, and the pressed index reaches the adapter
 * through the shared GridDrawArgs as each visible cell is drawn. A drag released fast enough
 * starts a fling whose position onRender computes from elapsed time, invalidating until it stops.
 * Long presses also come from a delayed runnable on the GL context, matched to its touch by a
 * serial number.
 */
package com.gartalin.opengl.grid;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;

/**
 * Lays out the adapter's items in rows of as many columns as fit the padded width, scrolls them
 * vertically and turns taps and long presses on a cell into listener calls. The adapter's count
 * and item size are read again at every frame and touch.
 */
public class GLGridView extends GLView
{
    public interface IOnItemClickListener
    {
        /** x, y: the cell centre, relative to the padded content origin, scroll subtracted. */
        public void onItemClick(int index, float x, float y);
    }

    public interface IOnItemLongClickListener
    {
        public void onLongItemClick(int index, float x, float y);
    }

    public interface IOnItemFocusChangeListener
    {
        public void onItemFocusChange(int oldIndex, int newIndex);
    }

    /** Fling deceleration, px/s². */
    private static final float DECELERATION = 2000f;

    private volatile IGLGridAdapter mAdapter;
    private volatile IOnItemClickListener mClickListener;
    private volatile IOnItemLongClickListener mLongClickListener;
    private volatile int mHorizontalSpace;
    private volatile int mVerticalSpace;
    private boolean mShowScrollBar = true;
    private Texture mTrackTexture, mThumbTexture;
    private VertexDrawer mBarDrawer;
    /**
     * Depth for both the item quads, through GridDrawArgs, and the scroll bar.
     */
    private volatile float mZ = -2f;
    /**
     * Content offset in pixels, from 0 at the top up to maxScroll.
     */
    private volatile float mScrollY;

    private volatile boolean mFlinging;
    private float mFlingVelocity;
    private float mFlingStartY;
    private long mFlingStartTime;

    private int mPressedIndex = -1;
    /**
     * Raised on each down that presses an item and on every up or cancel, so a delayed long-press
     * runnable from an earlier touch finds a different value and does nothing.
     */
    private int mPressSerial;
    private boolean mDragging;
    private boolean mLongFired;
    private float mDownX, mDownY, mDownScrollY;
    private long mDownTime;
    private VelocityTracker mVelocityTracker;

    /**
     * Its fields are overwritten for each cell, so during drawItem it holds only the current
     * cell's values.
     */
    private final GridDrawArgs mDrawArgs = new GridDrawArgs();

    public GLGridView(GLContext glContext)
    {
        super(glContext, 7);
    }

    /** Only 1, a vertically scrolling grid, exists. */
    public void setScrollMode(int mode)
    {
    }

    public void setHorizontalSpace(int space)
    {
        mHorizontalSpace = space;
        invalidate();
    }

    public void setVerticalSpace(int space)
    {
        mVerticalSpace = space;
        invalidate();
    }

    /** A vertical grid draws no horizontal bar. */
    public void setHorizontalScrollBarRes(int trackResId, int thumbResId)
    {
    }

    public synchronized void setVerticalScrollBarRes(int trackResId, int thumbResId)
    {
        // Synchronized with drawScrollBar, so a frame never sees the two textures half replaced.
        mTrackTexture = new BitmapTexture(trackResId);
        mThumbTexture = new BitmapTexture(thumbResId);
    }

    public void setVisibilityOfScrollBar(boolean visible)
    {
        mShowScrollBar = visible;
        invalidate();
    }

    public void setGridAdapter(IGLGridAdapter adapter)
    {
        mAdapter = adapter;
        invalidate();
    }

    public IGLGridAdapter getGridAdapter()
    {
        return mAdapter;
    }

    public void setOnItemClickListener(IOnItemClickListener l)
    {
        mClickListener = l;
    }

    public void setItemLongClickListener(IOnItemLongClickListener l)
    {
        mLongClickListener = l;
    }

    public void setZ(float z)
    {
        mZ = z;
    }

    /** Scrolls so that content offset y is at the top padding, within the scroll range. */
    public void setScrollY(float y)
    {
        mFlinging = false;
        // Clamped to the current adapter's range; with no adapter only the lower bound of 0
        // applies.
        mScrollY = clampScroll(y, mAdapter);
        invalidate();
    }

    public float getScrollY()
    {
        return mScrollY;
    }

    public void resetScroll()
    {
        mFlinging = false;
        mScrollY = 0;
        invalidate();
    }

    /** The first item of the row at the top of the content area. */
    public int getStartIndex()
    {
        IGLGridAdapter adapter = mAdapter;
        if (adapter == null) {
            return 0;
        }
        // Item height 100, vertical space 20, 3 columns and scroll 250 give row 250 / 120 = 2 and
        // start index 6.
        int rowH = adapter.getItemHeight() + mVerticalSpace;
        return (int) (mScrollY / rowH) * columns(adapter.getItemWidth());
    }

    private int columns(int itemWidth)
    {
        int hs = mHorizontalSpace;
        Rect pad = getPaddingRect();
        // The space is added once to the width because n columns need n items but only n - 1 gaps.
        // A padded width of 500, item 150 and space 20 give (500 + 20) / 170 = 3 columns.
        int cols = (getWidth() - pad.left - pad.right + hs) / (itemWidth + hs);
        // At least one column, even when an item is wider than the view.
        return Math.max(1, cols);
    }

    private float maxScroll(IGLGridAdapter adapter)
    {
        int cols = columns(adapter.getItemWidth());
        // Rows are rounded up: 10 items in 3 columns need 4 rows.
        int rows = (adapter.getCount() + cols - 1) / cols;
        // Every row counts its vertical space, the last included, so the content ends one space
        // lower.
        float content = rows * (adapter.getItemHeight() + mVerticalSpace);
        Rect pad = getPaddingRect();
        // 4 rows of 120, padding 10 at top and bottom and height 400 give 480 + 20 - 400 = 100.
        return Math.max(0, content + pad.top + pad.bottom - getHeight());
    }

    private float clampScroll(float y, IGLGridAdapter adapter)
    {
        if (adapter != null) {
            y = Math.min(y, maxScroll(adapter));
        }
        // With a maximum of 100, -5 becomes 0 and 130 becomes 100.
        return Math.max(0, y);
    }

    /** The item under the view-local point, or -1 for a gap or past the last item. */
    private int indexAt(IGLGridAdapter adapter, float x, float y)
    {
        int itemW = adapter.getItemWidth();
        int itemH = adapter.getItemHeight();
        int colW = itemW + mHorizontalSpace;
        int rowH = itemH + mVerticalSpace;
        Rect pad = getPaddingRect();
        float cx = x - pad.left;
        // Adding the scroll turns view coordinates into content coordinates.
        float cy = y - pad.top + mScrollY;
        if (cx < 0 || cy < 0) {
            return -1;
        }
        int col = (int) (cx / colW);
        int row = (int) (cy / rowH);
        // A point in the gap to the right of or below an item is no item: with item 150 and space
        // 20, cx 160 falls in column 0 at offset 160, past 150, so -1.
        if (col >= columns(itemW) || cx - col * colW >= itemW || cy - row * rowH >= itemH) {
            return -1;
        }
        int index = row * columns(itemW) + col;
        // An empty slot after the last item in the final row gives -1.
        return index < adapter.getCount() ? index : -1;
    }

    private void fireClick(int index, boolean longClick)
    {
        IGLGridAdapter adapter = mAdapter;
        if (adapter == null) {
            return;
        }
        int itemW = adapter.getItemWidth();
        int itemH = adapter.getItemHeight();
        int cols = columns(itemW);
        // Index 4 in 3 columns, item 150 x 100, space 20 and scroll 50 give x = 170 + 75 = 245 and
        // y = 120 - 50 + 50 = 120.
        float x = (index % cols) * (itemW + mHorizontalSpace) + itemW / 2f;
        float y = (index / cols) * (itemH + mVerticalSpace) - mScrollY + itemH / 2f;
        if (longClick) {
            IOnItemLongClickListener l = mLongClickListener;
            if (l != null) {
                l.onLongItemClick(index, x, y);
            }
        } else {
            IOnItemClickListener l = mClickListener;
            if (l != null) {
                l.onItemClick(index, x, y);
            }
        }
    }

    private void fireLongPress()
    {
        // Setting mLongFired and clearing mPressedIndex make the later up deliver no tap and stop
        // the delayed runnable from firing a second time.
        mLongFired = true;
        int index = mPressedIndex;
        mPressedIndex = -1;
        // Invalidating before the listener lets the next frame drop the pressed look.
        invalidate();
        fireClick(index, true);
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event)
    {
        IGLGridAdapter adapter = mAdapter;
        if (adapter == null) {
            return false;
        }
        // The runnable, the move check and the up check all use this timeout, so whichever comes
        // first fires the long press, once.
        final long timeout = ViewConfiguration.getLongPressTimeout();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // a touch that stops a fling presses no item
            boolean stopsFling = mFlinging;
            mFlinging = false;
            mDragging = false;
            mLongFired = false;
            mDownX = event.getX();
            mDownY = event.getY();
            mDownScrollY = mScrollY;
            // The event's down time rather than the current time, so the runnable's delay
            // subtracts time already passed.
            mDownTime = event.getDownTime();
            mPressedIndex = stopsFling ? -1 : indexAt(adapter, event.getX(), mDownY);
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
            }
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            if (mPressedIndex >= 0) {
                // a finger held still gets its long press from the GL thread
                final int serial = ++mPressSerial;
                // The delay is what remains of the timeout after the down, or 0 if it has already
                // passed.
                glContext().postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the GL thread. The serial check rejects a runnable left over
                        // from an earlier touch.
                        if (serial == mPressSerial && mPressedIndex >= 0 && !mLongFired) {
                            fireLongPress();
                        }
                    }
                }, Math.max(0, mDownTime + timeout - SystemClock.uptimeMillis()));
            }
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(event);
            }
            int slop = ViewConfiguration.get(glContext().uiContext()).getScaledTouchSlop();
            // Vertical motion past the slop starts a drag and cancels the press; mDragging stays
            // set until up or cancel.
            if (!mDragging && Math.abs(event.getY() - mDownY) > slop) {
                mDragging = true;
                mPressedIndex = -1;
            } else if (Math.abs(event.getX() - mDownX) > slop) {
                // a sideways swipe is a fling between tabs, not a press
                mPressedIndex = -1;
            }
            if (mDragging) {
                // The drag follows the finger from the scroll at down: moving the finger up 30 px
                // raises mScrollY by 30, within the range.
                mScrollY = clampScroll(mDownScrollY - (event.getY() - mDownY), adapter);
                invalidate();
            } else if (mPressedIndex >= 0 && event.getEventTime() - mDownTime >= timeout) {
                fireLongPress();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mDragging && mVelocityTracker != null) {
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                // The sign is flipped because a finger moving up, with negative y velocity, moves
                // toward larger mScrollY.
                float v = -mVelocityTracker.getYVelocity();
                // A slower release leaves the content where the drag left it.
                if (Math.abs(v) > ViewConfiguration.get(glContext().uiContext())
                        .getScaledMinimumFlingVelocity()) {
                    mFlingVelocity = v;
                    mFlingStartY = mScrollY;
                    mFlingStartTime = SystemClock.uptimeMillis();
                    mFlinging = true;
                }
            } else if (mPressedIndex >= 0) {
                // An up after the timeout whose runnable has not run yet still counts as a long
                // press, not a tap.
                if (event.getEventTime() - mDownTime >= timeout) {
                    fireLongPress();
                } else {
                    int index = mPressedIndex;
                    mPressedIndex = -1;
                    fireClick(index, false);
                }
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            // Shared by up and cancel: the serial bump stops any waiting long press, and the
            // tracker is given back.
            mPressedIndex = -1;
            mPressSerial++;
            mDragging = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            invalidate();
            break;
        }
        return true;
    }

    /** Moves the fling on to now; returns true while it runs. */
    private boolean computeFling(IGLGridAdapter adapter)
    {
        if (!mFlinging) {
            return false;
        }
        // Elapsed seconds since release, capped at |v| / DECELERATION, when the velocity reaches
        // zero.
        float t = (SystemClock.uptimeMillis() - mFlingStartTime) / 1000f;
        float end = Math.abs(mFlingVelocity) / DECELERATION;
        if (t >= end) {
            t = end;
            mFlinging = false;
        }
        // Constant deceleration against the motion: y = y0 + v t - sign(v) D t² / 2.
        float y = mFlingStartY + mFlingVelocity * t
                - Math.signum(mFlingVelocity) * DECELERATION * t * t / 2;
        float clamped = clampScroll(y, adapter);
        // Reaching either end stops the fling at that edge.
        if (clamped != y) {
            mFlinging = false;
        }
        mScrollY = clamped;
        return mFlinging;
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top)
    {
        IGLGridAdapter adapter = mAdapter;
        if (adapter == null) {
            return;
        }
        // The fling moves first so this frame draws the new offset, and a running fling keeps
        // asking for frames through again.
        boolean again = computeFling(adapter);
        int count = adapter.getCount();
        int itemW = adapter.getItemWidth();
        int itemH = adapter.getItemHeight();
        int cols = columns(itemW);
        int colW = itemW + mHorizontalSpace;
        int rowH = itemH + mVerticalSpace;
        // Clamped again on every frame because the count, the item size or the view's size may
        // have changed since the last scroll.
        float scrollY = clampScroll(mScrollY, adapter);
        mScrollY = scrollY;
        int height = getHeight();
        Rect pad = getPaddingRect();

        GridDrawArgs args = mDrawArgs;
        args.canvas = canvas;
        args.gl = canvas.getGL();
        args.tm = canvas.getTextureManager();
        args.itemWidth = itemW;
        args.itemHeight = itemH;
        args.z = mZ;
        args.isFocused = false;
        // During a drag no cell looks pressed.
        int pressed = mDragging ? -1 : mPressedIndex;
        // Scroll 250, top padding 10 and row 120 give floor(240 / 120) = 2, so rows 0 and 1, which
        // lie wholly above the view, are skipped.
        int firstRow = Math.max(0, (int) Math.floor((scrollY - pad.top) / rowH));
        for (int row = firstRow; ; row++) {
            float rowTop = pad.top + row * rowH - scrollY;
            // Stops at the first row whose top is below the view or which starts past the last
            // item.
            if (rowTop >= height || row * cols >= count) {
                break;
            }
            for (int col = 0; col < cols; col++) {
                int index = row * cols + col;
                if (index >= count) {
                    break;
                }
                args.itemIndex = index;
                args.itemLeft = left + pad.left + col * colW;
                args.itemTop = top + rowTop;
                args.isTouchDowm = index == pressed;
                // drawItem returning true asks for another frame, as a running fling does.
                if (adapter.drawItem(args)) {
                    again = true;
                }
            }
        }
        if (mShowScrollBar) {
            drawScrollBar(canvas, adapter, left, top, scrollY);
        }
        if (again) {
            invalidate();
        }
    }

    private synchronized void drawScrollBar(GLCanvas canvas, IGLGridAdapter adapter, int left,
            int top, float scrollY) {
        float max = maxScroll(adapter);
        // Nothing is drawn without a track texture or without a scroll range.
        if (mTrackTexture == null || max <= 0) {
            return;
        }
        TextureManager tm = canvas.getTextureManager();
        // Both textures must be uploaded. bind queues the missing one, and the bar waits for a
        // later frame.
        if (!tm.bind(mTrackTexture) || !tm.bind(mThumbTexture)) {
            return;
        }
        if (mBarDrawer == null) {
            mBarDrawer = new VertexDrawer(mZ, mTrackTexture);
        }
        mBarDrawer.setZ(mZ);
        int barW = mTrackTexture.getWidth();
        Rect pad = getPaddingRect();
        // The bar sits against the view's right edge, without regard to the right padding.
        float x = left + getWidth() - barW;
        float trackTop = top + pad.top;
        float trackH = getHeight() - pad.top - pad.bottom;
        mBarDrawer.setTexture(mTrackTexture);
        mBarDrawer.setDrawSize(barW, trackH);
        mBarDrawer.draw(canvas, x, trackTop, 0);
        // The thumb takes the visible share of the track, but is never shorter than the bar is
        // wide: a track of 400 with max 400 gives 400 * 400 / 800 = 200.
        float thumbH = Math.max(barW, trackH * trackH / (trackH + max));
        mBarDrawer.setTexture(mThumbTexture);
        mBarDrawer.setDrawSize(barW, thumbH);
        // The thumb moves down the free part of the track in step with the scroll: at scrollY 200
        // of 400 it is (400 - 200) * 200 / 400 = 100 px from the top.
        mBarDrawer.draw(canvas, x, trackTop + (trackH - thumbH) * scrollY / max, 0);
    }
}
