/*
 * Holds static helpers shared across the app; it cannot be instantiated.
 */
package com.gartalin.util;

import android.graphics.Bitmap;

public final class Utils
{
    /** Given to Canvas.setBitmap to detach a canvas from the bitmap it drew. */
    public static Bitmap s_nullBitmap = null;

    private Utils()
    {
    }

    /** Throws AssertionError when the condition is false, whether or not -ea is on. */
    public static void assertTrue(boolean condition)
    {
        if (!condition)
        {
            // SceneManager.getTopScene uses this to fail on an empty stack.
            throw new AssertionError();
        }
    }
}
