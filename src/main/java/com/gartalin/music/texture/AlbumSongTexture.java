/*
 * Renders one row of an album's track list, with a 1-based track number, the song title and its
 * duration, on a bitmap of the caller's row size. load allocates the bitmap and drawMusicBmp
 * paints into it. All three texts share one baseline derived from the title's height, and their
 * horizontal positions are fractions of the row width. The paint and the separator nine-patch are
 * static and created on first use.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class AlbumSongTexture extends Texture {

	private static NinePatchDrawable sNineDrawable;
	private int mIndex;
	/**
	 * Duration in milliseconds; it is divided by 1000 before formatting.
	 */
	private int mDuration;
	private int mWidth;
	private int mHeight;
	private final String mTitle;

	private static TextPaint sPaint;

	public AlbumSongTexture(String title, int dur, int index, int itemWidth,
			int itemHeight) {
		mWidth = itemWidth;
		mHeight = itemHeight;
		mTitle = title;
		mIndex = index;
		mDuration = dur;
	}

	@Override
	protected Bitmap load(Context context) {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawMusicBmp(context, canvas, mWidth, mHeight);
		canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
	}

	private void drawMusicBmp(Context context, Canvas canvas, int width,
			int height) {
		if (sPaint == null) {
			sPaint = new TextPaint();
			sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			sPaint.setStrokeCap(Cap.BUTT);
			sPaint.setTypeface(Typeface.SANS_SERIF);
			sPaint.setAntiAlias(true);
		}

		sPaint.setColor(Color.WHITE);

		// A one-pixel-high strip across the top of the row, used only as the separator's bounds.
		Rect dst = new Rect(0, 0, width, 1);
		if (sNineDrawable == null) {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.line_transparent_20);

			// A resource that is not a nine-patch is rejected with an exception instead of being
			// drawn.
			if (drawable instanceof NinePatchDrawable) {
				sNineDrawable = (NinePatchDrawable) drawable;
			} else {
				throw new IllegalArgumentException(
						"You must use a 9.png as "
								+ "mResId when construct " +

								"Texture9Patch(int mResId, Rect rect) cllled!");
			}
		}
		// Separator line above every row except the first
		if (mIndex != 0) {
			sNineDrawable.setBounds(0, 0, dst.width(), dst.height());
			sNineDrawable.draw(canvas);
		}

		int xoff;
		int yoff;

		// The title column starts at 17% of the row width and is truncated at 60% of the width.
		xoff = (int) (width * 0.17);
		sPaint.setTextSize(19);
		float titleWidth = (int) (width * 0.6);
		float indexWidth = 50f;
		float timeWidth = 57f;

		String title = mTitle;
		Rect fontRect = new Rect();
		if (title == null) {
			title = context.getResources().getString(R.string.unknown_song_name);
		}
		if (title.equals("<unknown>")) {
			title = context.getResources().getString(R.string.unknown);
		}
		sPaint.getTextBounds(title, 0, title.length(), fontRect);
		// The baseline centers the title vertically, is lifted 2 pixels, then clamped at 0. For a
		// 60-pixel row and 14-pixel-high text: (60 - 14) / 2 + 14 = 37, minus 2 gives 35.
		if (fontRect.height() < height) {
			yoff = ((height - fontRect.height()) / 2) + fontRect.height();
		} else {
			yoff = 0;
		}

		yoff -= 2;

		if (yoff < 0) {
			yoff = 0;
		}

		CharSequence ellipsizedText = TextUtils.ellipsize(title, sPaint,
				titleWidth, TextUtils.TruncateAt.END);
		canvas.drawText(ellipsizedText.toString(), xoff, yoff, sPaint);

		xoff = (int) (width * 0.07);
		// The index is shown 1-based, starting at 7% of the width, on the title's baseline.
		title = String.valueOf(mIndex + 1);
		sPaint.getTextBounds(title, 0, title.length(), fontRect);
		ellipsizedText = TextUtils.ellipsize(title, sPaint, indexWidth,
				TextUtils.TruncateAt.END);
		canvas.drawText(ellipsizedText.toString(), xoff, yoff, sPaint);

		xoff = (int) (width * 0.763);
		String time = MusicUtils.makeTimeString(context, mDuration / 1000);
		// A null result from MusicUtils is shown as "--:--".
		if (time == null) {
			time = "--:--";
		}
		sPaint.getTextBounds(time, 0, time.length(), fontRect);

		ellipsizedText = TextUtils.ellipsize(time, sPaint, timeWidth,
				TextUtils.TruncateAt.MIDDLE);

		// Right-aligns the time inside a 57-pixel box that starts at 76.3% of the width. For a
		// 480-pixel row, xoff is 366, so a 40-pixel time starts at 366 + 17 = 383 and ends at 423.
		// Text wider than the box is shortened in the middle and drawn from xoff.
		if (fontRect.width() < timeWidth) {
			canvas.drawText(ellipsizedText.toString(), xoff
					+ (timeWidth - fontRect.width()), yoff, sPaint);
		} else {
			canvas.drawText(ellipsizedText.toString(), xoff, yoff, sPaint);
		}
	}
}
