/*
 * Animates an item's x and y in pixels and applies the animation as a GL translation by the
 * distance still to go, so the item is drawn displaced from its resting place and settles there at
 * the end.
 */
package com.gartalin.opengl.grid;

import com.gartalin.opengl.GLCanvas;

/**
 * Slides an item vertically from fromY to toY (pixels) after a start offset. updateApply
 * translates the GL matrix by the remaining distance on the plane at distance z from the eye.
 */
public class SlDownAnimation extends ItemAnimation
{
    public static boolean mAnimateOnce = true;

    private final float mDepth;

    public SlDownAnimation(float fromX, float toX, float fromY, float toY, float z,
            long startOffset, long duration) {
        super(fromX, toX, fromY, toY, 0, 0, startOffset, 1, 1);
        mDepth = z;
        mDuration = duration;
    }

    @Override
    public void updateApply(GLCanvas canvas, long now)
    {
        compute(now);
        // pixels to GL units on the item's plane
        float unit = (float) (2 * mDepth * Math.tan(Math.toRadians(canvas.prespective().fovy / 2)))
                / canvas.getSurfaceHeight();
        canvas.getGL().glTranslatef((mCurrent[0] - mTo[0]) * unit, -(mCurrent[1] - mTo[1]) * unit,
                0);
    }
}
