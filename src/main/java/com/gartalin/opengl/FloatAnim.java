/*
 * Evaluates a quadratic ease-out on read, so nothing needs to tick. animateValue stores the
 * endpoints and the start time on the uptime clock, and getCurValue computes the curve at the
 * current uptime. The methods are synchronized, so one thread can start an animation while another
 * reads it.
 */
package com.gartalin.opengl;

import android.os.SystemClock;

/**
 * A float animated over time with a decelerating curve.
 */
public class FloatAnim
{
    private float mFrom;
    private float mTo;
    private long mStart;
    private long mDuration;

    public FloatAnim()
    {
    }

    /**
     * The value elapsed ms into an animation that starts at target + delta and ends at target
     * after duration ms.
     */
    public static float getInterpolatedValue(float target, float delta, long duration, long elapsed)
    {
        if (duration <= 0 || elapsed >= duration) {
            return target;
        }
        if (elapsed <= 0) {
            return target + delta;
        }
        float left = 1 - (float) elapsed / duration;
        // With target 0, delta 10, duration 100 and elapsed 50, left is 0.5 and the value is 0 +
        // 10 * 0.25 = 2.5. Half the time covers three quarters of the change.
        return target + delta * left * left;
    }

    /** Starts running from from to to in duration ms, from now. */
    public synchronized void animateValue(float from, float to, long duration)
    {
        mFrom = from;
        mTo = to;
        mDuration = duration;
        mStart = SystemClock.uptimeMillis();
    }

    public synchronized float getCurValue()
    {
        return getInterpolatedValue(mTo, mFrom - mTo, mDuration,
                SystemClock.uptimeMillis() - mStart);
    }

    public synchronized float getFinalValue()
    {
        return mTo;
    }
}
