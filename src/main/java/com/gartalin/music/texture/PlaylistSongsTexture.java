/*
 * Draws one song row of a playlist into a bitmap: a faint band on even rows, a one-pixel edge at
 * the bottom (plus the top for row 0), then title and artist. Layout switches on mPortraitWidth,
 * 500 times the constructor's scale: narrower rows stack the title over a smaller blue artist
 * line, while wider rows keep the title in the left 45% and put the artist to its right,
 * right-aligned when it fits. Null or "<unknown>" values become localized strings, and with no
 * MediaItem only background and edges are drawn. Paint and nine-patch are static, shared by all
 * rows.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.data.MediaItem;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

/**
 * 播放列表中单个歌曲项的纹理（歌曲名和歌手名）
 *
 */
public class PlaylistSongsTexture extends Texture {
    private static NinePatchDrawable sNineDrawable;

    private static TextPaint sPaint;

    private int mWidth;
    private int mHeight;
    private int mPortraitWidth;
    private int mIndex;
    private MediaItem mMediaItem;
    /**
     * PlaylistSongsTexture 构造函数
     * @param mediaItem		歌曲信息对象
     * @param index			对应项编号
     * @param width			控件实际宽度
     * @param height		控件实际高度
     * @param scale			竖屏宽度阈值的缩放比例
     */
    public PlaylistSongsTexture(final MediaItem mediaItem, int index, float width, float height, float scale) {
    	mMediaItem = mediaItem;
    	mWidth = (int) width;
        mHeight = (int) height;
        mIndex = index;
        // e.g. scale 1.5 makes any row narrower than 750 px use the stacked layout.
        mPortraitWidth = (int)(500*scale);
    }

    /**
     *
     * @param index			对应项编号
     * @param width			控件实际宽度
     * @param height		控件实际高度
     * @param scale			竖屏宽度阈值的缩放比例
     */
    public PlaylistSongsTexture(int index, float width, float height, float scale) {
        mMediaItem = null;
        mWidth = (int) width;
        mHeight = (int) height;
        mIndex = index;
        mPortraitWidth = (int)(500*scale);
    }

    @Override
    protected Bitmap load(Context ctx) {

    	Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        drawMusicBmp(ctx, canvas);

        canvas.setBitmap(Utils.s_nullBitmap);
        return bmp;
    }

    private void drawMusicBmp(final Context ctx, final Canvas canvas) {
        if(sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }
        // The shared paint keeps the color and size left by the previous row's artist text, so
        // both are reset before drawing.
        sPaint.setColor(Color.WHITE);

        if (mIndex % 2 == 0) {
            // White at alpha 13 of 255 gives a faint band that alternates with transparent odd
            // rows.
            canvas.drawARGB(13, 255, 255, 255);
        }

        final Rect dst = new Rect(0, 0, mWidth, 1);

        if (null == sNineDrawable) {
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.edge);
            // Only a NinePatchDrawable can be cached, so any other drawable type for the edge
            // resource stops loading with an exception.
            if (drawable instanceof NinePatchDrawable) {
                sNineDrawable = (NinePatchDrawable) drawable;
            } else {
                throw new IllegalArgumentException("You must use a 9.png " +
                        "as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
            }
        }

        // Only row 0 draws a top edge, while every row draws its bottom edge, so stacked rows get
        // one divider between each pair.
        if (0 == mIndex) {
            sNineDrawable.setBounds(0, 0, dst.width(), dst.height());
            sNineDrawable.draw(canvas);
        }
        dst.set(0, mHeight - 1, mWidth, mHeight);
        sNineDrawable.setBounds(0, mHeight-1, mWidth, mHeight);
        sNineDrawable.draw(canvas);

        int xoff = 24;
        if(mWidth<mPortraitWidth){
        	xoff = 11;
        }
        // Text starts past space for an icon 83% of the row height, e.g. 60 px rows reserve 49 px.
        int iconsize = (int) (mHeight * 0.83);

        sPaint.setTextSize(18f);

        // 显示歌曲名等相关信息
        float textareaWidth = mWidth;
        textareaWidth = textareaWidth*0.45f;

        int yoff = 0;
        final Rect fontRect = new Rect();
        float titleWidth = 0;
        if(mWidth<mPortraitWidth){
        	// Narrow case: e.g. width 400, height 60 gives xoff 11+49+17 = 77 and titleWidth
        	// 400-77-5-32 = 286.
        	xoff=xoff+iconsize+17;
        	titleWidth = mWidth-xoff-5;
        	titleWidth -= 32;
        }else{
        	// Wide case: e.g. width 800 gives xoff 24+49+27 = 100 and titleWidth 360.
        	xoff=xoff+iconsize+27;
        	titleWidth = textareaWidth;
        }
        String title = null;
        if (null != mMediaItem) {
        	title = mMediaItem.getTitle();
        	if (null == title) {
        		title = ctx.getResources().getString(R.string.unknown_song_name);
        	}
        	if("<unknown>".equals(title)) {
                title = ctx.getResources().getString(R.string.unknown);
            }
        }
        if (null != title) {
        	sPaint.getTextBounds(title, 0, title.length(), fontRect);
            if (fontRect.height() < mHeight) {
            	// The bottom of the vertically centered bounds serves as the baseline, e.g. height
            	// 60 and text 13 tall gives 23+13 = 36, then 34 after the shift. Text as tall as
            	// the row leaves 0, which the clamp keeps at 0.
            	yoff = (mHeight - fontRect.height()) / 2 + fontRect.height();
            }
            yoff = yoff - 2;
            yoff = (yoff < 0) ? 0 : yoff;
            // END truncation appends an ellipsis so the title fits titleWidth, measured at the 18
            // px size.
            CharSequence str = TextUtils.ellipsize(title, sPaint, titleWidth, TextUtils.TruncateAt.END);
            if(mWidth<mPortraitWidth){
            	// Lifting the title 6 px makes room for the artist line placed below it in narrow
            	// rows.
            	yoff = yoff -6;
            }
            canvas.drawText(str.toString(), xoff, yoff, sPaint);
        }

        String artist = null;
        if (null != mMediaItem) {
        	artist = mMediaItem.getArtist();
        	
	        if (null == artist) {
	        	artist = ctx.getResources().getString(R.string.unknown_artist_name);
	        }
	        if("<unknown>".equals(artist)) {
	            artist = ctx.getResources().getString(R.string.unknown);
	        }
        }
        if (null != artist) {
            sPaint.getTextBounds(artist, 0, artist.length(), fontRect);
            if (fontRect.height() < mHeight) {
            	yoff = (mHeight - fontRect.height()) / 2 + fontRect.height();
            } else {
            	// Artist text at least as tall as the row sits with its baseline at its own
            	// height.
            	yoff = fontRect.height();
            }
            yoff = yoff - 2;
            yoff = (yoff < 0) ? 0 : yoff;

            // Wide-layout artist budget is 55% of the width less 141 px, e.g. width 800 gives 299
            // px.
            float artistWidth = mWidth * 0.55f - 109 - 32;
            if(mWidth<mPortraitWidth){
            	artistWidth = titleWidth;
            }
            CharSequence str = TextUtils.ellipsize(artist, sPaint, artistWidth, TextUtils.TruncateAt.END);
            if(mWidth<mPortraitWidth){
            	sPaint.setColor(0xff31b6e7);
            	sPaint.setTextSize(13);
            	// The 13 px artist line sits 12 px below its centered baseline, so it stacks under
            	// the lifted title.
            	yoff = yoff + 12;
            	canvas.drawText(str.toString(), xoff, yoff, sPaint);
            }else{
            	// 歌手名称显示在歌曲名称右侧
                sPaint.setColor(0xff31b6e7);
                sPaint.setAlpha(225);

                // The artist column starts 20 px after the title area, e.g. 100 + 360 + 20 = 480
                // for width 800.
                int xoff_i = (int) (xoff + textareaWidth+20);
            	sPaint.setTextSize(17f);
            	// The string was ellipsized at 18 px but is drawn at 17 px, so its width is
            	// measured again at the drawing size.
            	sPaint.getTextBounds(str.toString(), 0, str.length(), fontRect);
                // 放得下时右对齐
                float artistX = xoff_i;
                if (fontRect.width() < artistWidth) {
                	// Right-aligns within the budget, e.g. a 100 px name starts at 480 + 299 - 100
                	// = 679.
                	artistX = xoff_i + artistWidth - fontRect.width();
                }
                canvas.drawText(str.toString(), artistX, yoff, sPaint);
            }

        }
    }
}
