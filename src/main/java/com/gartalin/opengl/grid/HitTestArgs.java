package com.gartalin.opengl.grid;

/**
 * Parameter of IGLGridAdapter.hitTest. No adapter reads it.
 */
public class HitTestArgs
{
}
