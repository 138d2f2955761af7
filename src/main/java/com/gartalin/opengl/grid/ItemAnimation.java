/*
 * Interpolates four values from start to end over a fixed duration on a decelerating curve, timed
 * from the moment of construction. getCurrentArgs returns the start values until computeOffset or
 * updateApply runs, and isValid tells a caller when the window has passed.
 */
package com.gartalin.opengl.grid;

import com.gartalin.opengl.Animation;
import com.gartalin.opengl.GLCanvas;

/**
 * A one-shot animation of an item's x, y, z offsets and alpha, starting when it is created
 * (System.currentTimeMillis()). getCurrentArgs(i) gives x (0), y (1), z (2) and alpha (3).
 */
public class ItemAnimation extends Animation
{
    /**
     * In milliseconds; used unless a subclass sets mDuration.
     */
    private static final long DEFAULT_DURATION = 300;

    protected final float[] mFrom = new float[4];
    protected final float[] mTo = new float[4];
    protected final float[] mCurrent = new float[4];
    protected final long mStartTime;
    protected long mStartOffset;
    protected long mDuration = DEFAULT_DURATION;

    public ItemAnimation(float fromX, float toX, float fromY, float toY, float fromZ, float toZ,
            float startOffset, float fromAlpha, float toAlpha) {
        mFrom[0] = fromX;
        mTo[0] = toX;
        mFrom[1] = fromY;
        mTo[1] = toY;
        mFrom[2] = fromZ;
        mTo[2] = toZ;
        mFrom[3] = fromAlpha;
        mTo[3] = toAlpha;
        // A fractional offset is truncated toward zero, so 12.7 becomes 12 ms.
        mStartOffset = (long) startOffset;
        mStartTime = System.currentTimeMillis();
        System.arraycopy(mFrom, 0, mCurrent, 0, 4);
    }

    public boolean isValid()
    {
        // Stays true until the offset plus the duration have elapsed since construction: with the
        // defaults and no offset, for the first 300 ms.
        return System.currentTimeMillis() < mStartTime + mStartOffset + mDuration;
    }

    /** Advances the current values to now. */
    public void computeOffset()
    {
        compute(System.currentTimeMillis());
    }

    protected void compute(long now)
    {
        float t = (float) (now - mStartTime - mStartOffset) / mDuration;
        if (t < 0) {
            t = 0;
        } else if (t > 1) {
            t = 1;
        }
        // decelerate
        t = 1 - (1 - t) * (1 - t);
        for (int i = 0; i < 4; i++) {
            mCurrent[i] = mFrom[i] + (mTo[i] - mFrom[i]) * t;
        }
    }

    /** Sets the canvas alpha to the animated alpha. */
    public void updateApply(GLCanvas canvas, long now)
    {
        compute(now);
        canvas.setAlpha(mCurrent[3]);
    }

    public float getCurrentArgs(int i)
    {
        return mCurrent[i];
    }
}
