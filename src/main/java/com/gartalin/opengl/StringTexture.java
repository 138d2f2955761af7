/*
 * Turns a text and a StringBitmap.Config into a texture of a size fixed at construction, drawing
 * the bitmap only when TextureManager loads it.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;

import com.gartalin.util.StringBitmap;

/**
 * A line of text drawn by StringBitmap into a width x height texture.
 */
public class StringTexture extends Texture
{
    private final String mText;
    private final StringBitmap.Config mConfig;

    public StringTexture(String text, StringBitmap.Config config, int width, int height)
    {
        mText = text;
        mConfig = config;
        // A size given here is kept by TextureManager instead of the bitmap's own.
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap load(Context context)
    {
        return StringBitmap.createBitmap(mText, mConfig, mWidth, mHeight);
    }
}
