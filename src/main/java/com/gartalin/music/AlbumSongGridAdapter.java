/*
 * Supplies the rows of one album's song list to a GL grid view and handles taps on them.
 * loadMediaItem takes the list from a per-album cache in WorkContext, or queues a request on the
 * work thread whose reply arrives in onMediaItemLoadDone. Either path sets mList and mTotalCount
 * and then invalidates the GL root view so the grid redraws. drawItem paints each row from a
 * cached texture, fades rows cut off at the surface edges, and overlays a playing indicator or a
 * checkbox depending on the scene's click mode. Clicks either play the album or toggle a
 * selection, and deleteSelectedMusic removes the selected songs and flushes the shared caches.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.AlbumSongTexture;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

/**
 * One object plays every grid role: the grid asks it for getCount, item size and drawItem, and
 * reports clicks, long clicks and focus back to it.
 */
final class AlbumSongGridAdapter implements MusicHelper.IOnMediaItemDoneListener, GLGridView.IOnItemClickListener,
		GLGridView.IOnItemFocusChangeListener, GLGridView.IOnItemLongClickListener, IGLGridAdapter {
	/**
	 * Songs of the shown album, read by row index. It is null while a request is pending or the
	 * device is absent.
	 */
	public ArrayList<MediaItem> mList;
	private int mSelectMode = 0; /* 2 selects all, 3 clears the selection */
	private Texture mSelNormalTexture;
	private Texture mSeledTexture;
	/**
	 * Indices into mList of the checked rows. Add2SelectedList toggles entries, so an index
	 * appears at most once.
	 */
	public ArrayList<Integer> mSelectListItem;

	private NinePatchTexture mPressedTexture;

	private WorkContext mWorkContext;
	private LruCache<String, Texture> mTextureCache;
	/**
	 * The only request whose reply is accepted. It is replaced or cleared under this object's
	 * lock.
	 */
	private MusicHelper.MusicMediaItemReq mLatestReq;
	/**
	 * Row count reported by getCount. After a reply it is the request's total, not necessarily
	 * mList.size().
	 */
	private int mTotalCount = 0;
	private float mZ = -2;
	private MusicAlbumListScene mScene; 

	public AlbumSongGridAdapter(WorkContext workContext, Scene scene) {
		mWorkContext = workContext; 
		mScene = (MusicAlbumListScene) scene;
		// The texture cache belongs to WorkContext, so row textures outlive this adapter;
		// deleteSelectedMusic clears it.
		mTextureCache = mWorkContext.mAlbumSongTextureCache;
		mSelNormalTexture = new BitmapTexture(R.drawable.btn_check_off_holo_light, 32, 32);
		mSeledTexture = new BitmapTexture(R.drawable.btn_check_on_holo_light, 32, 32);
 		mSelectListItem = new ArrayList<Integer>();
	}

	public void loadMediaItem(int albumIndex) { 
		// The scroll is reset so a newly chosen album starts at its first row.
		mScene.mGLSongContentView.mSongGridView.resetScroll(); 
		
		// use the cached song list if there is one, otherwise request it
		{
			// The key is the device path plus the album index, so album 3 gets the path followed
			// by "3". deleteSelectedMusic builds the same key.
			String key = MusicHelper.getPath( mWorkContext.mMusicActionBar.mCurrentDevIndex ,
					mWorkContext, 8) + albumIndex;
			ArrayList<MediaItem> value = mWorkContext.mMediaItemAlbumSongsCache
					.get(key);
			if (value == null) { 
				mList = null;
				mTotalCount = 0;
				
				if (MusicUtils.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) 	{
					synchronized (this) {
						// The previous request is cancelled and replaced. onMediaItemLoadDone
						// ignores any reply whose request is no longer mLatestReq.
						if (mLatestReq!= null) {  
							mLatestReq.cancel();
						}
						mLatestReq = new MusicHelper.MusicMediaItemReq(mWorkContext,
								6,
								mWorkContext.mMusicActionBar.mCurrentDevIndex,
								8);
						mLatestReq.setAlbumIndex(albumIndex);
						mLatestReq.setCallMediaItemDone(this);
						mWorkContext.mWorkThread.addReq(mLatestReq); 
					}
				} else {
					// Nothing loads from an absent device, and a pending request may not deliver.
					synchronized (this) {
						mLatestReq = null;
					}
					// With mList null and mTotalCount 0, the redraw shows an empty grid.
					refreshData();
				}
			} else {
				// A cached album replaces any pending request, whose reply would show another album.
				synchronized (this) {
					mLatestReq = null;
				}
				// The cached list object itself is kept, not copied, so deleteSelectedMusic edits
				// the cache's list in place.
				mList = value;
				mTotalCount = mList.size();
			}
		}
	}

	@Override
	public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq req, MediaSet ms,
			int total, int cacheType, ArrayList<MediaItem> mediaItemList) {
		synchronized (this) { 
			// The identity check drops replies for an album that is no longer shown.
			if (req != mLatestReq) {
				return;
			}
			mList = mediaItemList;
			mTotalCount = total;
		}
		// The redraw is requested outside the lock.
		refreshData();
	} 

	public void refreshData() {
		mWorkContext.mGlContext.glRootView().invalidate();
	}

	public void setZ(float z) {
		mZ = z;
	}

	/**
	 * Returns whether another render pass is wanted: true when the row texture could not be bound
	 * yet. With mList null and no count, it returns true before drawing anything.
	 */
	@Override
	public boolean drawItem(GridDrawArgs args) {
		boolean requestRender = false;
		GLCanvas canvas = args.canvas;
		TextureManager tm = args.tm;
		int itemIndex = args.itemIndex;
		float w = args.itemWidth;
		float h = args.itemHeight;
		float x = args.itemLeft;
		float y = args.itemTop;
		MediaItem mediaItem = null;
		Texture t = null;
		if (mList == null) {
			if (mTotalCount <= 0) {
				return true;
			}
		} else {
			mediaItem = mList.get(itemIndex);
			if (mediaItem == null) {
				return false;
			}
			String path = mediaItem.getPath().toString();
			// Row textures are keyed by item path, built once from title, duration, row index and
			// size, then primed for upload.
			t = mTextureCache.get(path);
			if (t == null) {
				t = new AlbumSongTexture(mediaItem.getTitle(),
						mediaItem.getDuration(),
						args.itemIndex,
						(int) w, (int) h);
				mTextureCache.put(path, t);
				tm.prime(t, true);
			}
		}
		float alpha = canvas.getAlpha();
		// A negative or NaN alpha is treated as fully opaque; 0 (a fade at its end) hides the row.
		if (!(alpha >= .0f)) {
			alpha = 1.f;
		}
		float newalpha = alpha;
		canvas.setAlpha(newalpha);
		// Bottom fade for a row cut off by the surface. With surface height 800, y 770 and h 53,
		// 30 px show, so alpha becomes 30/53 − 0.2 ≈ 0.37.
		if (canvas.getSurfaceHeight() - y < h) {
			newalpha = (canvas.getSurfaceHeight() - y) * alpha / h - 0.2f;
			if (newalpha < 0.0f) {
				newalpha = .0f;
			}
			canvas.setAlpha(newalpha);
		} else if (y < .0f && y > -h) {
			// Top fade for a row partly above 0. With y −20 and h 53, alpha is (1 − 20/53) × alpha
			// ≈ 0.62 of the base.
			newalpha = (1.0f + y / h) * alpha;
			if (newalpha < 0.0f) {
				newalpha = .0f;
			} else if (newalpha > 1.0f) {
				newalpha = 1.0f;
			}
			canvas.setAlpha(newalpha);
		}
		boolean isDrawOK = false;
		if (t != null) {
			isDrawOK = tm.bind(t);
		}
		if (!isDrawOK) {
			requestRender = true;
		}
		if (isDrawOK) {
			mWorkContext.mDrawer034.setZ(mZ);
			mWorkContext.mDrawer034.setTexture(t);
			mWorkContext.mDrawer034.setDrawSize((int) w, (int) h);
			mWorkContext.mDrawer034.draw(canvas, (int) x, (int) y, 0);
			// Mode 0 marks the current track, but only while playing and only if the shown device
			// is the playing one. Mode 1 draws a checked or unchecked box.
			if (mScene.mGridClickMode == 0) {
				if (MusicUtils.isPlaying()
						&& mediaItem.getID() == MusicUtils.getCurrentAudioId() && mWorkContext.mMusicActionBar.mCurrentDevIndex == MusicUtils.getDevId()) {
					if (tm.bind(mWorkContext.mPlayingIndicator)) {
						mWorkContext.mDrawer032.setZ(mZ);
						mWorkContext.mDrawer032.setTexture(mWorkContext.mPlayingIndicator);
						mWorkContext.mDrawer032.setDrawSize(18.0f, 18.0f);
						// The indicator sits 7 px right of the checkbox column at itemWidth ×
						// 0.763 + 62. It is centred vertically: with h 53 it sits (53 − 18)/2 =
						// 17.5 below y.
						mWorkContext.mDrawer032.draw(canvas, (int) (x
								+ args.itemWidth * 0.763 + 62 + 7.0), (int) (y + (h - 18.0f) * 0.5), 0);
					}
				}
			} else if (mScene.mGridClickMode == 1) {
				if (isInSelectedList(itemIndex)) {
					if (tm.bindForce(mSeledTexture)) {
						mWorkContext.mDrawer033.setZ(mZ); 
						mWorkContext.mDrawer033.setTexture(mSeledTexture);
						mWorkContext.mDrawer033.setDrawSize(32.0f, 32.0f);
						mWorkContext.mDrawer033.draw(canvas,
								(int) (x + args.itemWidth * 0.763 + 62),
								(int) (y + (h - 32.0f) * 0.5), 0);
					}
				} else {
					if (tm.bindForce(mSelNormalTexture)) {
						mWorkContext.mDrawer033.setZ(mZ); 
						mWorkContext.mDrawer033.setTexture(mSelNormalTexture);
						mWorkContext.mDrawer033.setDrawSize(32.0f, 32.0f);
						mWorkContext.mDrawer033.draw(canvas,
								(int) (x + args.itemWidth * 0.763 + 62),
								(int) (y + (h - 32.0f) * 0.5), 0);
					}
				}
			}
			// The row's base alpha is restored before the pressed highlight draws over it.
			canvas.setAlpha(alpha);
		}
		if (args.isTouchDowm || args.isFocused) {
			// The pressed nine-patch is built once, using the first pressed row's size as padding,
			// and is reused for every row afterwards.
			if (mPressedTexture == null) {
				Rect outPadding = new Rect(0, 0, (int) w, (int) h);
				mPressedTexture = new NinePatchTexture(
						R.drawable.list_pressed_holo_light, outPadding);
			}
			if (tm.bind(mPressedTexture)) {
				mWorkContext.mDrawer031.setZ(mZ);
				mWorkContext.mDrawer031.setTexture(mPressedTexture);
				mWorkContext.mDrawer031.setDrawSize((int) w, (int) h);
				mWorkContext.mDrawer031.draw(canvas, (int) x, (int) y, 0);
			}
		}
		// The base alpha is restored so the fade of this row does not carry into later drawing.
		canvas.setAlpha(alpha);
		return requestRender;
	}

	@Override
	public void onItemFocusChange(int oldIndex, int newIndex) {

	}

	@Override
	public void onItemClick(int index, float velocityX, float velocityY) {
		Log.i("AlbumSongGridAdapter", "index="+index);
		// Mode 0 collects the IDs of all mTotalCount songs and plays the whole album starting at
		// the tapped row.
		if (mScene.mGridClickMode == 0) {
			long[] list = new long[mTotalCount];
			MediaItem mediaItem = null;
			for (int i = 0; i < mTotalCount; i++) {
				mediaItem = mList.get(i);
				list[i] = mediaItem.getID();
			}
			// Tab 4 opens when nothing is playing, or when a different track is tapped on the
			// device that is playing.
			if (!MusicUtils.isPlaying() || (mList.get(index).getID() != MusicUtils.getCurrentAudioId() && mWorkContext.mMusicActionBar.mCurrentDevIndex == MusicUtils.getDevId())) {
				mWorkContext.mMusicActionBar.setCurrentTab(4);
			}
			MusicUtils.playAll(mWorkContext.mActivity, list, index, mWorkContext.mMusicActionBar.mCurrentDevIndex);
		} else if (mScene.mGridClickMode == 1) {
			Add2SelectedList(index);
		}
	}

	/**
	 * A long press enters selection mode only from mode 0. It starts a fresh selection with the
	 * pressed row, and the options menu is rebuilt on the UI thread.
	 */
	public void onLongItemClick(int index, float velocityX, float velocityY) {

		if (mScene.mGridClickMode == 0) {
			mScene.mGridClickMode = 1;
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
	 * Mode 3 clears the selection and mode 2 selects indices 0 to mTotalCount−1. Other values are
	 * only stored.
	 */
	public void setSelectAll(int selectMode) {
		mSelectMode = selectMode;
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

	/**
	 * A linear scan, run for every drawn row in mode 1.
	 */
	private boolean isInSelectedList(int index) {
		int isize = mSelectListItem.size();
		for (int i = 0; i < isize; i++) {
			int key = mSelectListItem.get(i);
			if (key == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Toggles the row. With 2 selected and the row already present, it is removed and the count
	 * becomes 1; otherwise the row is appended and the count becomes 3.
	 */
	private void Add2SelectedList(int index) {
		int isize = mSelectListItem.size();
		for (int i = 0; i < isize; i++) {
			int key = mSelectListItem.get(i);
			if (key == index) {
				mSelectListItem.remove(i);
				updateActionBarTitle(isize - 1);
				return;
			}
		}
		mSelectListItem.add(index);
		updateActionBarTitle(isize + 1);
	}

	private void updateActionBarTitle(int total) { 
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
			}
		}, 0);
	}

	/**
	 * Items are first only marked deleted, so the selected indices still point at the right items
	 * while they are read. Marked items are removed in a second pass.
	 */
	public ArrayList<MediaItem> deleteSelectedMusic(
			ArrayList<Integer> selectListItem) {
		int size = selectListItem.size();  
		ArrayList<MediaItem> deleteList = new ArrayList<MediaItem>();
		for (int i = 0; i < size; i++) {  
			int key = selectListItem.get(i);
			MediaItem m = mList.get(key);
			deleteList.add(m);
			m.getPath().toString();
			m.setIsDeleted(true);
		}
		MediaItem mediaObject;
		for (int i = 0; i < mList.size(); i++) {
			mediaObject = mList.get(i);
			if (mediaObject.getIsDeleted()) {
				mList.remove(i);
				// Stepping back keeps the element that shifted into slot i from being skipped.
				i--;
			}
		} 
		mTotalCount = mList.size();
		// An album left empty is removed from the album grid's media set, the album count and
		// caches are refreshed, and the scene goes back if mGridSceneMode is 1.
		if (mTotalCount == 0) { 
			mScene.mGLAlbumContentView.mAlbumListGridAdapter.mMediaSet
					.delete(MusicAlbumListScene.mAlbumListSelectedIndex);
			mWorkContext.mAlbumGridMediaSetCache = mScene.mGLAlbumContentView.mAlbumListGridAdapter.mMediaSet;
			mScene.mGLAlbumContentView.mAlbumListGridAdapter.mTotalCount = 
					mScene.mGLAlbumContentView.mAlbumListGridAdapter.mMediaSet.getSubMediaSetCount();
			mWorkContext.mMediaItemAlbumSongsCache.clear();  
			mScene.mGLAlbumContentView.mAlbumListGridAdapter.refreshData();
 			if (mScene.mGridSceneMode == 1) {
				mScene.onBackPressed(mWorkContext.mSceneManager);
			}
		} else {  
			String key = MusicHelper.getPath( mWorkContext.mMusicActionBar.mCurrentDevIndex ,
					mWorkContext, 8) + MusicAlbumListScene.mAlbumListSelectedIndex;
			// A non-empty album is stored again under the same key that loadMediaItem reads.
			mWorkContext.mMediaItemAlbumSongsCache.put(key, mList);
		}  
		// The caller's selection list is emptied as well.
		selectListItem.clear();
		refreshData();
		// Caches of the other song and artist views are dropped so they reload without the deleted
		// songs.
		mWorkContext.mMediaItemAllSongsCache.clear();
		mWorkContext.mArtistGridMediaSetCache = null;
		mWorkContext.mMediaItemArtistsSongsCache.clear();
		mWorkContext.mArtistSeledTextureCache.clear();
		mWorkContext.mArtistsTextureCache.clear();
		mWorkContext.mAlbumSongTextureCache.clear();
		return deleteList;
	}

	@Override
	public void onClose() {
		// Cancelling the request and detaching the listener keeps a late reply from reaching a
		// closed adapter.
		if (mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq.setCallMediaItemDone(null);
			mLatestReq = null;
		}
		// Drawer depths go back to −2, the same value mZ starts with.
		mWorkContext.mDrawer031.setZ(-2);
		mWorkContext.mDrawer032.setZ(-2);
		mWorkContext.mDrawer033.setZ(-2);
		mWorkContext.mDrawer034.setZ(-2);
	}
	@Override
	public int getItemWidth() {
		return Config.ALBUMS_SONG_ITEM_WIDTH;
	}
	@Override
	public int getItemHeight() {
		// The fixed row height is the h used in drawItem's fade arithmetic.
		return 53;
	}
	@Override
	public int hitTest(HitTestArgs args) {
		return 0;
	}
	@Override
	public boolean dragItem(int itemIndex, int itemKeyIndex) {
		return false;
	}
	@Override
	public int getCount() {
		return mTotalCount;
	}

}
