/*
 * Shows the songs of the selected artist as rows of a GL grid and handles taps on them. Rows come
 * from a shared per-artist cache, or else from a background request on the work thread; only the
 * reply to the newest request is kept, and `this` guards that choice. Each row is drawn as a cover
 * texture, then an overlay chosen by the scene's grid mode, then a pressed highlight, then a small
 * icon that fades in. A tap plays the artist's songs, a long press starts selection mode, and
 * deleting the selection updates this list, the artist list and several shared caches.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.ArtistsSongsTexture;
import com.gartalin.music.texture.MicroIconTexture;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.opengl.grid.ItemAnimation;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

final class ArtistsSongGridAdapter implements MusicHelper.IOnMediaItemDoneListener, GLGridView.IOnItemClickListener, GLGridView.IOnItemFocusChangeListener, GLGridView.IOnItemLongClickListener, IGLGridAdapter{
	private WorkContext mWorkContext;
	private MusicArtistsScene mScene;
	/**
	 * Null until the artist's songs are known; rows are read from it by grid index.
	 */
	public ArrayList<MediaItem> mList;
	private int mSelectMode = 0;
	/**
	 * Number of rows reported to the grid; it is set from the loader's count, so it can differ
	 * from mList.size().
	 */
	private int mTotalCount = 0;
	/**
	 * Shared texture cache, keyed by song file path.
	 */
	private LruCache<String, Texture> mTextureCache;
	/**
	 * The only request whose reply is accepted; read and written under the lock on this.
	 */
	private MusicHelper.MusicMediaItemReq mLatestReq;
	private NinePatchTexture mPressedTexture;
	private Texture mSelNormalTexture;
	private Texture mSeledTexture;
	private Texture mFrameCoverTexture;
	/**
	 * Device index currently shown; changeMediaSet reloads only when a different one is passed in.
	 */
	private int mDev = -1;
	/**
	 * Indices of the selected rows, in the order they were picked; Add2SelectedList toggles them,
	 * so none repeats.
	 */
	public ArrayList<Integer> mSelectListItem;
	/**
	 * Captures the current device and shared caches, then loads the selected artist at once, so
	 * getCount is valid from the start.
	 */
	public ArtistsSongGridAdapter(WorkContext workcontext, Scene scene) {
		mWorkContext = workcontext;
		mScene = (MusicArtistsScene) scene;
	    mDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
	    mTextureCache = mWorkContext.mArtistSongTextureCache;
	    Rect rect = new Rect(0, 0, Config.PLAYLIST_SONGS_ITEM_WIDTH, 53);
	    mFrameCoverTexture = new NinePatchTexture(R.drawable.item_song_edge, rect);
	    mSelNormalTexture =	new BitmapTexture(R.drawable.btn_check_off_holo_light,32,32);
		mSeledTexture =	new BitmapTexture(R.drawable.btn_check_on_holo_light,32,32);
	    mSelectListItem = new ArrayList<Integer>();
	    loadMediaItem(MusicArtistsScene.mArtistsSelectedIndex);
	}
	
  /**
   * The cache key is the path for the current device and type 16, with the artist index appended
   * as text, e.g. path "P" and index 3 give "P3". On a cache miss the list empties and a request
   * is queued; its reply arrives in onMediaItemLoadDone.
   */
  public void loadMediaItem(int artistIndex) {
		ArrayList<MediaItem> items = mWorkContext.mMediaItemArtistsSongsCache
					.get(MusicHelper.getPath(mWorkContext.mMusicActionBar.mCurrentDevIndex,
							mWorkContext, 16) + artistIndex);
		if(items == null) {
			mList = null;
			mTotalCount = 0;
			// A request is made only while the device reports ready; the older request is
			// cancelled first, so at most one stays queued.
			if(MusicUtils.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
				synchronized (this) {
					if(mLatestReq != null) {
						mLatestReq.cancel();
					}
					mLatestReq = new MusicHelper.MusicMediaItemReq(mWorkContext, 
							7, 
							mWorkContext.mMusicActionBar.mCurrentDevIndex, 
							16);
					mLatestReq.setPlaylistIndex(artistIndex);
					mLatestReq.setCallMediaItemDone(this);
					mWorkContext.mWorkThread.addReq(mLatestReq);
				}
			} else {
				// Nothing loads from an absent device, and a pending request may not deliver.
				synchronized (this) {
					mLatestReq = null;
				}
				refreshData();
			}
		} else {
			// A cached artist replaces any pending request, whose reply would show another artist.
			synchronized (this) {
				mLatestReq = null;
			}
			mList = items;
			mTotalCount = mList.size();
		}
	}
	/**
	 * Replies are matched by identity against mLatestReq under the same lock loadMediaItem uses,
	 * so a stale reply can't overwrite the list after a newer load. Redrawing happens outside the
	 * lock.
	 */
	@Override
	public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq req, MediaSet mediaSet,
			int counts, int cacheType, ArrayList<MediaItem> result) {
		synchronized (this) {
			if(req != mLatestReq) {
				return;
			}
			mList = result;
			mTotalCount = counts;
		}
		refreshData();
	}
	public void refreshData() {
		mWorkContext.mGlContext.glRootView().invalidate();
	}
	/**
	 * Reloads the current artist and drops every cached row texture, because those textures were
	 * built for the previous device.
	 */
	public void changeMediaSet(int dev){
		if(mDev != dev){
			mDev = dev;
			loadMediaItem(mScene.mArtistsSelectedIndex);
			mTextureCache.clear();
			refreshData();
		}
	}
	/**
	 * Returns true when another frame is needed: a cover not yet bound, an icon not ready, or an
	 * icon animation still running.
	 */
	@Override
	public boolean drawItem(GridDrawArgs args) {
		MediaItem mediaItem = null;
		Texture tex = null;
		MicroIconTexture iconTex = null;
		boolean bindOK = false;
		boolean requestRender = false;
		GLCanvas canvas = args.canvas;
		TextureManager tm = args.tm;
		int i = args.itemIndex;
		float itemWidth = args.itemWidth;
		float itemHeight = args.itemHeight;
		float x = args.itemLeft;
		float y = args.itemTop;		
		// If the list is null but the count is positive, no cover texture is set and bindOK stays
		// false, so the branch that uses mediaItem is skipped.
		if (mList == null) {
			if (mTotalCount <= 0)
				return true;
		} else {
			mediaItem = mList.get(i);
			String path = mediaItem.getFilePath();
			
			tex = mTextureCache.get(path);
			if (tex == null) {
				tex = new ArtistsSongsTexture(
						mediaItem, args.itemIndex, itemWidth, itemHeight,
						mWorkContext.mHorScale);
				mTextureCache.put(path, tex);
			}
			iconTex = mWorkContext.mMicroIconTexCache
					.get(path);
			if (iconTex == null) {
		        iconTex = new MicroIconTexture(mediaItem, 53);
				mWorkContext.mMicroIconTexCache.put(path, iconTex);
			}
		}
		float oldAlpha = canvas.getAlpha();
		// An alpha below zero is treated as fully opaque; 0 (a fade at its end) hides the row.
		oldAlpha = (!(oldAlpha >= 0) ? 1f : oldAlpha);
	    canvas.setAlpha(oldAlpha);
		float alpha1 = oldAlpha;
		
		// Fades a row cut off at the bottom edge, e.g. surface 800, y 780, height 53, alpha 1 give
		// 20/53 - 0.2 ≈ 0.18.
		if (canvas.getSurfaceHeight() - y < itemHeight) {
			alpha1 = (args.canvas.getSurfaceHeight() - y) * oldAlpha / itemHeight - 0.2f;
			if (alpha1 < 0f)
				alpha1 = 0f;
			canvas.setAlpha(alpha1);
		} else {
			int titlebarHei = mWorkContext.mMusicActionBar.getHeight();
			// Fades a row sliding under the action bar in proportion to how much shows, e.g. y
			// 26.5 with height 53 gives 0.5.
			if ((y < itemHeight) && (y < titlebarHei)) {
				alpha1 = y * oldAlpha / itemHeight;
				if(alpha1<0)
					alpha1=0;
				else if(alpha1>1)
					alpha1 = 1;
				canvas.setAlpha(alpha1);
			}
		}
		
		if (tex != null) {
			bindOK = tm.bind(tex);
		}
		if (bindOK) {
			mWorkContext.mDrawer034.setTexture(tex);
			mWorkContext.mDrawer034.setDrawSize((int) itemWidth, (int) itemHeight);
			mWorkContext.mDrawer034.draw(canvas, (int) x, (int) y,
					0);
		    // Mode 0 marks the row of the track now playing on this same device; mode 1 draws a
		    // checkbox showing whether the row is selected.
		    if (mScene.mGridSceneMode == 0) {
				if (MusicUtils.isPlaying()
						&& mediaItem.getID() == MusicUtils
								.getCurrentAudioId()
						&& mWorkContext.mMusicActionBar.mCurrentDevIndex == MusicUtils
								.getDevId()) {
					if (tm.bind(mWorkContext.mPlayingIndicator)) {
						mWorkContext.mDrawer033
								.setTexture(mWorkContext.mPlayingIndicator);

						float iconsize = 18.0F;
						mWorkContext.mDrawer033.setDrawSize(iconsize, iconsize);
						// Centres the 18-px indicator in the 32-px strip at the right edge: x +
						// itemWidth - 32 + 7.
						mWorkContext.mDrawer033.draw(canvas,
								(int) (x
										+ args.itemWidth
										- 32
										+ (32 - iconsize) * 0.5),
								(int) (y + (itemHeight - iconsize) * 0.5), 0);
					}
				}
			} else if (mScene.mGridSceneMode == 1) {
				if (isInSelectedList(i)) {
					if (tm.bindForce(this.mSeledTexture)) {
						mWorkContext.mDrawer032.setTexture(mSeledTexture);
						mWorkContext.mDrawer032
								.setDrawSize(
										32.0F,
										32.0F);
						mWorkContext.mDrawer032.draw(
								canvas,
								(int) (x + args.itemWidth
										- 32.0F),
								(int) (y
										+ (itemHeight - 32.0F) * 0.5), 0);
					}
				} else {
					if (tm.bindForce(this.mSelNormalTexture)) {
						mWorkContext.mDrawer032.setTexture(mSelNormalTexture);
						mWorkContext.mDrawer032
								.setDrawSize(
										32.0F,
										32.0F);
						mWorkContext.mDrawer032
								.draw(
										canvas,
										(int) (x + args.itemWidth
												- 32.0F),
										(int) (y
												+ (itemHeight - 32.0F) * 0.5), 0);
					}
				}
			}
		} else {
			// The cover isn't ready, so another frame is requested while it binds.
			requestRender = true;
			if (tm.bindForce(mFrameCoverTexture)) {
			}
		}
		
		if (args.isTouchDowm || args.isFocused) {
			// Created once, sized to the first row that needs it, and reused for every later row.
			if (mPressedTexture == null) {
				Rect rect = new Rect(0, 0, (int) itemWidth, (int) itemHeight);
				mPressedTexture = new NinePatchTexture(
						R.drawable.list_pressed_holo_light, rect);
			}
			if (tm.bind(mPressedTexture)) {
				// draw pressed
				mWorkContext.mDrawer031.setTexture(mPressedTexture);
				mWorkContext.mDrawer031.setDrawSize((int) itemWidth,
						(int) itemHeight);
				mWorkContext.mDrawer031.draw(canvas, (int) x, (int) y, 0);
			}
		}
		
	    final boolean portScreen = (canvas.getSurfaceWidth() < canvas.getSurfaceHeight());
	    // A 44-px icon, inset 11 px in portrait and 24 in landscape, centred vertically: (53 - 44)
	    // / 2 = 4.5.
	    final int iconInset = (portScreen ? 11 : 24);
		float drawIconPosX = x + iconInset;
		float drawIconPosY = y + (itemHeight - 44) / 2;
		if (tm.bind(iconTex)) {
			// The flag lives on the cached icon texture, so the fade-in plays once per cache
			// entry, not once per frame.
			if (iconTex.mAnimationStart == false) {
				iconTex.mAnimationStart = true;
				iconTex.mAnimation = new ItemAnimation(
						0, 0, 0f, 0f, 0f, 0f, 0f, 0.2f, 1f);
			}
			if(iconTex.mAnimation!=null){
				// While the fade runs, the default icon is drawn underneath, and the animation's
				// alpha is held no higher than the row's edge fade.
				if (iconTex.mAnimation.isValid()) {
					if (tm.bind(mWorkContext.defaultIconTex)) {
						mWorkContext.mDrawer035
								.setTexture(mWorkContext.defaultIconTex);
						mWorkContext.mDrawer035.setDrawSize(44.0F, 44.0F);
				
						mWorkContext.mDrawer035.draw(canvas,
								drawIconPosX, drawIconPosY, 0);
					}

					iconTex.mAnimation
							.computeOffset();
					iconTex.mAnimation
							.updateApply(canvas, System.currentTimeMillis());
					requestRender = true;
					// index 3 is the animated alpha
					if (iconTex.mAnimation
							.getCurrentArgs(3) > alpha1) {
						canvas.setAlpha(alpha1);
					}
				}
			}
			if (tm.bind(iconTex)) {
				mWorkContext.mDrawer035
						.setTexture(iconTex);
				mWorkContext.mDrawer035.setDrawSize(44.0F, 44.0F);

				mWorkContext.mDrawer035.draw(canvas, drawIconPosX,
						drawIconPosY, 0);
			}
		} else {
			if (tm.bind(mWorkContext.defaultIconTex)) {
				mWorkContext.mDrawer035
						.setTexture(mWorkContext.defaultIconTex);
				mWorkContext.mDrawer035.setDrawSize(44.0F, 44.0F);
				mWorkContext.mDrawer035.draw(canvas,
						drawIconPosX, drawIconPosY, 0);
			}
			requestRender = true;
		}
		// Restores the incoming alpha so the next row starts clean.
		canvas.setAlpha(oldAlpha);
		return requestRender;
	}

	
	@Override
	public boolean dragItem(int from, int to) {
		return false;
	}

	@Override
	public void onItemFocusChange(int oldPos, int newPos) {
	}

	/**
	 * In mode 0 it collects the IDs of all mTotalCount rows and plays them from the tapped index,
	 * which needs mList to hold at least that many items. In mode 1 it toggles the tapped row.
	 */
	@Override
	public void onItemClick(int index, float x, float y) {
		Log.i("SongGridAdapter", "index="+index);
		if (mScene.mGridSceneMode  == 0) {
			long[] ids = new long[mTotalCount];
			for (int i = 0; i < mTotalCount; i++) {
				MediaItem selItem = mList.get(i);
				ids[i] = selItem.getID();
			}

			if (!MusicUtils.isPlaying()
					|| mList.get(index).getID() != MusicUtils
							.getCurrentAudioId()
					&& mWorkContext.mMusicActionBar.mCurrentDevIndex == MusicUtils
							.getDevId()) {
				// switch to now playing first
				mWorkContext.mMusicActionBar
						.setCurrentTab(4);
			}
			MusicUtils.playAll(mWorkContext.mActivity, ids, index,
					mWorkContext.mMusicActionBar.mCurrentDevIndex);
		} else if (mScene.mGridSceneMode == 1) {
			Add2SelectedList(index);
		}
	}

	/**
	 * Only from mode 0: it switches to selection mode, clears old picks, rebuilds the options menu
	 * on the UI thread, and selects the pressed row.
	 */
	@Override
	public void onLongItemClick(int index, float x, float y) {
		if (mScene.mGridSceneMode  == 0) {
			mScene.mGridSceneMode  = 1;
			mSelectListItem.clear();
			mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
				@Override
				public void run() {
					mWorkContext.mActivity.invalidateOptionsMenu();
				}
			}, 0);
			Add2SelectedList(index);
		}
	}
	/**
	 * Mode 3 clears the selection and mode 2 selects rows 0 to mTotalCount - 1; other values are
	 * only stored.
	 */
	public void setSelectAll(int selmode) {
		mSelectMode = selmode;
		if (mSelectMode == 3) {
			mSelectListItem.clear();
		} else if (mSelectMode == 2) {
			mSelectListItem.clear();
			for (int i = 0; i < mTotalCount; i++) {
				mSelectListItem.add(i);
			}
			updateActionBarTitle(mTotalCount);
		}
	}

	private boolean isInSelectedList(int index) {
		int len = mSelectListItem.size();
		for (int i = 0; i < len; i++) {
			int selectedIndex = mSelectListItem.get(i);
			if (selectedIndex == index)
				return true;
		}
		return false;
	}
	
	/**
	 * Toggles a row and passes on the new selection size: len - 1 when removed, len + 1 when
	 * added.
	 */
	private void Add2SelectedList(int index) {
		int len = mSelectListItem.size();
		for (int i = 0; i < len; i++) {
			int selectedIndex = mSelectListItem.get(i);
			if (selectedIndex == index) {
				mSelectListItem.remove(i);
				updateActionBarTitle(len - 1);
				return;
			}
		}
		mSelectListItem.add(index);
		updateActionBarTitle(len + 1);
	}
	
	private void updateActionBarTitle(final int countSelect) {
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
			}
		}, 0);

	}
	
	@Override
	public int getCount() {
		return mTotalCount;
	}
	@Override
	public int getItemWidth() {
		return Config.PLAYLIST_SONGS_ITEM_WIDTH;
	}
	@Override
	public int getItemHeight() {
		return 53;
	}
	@Override
	public int hitTest(HitTestArgs args) {
		return 0;
	}
	
	/**
	 * The list holds row indices and is cleared here. Items are first only flagged as deleted, so
	 * the indices stay valid while they are gathered; the second pass removes the flagged items.
	 */
	public boolean deleteSelectedItems(ArrayList<Integer> list) {
		int len = list.size();
		final ArrayList<MediaItem> deletedItems = new ArrayList<MediaItem>() ;
		for (int i = 0; i < len; i++) {
			int selectedIndex = list.get(i);
			MediaItem deletedItem = mList.get(selectedIndex);
			String path = deletedItem.getFilePath();
			deletedItems.add(deletedItem);
			mTextureCache.remove(path);
			deletedItem.setIsDeleted(true);
		}
		for (int i = 0; i  < mList.size(); i++) {
			MediaItem deletedItem =mList.get(i);
			if (deletedItem.getIsDeleted()) {
				mList.remove(i);
				// Steps back so the item that moved into slot i is checked too.
				i--;
			}
		}
		
		mTotalCount = mList.size();
		list.clear();
		
		// If the artist has no songs left, it is removed from the artist set, the artist count is
		// refreshed, the song cache is cleared, and the selected index moves back one.
		if(mTotalCount == 0) {
			mScene.mGLContentView.mArtistsAdapter.mMediaSet.delete(mScene.mArtistsSelectedIndex);
			mScene.mGLContentView.mArtistsAdapter.mTotalCount = mScene.mGLContentView.mArtistsAdapter.mMediaSet.getSubMediaSetCount();
			mWorkContext.mMediaItemArtistsSongsCache.clear();
			if(mScene.mArtistsSelectedIndex > 0) 
				mScene.mArtistsSelectedIndex--;
		} else {
			// Otherwise the artist keeps its entry with the new song count, and its cached
			// textures are dropped so they are rebuilt.
			MediaSet selItemSet = mScene.mGLContentView.mArtistsAdapter.mMediaSet.getSubMediaSet(mScene.mArtistsSelectedIndex);
			selItemSet.setMediaItemCount(mTotalCount);
			mWorkContext.mArtistSeledTextureCache.clear();
			mWorkContext.mArtistsTextureCache.remove(selItemSet.getPath().toString());
		}
		mWorkContext.mMediaItemAllSongsCache.clear();
		mWorkContext.mAlbumGridMediaSetCache = null;
		
		MusicUtils.deleteTracks(mWorkContext.mActivity, 
				deletedItems, 
				mWorkContext.mMusicActionBar.mCurrentDevIndex,
				mWorkContext.mActivity.mHandler);
		
		mWorkContext.mDataManager.deleteMediaItems(deletedItems);
		// The next artist's songs load only now that MediaStore no longer holds the deleted ones.
		if(mTotalCount == 0)
			loadMediaItem(mScene.mArtistsSelectedIndex);
		return true;
	}
	
	/**
	 * Detaches the listener as well as cancelling, so a reply already on its way can't reach this
	 * adapter.
	 */
	public void onClose() {
		if (mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq.setCallMediaItemDone(null);
			mLatestReq = null;
		}
	}
}
