package com.gartalin.opengl;

/**
 * A time-driven change applied to the canvas (its GL matrix, alpha) while an item is drawn.
 */
public abstract class Animation
{
    /** True while the animation still runs. */
    public abstract boolean isValid();

    /** Applies the state at wall-clock time now (System.currentTimeMillis()). */
    public abstract void updateApply(GLCanvas canvas, long now);
}
