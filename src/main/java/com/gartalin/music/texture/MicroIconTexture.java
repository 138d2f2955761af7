/*
 * Supplies a small album cover as a texture: load decodes the item's micro-thumbnail bytes through
 * ImageMan, and falls back to a static default cover when the item is null, it has no thumbnail
 * data, or decoding returns null. Because that default bitmap is shared by every instance,
 * recycleAfterLoaded hands off to the parent only when the loaded bitmap is not the default, so
 * the shared cover survives for later loads.
 */
package com.gartalin.music.texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextPaint;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.music.R;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.grid.ItemAnimation;

public class MicroIconTexture extends Texture {

	private int mWidth;
	private static TextPaint sPaint;
	private static Bitmap sDefaultIcon;
	private MediaItem mMediaItem;
	public ItemAnimation mAnimation = null;
	public boolean mAnimationStart = false;
	public MicroIconTexture(MediaItem mediaItem,int maxIconWidth) {
		mMediaItem = mediaItem;
		mWidth = 44;
	}
	@Override
	public void recycleAfterLoaded(){
		if(mLoadedBitmap != sDefaultIcon){
			super.recycleAfterLoaded();
		}
	}
	
	@Override
	protected Bitmap load(Context ctx) {
		Resources res = ctx.getResources();

		if(sPaint == null) {
			sPaint = new TextPaint();
		}

		if(null == sDefaultIcon) {
			sDefaultIcon = BitmapFactory.decodeResource(res,R.drawable.album_small_cover_default);
		}

		sPaint.setColor(Color.WHITE);

		Bitmap iconBmp = null;
		if (null != mMediaItem) {
			byte[] cover = mMediaItem.getMicroThumbData();
			if(cover != null){
				iconBmp = ImageMan.loadMem(cover, 0, cover.length, 0,0,1);
			}
		}
		if(iconBmp == null){
			iconBmp = sDefaultIcon;
		}

		return iconBmp;
	}

}
