/*
 * Renders one entry of an artist list into a bitmap: the artist name on the left and the song
 * count. On narrow rows the count is bracketed right after the name; on wide rows it ends at 291 *
 * scale. A selected entry gets a nine-patch highlight and an indicator bitmap drawn just past the
 * row's right edge. load therefore decodes the shared indicator first and widens the bitmap by its
 * width before drawMusicBmp paints the background, edge lines and text. The paint, drawables and
 * indicator are static and shared across instances.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class ArtistsTexture extends Texture {
    private String mTitle;
    private int mIndex;
    private int mCount;
    private int mWidth, mHeight;
    private static NinePatchDrawable sNinePatchDrawable, sNinePatchDrawableSeled;
    private static TextPaint sPaint;
    private boolean mIsSelected = false;
    private int mPortraitWidth;
    private float mScale;
    private static Bitmap sIndicator;
    /**
     * The narrow/wide threshold is 300 * scale, and count supplies both the number shown and the
     * choice of singular or plural resource.
     */
    public ArtistsTexture(String artist, int index, int count, int itemWidth, int itemHeight, float scale, boolean isSelected) {
        mWidth = itemWidth;
        mHeight = itemHeight;
        mTitle = artist;
        mIndex = index;
        mCount = count;  
        mPortraitWidth = (int) (300.0F * scale);
        mScale = scale;
        mIsSelected = isSelected;
    }

    

    protected Bitmap load(Context context) {
        if (sIndicator == null) {
            sIndicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.playlist_blue_indicator);
        }
        
        Bitmap bmp;
        // The width grows by the indicator's width so the indicator, drawn at x = mWidth - 1,
        // stays inside the bitmap.
        if (mIsSelected) {
            bmp = Bitmap.createBitmap(mWidth + sIndicator.getWidth(), mHeight, Bitmap.Config.ARGB_8888);
        } else {
            bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);   
        }
        Canvas canvas = new Canvas(bmp);
        drawMusicBmp(context, canvas, mWidth, mHeight);
        canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
    }
    
    private void drawMusicBmp(Context context, Canvas canvas, int width, int height)
    {
        Resources r = context.getResources();
        int yoff;
        float xoff = 0;
        float   titleWidth;
        if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }

        if (mIsSelected) {
            if (sNinePatchDrawableSeled == null) {
                Drawable d = context.getResources().getDrawable(R.drawable.playlist_blue_bg);
                if (d instanceof NinePatchDrawable) {
                    sNinePatchDrawableSeled = (NinePatchDrawable) d;
                } else {
                    throw new IllegalArgumentException(
                            "You must use a 9.png as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
                }
            }
            
            
            // The highlight covers only the row's own width, not the extra columns added for the
            // indicator.
            sNinePatchDrawableSeled.setBounds(0, 0, width, height);
            sNinePatchDrawableSeled.draw(canvas);   
        
            canvas.drawBitmap(sIndicator, mWidth - 1, (height - sIndicator.getHeight()) * 0.5f, sPaint); 
        }
        
        if (sNinePatchDrawable == null) {
            Drawable d = context.getResources().getDrawable(R.drawable.edge);
            if (d instanceof NinePatchDrawable) {
                sNinePatchDrawable = (NinePatchDrawable) d;
            } else {
                throw new IllegalArgumentException(
                        "You must use a 9.png as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
            }
        }
        
        Rect dst = new Rect(0, 0, width, 1);
        // Only index 0 draws a top line, while each row draws a bottom line, so rows share
        // separators.
        if (mIndex == 0) {
            sNinePatchDrawable.setBounds(0, 0, dst.width(), dst.height());
            sNinePatchDrawable.draw(canvas);
        }
        dst.set(0, height - 1, width, height);
        sNinePatchDrawable.setBounds(0, height - 1, width, height);
        sNinePatchDrawable.draw(canvas);
        xoff = 17;
        // Narrow rows give the name the width less 38 px; wide rows give it a fixed 174 * scale.
        if (width < mPortraitWidth) {
            titleWidth = width - 38;
        } else {
            titleWidth = 174 * mScale;
        }
        
        Rect fontRect = new Rect();
        // A null name becomes one resource string and "<unknown>" another. The replacement is
        // stored back into mTitle, so later loads see it.
        if (mTitle == null)
        	mTitle = context.getResources().getString(R.string.unknown_artist_name);
        
		if (mTitle.equals("<unknown>"))
			mTitle = context.getResources().getString(R.string.unknown);            	                
        
        if (mTitle != null) {
            String title = mTitle;
            sPaint.setTextSize(19);          
            sPaint.getTextBounds(title, 0, title.length(), fontRect);
            // Centres the text box vertically, lifted 2 px and clamped at 0. For example, height
            // 50 with a text height of 14 gives 18 + 14 - 2 = 34.
            if (fontRect.height() < height) {
                yoff = (height - fontRect.height()) / 2 + fontRect.height();
            } else {
                yoff = 0;
            }
            yoff -= 2;
            if (yoff < 0) {
                yoff = 0;
            }
            // The name is drawn white with a small black shadow. Selected rows keep both for the
            // count, while others switch to blue and clear the shadow.
            CharSequence str = TextUtils.ellipsize(title, sPaint, titleWidth, TextUtils.TruncateAt.END_SMALL);
            sPaint.setColor(0xFFFFFFFF);
            sPaint.setShadowLayer(0.35f, 1, 1, 0xFF000000);
            canvas.drawText(str.toString(), xoff, yoff, sPaint);
            // Width the name actually occupies: its measured width, capped at the ellipsis limit,
            // so the narrow count can follow right after it.
            float tempArtistWidth = 0;
            if (titleWidth < fontRect.width()) {
                tempArtistWidth = titleWidth;
            } else {
                tempArtistWidth = fontRect.width();
            }
            
            // The count text gets its own limit of 87.3 * scale.
            titleWidth = 87.3f * mScale;
            
            if (mIsSelected) {
                sPaint.setColor(0xFFFFFFFF);       
            } else {
                sPaint.setColor(0xFF31B6E7);
                sPaint.clearShadowLayer();               
            }
            // Narrow rows show only "(count)" at 13 px. Wide rows append the singular resource for
            // counts of 0 or 1 and the plural otherwise, at 15 px.
            if (width < mPortraitWidth) {
                title = "(" + mCount + ")";
                sPaint.setTextSize(13);
            } else {
                sPaint.setTextSize(15);
                if (mCount <= 1) {
                    title = mCount + " " + r.getString(R.string.song);
                } else {
                    title = mCount + " " + r.getString(R.string.songs);                    
                }
            }
            
            sPaint.getTextBounds(title, 0, title.length(), fontRect);
            str = TextUtils.ellipsize(title, sPaint, titleWidth, TextUtils.TruncateAt.END_SMALL);
            // On narrow rows the count starts 4 px after the name; a name 120 px wide puts it at
            // 17 + 120 + 4 = 141. On wide rows it is right-aligned to end at 291 * scale, using
            // the ellipsis limit when the text is wider.
            if (width < mPortraitWidth) {               
                xoff = 17 + tempArtistWidth + 4;
            } else {
                if (fontRect.width() < titleWidth) {
                    xoff = 291 * mScale - fontRect.width();
                } else {
                    xoff = 291 * mScale - titleWidth;
                }
                // When the count is exactly 1 and the plural resource doesn't end with the
                // character written as an escape in this literal, the count moves 8 px further
                // left.
                if (!r.getString(R.string.songs).endsWith("\u66f2") && mCount == 1) {
                    xoff -= 8;
                }
            }
            canvas.drawText(str.toString(), xoff, yoff, sPaint);            
        }        
    }
    
}
