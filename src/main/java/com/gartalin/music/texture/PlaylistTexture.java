/*
 * Draws one playlist-name row into a bitmap. A selected row gets a blue nine-patch background and
 * an indicator image sticking out past its right edge. Every row gets a bottom edge line, a top
 * edge when it is row 0, and a white, shadowed title truncated in the middle. load widens the
 * bitmap by the indicator's width only for the selected row, so the indicator fits. Drawables and
 * paint are static, created on first use and shared by all rows.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

public class PlaylistTexture extends Texture {
    private static NinePatchDrawable sNinePatchDrawable;
    private static NinePatchDrawable sNinePatchDrawableSeled;
    private static Bitmap sIndicator;
    
    private static TextPaint sPaint;

    private int mWidth;
    private int mHeight;
    private int mIndex;
    private final String mTitle;
    private boolean mIsSelected = false;

    public PlaylistTexture(final String title, int index, int itemWidth, int itemHeight, boolean selected) {
        mWidth = itemWidth;
        mHeight = itemHeight;
    	mTitle = title;
    	mIndex = index;
    	mIsSelected = selected;
    }

    @Override
    protected Bitmap load(Context ctx) {
    	if (null == sIndicator)
        	sIndicator = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.playlist_blue_indicator);
    	
    	Bitmap bmp; 
    	if(mIsSelected){
    		// The indicator is drawn from x = mWidth - 1, so adding its width keeps it inside the
    		// bitmap, overlapping the background by one pixel.
    		bmp = Bitmap.createBitmap(mWidth+sIndicator.getWidth(), mHeight, Bitmap.Config.ARGB_8888);
    	}else{
    		bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    	}
        Canvas canvas = new Canvas(bmp);

        // Only the row size is passed, so background and edges cover mWidth and leave the
        // indicator strip to the right without them.
        drawMusicBmp(ctx, canvas, mWidth,mHeight);

        canvas.setBitmap(Utils.s_nullBitmap);
        return bmp;
    }
    
    private void drawMusicBmp(final Context ctx, final Canvas canvas,int width,int height) {
        if(sPaint == null) {
            sPaint = new TextPaint();
            sPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sPaint.setStrokeCap(Paint.Cap.BUTT);
            sPaint.setTypeface(Typeface.SANS_SERIF);
            sPaint.setAntiAlias(true);
        }
        sPaint.setColor(Color.WHITE);
        // A 0.35 radius shadow offset 1 px down and right gives the white title a dark edge.
        sPaint.setShadowLayer(0.35f, 1, 1, 0xFF000000);


        if (mIsSelected) {
            if (null == sNinePatchDrawableSeled) {
                Drawable drawable = ctx.getResources().getDrawable(R.drawable.playlist_blue_bg);
                if (drawable instanceof NinePatchDrawable) {
                    sNinePatchDrawableSeled = (NinePatchDrawable) drawable;
                } else {
                    throw new IllegalArgumentException("You must use a 9.png " +
                                "as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
                }
            }
            sNinePatchDrawableSeled.setBounds(0, 0, width, height);
            sNinePatchDrawableSeled.draw(canvas);
            // Centers the indicator vertically, e.g. row height 60 and indicator height 20 give a
            // top of 20.
            canvas.drawBitmap(sIndicator, mWidth-1, (height -sIndicator.getHeight())*0.5f, sPaint);
        }
        
       
        if (null == sNinePatchDrawable) {
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.edge);
            if (drawable instanceof NinePatchDrawable) {
                sNinePatchDrawable = (NinePatchDrawable) drawable;
            } else {
                throw new IllegalArgumentException("You must use a 9.png " +
                            "as mResId when construct Texture9Patch(int mResId, Rect rect) cllled!");
            }
        }
        final Rect dst = new Rect(0, 0, width, 1);
        // Only row 0 draws a top edge, so stacked rows share one line between each pair.
        if (0 == mIndex) {
            sNinePatchDrawable.setBounds(0, 0, dst.width(), dst.height());
            sNinePatchDrawable.draw(canvas);
        }
        dst.set(0, height - 1, width, height);
        sNinePatchDrawable.setBounds(0, height-1, width, height);
        sNinePatchDrawable.draw(canvas);
        

        final int xoff = 17;

        sPaint.setTextSize(19f);

        int yoff = 0;
        // The title may use 80% of the row, e.g. 240 px of a 300 px row.
        float titleWidth = (int)(width*0.8);
        final Rect fontRect = new Rect();
        String title = null;
        title = mTitle;
        if (null != title) {
        	//当title为"favorites"时，替换为本地化的名称
        	if("favorites".equals(title)){
            	title = ctx.getResources().getString(R.string.favorites);
            }
        	sPaint.getTextBounds(title, 0, title.length(), fontRect);
        	if (fontRect.height() < height) {
            	// The bottom of the vertically centered text bounds is used as the baseline. Text
            	// as tall as the row leaves yoff at 0, which the clamp below keeps at 0.
            	yoff = (height - fontRect.height()) / 2 + fontRect.height();
            }
            yoff = yoff - 2;
            yoff = (yoff < 0) ? 0 : yoff;
            // MIDDLE truncation keeps both the start and end of a long playlist name visible.
            CharSequence str = TextUtils.ellipsize(title, sPaint, titleWidth, TextUtils.TruncateAt.MIDDLE);
            canvas.drawText(str.toString(), xoff, yoff, sPaint);
        }
    }
}
