/*
 * Feeds a GL grid with the song rows of the selected playlist or of the now-playing queue, and
 * handles taps, long presses and multi-select deletion on those rows. loadMediaItem fills mList
 * and mTotalCount in one of two ways: from caches kept in WorkContext, or by queueing a
 * MusicMediaItemReq on the work thread. The matching onMediaItemLoadDone or onNowPlayLoadDone
 * callback accepts a result only when its request is the one held in mLatestReq. loadMediaItem and
 * onNowPlayLoadDone change mList while holding the GL render lock, and drawItem reads mList to
 * paint rows. The scene's mGridSceneMode switches between play mode (0), where a tap plays the
 * list, and edit mode (1), where taps toggle indices in mSelectListItem.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.MicroIconTexture;
import com.gartalin.music.texture.PlaylistSongsTexture;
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
import java.util.Arrays;

final class SongGridAdapter implements MusicHelper.IOnMediaItemDoneListener,
		MusicHelper.IOnNowPlayItemDoneListener, GLGridView.IOnItemClickListener,
		GLGridView.IOnItemFocusChangeListener, GLGridView.IOnItemLongClickListener, IGLGridAdapter {

	/** 當前總的資料源 */
	public ArrayList<MediaItem> mList;
	/**
	 * MediaSet delivered with a playlist load; onItemClick asks it for the full range of IDs when
	 * mList holds fewer items than mTotalCount.
	 */
	private MediaSet mMediaSet;
	/**
	 * Last mode passed to setSelectAll: 2 selects every row, 3 clears the selection.
	 */
	private int mSelectMode = 0;

	/**
	 * Highlight for touched or focused rows, built lazily at the size of the first row that needs
	 * it; changeSize does not reset it.
	 */
	private NinePatchTexture mPressedTexture;

	/**
	 * Row count reported through getCount; it can exceed mList.size(), and drawItem paints
	 * placeholder rows for the missing items.
	 */
	private int mTotalCount = 0;
	private WorkContext mWorkContext;
	private LruCache<String, Texture> mTextureCache;
	private MusicPlaylistScene mScene;
	/**
	 * Only request whose done callback is honoured; replacing it or setting it to null makes late
	 * results from earlier requests be dropped.
	 */
	private MusicHelper.MusicMediaItemReq mLatestReq;
	/**
	 * Indices into mList of rows ticked in edit mode; Add2SelectedList toggles, so an index
	 * appears at most once.
	 */
	public ArrayList<Integer> mSelectListItem;
	private Texture mSeledTexture;
	private Texture mSelNormalTexture;
	/** 目前DevIndex */
	private int mDev = -1;

	/**
	 * Placeholder backgrounds for rows without an item yet, cached at the first size drawn.
	 */
	private Texture mOddTexture;
	private Texture mEvenTexture;

	/**
	 * Records the device index that changeMediaSet later compares against, and starts loading the
	 * currently selected playlist right away.
	 */
	public SongGridAdapter(WorkContext workcontext, Scene scene) {
		mWorkContext = workcontext;
		mScene = (MusicPlaylistScene) scene;
		mDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
		mTextureCache = mWorkContext.mPlaylistSongTextureCache;
		mSelNormalTexture = new BitmapTexture(R.drawable.btn_check_off_holo_light, 32, 32);
		mSeledTexture = new BitmapTexture(R.drawable.btn_check_on_holo_light, 32, 32);
		mSelectListItem = new ArrayList<Integer>();
		loadMediaItem(MusicPlaylistScene.mPlaylistSelectedIndex);
	}

	/**
	 * Drops the placeholder textures so drawItem rebuilds them at the next item size it is given.
	 */
	public void changeSize() {
		mEvenTexture = null;
		mOddTexture = null;
	}

	/***
	 * 加载資料 1.首先查cache看是否有之前读好的資料,有则直接使用 2.cache中没有資料,则送child
	 * thread進行read
	 * 
	 * @param position
	 *            : MusicPlaylistScene.mPlaylistSelectedIndex
	 */
	public void loadMediaItem(int position) {
		// The render lock is held across the whole update so a frame never reads mList and
		// mTotalCount half-changed.
		mWorkContext.mGlContext.lockRenderThread();
		synchronized (this) {
			if (mLatestReq != null) {
				mLatestReq.cancel();
			}
			mScene.mGLContentView.setButtonValid();

			// Now-playing branch: the queue read from the service is compared with the copy
			// remembered in WorkContext. Same device and an equal, non-empty ID array reuse
			// WorkContext.mNowPlayList; any difference stores the new device and queue and queues
			// a request for the items.
			if (position == Config.NOW_PLAYING_INDEX) {
				mList = null;
				mMediaSet = null;
				mTotalCount = 0;
				boolean useCache = false;
				if (MusicUtils.sService != null
						&& MusicUtils.getDeviceState(MusicUtils.getDevId())) {
					mNowPlayingDev = MusicUtils.getDevId();
					mNowPlayingList = MusicUtils.getQueue();
					// 1. 已經有讀到playing list
					// 2. 設備相同 3.queue 內容相同
					if (mNowPlayingDev == mWorkContext.mNowPlayDev
							&& mNowPlayingList.length > 0
							&& Arrays.equals(mNowPlayingList,
									mWorkContext.mNowPlayQueue)) {
						useCache = true;
					} else {
						mWorkContext.mNowPlayDev = mNowPlayingDev;
						mWorkContext.mNowPlayQueue = mNowPlayingList;
					}
				} else {
					// Without a service or an active device the request is still queued, with
					// device -1 and a null queue.
					mNowPlayingDev = -1;
					mNowPlayingList = null;
				}
				if (useCache) {
					mList = mWorkContext.mNowPlayList;
					if (mList != null) {
						mTotalCount = mList.size();
					} else {
						mTotalCount = 0;
					}
				} else {
					mLatestReq = new MusicHelper.MusicMediaItemReq(mWorkContext,
							9, mNowPlayingDev,
							mNowPlayingList);
					mLatestReq.setCallNowPlayItemDone(this);
					mWorkContext.mWorkThread.addReq(mLatestReq);
				}
				// Redraws at once, so the emptied grid or the cached now-playing list shows before
				// any request finishes.
				refreshData();
			} else {
				// Playlist branch: the cache key is the device path followed by the playlist
				// index, so playlist 3 uses the path plus "3".
				ArrayList<MediaItem> list = mWorkContext.mMediaItemPlaylistSongsCache
						.get(MusicHelper
								.getPath(
										mWorkContext.mMusicActionBar.mCurrentDevIndex,
										mWorkContext,
										32)
								+ position);

				if (list == null) {
					mList = null;
					mTotalCount = 0;

					// Only an active device gets a load request; otherwise the grid stays empty
					// and is just redrawn.
					if (MusicUtils
							.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
						// Re-entering the monitor already held by this thread is allowed in Java,
						// so this nested block never waits.
						synchronized (this) {
							if (mLatestReq != null) {
								mLatestReq.cancel();
							}
							mLatestReq = new MusicHelper.MusicMediaItemReq(
									mWorkContext,
									2,
									mWorkContext.mMusicActionBar.mCurrentDevIndex,
									32);
							mLatestReq.setPlaylistIndex(position);
							mLatestReq.setCallMediaItemDone(this);
							mWorkContext.mWorkThread.addReq(mLatestReq);
						}
					} else {
						refreshData();
					}
				} else {
					// Cache hit: no request is queued and no redraw is asked for here.
					mList = list;
					mTotalCount = mList.size();
				}
			}
		}
		mWorkContext.mGlContext.unlockRenderThread();
	}

	/**
	 * Queue and device read at the last now-playing load; null and -1 when the service or device
	 * was unavailable.
	 */
	public long[] mNowPlayingList;
	public int mNowPlayingDev;

	/**
	 * Stale results are dropped by the req check, so switching playlists quickly cannot show the
	 * older one. count may differ from list.size(); drawItem and onItemClick handle the gap.
	 */
	@Override
	public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq req, MediaSet ms,
			int count, int id, ArrayList<MediaItem> list) {

		synchronized (this) {
			if (req != mLatestReq) {
				return;
			}

			mMediaSet = ms;
			mList = list;
			mTotalCount = count;
		}
		Log.d("SongGridAdapter", "--onMediaItemLoadDone() ,mTotalCount=" + mTotalCount);
		refreshData();
	}

	/**
	 * Copies the result array into a new list under the render lock and publishes it as
	 * WorkContext.mNowPlayList, which the now-playing branch of loadMediaItem reuses. A null
	 * result or a null first element gives an empty grid.
	 */
	@Override
	public void onNowPlayLoadDone(MusicHelper.MusicMediaItemReq req, MediaItem[] result) {
		synchronized (this) {
			if (req != mLatestReq) {
				return;
			}
		}
		if (result == null) {
			mTotalCount = 0;
		} else {
			mWorkContext.mGlContext.lockRenderThread();
			if (result[0] != null) {
				mTotalCount = result.length;
				mList = new ArrayList<MediaItem>();
				for (MediaItem item : result) {
					mList.add(item);
				}
			} else {
				mTotalCount = 0;
				mList = null;
			}
			mWorkContext.mNowPlayList = mList;
			mWorkContext.mGlContext.unlockRenderThread();
		}
		Log.d("SongGridAdapter", "--onNowPlayLoadDone() ,mTotalCount=" + mTotalCount);
		refreshData();
	}

	/**
	 * Only asks the GL root view to redraw; nothing is reloaded.
	 */
	public void refreshData() {
		mWorkContext.mGlContext.glRootView().invalidate();
	}

	/**
	 * No-op when the device is unchanged; otherwise it reloads the selected playlist and empties
	 * the row texture cache, which is keyed by file path only.
	 */
	public void changeMediaSet(int devIndex) {
		if (mDev != devIndex) {
			mDev = devIndex;
			loadMediaItem(MusicPlaylistScene.mPlaylistSelectedIndex);
			mTextureCache.clear();
			refreshData();
		}
	}

	@Override
	public int getCount() {
		return mTotalCount;
	}

	@Override
	public int hitTest(HitTestArgs args) {
		return 0;
	}

	/**
	 * Fixed row height, the same 53 that drawItem passes to MicroIconTexture.
	 */
	@Override
	public int getItemHeight() {
		return 53;
	}

	@Override
	public int getItemWidth() {
		return Config.PLAYLIST_SONGS_ITEM_WIDTH;
	}

	/**
	 * Draws one row in this order: background, then the checkbox or playing indicator, then the
	 * press highlight, then the 44x44 icon. Returns true when another frame is needed: a
	 * placeholder was drawn, the icon is missing, or its fade-in is still running.
	 */
	@Override
	public boolean drawItem(GridDrawArgs gridDrawArgs) {
		Texture itemTexture = null;
		MicroIconTexture texBitmap = null;

		GLCanvas canvas = gridDrawArgs.canvas;
		TextureManager tm = gridDrawArgs.tm;

		int index = gridDrawArgs.itemIndex;
		float itemW = gridDrawArgs.itemWidth;
		float itemH = gridDrawArgs.itemHeight;
		float itemX = gridDrawArgs.itemLeft;
		float itemY = gridDrawArgs.itemTop;

		// No list and no count draws nothing. An index past the loaded items, or a null list with
		// a positive count, falls through to the placeholder path. Otherwise row and icon textures
		// come from caches keyed by file path and are created on a miss.
		MediaItem mediaItem = null;
		if (mList == null) {
			if (mTotalCount <= 0) {
				return true;
			}
		} else if (index < mList.size()) {
			mediaItem = mList.get(index);
			if (mediaItem == null) {
				return true;
			}

			String path = mediaItem.getFilePath();
			itemTexture = mTextureCache.get(path);
			if (itemTexture == null) {
				itemTexture = new PlaylistSongsTexture(mediaItem,
						gridDrawArgs.itemIndex, itemW, itemH, mWorkContext.mHorScale);
				mTextureCache.put(path, itemTexture);
			}

			texBitmap = mWorkContext.mMicroIconTexCache.get(path);
			if (texBitmap == null) {
				texBitmap = new MicroIconTexture(mediaItem,
						53);
				mWorkContext.mMicroIconTexCache.put(path, texBitmap);
			}
		}

		float oldAlpha = canvas.getAlpha();
		// A negative canvas alpha is treated as fully opaque; 0 (a fade at its end) hides the row.
		if (oldAlpha < 0f) {
			oldAlpha = 1;
		}
		canvas.setAlpha(oldAlpha);
		float curAlpha = oldAlpha;

		// Rows cut off at the bottom fade out. With base alpha 1, surface height 800, itemY 780
		// and itemH 53, the alpha is 20 / 53 - 0.2, about 0.18, and it never goes below 0.
		if (canvas.getSurfaceHeight() - itemY < itemH) {
			curAlpha *= (gridDrawArgs.canvas.getSurfaceHeight() - itemY);
			curAlpha /= itemH;
			curAlpha -= 0.2f;
			if (curAlpha < 0) {
				curAlpha = 0;
			}
			canvas.setAlpha(curAlpha);
		} else if (itemY < itemH
				&& itemY < mWorkContext.mMusicActionBar.getHeight()) {
			// Rows near the top, above the action bar height, fade in proportion to itemY: itemY
			// 26.5 with itemH 53 gives half the base alpha, clamped to 0..1.
			curAlpha *= itemY;
			curAlpha /= itemH;
			if (curAlpha < 0) {
				curAlpha = 0;
			} else if (curAlpha > 1) {
				curAlpha = 1;
			}
			canvas.setAlpha(curAlpha);
		}

		boolean bBind = false;
		boolean requestRender = false;
		// If the row texture cannot be bound, the odd/even placeholder is drawn instead and
		// another frame is requested.
		if (itemTexture != null) {
			bBind = tm.bind(itemTexture);
		}

		if (bBind) {
			mWorkContext.mDrawer032.setTexture(itemTexture);
			mWorkContext.mDrawer032.setDrawSize((int) itemW, (int) itemH);
			mWorkContext.mDrawer032.draw(canvas, (int) itemX, (int) itemY, 0);

			// The checkbox sits flush right and is centred vertically: y = itemY + (itemH - 32) /
			// 2, so it is 10.5 below the top of a 53-high row before the int cast.
			if (mScene.mGridSceneMode == 1) {
				if (isInSelectedList(index) == true) {
					// selected
					if (tm.bindForce(mSeledTexture) == true) {
						mWorkContext.mDrawer034.setTexture(mSeledTexture);
						mWorkContext.mDrawer034.setDrawSize(32.0F, 32.0F);
						mWorkContext.mDrawer034.draw(canvas, (int) (itemX
								+ itemW - 32), (int) (itemY + (itemH - 32)
										* 0.5), 0);
					}
				} else {
					if (tm.bindForce(mSelNormalTexture) == true) {
						mWorkContext.mDrawer034.setTexture(mSelNormalTexture);
						mWorkContext.mDrawer034.setDrawSize(32.0F, 32.0F);
						mWorkContext.mDrawer034.draw(canvas, (int) (itemX
								+ itemW - 32), (int) (itemY + (itemH - 32)
										* 0.5), 0);
					}
				}
			} else if (mScene.mGridSceneMode == 0) {
				// The indicator marks only the row whose ID equals the current track. This list
				// must belong to the playing device or be the now-playing list, and the indicator
				// sits 7 in from the right edge.
				if (MusicUtils.isPlaying()) {
					if (mediaItem.getID() == MusicUtils.getCurrentAudioId()) {
						if (mDev == MusicUtils.getDevId()
								|| MusicPlaylistScene.mPlaylistSelectedIndex == Config.NOW_PLAYING_INDEX) {
							if (tm.bind(mWorkContext.mPlayingIndicator)) {
								mWorkContext.mDrawer033
										.setTexture(mWorkContext.mPlayingIndicator);
								mWorkContext.mDrawer033.setDrawSize(
										18.0F,
										18.0F);
								mWorkContext.mDrawer033
										.draw(canvas, (int) (itemX + itemW
												- 18.0F - 7.0), (int) (itemY + (itemH
												- 18.0F)
												* 0.5), 0);
							}
						}
					}
				}
			}

		} else {
			// Even and odd rows use different placeholder styles; requestRender keeps frames
			// coming until the real row textures bind.
			if (index % 2 == 0) {
				if (mEvenTexture == null) {
					mEvenTexture = new PlaylistSongsTexture(2, (int) itemW, (int) itemH, mWorkContext.mHorScale);
				}
				if (tm.bind(mEvenTexture)) {
					mWorkContext.mDrawer032.setTexture(mEvenTexture);
					mWorkContext.mDrawer032.setDrawSize((int) itemW, (int) itemH);
					mWorkContext.mDrawer032.draw(canvas, (int) itemX, (int) itemY, 0);
				}
			} else {
				if (mOddTexture == null) {
					mOddTexture = new PlaylistSongsTexture(1, (int) itemW, (int) itemH, mWorkContext.mHorScale);
				}
				if (tm.bind(mOddTexture)) {
					mWorkContext.mDrawer032.setTexture(mOddTexture);
					mWorkContext.mDrawer032.setDrawSize((int) itemW, (int) itemH);
					mWorkContext.mDrawer032.draw(canvas, (int) itemX, (int) itemY, 0);
				}
			}
			requestRender = true;
		}

		if (gridDrawArgs.isTouchDowm || gridDrawArgs.isFocused) {
			if (mPressedTexture == null) {
				Rect rect = new Rect(0, 0, (int) itemW, (int) itemH);
				mPressedTexture = new NinePatchTexture(R.drawable.list_pressed_holo_light,
						rect);
			}
			if (tm.bind(mPressedTexture)) {
				mWorkContext.mDrawer032.setTexture(mPressedTexture);
				mWorkContext.mDrawer032.setDrawSize((int) itemW, (int) itemH);
				mWorkContext.mDrawer032.draw(canvas, (int) itemX, (int) itemY, 0);
			}
		}

		// The icon inset is 24 when the surface is at least as wide as it is tall, else 11. The
		// 44-high icon is centred vertically, 4.5 below itemY for a 53-high row.
		int iconX = 11;
		if (canvas.getSurfaceWidth() >= canvas.getSurfaceHeight()) {
			iconX = 24;
		}
		float iconY = (itemH - 44.0F) / 2;
		iconY += itemY;

		if (texBitmap != null && tm.bind(texBitmap)) {
			// The first successful bind starts a one-time fade-in stored on the cached icon
			// texture. While it runs, the default icon is drawn underneath and the animation is
			// stepped and applied to the canvas. If its value at index 3 exceeds curAlpha, the
			// alpha is set back to curAlpha so the edge fade still holds.
			if (!texBitmap.mAnimationStart) {
				texBitmap.mAnimationStart = true;
				texBitmap.mAnimation = new ItemAnimation(0f, 0f, 0f, 0f, 0f,
						0f, 0f, 0.2f, 1);
			}

			if (texBitmap.mAnimation != null && texBitmap.mAnimation.isValid()) {
				if (tm.bind(mWorkContext.defaultIconTex)) {
					mWorkContext.mDrawer035
							.setTexture(mWorkContext.defaultIconTex);
					mWorkContext.mDrawer035.setDrawSize(
							44.0F, 44.0F);
					mWorkContext.mDrawer035.draw(canvas, itemX + iconX, iconY,
							0);
				}
				texBitmap.mAnimation.computeOffset();
				texBitmap.mAnimation.updateApply(canvas,
						System.currentTimeMillis());
				requestRender = true;
				if (texBitmap.mAnimation.getCurrentArgs(3) > curAlpha) {
					canvas.setAlpha(curAlpha);
				}
			}

			if (tm.bind(texBitmap)) {
				mWorkContext.mDrawer035.setTexture(texBitmap);
				mWorkContext.mDrawer035.setDrawSize(44.0F,
						44.0F);
				mWorkContext.mDrawer035.draw(canvas, itemX + iconX, iconY, 0);
			}
		} else {
			// No icon texture for this row: draw the default icon and ask for another frame.
			if (tm.bind(mWorkContext.defaultIconTex)) {
				mWorkContext.mDrawer035.setTexture(mWorkContext.defaultIconTex);
				mWorkContext.mDrawer035.setDrawSize(44.0F,
						44.0F);
				mWorkContext.mDrawer035.draw(canvas, itemX + iconX, iconY, 0);
			}
			requestRender = true;
		}

		// Restores the caller's alpha so edge fading and the icon animation do not carry over to
		// the next row.
		canvas.setAlpha(oldAlpha);
		return requestRender;
	}

	/**
	 * Setting mLatestReq to null also makes both done callbacks ignore any result that still
	 * arrives.
	 */
	@Override
	public void onClose() {
		if (mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq.setCallMediaItemDone(null);
			mLatestReq = null;
		}
	}

	@Override
	public void onItemFocusChange(int oldPosition, int newPosition) {

	}

	/**
	 * In play mode this builds an ID array for the whole list and plays from the tapped position;
	 * in edit mode it toggles the row. Now-playing IDs come from mList, and the device comes from
	 * the service. Playlist IDs come from mMediaSet when mList holds only part of the list. A null
	 * now-playing item leaves 0 in its slot.
	 */
	@Override
	public void onItemClick(int position, float x, float y) {
		if (mScene.mGridSceneMode == 0) {
			long[] ids = new long[mTotalCount];
			int devIndex = mWorkContext.mMusicActionBar.mCurrentDevIndex;
			if (MusicPlaylistScene.mPlaylistSelectedIndex == Config.NOW_PLAYING_INDEX) {
				MediaItem mediaItem;
				for (int i = 0; i < mTotalCount; i++) {
					mediaItem = mList.get(i);
					if (mediaItem != null) {
						ids[i] = mediaItem.getID();
					}
				}
				if (MusicUtils.sService != null) {
					devIndex = MusicUtils.getDevId();
				}
			} else {
				if (mTotalCount != mList.size()) {
					ArrayList<MediaItem> mediaItemList = mMediaSet
							.getMediaItem(0,
									mTotalCount);
					for (int i = 0; i < mTotalCount; i++) {
						ids[i] = mediaItemList.get(i).getID();
					}
				} else {
					for (int i = 0; i < mTotalCount; i++) {
						ids[i] = mList.get(i).getID();
					}
				}
			}

			// Switches to tab 4 unless the tapped track is already playing or another device is
			// the one playing; playback then starts on devIndex either way.
			if (MusicUtils.isPlaying()) {
				if (ids[position] == MusicUtils.getCurrentAudioId()) {
					// 目前在播不需要換Tab
				} else if (mWorkContext.mMusicActionBar.mCurrentDevIndex != MusicUtils
						.getDevId()) {
					// 不是在播放的那一個device不換Tab
				} else {
					mWorkContext.mMusicActionBar.setCurrentTab(4);
				}
			} else {
				mWorkContext.mMusicActionBar.setCurrentTab(4);
			}
			MusicUtils.playAll(mWorkContext.mActivity, ids, position, devIndex);
		} else if (mScene.mGridSceneMode == 1) {// edit mode
			Add2SelectedList(position);
		}
	}

	/**
	 * A long press in play mode enters edit mode with this row as the only selection, and rebuilds
	 * the options menu on the UI thread.
	 */
	@Override
	public void onLongItemClick(int position, float x, float y) {
		if (mScene.mGridSceneMode == 0) {
			mScene.mGridSceneMode = 1;
			mSelectListItem.clear();
			mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
				public void run() {
					mWorkContext.mActivity.invalidateOptionsMenu();
				}
			}, 0);
			Add2SelectedList(position);
		}
	}

	@Override
	public boolean dragItem(int position, int direction) {
		return false;
	}

	/**
	 * Mode 2 selects indices 0 to mTotalCount - 1, including rows not yet loaded; mode 3 clears.
	 * Other values are stored but change nothing.
	 */
	public void setSelectAll(int mode) {
		mSelectMode = mode;
		if (mSelectMode == 3) {
			mSelectListItem.clear();
		} else if (mSelectMode == 2) {
			mSelectListItem.clear();
			for (int i = 0; i < mTotalCount; i++) {
				mSelectListItem.add(Integer.valueOf(i));
			}
			updateActionBarTitle(mTotalCount);
		}
	}

	/**
	 * Linear scan over the selection; values are unboxed to int, so equal indices match even when
	 * the Integer objects differ.
	 */
	private boolean isInSelectedList(int index) {
		boolean result = false;
		int total = mSelectListItem.size();
		int current;
		for (int i = 0; i < total; i++) {
			current = mSelectListItem.get(i);
			if (current == index) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Removes the index if present, otherwise appends it, and reports the new count. remove(i)
	 * takes the int overload, so it removes by position, not by value.
	 */
	private void Add2SelectedList(int position) {
		int total = mSelectListItem.size();
		int current;
		for (int i = 0; i < total; i++) {
			current = mSelectListItem.get(i);
			if (current == position) {
				mSelectListItem.remove(i);
				updateActionBarTitle(total - 1);
				return;
			}
		}

		mSelectListItem.add(Integer.valueOf(position));
		updateActionBarTitle(total + 1);
	}

	private void updateActionBarTitle(int now_selected) {
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
			}
		}, 0);
	}

	/**
	 * listSelected holds indices into mList. Items are only flagged here, so removals cannot shift
	 * the later indices. Select-all counts rows still loading, which have no item yet and are
	 * skipped.
	 */
	public boolean deleteSelectedItems(ArrayList<Integer> listSelected) {
		int size = listSelected.size();
		int pos;
		MediaItem item;
		ArrayList<MediaItem> meidaItemList = new ArrayList<MediaItem>();

		for (int i = 0; i < size; i++) {
			pos = listSelected.get(i);
			if (pos >= mList.size()) {
				continue;
			}
			item = mList.get(pos);
			String path = item.getFilePath();
			meidaItemList.add(item);
			// 刪除song texture
			mTextureCache.remove(path);
			item.setIsDeleted(true);
		}

		// A positive playlist index deletes from the sub-media-set offset by
		// Config.DEFAULT_ITEM_COUNT. Otherwise the IDs go to the service's now-playing queue, and
		// the remembered queue is cleared so the next load does not treat it as unchanged.
		if (MusicPlaylistScene.mPlaylistSelectedIndex > 0) {
			mScene.mGLContentView.mPlaylistAdapter.mMediaSet
					.getSubMediaSet(
							MusicPlaylistScene.mPlaylistSelectedIndex
							- Config.DEFAULT_ITEM_COUNT)
							.deleteMediaItems(meidaItemList);
		} else {
			long[] removelist = new long[meidaItemList.size()];
			for (int i = 0; i < meidaItemList.size(); i++) {
				removelist[i] = meidaItemList.get(i).getID();
			}
			try {
				MusicUtils.sService.removeNowPlayTracks(removelist);
				mWorkContext.mNowPlayQueue = null;
			} catch (RemoteException ex) {
			}
		}

		// Removes flagged items in one pass; stepping i back after each removal keeps the shifted
		// next item from being skipped.
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getIsDeleted()) {
				mList.remove(i);
				--i;
			}
		}

		mTotalCount = mList.size();
		// An emptied list disables the delete and edit buttons.
		if (mTotalCount == 0) {
			mScene.mGLContentView.mButtonDeleteList.setInvalid(true);
			mScene.mGLContentView.mButtonEditList.setInvalid(true);
		}

		listSelected.clear();
		// Drops the cached list for this playlist so the next loadMediaItem reads it again.
		mWorkContext.mMediaItemPlaylistSongsCache.remove(MusicHelper
				.getPath(mWorkContext.mMusicActionBar.mCurrentDevIndex,
						mWorkContext, 32)
				+ MusicPlaylistScene.mPlaylistSelectedIndex);
		refreshData();

		return true;
	}

}
