/*
 * Renders a song's duration as centred, semi-transparent white text on a transparent bitmap. The
 * bitmap has the width given to the constructor and a fixed height of 53 px. load allocates the
 * bitmap, and drawMusicBmp formats the duration through MusicUtils.makeTimeString and draws it.
 * The paint is static and shared, so its colour and size are set on every draw.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.grid.ItemAnimation;
import com.gartalin.util.Utils;

public class AllSongTimeTexture extends Texture {
    private MediaItem mMediaItem = null;
    private static TextPaint sPaint;
	/**
	 * Only the width comes from the constructor; the height stays 53.
	 */
	private int mWidth, mHeight=53;
	
    public ItemAnimation mAnimation = null;
    public boolean mAnimationStart = false;
    
    public AllSongTimeTexture(MediaItem item, int width) {
        mMediaItem = item;
        mWidth = width;
    }

    protected Bitmap load(Context context) {
    	
        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawMusicBmp(context, canvas, mWidth, mHeight);
        canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
    }
    
    private void drawMusicBmp(Context context, Canvas canvas, int width, int height)
    {
    	
        if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sPaint.setStrokeCap(Paint.Cap.BUTT);
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }
        sPaint.setColor(0xFFFFFFFF);
		Rect fontRect = new Rect();

        sPaint.setTextSize(16);
        // mMediaItem must be non-null. The getDuration() value is divided by 1000 before
        // formatting, so 215000 is passed on as 215.
        String timeStr =  MusicUtils.makeTimeString(context,mMediaItem.getDuration() / 1000);
		sPaint.getTextBounds(timeStr, 0, timeStr.length(), fontRect);
		int yoff;
		// Centres the text's bounding box vertically. For 53 px and text 12 px high, yoff is 20 +
		// 12 = 32.
		if (fontRect.height() < height) {
			yoff = (height - fontRect.height()) / 2 + fontRect.height();
		} else {
			yoff = fontRect.height();
		}
		// Alpha is applied after setColor, which would otherwise replace it; x centres the
		// measured text horizontally.
		sPaint.setAlpha(140);
		canvas.drawText(timeStr, (width - fontRect.width()) * 0.5f, yoff, sPaint);
    }
}
