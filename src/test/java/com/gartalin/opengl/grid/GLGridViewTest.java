/*
 * Sets up GLGridView instances with a recording Adapter that also serves as the grid's click and
 * long-click listener. The tests drive them with MotionEvents through
 * GLMainView.dispatchTouchEvent. songGrid builds a one-column list of 480 x 53 rows in a 480 x 800
 * grid with BAR px of top padding. The album test builds a grid of 144 px cells that fits three
 * per row. Each test compares the Adapter's logs of clicks and of drawItem positions with the rows
 * and cells worked out from those sizes.
 */
package com.gartalin.opengl.grid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gartalin.host.GpuStub;
import com.gartalin.music.R;
import com.gartalin.opengl.GLMainView;

/**
 * Grids set up as the scenes set them up, touched through the GL surface view as the user
 * touches them.
 */
@RunWith(RobolectricTestRunner.class)
public class GLGridViewTest
{
    /**
     * The height of the bar above the content. songGrid pads the grid's top by this amount, so
     * before any scrolling row r starts at y 72 + 53 r.
     */
    private static final int BAR = 72;

    /** count items of w x h; records the clicks. */
    static class Adapter implements IGLGridAdapter, GLGridView.IOnItemClickListener,
            GLGridView.IOnItemLongClickListener
    {
        /**
         * The item count and item size that the grid reads through getCount, getItemWidth and
         * getItemHeight.
         */
        final int mCount, mW, mH;
        /**
         * mLog receives "click i" or "long i" for each listener call. mDraws receives "i at
         * left,top" for each drawItem call, in call order.
         */
        final List<String> mLog = new ArrayList<String>();
        final List<String> mDraws = new ArrayList<String>();

        Adapter(int count, int w, int h)
        {
            mCount = count;
            mW = w;
            mH = h;
        }

        public int getCount()
        {
            return mCount;
        }

        public int getItemWidth()
        {
            return mW;
        }

        public int getItemHeight()
        {
            return mH;
        }

        public boolean drawItem(GridDrawArgs args)
        {
            mDraws.add(args.itemIndex + " at " + (int) args.itemLeft + ","
                    + (int) args.itemTop);
            return false;
        }

        public int hitTest(HitTestArgs args)
        {
            return 0;
        }

        public boolean dragItem(int from, int to)
        {
            return false;
        }

        public void onClose()
        {
        }

        public void onItemClick(int index, float x, float y)
        {
            mLog.add("click " + index);
        }

        public void onLongItemClick(int index, float x, float y)
        {
            mLog.add("long " + index);
        }
    }

    private GLMainView mSurface;
    private long mDown;

    @Before
    public void setUp()
    {
        mSurface = new GLMainView(RuntimeEnvironment.getApplication(), null);
    }

    /** A one-column song grid as MusicListScene lays it out: full height, padded below the bar. */
    private Adapter songGrid(int count)
    {
        Adapter a = new Adapter(count, 480, 53);
        GLGridView grid = new GLGridView(mSurface);
        grid.setScrollMode(1);
        grid.setHorizontalSpace(0);
        grid.setVerticalSpace(0);
        grid.setGridAdapter(a);
        grid.setOnItemClickListener(a);
        grid.setItemLongClickListener(a);
        mSurface.glRootView().addView(grid);
        grid.layoutWH(0, 0, 480, 800);
        // With 72 px of top padding and 53 px rows, row r spans y 72 + 53 r up to 125 + 53 r in
        // the unscrolled grid.
        grid.setPadding(0, BAR, 0, 0);
        return a;
    }

    private void touch(int action, float y, long at)
    {
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a down starts a new gesture. Later events reuse mDown, so every event of a
            // gesture carries the same down time, and at is an offset from that time.
            mDown = SystemClock.uptimeMillis();
        }
        // x is always 100, which lies inside the single 480 px column.
        MotionEvent e = MotionEvent.obtain(mDown, mDown + at, action, 100, y, 0);
        mSurface.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float y)
    {
        touch(MotionEvent.ACTION_DOWN, y, 0);
        touch(MotionEvent.ACTION_UP, y, 50);
    }

    /** Drags by dy and holds still before lifting, so no fling follows. */
    private void drag(float y, float dy)
    {
        touch(MotionEvent.ACTION_DOWN, y, 0);
        touch(MotionEvent.ACTION_MOVE, y + dy, 100);
        // The second move repeats the same position 900 ms later, so the finger is still when it
        // lifts. That keeps a fling from scrolling past the dragged distance.
        touch(MotionEvent.ACTION_MOVE, y + dy, 1000);
        touch(MotionEvent.ACTION_UP, y + dy, 1100);
    }

    @Test
    public void tapClicksTheRowUnderTheFingerAndScrollingShiftsIt()
    {
        Adapter a = songGrid(20);
        // 72 + 2 * 53 + 26 = 204, which is the middle of row 2 (y 178 to 231).
        float thirdRow = BAR + 2 * 53 + 26;
        tap(thirdRow);
        // Dragging up by 106 px, two rows' height, must scroll two rows. The same y then lands on
        // row 4.
        drag(500, -2 * 53);
        tap(thirdRow);
        assertEquals("[click 2, click 4]", a.mLog.toString());
    }

    @Test
    public void fingerHeldStillGivesLongClickAndNoClick()
    {
        Adapter a = songGrid(20);
        touch(MotionEvent.ACTION_DOWN, BAR + 10, 0);
        // The hold lasts 100 ms past the long-press timeout. The main looper runs the timeout's
        // callback, and a frame is run before the finger lifts.
        long held = ViewConfiguration.getLongPressTimeout() + 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
        GpuStub.frames(1);
        touch(MotionEvent.ACTION_UP, BAR + 10, held);
        // y 82 lies in row 0 (72 to 125). The hold must log the long click, and the following up
        // must not add a click as well.
        assertEquals("[long 0]", a.mLog.toString());
    }

    @Test
    public void scrollingStopsAtTheLastRow()
    {
        Adapter a = songGrid(20);
        // A 3000 px drag up is far more than the 20 * 53 = 1060 px of content, so the scroll has
        // to stop at its limit.
        drag(700, -3000);
        // 20 rows of 53 under a 72 bar in 800: the last row ends at the bottom edge
        tap(799);
        // Worked numbers: 728 px are shown below the bar. When the scroll stops, the last row
        // spans 747 to 800, so y 799 hits row 19. 800 - 53 - 1 = 746 is the bottom pixel of row
        // 18, which spans 694 to 747.
        tap(800 - 53 - 1);
        assertEquals("[click 19, click 18]", a.mLog.toString());
    }

    @Test
    public void albumGridWrapsItemThreeToTheSecondRow()
    {
        // as MusicAlbumListScene lays out 144 px albums in a 480 px wide portrait screen
        Adapter a = new Adapter(10, 144, 144);
        // Worked layout: 12 px of left padding plus 144 px cells with 12 px between them puts the
        // columns at x 12, 168 and 324. A fourth column would start at 480 and not fit in the 480
        // px width. The grid's top at 72 plus 23 px of padding puts row 0 at y 95, and row 1 at 95
        // + 144 + 44 = 283.
        GLGridView grid = new GLGridView(mSurface);
        grid.setScrollMode(1);
        grid.setVerticalSpace(44);
        grid.setVerticalScrollBarRes(R.drawable.track_v, R.drawable.thumb_v);
        grid.setGridAdapter(a);
        grid.setOnItemClickListener(a);
        mSurface.glRootView().addView(grid);
        grid.setHorizontalSpace(12);
        grid.layoutWH(0, BAR, 480, 800 - BAR);
        grid.setPadding(12, 23, 0, 0);
        GpuStub.frames(1);
        // 72 + 23 + 144 + 44 + 10 = 293 is 10 px into row 1. At x 100 that point is in the first
        // column (12 to 156), so item 3 must be the one clicked.
        tap(BAR + 23 + 144 + 44 + 10);
        // Only the first four draws are compared. Their order shows items drawn row by row, left
        // to right.
        assertEquals("[0 at 12,95, 1 at 168,95, 2 at 324,95, 3 at 12,283]",
                a.mDraws.subList(0, 4).toString());
        assertEquals("[click 3]", a.mLog.toString());
    }
}
