/*
 * Renders a string into a fresh ARGB_8888 bitmap with an antialiased sans-serif paint whose size
 * and colour come from a Config; text wider than the bitmap is cut off.
 */
package com.gartalin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Draws a line of text into a bitmap for the text textures. */
public class StringBitmap
{
    public static class Config
    {
        public int mTextSize;
        public int mMode;
        public int mColor = Color.WHITE;

        public Config(int textSizePx, int mode)
        {
            mTextSize = textSizePx;
            mMode = mode;
        }

        /** Components in 0..1. */
        public void setRGB(float r, float g, float b)
        {
            // Each component is scaled by 255 and truncated, so 0.5 becomes 127 and 1 becomes 255.
            mColor = Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
        }
    }

    /** The text left-aligned and vertically centred in a width x height bitmap. */
    public static Bitmap createBitmap(String text, Config cfg, int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(cfg.mTextSize);
        paint.setColor(cfg.mColor);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative: height 40, ascent -30 and descent 8 give baseline 31, so the glyph
        // box spans rows 1 to 39 and is centred.
        float baseline = (height - fm.ascent - fm.descent) / 2;
        canvas.drawText(text, 0, baseline, paint);
        return bitmap;
    }
}
