/*
 * Builds 288 by 288 album-cover textures, either from a media item's embedded thumbnail or from
 * album art looked up by audio id and device id, framed with a border image. load lazily creates
 * state shared by all instances (the border bitmap, the paint and a prebuilt default cover). It
 * then takes the thumbnail path when a MediaItem was given and the id lookup otherwise. When no
 * artwork is found, the shared default cover is returned as is, or the shared default background
 * for background textures. recycleAfterLoaded skips those shared objects so other textures can
 * keep using them.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class AlbumCoverTexture extends Texture {

	private static Bitmap sCoverBorder;
    private static int sIconsize = 284;
    /**
     * Only set by the id constructor. When true, found art is returned without the border, and a
     * missing image falls back to the default background instead of the default cover.
     */
    private boolean mIsBackgroud;
    private static Bitmap sDefaultBackground = null;
    private static Bitmap sDefaultCover = null;
    private static TextPaint sPaint;
    private int mWidth = 288;
    private int mHeight = 288;
    private long mAudioID;
    private int mDevID;
    private MediaItem mMediaItem = null;

	public AlbumCoverTexture(long audioId, int devId, boolean isBackgroud) {
		mIsBackgroud = isBackgroud;
        mAudioID = audioId;
        mDevID = devId;
	}
	
	public AlbumCoverTexture(MediaItem item) {
        mMediaItem = item;
    }
    
    @Override
    protected Bitmap load(Context context) {
    	Resources res = context.getResources();

    	// The border must be decoded before the default cover is built and before
    	// getCoverWithBorder runs, because both read its size.
    	if (sCoverBorder == null) {
            sCoverBorder = BitmapFactory.decodeResource(res, R.drawable.album_big_border);
        }
    	
    	if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sPaint.setStrokeCap(Cap.BUTT);
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
            sPaint.setColor(Color.WHITE);
        }

    	// The default cover is the default icon scaled into the top-left 283 by 283 area, with the
    	// border stretched over the full 288 by 288 bitmap on top. The temporary icon is recycled
    	// once it has been drawn.
    	if (sDefaultCover == null) {
    		sDefaultCover = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);

            Rect dst = new Rect(0, 0, mWidth - 5, mHeight - 5);
            Rect src = new Rect(0, 0, sCoverBorder.getWidth(), sCoverBorder.getHeight());

            Canvas canvas = new Canvas(sDefaultCover);
            Bitmap defaultIcon = BitmapFactory.decodeResource(res,
                    R.drawable.album_default_big_icon);
            src.set(0, 0, defaultIcon.getWidth(), defaultIcon.getHeight());
            canvas.drawBitmap(defaultIcon, src, dst, sPaint);

            dst.set(0, 0, mWidth, mHeight);
            src.set(0, 0, sCoverBorder.getWidth(), sCoverBorder.getHeight());
            canvas.drawBitmap(sCoverBorder, src, dst, sPaint);

            canvas.setBitmap(Utils.s_nullBitmap);
            defaultIcon.recycle();
    	}

        Bitmap bmp;
        if (mMediaItem != null) {
            bmp = drawMusicBmp(context);
        } else {
            bmp = getBitmap(context);
        }
    	return bmp;
    }
    
    /**
     * The shared sDefaultCover/sDefaultBackground bitmaps are never recycled here.
     */
    @Override
	public void recycleAfterLoaded() {
    	// Identity checks against the shared statics, because load hands the same object to every
    	// texture that has no artwork.
    	if (this.mLoadedBitmap == sDefaultCover) {
    		return;
    	}
    	
    	if (this.mLoadedBitmap == sDefaultBackground) {
    		return;
    	}
    	super.recycleAfterLoaded();
    }
    
    private Bitmap getBitmap(Context context) {
        Bitmap iconBmp = null;
        Resources res = context.getResources();
        // Requests art at 284 by 284 through MusicUtils; a null result selects one of the
        // fallbacks below.
        iconBmp = MusicUtils.getBitmapByAlbum(context, mAudioID, mDevID, sIconsize,
                sIconsize);
        if (!mIsBackgroud) {
            if (iconBmp == null) {
                iconBmp = sDefaultCover;
            } else {
                iconBmp = getCoverWithBorder(iconBmp);
            }
            return iconBmp;
        }

        if (iconBmp == null) {        	
            if (sDefaultBackground == null) {
            	// The background drawable is decoded once and kept unscaled for all background
            	// textures.
            	sDefaultBackground = BitmapFactory.decodeResource(res,
            					R.drawable.default_background);
            }
            iconBmp = sDefaultBackground;
        }

        // Art found for a background is returned without a border.
        return iconBmp;
    }
    
    private Bitmap drawMusicBmp(Context context) {
        Bitmap iconBmp = null;
        if (mMediaItem != null) {
            byte bytes[] = mMediaItem.getThumbData();
            if (bytes != null) {
                // Decodes the embedded thumbnail bytes with ImageMan; missing data or a null
                // decode yields the shared default cover.
                iconBmp = ImageMan.loadMem(bytes,
                                    0, bytes.length, 0, 0, 1);
            }
        }
        if (iconBmp == null) {
            return sDefaultCover;
        } else {
            return getCoverWithBorder(iconBmp);
        }
    }
    /**
     * Draws the art scaled into (1, 0)-(285, 284), then stretches the border over the whole 288 by
     * 288 bitmap so it overlaps the art's edges. The input bitmap is recycled here, so callers
     * must not use it afterwards.
     */
    private Bitmap getCoverWithBorder(Bitmap iconBmp) {

    	int xoff = 1;
        int yoff = 0;
        Rect dst = new Rect(0, 0, mWidth, 1);
        Rect src = new Rect(0, 0, sCoverBorder.getWidth(), sCoverBorder.getHeight());
        dst.set(xoff, yoff, sIconsize + xoff, sIconsize + yoff);
        
        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(iconBmp, null, dst, sPaint);
        dst.set(0, 0, mWidth, mHeight);
        canvas.drawBitmap(sCoverBorder, src, dst, sPaint);
        iconBmp.recycle();
        canvas.setBitmap(Utils.s_nullBitmap);
        return bmp;
    }
}
