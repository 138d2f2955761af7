/*
 * Renders a nine-patch drawable into a bitmap of a fixed size only when the texture manager loads
 * it, so the GL side sees an ordinary texture of that width and height.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

/**
 * A nine-patch drawable drawn, stretched by its own patches, into a texture of the rect's width
 * and height (the rect's position is not used).
 */
public class NinePatchTexture extends Texture
{
    private final int mResId;

    public NinePatchTexture(int resId, Rect rect)
    {
        mResId = resId;
        // Because width and height are set here, TextureManager.loadNow keeps them instead of
        // taking the bitmap's size.
        mWidth = rect.width();
        mHeight = rect.height();
    }

    @Override
    protected Bitmap load(Context context)
    {
        Drawable drawable = context.getResources().getDrawable(mResId);
        // Any other drawable type throws, which TextureManager catches, logs and records as a
        // failed load.
        if (!(drawable instanceof NinePatchDrawable)) {
            throw new IllegalArgumentException(
                    "You must use a 9.png as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, mWidth, mHeight);
        drawable.draw(canvas);
        return bitmap;
    }
}
