/*
 * Decodes encoded image bytes into a bitmap and scales it when a positive target size is given.
 */
package com.gartalin.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageMan
{
    /**
     * Decodes an image held in memory; with width and height above 0 it is scaled to that size.
     * Returns a new bitmap, or null when the bytes do not decode.
     */
    public static Bitmap loadMem(byte[] data, int offset, int length, int width, int height, int flags)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height))
        {
            return bitmap;
        }
        // The original is recycled after scaling, so only the scaled bitmap keeps pixel memory;
        // filtering is on.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        return scaled;
    }
}
