/*
 * Renders one row of an artist's song list into a bitmap. The song title goes on the left; the
 * album, in angle brackets, goes below it in small blue text on narrow rows or in its own
 * right-aligned column on wide rows. load allocates the bitmap, and drawMusicBmp paints the
 * stripe, the one-pixel edge lines and both text runs. Offsets and text sizes are fixed pixels;
 * only the narrow/wide threshold of 500 * scale depends on scale. The paint and edge drawable are
 * static and created on first use.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.data.MediaItem;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class ArtistsSongsTexture extends Texture{
    private MediaItem mMediaItem = null;
    private int mWidth, mHeight, mIndex;
    private int mPortraitWidth;
    private static TextPaint sPaint;
    private static NinePatchDrawable sNineDrawable;

    /**
     * Width and height arrive as floats and are truncated to ints; scale is used only for the
     * layout threshold.
     */
    public ArtistsSongsTexture(MediaItem item, int index, float width, float height, float scale) {
        mMediaItem = item;
        mWidth = (int) width;
        mHeight = (int) height;
        mIndex = index;
        mPortraitWidth = (int) (500.0F * scale);
    }

    protected Bitmap load(Context context) {
        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawMusicBmp(context, canvas);
        canvas.setBitmap(Utils.s_nullBitmap);
		return bmp;
    }
    
    private void drawMusicBmp(Context context, Canvas canvas)
    {
        context.getResources();
        int iconsize, yoff, iconTop;
        int xoff = 0;
        float titleWidth;
        if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setAntiAlias(true);
        }
        sPaint.setColor(0xFFFFFFFF);    
        
        // Even indices get a faint white wash (alpha 13), giving alternating stripes.
        if (mIndex % 2 == 0) {
            canvas.drawARGB(13, 255, 255, 255);
        }
        
        Rect dst = new Rect(0, 0, mWidth, 1);
        if (sNineDrawable == null) {
            Drawable d = context.getResources().getDrawable(R.drawable.edge);
            if (d instanceof NinePatchDrawable) {
                sNineDrawable = (NinePatchDrawable) d;
            } else {
                throw new IllegalArgumentException(
                        "You must use a 9.png as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
            }
        }
        
        // Only index 0 draws a top line, while every row draws its bottom line, so adjacent rows
        // share one separator.
        if (mIndex == 0) {
            sNineDrawable.setBounds(0, 0, dst.width(), dst.height());
            sNineDrawable.draw(canvas);
        }
        dst.set(0, mHeight - 1, mWidth, mHeight);
        sNineDrawable.setBounds(0, mHeight - 1, mWidth, mHeight);
        sNineDrawable.draw(canvas);
        iconsize = (int) (mHeight * 0.83);
        iconTop = (mHeight - iconsize) / 2;
        xoff = 24;
        sPaint.setTextSize(18);        
        // On narrow rows the title starts at 11 + icon area + 17 and takes the remaining width
        // less 37 px. For example, width 400 and height 60 give iconsize 49, xoff 77 and a title
        // width of 286. Wide rows start at 24 + icon + 27 and give the title 45% of the width.
        if (mWidth < mPortraitWidth) {
            xoff = 11;
            xoff += iconsize;
            xoff += 17;
            titleWidth = mWidth - xoff - 5 - 32;
        } else {
            xoff += iconsize;
            xoff += 27;
            titleWidth = mWidth * 0.45f;
        }

        Rect fontRect = new Rect();
        CharSequence str ;
        // mMediaItem must be non-null. A null title falls back to one string resource, and the
        // literal "<unknown>" falls back to another.
        String title = mMediaItem.getTitle();
        if(title == null)
        {
        	title = context.getResources().getString(R.string.unknown_song_name);
        }
        if (title.equals("<unknown>"))
        	title = context.getResources().getString(R.string.unknown);            	                

        
        sPaint.getTextBounds(title, 0, title.length(), fontRect);  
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
        if (mWidth < mPortraitWidth) {
            yoff = yoff - (6 * 1);          
        }
        canvas.drawText(str.toString(), xoff, yoff, sPaint);
        
        // The album defaults to the bracketed name. An empty name becomes the literal "unknown
        // album", null becomes a resource string, and "<unknown>" becomes another; later checks
        // replace earlier results.
        String album = "<" + mMediaItem.getAlbum() + ">";
        if("".equals(mMediaItem.getAlbum()))
        {
        	album = "unknown album";
        }
        if(mMediaItem.getAlbum() == null)
        {
        	album = context.getResources().getString(R.string.unknown_album_name);
        }
        if (mMediaItem.getAlbum() != null && mMediaItem.getAlbum().equals("<unknown>"))
        	album = context.getResources().getString(R.string.unknown);            	                

        sPaint.getTextBounds(album, 0, album.length(), fontRect);
        
        if (fontRect.height() < mHeight) {
            yoff = (mHeight - fontRect.height()) / 2 + fontRect.height();
        } else {
            yoff = fontRect.height();
        }
        yoff -= 2;
        if (yoff < 0) {
            yoff = 0;
        }
        // Wide rows give the album 55% of the width minus 141 px. Narrow rows reuse the title
        // width because the album sits under the title.
        float albumWidth = mWidth * 0.55f - 109 - 32;
        if (mWidth < mPortraitWidth) {
            albumWidth = titleWidth;            
        }
        str = TextUtils.ellipsize(album, sPaint, albumWidth, TextUtils.TruncateAt.END); 
        if (mWidth < mPortraitWidth) {
            sPaint.setColor(0xFF31B6E7);
            sPaint.setTextSize(13);
            // The narrow album line goes 12 px below the centred baseline, under a title that was
            // lifted 6 px.
            yoff = yoff + (12 * 1);
            canvas.drawText(str.toString(), xoff, yoff, sPaint);

        } else {
            // Wide rows start the album column 20 px after the title column. The album is
            // right-aligned using bounds measured at size 18, before setTextSize(17); text at
            // least as wide as the column starts 3 px in.
            sPaint.setAlpha(225);
            sPaint.setColor(0xFF31B6E7);
            xoff += (titleWidth + 20);
            sPaint.setTextSize(17);
            canvas.drawText(str.toString(), fontRect.width() < albumWidth ? xoff+albumWidth-fontRect.width() : xoff+3, yoff, sPaint);
            
        }
    }

}
