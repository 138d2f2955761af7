/*
 * Supplies a GL grid with one row per artist on the current storage device, loading the artist
 * MediaSet on a worker thread and drawing rows from cached textures. The constructor reuses the
 * set cached in WorkContext when it belongs to the same device and restores the saved selection;
 * otherwise it calls loadMediaItem. That method queues a request, and its onMediaItemLoadDone
 * callback keeps the result only if it is still the latest request. drawItem runs for each visible
 * row, fades rows near the edges and returns true when a texture is not bound yet, so the grid
 * renders again.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.ArtistsTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.scene.Scene;

import java.util.ArrayList;

final class ArtistsGridAdapter implements
		MusicHelper.IOnMediaItemDoneListener, GLGridView.IOnItemClickListener,
		GLGridView.IOnItemFocusChangeListener, IGLGridAdapter {

	/**
	 * The newest queued load, read and replaced under synchronized(this) so that a callback from
	 * any older request is recognised and dropped.
	 */
	private MusicHelper.MusicMediaItemReq mLatestReq;
	private NinePatchTexture mPressedTexture;
	public NinePatchTexture playlistItemEvenBG;
	public NinePatchTexture playlistItemOddBG;
	public int mTotalCount = 0;
	private int mDev = -1; // disk dev index -1 means not load any disk.
	private WorkContext mWorkContext;
	private MusicArtistsScene mScene;
	public MediaSet mMediaSet; //保存列表映射

	public ArtistsGridAdapter(WorkContext workContext, Scene scene) {
		mWorkContext = workContext;
		mScene = (MusicArtistsScene) scene;
		mDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
		MusicHelper.getPath(mDev, mWorkContext, 16);

		if (mWorkContext.mArtistGridMediaSetCache != null
				&& mWorkContext.mArtistGridMediaSetCacheDev == mWorkContext.mMusicActionBar.mCurrentDevIndex) {
			mMediaSet = mWorkContext.mArtistGridMediaSetCache;
			mTotalCount = mMediaSet.getSubMediaSetCount();
			// Key 10 holds the saved selected row, clamped to the last row: a saved 12 with 10
			// artists becomes 9. With 0 artists it becomes -1, which matches no row.
			if (mWorkContext.mSavePosMap.containsKey(10)) {
				MusicArtistsScene.mArtistsSelectedIndex = mWorkContext.mSavePosMap
						.get(10).intValue();
				if (MusicArtistsScene.mArtistsSelectedIndex >= mTotalCount) {
					MusicArtistsScene.mArtistsSelectedIndex = mTotalCount - 1;
				}
			}
		} else {
			loadMediaItem();
		}

	}

	public void loadMediaItem() {
		mWorkContext.mGlContext.lockRenderThread();
		// Set and count are cleared first, so until a new load arrives drawItem returns early for
		// every row and getCount reports 0.
		mMediaSet = null;
		mTotalCount = 0;
		if (MusicUtils.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
			synchronized (this) {
				// Cancelling and replacing the old request together means at most one load counts,
				// and its late callback fails the identity test in onMediaItemLoadDone.
				if (mLatestReq != null) {
					mLatestReq.cancel();
				}
				mLatestReq = new MusicHelper.MusicMediaItemReq(mWorkContext, 8,
						mWorkContext.mMusicActionBar.mCurrentDevIndex, 16);
				mLatestReq.setCallMediaItemDone(this);
				mWorkContext.mWorkThread.addReq(mLatestReq);
			}
		} else {
			// An absent device loads nothing, so a load still in flight for the previous device
			// must not deliver either.
			synchronized (this) {
				mLatestReq = null;
			}
			refreshData();
		}
		mWorkContext.mGlContext.unlockRenderThread();
	}

	@Override
	public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq startLoadReq,
			MediaSet mediaSet, int counts, int cacheType,
			ArrayList<MediaItem> list) {
		synchronized (this) {
			// A callback from a cancelled or replaced request must not overwrite the set chosen by
			// a newer load.
			if (startLoadReq != mLatestReq) {
				return;
			}
			mMediaSet = mediaSet;
			// The cache is tagged with the device selected when the result arrives, which is what
			// the constructor compares before reusing it.
			mWorkContext.mArtistGridMediaSetCacheDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
			mTotalCount = mMediaSet.getSubMediaSetCount();
			mWorkContext.mArtistGridMediaSetCache = mMediaSet;
		}
		Log.d("ArtistsGridAdapter", "--onMediaItemLoadDone()--ArtistGridList "
				+ mediaSet.getName() + ",mTotalCount=" + mTotalCount);
		// Key 8 holds a saved scroll offset. The grid is given this adapter first if it has none,
		// and then the offset is restored.
		if (mWorkContext.mSavePosMap.containsKey(8)) {
			if(mScene.mGLContentView.mArtistsGridView.getGridAdapter() == null) {
				mScene.mGLContentView.mArtistsGridView.setGridAdapter(this);
			}
			mScene.mGLContentView.mArtistsGridView
					.setScrollY(mWorkContext.mSavePosMap.get(8).floatValue());
		}
		refreshData();

	}

	public void refreshData() {
		mWorkContext.mGlContext.glRootView().invalidate();
	}

	public void changeMediaSet(int dev) {
		// Reloads nothing for the same device. A change resets the selection to the first row,
		// drops cached playlist textures and moves the song adapter to the new device too.
		if (mDev != dev) {
			mDev = dev;
			loadMediaItem();
			MusicArtistsScene.mArtistsSelectedIndex = 0;
			mWorkContext.mPlaylistTextureCache.clear();
			mScene.mGLContentView.mSongAdapter
					.changeMediaSet(mDev);
			refreshData();
		}
	}

	@Override
	public boolean drawItem(GridDrawArgs args) {
		GLCanvas canvas = args.canvas;
		TextureManager tm = args.tm;
		boolean needRequestRender = false;
		float width = args.itemWidth;
		float height = args.itemHeight;
		float x = args.itemLeft;
		float y = args.itemTop;
		String key = "";
		int index = args.itemIndex;

		Texture texture = null;
		// With no set and no rows there is nothing to draw, and returning true asks for another
		// frame until data arrives.
		if (mMediaSet == null) {
			if (mTotalCount <= 0) {
				return true;
			}
		} else {
			if (mMediaSet.getSubMediaSet(index) != null) {
				key = mMediaSet.getSubMediaSet(index).getPath().toString();
			} else {
				return true;
			}
			// Label textures are cached in WorkContext by the artist's path, so their size is
			// fixed by the row that first created them.
			texture = mWorkContext.mArtistsTextureCache.get(key);
			if (texture == null) {
				texture = new ArtistsTexture(mMediaSet.getSubMediaSet(index)
						.getName(), index, mMediaSet.getSubMediaSet(index)
						.getMediaItemCount(), (int) width, (int) height,
						mWorkContext.mHorScale, false);
				mWorkContext.mArtistsTextureCache.put(key, texture);
			}
		}

		float targetAlpha = canvas.getAlpha();
		// The negated test maps NaN and negative alpha to 1.0; 0 (a fade at its end) hides the row.
		if(!(targetAlpha >= 0.0f)) {
			targetAlpha = 1.0f;
		}
		canvas.setAlpha(targetAlpha);
		// Bottom fade for a row cut off by the surface edge: surface 600, top 570, height 53 and
		// alpha 1 give 30/53 - 0.2 ≈ 0.37, floored at 0.
		if (canvas.getSurfaceHeight() - y < height) {

			float alpha = (args.canvas.getSurfaceHeight() - y) * targetAlpha / height - 0.2f;
			if (alpha < 0.0f) {
				alpha = 0.0f;
			}
			canvas.setAlpha(alpha);
		} else if (y < height
				&& y < mWorkContext.mMusicActionBar.getHeight()) {
			// Top fade for a row starting within one row height and above the action bar's height:
			// top 20, height 53 give about 0.38, clamped to 0..1.
			float alpha = y * targetAlpha / height;
			if (alpha < 0.0f) {
				alpha = 0.0f;
			} else if (alpha > 1.0f) {
				alpha = 1.0f;
			}
			canvas.setAlpha(alpha);
		}
		// Both backgrounds are built once from the first drawn row's size and then reused for
		// every row.
		if (playlistItemEvenBG == null) {
			playlistItemEvenBG = new NinePatchTexture(
					R.drawable.bg_transparent_11, new Rect(0, 0, (int) width,
							(int) height - 1));
			tm.uploadTexture(playlistItemEvenBG);
		}
		if (playlistItemOddBG == null) {
			playlistItemOddBG = new NinePatchTexture(
					R.drawable.playlist_item_odd, new Rect(0, 0, (int) width,
							(int) height - 1));
			tm.uploadTexture(playlistItemOddBG);
		}

		// The selected row draws a separate texture built with the selected flag, 7 px wider, in
		// place of the background and label. It uses bindForce instead of bind.
		if (index == MusicArtistsScene.mArtistsSelectedIndex) {
			Texture playlistItemSelected = mWorkContext.mArtistSeledTextureCache
					.get(key);
			if (playlistItemSelected == null) {
				playlistItemSelected = new ArtistsTexture(
						mMediaSet.getSubMediaSet(index).getName(), index,
						mMediaSet.getSubMediaSet(index).getMediaItemCount(),
						(int) width, (int) height, mWorkContext.mHorScale, true);
				mWorkContext.mArtistSeledTextureCache.put(key,
						playlistItemSelected);
			}
			if (tm.bindForce(playlistItemSelected)) {
				mWorkContext.mDrawer037.setTexture(playlistItemSelected);
				mWorkContext.mDrawer037.setDrawSize((int) width + 7,
						(int) height - 1);
				mWorkContext.mDrawer037.draw(canvas, (int) x, (int) y, 0);
			} else {
				needRequestRender = true;
			}
		} else // set the BG
		{
			// Even and odd rows alternate backgrounds. Any failed bind sets the flag so the frame
			// is drawn again.
			if (index % 2 == 0) // Even
			{
				if (tm.bind(playlistItemEvenBG)) {
					// use NinePatchTexture,show small width to 1px
					mWorkContext.mDrawer036.setTexture(playlistItemEvenBG);
					mWorkContext.mDrawer036.setDrawSize((int) width,
							(int) height - 1);
					mWorkContext.mDrawer036.draw(canvas, (int) x, (int) y, 0);
				} else {
					needRequestRender = true;
				}

			} else // set the BG
			{
				if (tm.bind(playlistItemOddBG)) {
					// use NinePatchTexture,show small width to 1px
					mWorkContext.mDrawer036.setTexture(playlistItemOddBG);
					mWorkContext.mDrawer036.setDrawSize((int) width,
							(int) height - 1);
					mWorkContext.mDrawer036.draw(canvas, (int) x, (int) y, 0);
				} else {
					needRequestRender = true;
				}
			}

			// The label is drawn over the background. A null texture (no set loaded) counts as
			// unbound and asks for another render.
			boolean isSubThumTextureBound = false;
			if (texture != null) {
				isSubThumTextureBound = tm.bind(texture);
			}
			if (isSubThumTextureBound) {
				mWorkContext.mDrawer031.setTexture(texture);
				mWorkContext.mDrawer031.setDrawSize((int) width, (int) height);
				mWorkContext.mDrawer031.draw(canvas, (int) x, (int) y, 0);
			} else {
				needRequestRender = true;
			}
		}

		// The pressed overlay covers the whole row on touch or focus. Failing to bind it does not
		// ask for another render.
		if (args.isTouchDowm || args.isFocused) {
			if (mPressedTexture == null) {
				Rect region = new Rect(0, 0, (int) width, (int) height);
				mPressedTexture = new NinePatchTexture(
						R.drawable.list_pressed_holo_light, region);
			}
			if (tm.bind(mPressedTexture)) {
				mWorkContext.mDrawer031.setTexture(mPressedTexture);
				mWorkContext.mDrawer031.setDrawSize((int) width, (int) height);
				mWorkContext.mDrawer031.draw(canvas, (int) x, (int) y, 0);
			}
		}
		// Alpha goes back to the unfaded value so the next row does not inherit this row's fade.
		canvas.setAlpha(targetAlpha);
		return needRequestRender;

	}

	@Override
	public int getItemHeight() {
		// Fixed row height reported to the grid. drawItem itself uses the size passed in args.
		return 53;
	}

	@Override
	public int getItemWidth() {
		return Config.PLAYLIST_ITEM_WIDTH;
	}

	@Override
	public int getCount() {
		return mTotalCount;
	}

	@Override
	public void onItemFocusChange(int oldPosition, int newPosition) {
	}

	@Override
	public void onItemClick(int position, float x, float y) {
		// Clicks count only in grid scene mode 0. They load the artist's songs into the song
		// adapter and move the selection highlight to that row.
		if (mScene.mGridSceneMode == 0) {
			Log.i("ArtistsGridAdapter", "onItemClick index=" + position);
			mScene.mGLContentView.mSongAdapter.loadMediaItem(position);
			MusicArtistsScene.mArtistsSelectedIndex = position;
			refreshData();
		}
	}

	/**
	 * Cancelling and removing the listener stops a request that is still running from calling back
	 * into this adapter after close.
	 */
	public void onClose() {
		if (mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq.setCallMediaItemDone(null);
			mLatestReq = null;
		}
	}

	@Override
	public int hitTest(HitTestArgs hitTestArgs) {
		return 0;
	}

	@Override
	public boolean dragItem(int offSetX, int offSetY) {
		return false;
	}
}
