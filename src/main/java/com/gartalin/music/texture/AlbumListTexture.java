/*
 * Produces album-grid thumbnails: the media item's embedded thumbnail scaled to 138 by 138 and
 * framed by a border stretched over the caller-given item size. load lazily creates the shared
 * border, paint and default icon, then decodes the thumbnail. If there is no thumbnail, it returns
 * the shared default icon itself. recycleAfterLoaded leaves that shared bitmap alone, because
 * every texture without a thumbnail returns the same object.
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

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class AlbumListTexture extends Texture {
    private static Bitmap sDefaultIcon;
    private int mWidth;
    private int mHeight;
    private static Bitmap sCoverBorder;
    private static int sIconsize = 138;
    private MediaItem mMediaItem;
    private static TextPaint sPaint;

    /**
     * The item width and height set the output bitmap size and the area the border is stretched
     * over.
     */
    public AlbumListTexture(MediaItem item, int itemWidth, int itemHeight) {
        mWidth = itemWidth;
        mHeight = itemHeight;
        mMediaItem = item;
    }

    @Override
    public void recycleAfterLoaded() {
        // Identity check against the shared default, which other textures may still be showing.
        if (this.mLoadedBitmap == sDefaultIcon) {
            return;
        }

        super.recycleAfterLoaded();
    }

    @Override
    protected Bitmap load(Context context) {
        Resources res = context.getResources();
        Rect src = new Rect(0, 0, mWidth, 1);
        Rect dst = new Rect(0, 0, mWidth, mHeight);
        if (sCoverBorder == null) {
            sCoverBorder = BitmapFactory.decodeResource(res, R.drawable.album_border);
        }
        if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sPaint.setStrokeCap(Cap.BUTT);
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }
        sPaint.setColor(Color.WHITE);

        // The default icon is built once, sized by whichever instance loads first, and later
        // instances reuse it whatever their own size. It holds the default artwork scaled into an
        // area 6 pixels short of the right and bottom edges, with the border drawn over the full
        // size.
        if (sDefaultIcon == null) {
            sDefaultIcon = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
            Canvas canvas = new Canvas(sDefaultIcon);
            Bitmap defaultIcon = BitmapFactory.decodeResource(res,
                    R.drawable.album_default_icon);
            src.set(0, 0, defaultIcon.getWidth(), defaultIcon.getHeight());
            dst.set(0, 0, mWidth - 6, mHeight - 6);
            canvas.drawBitmap(defaultIcon, src, dst, sPaint);

            src.set(0, 0, sCoverBorder.getWidth(), sCoverBorder.getHeight());
            dst.set(0, 0, mWidth, mHeight);
            canvas.drawBitmap(sCoverBorder, src, dst, sPaint);
            canvas.setBitmap(Utils.s_nullBitmap);
            defaultIcon.recycle();
        }

        Bitmap iconBmp = null;
        if (mMediaItem != null) {
            byte bytes[] = mMediaItem.getThumbData();
            if (bytes != null) {
                // Decodes the thumbnail bytes at 138 by 138 through ImageMan; missing bytes or a
                // null decode lead to the shared default icon.
                iconBmp = ImageMan.loadMem(bytes,
                                    0, bytes.length, sIconsize, sIconsize, 65810);
            }
        }

        if (iconBmp == null) {
            return sDefaultIcon;
        }

        int xoff = 2;
        int yoff = 1;
        // The art lands in (2, 1)-(140, 139); for an item width of 144, say, that leaves 4 pixels
        // on the right for the border.
        dst.set(xoff, yoff, sIconsize + xoff, sIconsize + yoff);

        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(iconBmp, null, dst, sPaint);
        src.set(0, 0, sCoverBorder.getWidth(), sCoverBorder.getHeight());
        dst.set(0, 0, mWidth, mHeight);
        // The border is drawn after the art so it overlaps the art's edges. The decoded art is
        // recycled only after both draws.
        canvas.drawBitmap(sCoverBorder, src, dst, sPaint);
        iconBmp.recycle();
        canvas.setBitmap(Utils.s_nullBitmap);
        return bmp;

    }
}
