/*
 * Draws a one-character index label over a background bitmap and exposes a FloatAnim used to fade
 * the indicator in and out. The label is the first character of the given string, sized to 77% of
 * the height. It is centred within the rectangular part of the background, which is the width
 * minus Config.MUSICS_INDICATOR_TRIANGE_WIDTH.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.gartalin.music.Config;
import com.gartalin.music.R;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class IndexIndicator extends Texture {
	private static TextPaint sPaint;
	private String mString;
	private float mFontWH;
	private static Bitmap mBackground;
	private final FloatAnim mShowAnim = new FloatAnim();
	private int mRectangleWidth;

	public FloatAnim getShowAnim() {
		return mShowAnim;
	}

	public IndexIndicator(int width, int height, String string) {
		mHeight = height;
		mWidth = width;
		mString = string;
		mFontWH = height * 0.77f;
		mRectangleWidth = mWidth - Config.MUSICS_INDICATOR_TRIANGE_WIDTH;
	}
	
	public void resetFadeInAnimate(){
		mShowAnim.animateValue(1, 1, 0);
	}
	
	public void resetFadeOutAnimate(){
		mShowAnim.animateValue(mShowAnim.getCurValue(), 0, 400);
	}

	protected Bitmap load(Context context) {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		if (sPaint == null) {
			sPaint = new TextPaint();
			sPaint.setTypeface(Typeface.SANS_SERIF);
			sPaint.setAntiAlias(true);
		}
		if (mBackground == null) {
			mBackground = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.indexer_indicator);
		}
		// The background is decoded once, shared, and drawn at its natural size at the origin
		// rather than scaled to the bitmap.
		canvas.drawBitmap(mBackground, 0, 0, sPaint);
		int index = 0;

		sPaint.setTextSize(mFontWH);
		Rect fontRect = new Rect();
		sPaint.setColor(0xFFFFFFFF);
		// Only the first character is measured and drawn, so mString must be non-empty; for
		// example, a height of 60 gives a 46.2 px font.
		sPaint.getTextBounds(mString, 0, 1, fontRect);
		int xoff = (mRectangleWidth - fontRect.width()) / 2;
		// index is 0, so yoff is where the centred glyph box should end. Subtracting
		// fontRect.bottom moves the baseline up so the box's bottom, descent included, lands
		// there.
		float yoff = mHeight * index + (mHeight - fontRect.height()) / 2
				+ fontRect.height();
		canvas.drawText(mString, 0, 1, xoff, yoff - fontRect.bottom, sPaint);

		canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
	}
}
