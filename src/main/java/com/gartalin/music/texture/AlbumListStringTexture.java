/*
 * Renders a 144 by 44 pixel two-line caption for an album list entry. The album name is drawn at
 * size 16 with a drop shadow, and the artist below it at size 14 with reduced alpha. load
 * allocates the bitmap, drawMusicBmp paints both lines at fixed positions, and the canvas is then
 * retargeted away from the bitmap. One TextPaint is shared by all instances and created on the
 * first draw.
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
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.data.MediaItem;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class AlbumListStringTexture extends Texture {

    private int mWidth = 144;
    private int mHeight = 44;
    private static TextPaint sPaint;
    private MediaItem mMediaItem;

    public AlbumListStringTexture(MediaItem item) {
        mMediaItem = item;
    }

    @Override
    protected Bitmap load(Context context) {
        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawMusicBmp(context, canvas, mWidth, mHeight);
        canvas.setBitmap(Utils.s_nullBitmap);
        return bmp;
    }

    private void drawMusicBmp(Context context, Canvas canvas, int width, int height) {
        if (sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sPaint.setStrokeCap(Cap.BUTT);
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }

        // Setting the color also resets the alpha, undoing the alpha of 140 left on the shared
        // paint by the previous draw's artist line.
        sPaint.setColor(Color.WHITE);

        int xoff = 3;
        int yoff = 0;

        // Both lines are truncated to 136 pixels; starting from the 3-pixel left offset, that
        // leaves 5 pixels free at the right of the 144-pixel bitmap.
        float albumNameWidth = 136f;
        float artistNameWidth = 136f;

        sPaint.setTextSize(16);
        String title = mMediaItem.getAlbum();
        Rect fontRect = new Rect();
        // Null becomes the localized unknown-album string, and the literal "<unknown>" becomes the
        // generic unknown string. The order matters because equals runs on title.
        if (title == null) {
            title = context.getResources().getString(R.string.unknown_album_name);
        }
        if (title.equals("<unknown>")) {
            title = context.getResources().getString(R.string.unknown);
        }
        sPaint.getTextBounds(title, 0, title.length(), fontRect);
        CharSequence ellipsizedText = TextUtils.ellipsize(title, sPaint, albumNameWidth,
                TextUtils.TruncateAt.END);

        // Fixed baselines at 17 and 34 pixels keep both lines within the 44-pixel height; the text
        // is left-aligned, not centered.
        yoff = 17;
        // The shadow stays set on the shared paint, so it also applies to the artist line below.
        sPaint.setShadowLayer(5f, 1f, 1f, 0xbf000000);
        canvas.drawText(ellipsizedText.toString(), xoff, yoff, sPaint);
        
        xoff = 3;
        yoff = 34;
        sPaint.setTextSize(14);

        title = mMediaItem.getArtist();
        if (title == null) {
            title = context.getResources().getString(R.string.unknown_artist_name);
        }
        if (title.equals("<unknown>")) {
            title = context.getResources().getString(R.string.unknown);
        }
        sPaint.getTextBounds(title, 0, title.length(), fontRect);
        ellipsizedText = TextUtils.ellipsize(title, sPaint, artistNameWidth,
                TextUtils.TruncateAt.END);

        // The artist line is drawn at alpha 140 out of 255.
        sPaint.setAlpha(140);
        canvas.drawText(ellipsizedText.toString(), xoff, yoff, sPaint);
    }

}
