/*
 * Stands in for the device's Toast.makeText, which takes a null text (the app makes its shared
 * toast that way and sets the text later); Robolectric's own shadow does not. Everything else is
 * Robolectric's ShadowToast.
 */
package com.gartalin.host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast
{
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration)
    {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
