/*
 * Renders one row of a song list into an ARGB bitmap for use as a texture. load allocates a bitmap
 * the size of the row, and drawMusicBmp paints the background stripe, one-pixel edge lines, the
 * ellipsized title and artist, and the dividing lines. Rows narrower than mPortraitWidth use a
 * two-line layout with the artist under the title in smaller blue text. Wider rows give the artist
 * its own column after a vertical divider. The text paint and edge drawable are static and shared
 * by all instances, so colour and size are set again before each use.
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
import android.text.TextUtils;

import com.gartalin.data.MediaItem;
import com.gartalin.music.Config;
import com.gartalin.music.R;
import com.gartalin.opengl.Animation;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class AllSongTexture extends Texture {
	private MediaItem mMediaItem;
	private int mIndex;
	private int mHeight;
	private int mWidth;
	/**
	 * Threshold that picks the layout. Rows narrower than 800 * scale minus Config.SECTION_WIDTH
	 * use the two-line layout; for example, at scale 1.0 the threshold is 800 minus the section
	 * width.
	 */
	private int mPortraitWidth;
	private static TextPaint sPaint;
	private static NinePatchDrawable sNineDrawable;
	private float mScale;
	
    public Animation mAnimation = null;
    public boolean mAnimationStart = false;
	
    
	/**
	 * Creates a row with no media item. drawMusicBmp then draws only the stripe, the edge lines
	 * and the dividers, and no text.
	 */
	public AllSongTexture(int index, int width, int height, float scale){
		mIndex = index;
		mHeight = height;
		mWidth = width;
		mPortraitWidth = (int) (800.0F * scale) - Config.SECTION_WIDTH;
		mScale = scale;  
	}
	
	
	public AllSongTexture(MediaItem item, int index, int width, int height, float scale){
        mMediaItem = item;
		mIndex = index;
		mHeight = height;
		mWidth = width;
		mPortraitWidth = (int) (800.0F * scale) - Config.SECTION_WIDTH;
		mScale = scale;  
	}

	/**
	 * After painting, the canvas is pointed at Utils.s_nullBitmap so it no longer refers to the
	 * returned bitmap.
	 */
	protected Bitmap load(Context context) {

		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawMusicBmp(context, canvas);
		canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
	}

	
	private void drawMusicBmp(Context context, Canvas canvas) {
		// Even-numbered rows without an item get a faint white wash (alpha 13 of 255), which gives
		// the list alternating stripes.
		if (mIndex % 2 == 0 && mMediaItem == null) {
			canvas.drawARGB(13, 255, 255, 255);
		}
		
		int iconsize, yoff, iconTop;
		int xoff = 0;
		float titleWidth, artistWidth;
		
		// The paint is created once, but its colour is reset on every call because the previous
		// row may have left it blue or at alpha 225.
		if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }
        sPaint.setColor(0xFFFFFFFF);
		
		
		Rect dst = new Rect(0, 0, mWidth, 1);
		// The edge resource must be a nine-patch; any other drawable type throws
		// IllegalArgumentException on the first draw.
		if (sNineDrawable == null) {
			Drawable d = context.getResources().getDrawable(R.drawable.edge);
			if (d instanceof NinePatchDrawable) {
				sNineDrawable = (NinePatchDrawable) d;
			} else {
				throw new IllegalArgumentException(
						"You must use a 9.png as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
			}
		}
		
		// Only the first row draws a top line, while every row draws a line along its bottom, so
		// stacked rows share a single separator.
		if (mIndex == 0)
		{
			sNineDrawable.setBounds(0, 0, dst.width(), dst.height());
			sNineDrawable.draw(canvas); 
		}
		dst.set(0, mHeight - 1, mWidth, mHeight);
		sNineDrawable.setBounds(0, mHeight - 1, mWidth, mHeight);
		sNineDrawable.draw(canvas);
		

		//calculate the left offset
        if (mWidth < mPortraitWidth) {
            xoff = (int) (13 * mScale); 
        } else {
        	xoff = (int) (27 * mScale);             
        }
        
 		// The icon area is 83% of the row height, and the title starts after the margin, that area
 		// and a gap. For example, at scale 1, height 60, narrow layout: iconsize is 49, xoff is 13
 		// + 49 + 19 = 81, and the title width is 221.
 		iconsize = (int) (mHeight * 0.83);
		iconTop = (mHeight - iconsize) / 2;
        sPaint.setTextSize(19);        
        if (mWidth < mPortraitWidth) {
            xoff += iconsize;
            xoff += (int)(19 * mScale);
            titleWidth = (int) (221 * mScale);
        } else {
        	xoff += iconsize;
        	xoff += (int)(29 * mScale);
            titleWidth = (int)(411 * mScale);
        }
        
		Rect fontRect = new Rect();
		CharSequence str ;
		if (mMediaItem != null) {
			String title = "";
			if (mMediaItem != null) {
	            title = mMediaItem.getTitle();
	            if(title == null)
	            {
	            	title = context.getResources().getString(R.string.unknown_song_name);
	            }
	            if (title.equals("<unknown>"))
	            	title = context.getResources().getString(R.string.unknown);            	                
	        }
	        
			sPaint.getTextBounds(title, 0, title.length(), fontRect);   
						
			// Centres the text's bounding box vertically, then lifts it 2 px and clamps at 0. With
			// height 60 and a text height of 14, yoff is 23 + 14 - 2 = 35.
			if (fontRect.height() < mHeight) {
				yoff = (mHeight - fontRect.height()) / 2 + fontRect.height();
			} else {
				yoff = 0;
			}
			yoff -= 2;
			if (yoff < 0) {
				yoff = 0;
			}			
			str = TextUtils.ellipsize(title, sPaint, titleWidth, TextUtils.TruncateAt.END);
			// In the two-line layout the title is raised 6 px, and the artist line is later drawn
			// 12 px below centre.
			if (mWidth < mPortraitWidth) {
				yoff = yoff - (6 * 1);          
			}
    		canvas.drawText(str.toString(), xoff, yoff, sPaint);
		}
		
		
		//draw vertical dividing line
		if (mWidth >= mPortraitWidth) {
	        xoff += (int)(29 * mScale);
	        xoff += titleWidth;
	        dst.set(xoff, 0, xoff + 1, mHeight);
			sNineDrawable.setBounds(dst);
			sNineDrawable.draw(canvas);
	    }

		
 		//calculate the right offset, 
		if (mWidth < mPortraitWidth) {
	        // In the two-line layout xoff still holds the title's start, so the artist shares the
	        // title's left edge and may run up to the time column less 19 * scale.
	        artistWidth = mWidth - xoff - Config.MUSICS_ITEM_TIME_WIDTH;
	        artistWidth -= (int) (19 * mScale); 
	    } else {
	    	xoff += (int)(10 * mScale);
	    	artistWidth = mWidth - xoff;   
	    	artistWidth = artistWidth - (int)(10 * mScale) - Config.MUSICS_ITEM_TIME_WIDTH;
	    }
        sPaint.setTextSize(19);
		
		if (mMediaItem != null) {
			String artist = mMediaItem.getArtist();
			if(artist == null)
			{
				artist = context.getResources().getString(R.string.unknown_artist_name);
			}
			if (artist.equals("<unknown>"))
				artist = context.getResources().getString(R.string.unknown);            	                
			sPaint.getTextBounds(artist, 0, artist.length(), fontRect);
			
			if (fontRect.height() < mHeight) {
				yoff = (mHeight - fontRect.height()) / 2 + fontRect.height();
			} else {
				yoff = fontRect.height();
			}
			yoff -= 2;
			if (yoff < 0) {
				yoff = 0;
			}
			
			str = TextUtils.ellipsize(artist, sPaint, artistWidth, TextUtils.TruncateAt.END); 
			// The two-line layout draws the artist in 13 px blue below the centred baseline.
			if (mWidth < mPortraitWidth) {
				sPaint.setColor(0xFF31B6E7);
				sPaint.setTextSize(13);
				yoff = yoff + (12 * 1);
		    	canvas.drawText(str.toString(), xoff, yoff, sPaint);	
			} else {
				// In the wide layout the artist is centred in its column using the bounds measured
				// before ellipsizing; text at least as wide as the column starts at the column's
				// left edge.
				sPaint.setAlpha(225);
				float rightOff = xoff;
				if (fontRect.width() < artistWidth) {
					rightOff += ((artistWidth - fontRect.width()) / 2.0f);
				} else {
					rightOff += ((artistWidth - artistWidth) / 2.0f);
				}
	    		canvas.drawText(str.toString(), rightOff, yoff, sPaint);    	
			}
				    	
		}	
		
		//draw second vertical dividing line 
		xoff = xoff + (int)(10 * mScale) + (int)(artistWidth);
		// The right divider sits one pixel left of the time column, whatever the layout or item.
		dst.set(mWidth - Config.MUSICS_ITEM_TIME_WIDTH - 1, 0, mWidth - Config.MUSICS_ITEM_TIME_WIDTH, mHeight);
		sNineDrawable.setBounds(dst);
	    sNineDrawable.draw(canvas);	
	}

}
