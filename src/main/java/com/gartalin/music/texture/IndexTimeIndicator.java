/*
 * Renders a date label as a texture. The constructor formats a timestamp with the device's short
 * date format, and load draws a shared background with that string centered in white over it.
 * getShowAnim exposes a FloatAnim for the show level, which the two reset methods set to fully
 * shown or fade to zero over 400 ms.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.gartalin.music.R;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

import java.text.DateFormat;

public class IndexTimeIndicator extends Texture {

	private static TextPaint sPaint;
	private static Bitmap mBackground;
	
	private boolean mIsVisibility = true;
	
	private final int FONTSIZE = 12;
	
	private final FloatAnim mShowAnim = new FloatAnim();
	
	private String mDateString;
	
	public IndexTimeIndicator(int width, int height, Long time, Context ctx) {
		mHeight = height;
		mWidth = width;
		DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(ctx);

        // The timestamp is in seconds, and multiplying by 1000 gives the milliseconds DateFormat
        // expects, e.g. 1500000000 becomes 1500000000000; a null time throws on unboxing.
        mDateString = shortDateFormat.format(time * 1000);
        
	}

	
	public void resetFadeInAnimate() {
		// Start and end are both 1, so the level is fully shown at once.
		mShowAnim.animateValue(1.0f, 1.0f, 0);
	}
	
	public void resetFadeOutAnimate() {
		// Starting from the current value lets a fade-out that interrupts a fade-in continue
		// smoothly instead of jumping to 1.
		mShowAnim.animateValue(mShowAnim.getCurValue(), 0.0f, 400);
	}
	
	@Override
	protected Bitmap load(Context ctx) {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		if(sPaint == null) {
			sPaint = new TextPaint();
			sPaint.setTypeface(Typeface.SANS_SERIF);
			sPaint.setAntiAlias(true);
		}

		if (null == mBackground)
			mBackground = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.timer_indicator);

		canvas.drawBitmap(mBackground, 0, 0, sPaint);
		sPaint.setTextSize(FONTSIZE);

		final int font_bg_width = 91;

		Rect fontRect = new Rect();
		int i = 0;
		for (; i < 1; ++i) {
			sPaint.setColor(Color.WHITE);

			sPaint.getTextBounds(mDateString, 0, mDateString.length(), fontRect);
			// Centers within a fixed 91-pixel span rather than mWidth, e.g. a 61 px string gets
			// xoff 15.
			int xoff = (font_bg_width - fontRect.width()) / 2;
			float yoff = mHeight * i + (mHeight - fontRect.height()) / 2 + fontRect.height();
			// yoff is the bottom of the vertically centered bounds, and subtracting
			// fontRect.bottom (descent below the baseline) turns it into the baseline drawText
			// needs.
			canvas.drawText(mDateString, xoff, yoff - fontRect.bottom, sPaint);
		}
		canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
	}
	
	public FloatAnim getShowAnim() {
		return mShowAnim;
	}

}
