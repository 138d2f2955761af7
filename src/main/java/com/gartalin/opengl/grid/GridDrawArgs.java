/*
 * Carries the per-cell state the grid fills in before each drawItem call, so an adapter draws one
 * cell from these fields together with the canvas, GL and texture handles it is given.
 */
package com.gartalin.opengl.grid;

import javax.microedition.khronos.opengles.GL11;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.TextureManager;

/**
 * What the grid hands to IGLGridAdapter.drawItem for one cell. Positions are surface pixels,
 * top-left origin.
 */
public class GridDrawArgs
{
    public GLCanvas canvas;
    public GL11 gl;
    public TextureManager tm;
    public int itemIndex;
    public float itemLeft;
    public float itemTop;
    public float itemWidth;
    public float itemHeight;
    /** Depth of the grid's plane, as set by GLGridView.setZ. */
    public float z;
    /** The cell is pressed: a finger is down on it and the grid is not scrolling. */
    public boolean isTouchDowm;
    public boolean isFocused;
}
