/*
 * Renders a fixed 288 by 50 pixel white text label with a media item's album name on the first
 * line and its artist on the second. The constructor copies both strings. load allocates the
 * bitmap, has drawMusicBmp paint onto it, then retargets the canvas before returning the bitmap.
 * One TextPaint is shared by all instances and is created lazily on the first draw, so each draw
 * resets its color before use.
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

public class AlbumCoverStringTexture extends Texture {

    private final String mAlbumName;
    private final String mAlbumArtist;
    private int mWidth = 288;
    private int mHeight = 50;
    private static TextPaint sPaint;

    public AlbumCoverStringTexture(MediaItem mediaItem) {
        mAlbumName = mediaItem.getAlbum();
        mAlbumArtist = mediaItem.getArtist();
    }

    @Override
    protected Bitmap load(Context context) {
        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawMusicBmp(context, canvas, mWidth, mHeight);
        // Retargets the canvas to Utils.s_nullBitmap so the canvas no longer draws into the
        // returned bitmap.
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

        sPaint.setColor(Color.WHITE);

        int xoff = 0;
        int yoff = 0;

        float albumNameWidth = width;
        // The artist line gets 6 pixels less than the full width; with the 3-pixel xoff set below,
        // its box spans x = 3 to 285.
        float artistNameWidth = width - 6;

        sPaint.setTextSize(18);
        String title = mAlbumName;
        Rect fontRect = new Rect();
        // Null falls back to a localized unknown-album string, and the literal "<unknown>" becomes
        // the generic unknown string. The null check must come first because equals is called on
        // title.
        if (title == null) {
            title = context.getResources().getString(R.string.unknown_album_name);
        }
        if (title.equals("<unknown>")) {
            title = context.getResources().getString(R.string.unknown);
        }
        // Bounds are measured on the full string, so centering is used only when the untruncated
        // text fits: a 200-pixel title starts at (288 - 200) / 2 = 44, while a wider one is
        // ellipsized and drawn from the left edge. The baseline is the bounds height, which puts
        // the tops of the glyphs near y = 0.
        sPaint.getTextBounds(title, 0, title.length(), fontRect);
        CharSequence ellipsizedText = TextUtils.ellipsize(title, sPaint, albumNameWidth,
                TextUtils.TruncateAt.END);
        if (fontRect.width() < albumNameWidth) {
            canvas.drawText(ellipsizedText.toString(), xoff + (albumNameWidth - fontRect.width())
                    / 2, fontRect.height(), sPaint);
        } else {
            canvas.drawText(ellipsizedText.toString(), xoff, fontRect.height(), sPaint);
        }
        
        xoff = 3;
        // The artist baseline is the album line's bounds height plus 9, plus the artist text's own
        // height; the text size stays at 18 for both lines.
        yoff = fontRect.height() + 9;

        title = mAlbumArtist;
        if (title == null) {
            title = context.getResources().getString(R.string.unknown_artist_name);
        }
        if (title.equals("<unknown>")) {
            title = context.getResources().getString(R.string.unknown);
        }
        sPaint.getTextBounds(title, 0, title.length(), fontRect);
        ellipsizedText = TextUtils.ellipsize(title, sPaint, artistNameWidth,
                TextUtils.TruncateAt.END);

        // Same centering inside the 282-pixel box offset by 3: a 182-pixel artist name starts at 3
        // + (282 - 182) / 2 = 53.
        if (fontRect.width() < artistNameWidth) {
            canvas.drawText(ellipsizedText.toString(), xoff + (artistNameWidth - fontRect.width())
                    / 2, yoff + fontRect.height(), sPaint);
        } else {
            canvas.drawText(ellipsizedText.toString(), xoff, yoff + fontRect.height(), sPaint);
        }
    }
}
