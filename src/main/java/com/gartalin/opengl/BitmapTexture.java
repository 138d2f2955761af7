/*
 * Decodes a drawable resource when the texture is loaded. When both target sides are positive and
 * differ from the decoded size, the bitmap is replaced by a filtered scaled copy and the decoded
 * one is recycled. load delegates to loadBitmap, so a subclass may override either.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture from a drawable, optionally scaled to a given size, or from loadBitmap(Context) when
 * a subclass supplies it.
 */
public class BitmapTexture extends Texture
{
    private int mResId;

    public BitmapTexture()
    {
    }

    public BitmapTexture(int resId)
    {
        mResId = resId;
    }

    public BitmapTexture(int resId, int width, int height)
    {
        mResId = resId;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap load(Context context)
    {
        return loadBitmap(context);
    }

    public Bitmap loadBitmap(Context context)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), mResId);
        // No scaling when decoding gave null, a target side is not positive, or the sizes already
        // match. For example, a 512x256 decode with target 256x256 becomes a 256x256 copy.
        if (bitmap != null && mWidth > 0 && mHeight > 0
                && (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }
}
