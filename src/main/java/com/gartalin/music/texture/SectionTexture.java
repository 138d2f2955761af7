/*
 * Renders a vertical column of labels into one texture: the height is split into count equal
 * cells, and each cell shows one string centered in it. The font size mFontWH is the smaller of
 * cell width and cell height, so a glyph fits its cell, and the getters expose the cell and font
 * sizes. A one-pixel edge line runs down the left side.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;

import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class SectionTexture extends Texture {
    private static NinePatchDrawable sNineDrawable; 
    
    private static TextPaint sPaint;
    
    private int mItemWidth;
    private float mItemHeight;
    private float mFontWH;
    private int mCount;
    private String[] mString;
    
    public float getFontWH() {
		return mFontWH;
	}

    public float getItemHeight() {
		return mItemHeight;
	}

    public float getItemWidth() {
		return mItemWidth;
	}

	public SectionTexture(int width,int height, int count, String[] strings) {
    	mItemWidth = width;
    	// count must be positive and strings must hold at least count entries.
    	mItemHeight = ((float)height) / count;
    	
    	mHeight = height;
    	mWidth = mItemWidth;
    	
    	mCount = count;
    	mString = strings;

    	// e.g. height 520 with count 26 gives 20 px cells, so a 30 px wide strip uses font size
    	// 20.
    	if (mItemHeight >= mItemWidth) {
    		mFontWH = mItemWidth;
    	} else {
    		mFontWH = mItemHeight;
    	}
    }
    
    
	@Override
	protected Bitmap load(Context ctx) {

        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        
        if(sPaint == null) {
        	sPaint = new TextPaint();
        	sPaint.setTypeface(Typeface.SANS_SERIF);
        	sPaint.setAntiAlias(true);
        	// Color and alpha are set only when the shared paint is created, since nothing here
        	// changes them afterwards.
        	sPaint.setColor(0xff31b6e7);
        	sPaint.setAlpha(225);
        }

        if(null == sNineDrawable) {
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.edge);
            if(drawable instanceof NinePatchDrawable) {
                sNineDrawable = (NinePatchDrawable) drawable;
            } else {
                throw new IllegalArgumentException("You must use a 9.png " +
                            "as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
            }
        }
        // Bounds one pixel wide and full height draw the edge as a vertical line at the left.
        sNineDrawable.setBounds(0, 0, 1, mHeight);
        sNineDrawable.draw(canvas);
        
        int i = 0;
        int xoff = 0;
        String alphabet;
        final Rect fontRect = new Rect();
        sPaint.setTextSize(mFontWH);
        for (; i < mCount; ++i) {
        	alphabet = mString[i];
            // Bounds cover just the first character, which drives the centering, so every entry
            // must be non-empty or the call throws.
            sPaint.getTextBounds(alphabet, 0, 1, fontRect);
            xoff = (mItemWidth - fontRect.width()) / 2;
            // Cell i starts at mItemHeight*i. Adding half the free space plus the glyph height
            // gives the bounds' bottom, and subtracting fontRect.bottom gives the baseline, e.g.
            // 20 px cells, i = 2, glyph 14 tall with bottom 0 gives 40 + 3 + 14 = 57.
            float yoff = mItemHeight * i + (mItemHeight - fontRect.height()) / 2 + fontRect.height();
            canvas.drawText(alphabet, xoff, yoff - fontRect.bottom, sPaint);
        }
        canvas.setBitmap(Utils.s_nullBitmap);
        
        return bmp;
	}

}
