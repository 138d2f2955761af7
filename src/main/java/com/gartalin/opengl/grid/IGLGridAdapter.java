/*
 * Declares the callbacks through which a grid asks an adapter for its cell count and cell size,
 * has it draw, hit-test and drag cells, and calls onClose.
 */
package com.gartalin.opengl.grid;

/**
 * Feeds a GLGridView. The grid reads the count and the item size at every layout and frame, so
 * an adapter may change them at any time and then invalidate the grid.
 */
public interface IGLGridAdapter
{
    public int getCount();

    public int getItemWidth();

    public int getItemHeight();

    /**
     * Draws the cell args.itemIndex at (args.itemLeft, args.itemTop). Returns true to have the
     * grid render again.
     */
    public boolean drawItem(GridDrawArgs args);

    public int hitTest(HitTestArgs args);

    public boolean dragItem(int from, int to);

    public void onClose();
}
