/*
 * Supplies the rows of a GL playlist grid: a fixed now playing row at index 0, followed by the
 * playlists of the current device's media set, each offset by Config.DEFAULT_ITEM_COUNT.
 * Construction either reuses the media set cached in the WorkContext for the same device or calls
 * loadMediaItem, which posts an asynchronous request to the work thread. onMediaItemLoadDone
 * accepts only the latest request, stores and caches the set, and updates the scene's edit and
 * delete buttons. drawItem renders each row from cached textures, clicks pass the chosen playlist
 * to the song adapter, and onClose detaches the pending request.
 */
package com.gartalin.music;

import android.graphics.Rect;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.PlaylistTexture;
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

final class PlaylistGridAdapter implements MusicHelper.IOnMediaItemDoneListener,
		GLGridView.IOnItemClickListener, GLGridView.IOnItemFocusChangeListener, IGLGridAdapter {

	/**
	 * Only the request stored here may deliver results; it is replaced under this object's lock so
	 * that a slower earlier load cannot overwrite a newer one.
	 */
	private MusicHelper.MusicMediaItemReq mLatestReq;
	private WorkContext mWorkContext;
	private MusicPlaylistScene mScene;
	/**
	 * Row count including the default rows; it is 1 while a load is pending, so only the now
	 * playing row shows.
	 */
	private int mTotalCount = 0;

	private int mDev = -1;
	public MediaSet mMediaSet;


	 /**
	  * These textures are static and created once at the size of the first row drawn, so every
	  * adapter instance shares them.
	  */
	 public static NinePatchTexture mPlaylistItemEvenBG;
	 public static NinePatchTexture mPlaylistItemOddBG;
	 public static Texture mPlaylistItemSelected;
	 public static NinePatchTexture mPressedTexture;


	public PlaylistGridAdapter(WorkContext workcontext, Scene scene) {
		mWorkContext = workcontext;
		mScene = (MusicPlaylistScene) scene;

		mDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
		MusicHelper.getPath(mDev, mWorkContext, 32);
		// The cache is used only when it was filled for the device now selected; otherwise the set
		// is reloaded.
		if(mWorkContext.mPlaylistGridMediaSetCache!=null&&mWorkContext.mMusicActionBar.mCurrentDevIndex==mWorkContext.mPlaylistGridMediaSetCacheDev){
			mMediaSet=mWorkContext. mPlaylistGridMediaSetCache;
			mTotalCount = mMediaSet.getSubMediaSetCount()+ Config.DEFAULT_ITEM_COUNT;
			if(mTotalCount>0){
				mScene.mGLContentView.mButtonEditList.setInvalid(false);
				mScene.mGLContentView.mButtonDeleteList.setInvalid(false);
			}
			// A saved selection under key 11 is clamped to the last row, so a saved 7 with 5 rows
			// becomes 4.
			if(mWorkContext.mSavePosMap.containsKey(11)){
				mScene.mPlaylistSelectedIndex=mWorkContext.mSavePosMap.get(11).intValue();
				if(mScene.mPlaylistSelectedIndex>=mTotalCount){
					mScene.mPlaylistSelectedIndex=mTotalCount-1;
				}
			} 
		}else{
			loadMediaItem();
		}

	}

	public void loadMediaItem() {
		// The render thread is locked while the media set, count and caches are reset, so no frame
		// is drawn from a half-reset state.
		mWorkContext.mGlContext.lockRenderThread();
		mMediaSet = null;
		// Song lists are cached by row, and a reloaded column may have rows added or removed.
		mWorkContext.mMediaItemPlaylistSongsCache.clear();
		mTotalCount = 1;

		if (MusicUtils.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
			
				synchronized (this) {
					// Cancelling the previous request first means only the newly stored one can
					// pass the check in onMediaItemLoadDone.
					if (mLatestReq != null)
						mLatestReq.cancel();
					mLatestReq = new MusicHelper.MusicMediaItemReq(mWorkContext,
								3, mWorkContext.mMusicActionBar.mCurrentDevIndex, 32);
					mLatestReq.setCallMediaItemDone(this);
					mWorkContext.mWorkThread.addReq(mLatestReq);
					mScene.mGLContentView.mButtonAddList.setInvalid(false);
					
				}
		}else{
			// An absent device loads nothing, so a load still in flight for the previous device
			// must not deliver either.
			synchronized (this) {
				mLatestReq = null;
			}
			mScene.mGLContentView.mButtonAddList.setInvalid(true);
		}
		refreshData();
		mWorkContext.mGlContext.unlockRenderThread();
	}

	@Override
	public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq req, MediaSet mediaset,
			int count, int cacheType, ArrayList<MediaItem> items) {
		synchronized (this) {
			// Results from a cancelled, replaced or cleared request are dropped here.
			if (req != mLatestReq)
				return;
		}
		mMediaSet = mediaset;
		mTotalCount = mMediaSet.getSubMediaSetCount()+ Config.DEFAULT_ITEM_COUNT;

		if(mTotalCount>0){
			// Edit and delete stay enabled only when a real playlist is selected, not the now
			// playing row at index 0, and its name is not favorites.
			if(mScene.mPlaylistSelectedIndex>0&&mMediaSet.getSubMediaSetCount()>0){
			
				// the favorites playlist can be neither edited nor deleted
				if(!mMediaSet.getSubMediaSet(mScene.mPlaylistSelectedIndex-Config.DEFAULT_ITEM_COUNT).getName().equals("favorites")){
				mScene.mGLContentView.mButtonEditList.setInvalid(false);
				mScene.mGLContentView.mButtonDeleteList.setInvalid(false);
				 
				}else{
					mScene.mGLContentView.mButtonEditList.setInvalid(true);
					mScene.mGLContentView.mButtonDeleteList.setInvalid(true); 
				}
			}else{
				mScene.mGLContentView.mButtonEditList.setInvalid(true);
				mScene.mGLContentView.mButtonDeleteList.setInvalid(true);	
			}
		}else{
			mScene.mGLContentView.mButtonEditList.setInvalid(true);
			mScene.mGLContentView.mButtonDeleteList.setInvalid(true);	
			
		}
		// The set is cached together with its device index so that the constructor can reuse it
		// next time.
		mWorkContext.mPlaylistGridMediaSetCache =mMediaSet;
		mWorkContext.mPlaylistGridMediaSetCacheDev=mWorkContext.mMusicActionBar.mCurrentDevIndex;
		
		mScene.mGLContentView.setButtonValid();
		// A saved scroll offset under key 3 is restored; the adapter is attached first if the grid
		// has none, so the scroll applies to these rows.
		if(mWorkContext.mSavePosMap.containsKey(3)){
			if(mScene.mGLContentView.mPlaylistGridView.getGridAdapter()==null){
				mScene.mGLContentView.mPlaylistGridView
				  .setGridAdapter(this);
			}
			mScene.mGLContentView.mPlaylistGridView.setScrollY(mWorkContext.mSavePosMap.get(3).floatValue());	
		}
		refreshData();
	}

	public void refreshData() {
		mWorkContext.mGlContext.glRootView().invalidate();
	}

	public void changeMediaSet(int pos) {
		// Reselecting the same device does nothing; a new device resets the selection to the now
		// playing row, reloads, and drops row textures keyed by the old device's paths.
		if (mDev != pos) {
			mScene.mPlaylistSelectedIndex=0;
			mDev = pos;
			loadMediaItem();
			mWorkContext.mPlaylistTextureCache.clear();
			mScene.mGLContentView.mSongAdapter.changeMediaSet(mDev);
			refreshData();
		}
	}

	@Override
	public int getItemWidth() {
		return Config.PLAYLIST_ITEM_WIDTH ;
	}

	@Override
	public int getItemHeight() {
		return 53;
	}

	@Override
	public int getCount() {
		return mTotalCount;
	}

	@Override
	public boolean drawItem(GridDrawArgs args) {
		GLCanvas canvas = args.canvas;
		TextureManager tm = args.tm;
		boolean requestRender = false;
		float width=args.itemWidth;
		float height=args.itemHeight;
		float x=args.itemLeft;
		float y=args.itemTop;
		int index=args.itemIndex;
		
		// While no rows exist, or a row's playlist is missing, true is returned, the same value
		// used below when a texture cannot yet be bound.
		if (mTotalCount <= 0) {
			return true;
		}
		String key = null;

		// Row 0 is keyed by a fixed name and playlist rows by their path, so one label texture is
		// cached per playlist.
		if (index == 0) {
			key = "nowplaying";
		} else if (mMediaSet != null
				&& mMediaSet.getSubMediaSet(index - Config.DEFAULT_ITEM_COUNT) != null) {
			key = mMediaSet.getSubMediaSet(
					index - Config.DEFAULT_ITEM_COUNT).getPath().toString();
		} else {
			return true;
		}

		Texture texture = mWorkContext.mPlaylistTextureCache.get(key);

		if (texture == null) {
			int mWidth = (int) width;
			int mHeight = (int) height;
			if (index == 0) {
				texture = new PlaylistTexture(
						mWorkContext.mActivity.getString(R.string.nowplaying),
						index, mWidth, mHeight, false);
			} else {
				texture = new PlaylistTexture(mMediaSet.getSubMediaSet(
						index - Config.DEFAULT_ITEM_COUNT).getName(), index,
						mWidth, mHeight, false);
			}
			mWorkContext.mPlaylistTextureCache.put(key, texture);
		}
		float originalAlpha = canvas.getAlpha();
		// A NaN or negative canvas alpha is treated as fully opaque. An alpha of 0 (a fade at its
		// end) hides the rows and is restored as 0.
		if (!(originalAlpha >= 0)) {
			originalAlpha = 1f;
		}
		canvas.setAlpha(originalAlpha);

		// fade items out near the bottom edge and under the action bar
		if ((canvas.getSurfaceHeight() - y - 44.0f) < height) {
			float alpha = (args.canvas.getSurfaceHeight() - y - 44.0f)
					* originalAlpha / height - 0.2f;
			if (alpha < 0)
				alpha = 0;

			canvas.setAlpha(alpha);
		} else if (y < height && y < mWorkContext.mMusicActionBar.getHeight()) {
			float alpha = y * originalAlpha / height;
			if (alpha < 0)
				alpha = 0;
			else if (alpha > 1)
				alpha = 1;
			canvas.setAlpha(alpha);
		}

		// Created one pixel shorter than the row, which leaves a line between rows.
		if (mPlaylistItemEvenBG == null) {
			mPlaylistItemEvenBG = new NinePatchTexture(
					R.drawable.bg_transparent_11, new Rect(0, 0, (int) width,
							(int) height - 1));
			tm.uploadTexture(mPlaylistItemEvenBG);
		}

		if (mPlaylistItemOddBG == null) {
			mPlaylistItemOddBG = new NinePatchTexture(
					R.drawable.playlist_item_odd, new Rect(0, 0, (int) width,
							(int) height - 1));
			tm.uploadTexture(mPlaylistItemOddBG);
		}

		// The selected row draws a highlight 7 pixels wider in place of the striped background.
		if (index == mScene.mPlaylistSelectedIndex) {
			if (mPlaylistItemSelected == null) {
				mPlaylistItemSelected = new PlaylistTexture(null, index,
						(int) width, (int) height, true);
			}

			if (tm.bind(mPlaylistItemSelected)) {
				mWorkContext.mDrawer037.setTexture(mPlaylistItemSelected);
				mWorkContext.mDrawer037.setDrawSize((int) width + 7,
						(int) height - 1);
				mWorkContext.mDrawer037.draw(canvas, (int) x, (int) y, 0);
			} else {
				requestRender = true;
			}

		} else {
			// Other rows alternate between two backgrounds by index parity.
			if (index % 2 == 0) {
				if (tm.bind(mPlaylistItemEvenBG)) {
					mWorkContext.mDrawer036.setTexture(mPlaylistItemEvenBG);
					mWorkContext.mDrawer036.setDrawSize((int) width,
							(int) height - 1);
					mWorkContext.mDrawer036.draw(canvas, (int) x, (int) y, 0);
				} else {
					requestRender = true;
				}
			} else {
				if (tm.bind(mPlaylistItemOddBG)) {
					mWorkContext.mDrawer036.setTexture(mPlaylistItemOddBG);
					mWorkContext.mDrawer036.setDrawSize((int) width,
							(int) height - 1);
					mWorkContext.mDrawer036.draw(canvas, (int) x, (int) y, 0);
				} else {
					requestRender = true;
				}
			}
		}

		// The label is drawn over the background; if it cannot be bound, another frame is
		// requested.
		boolean bindOK = false;
		if (texture != null) {
			bindOK = tm.bind(texture);
		}
		if (bindOK) {
			mWorkContext.mDrawer031.setTexture(texture);
			mWorkContext.mDrawer031.setDrawSize((int) width, (int) height);
			mWorkContext.mDrawer031.draw(canvas, (int)x, (int)y, 0);
		} else {
			requestRender = true;
		}
		// Touched or focused rows get a pressed overlay on top of everything else.
		if (args.isTouchDowm|| args.isFocused) {
			if (mPressedTexture == null) {
				mPressedTexture = new NinePatchTexture(
						R.drawable.list_pressed_holo_light, new Rect(0, 0, (int) width, (int) height));
			}
			bindOK = tm.bind(mPressedTexture);
			if (bindOK) {
				mWorkContext.mDrawer031.setTexture(mPressedTexture);
				mWorkContext.mDrawer031.setDrawSize((int) width, (int) height);
				mWorkContext.mDrawer031.draw(canvas, (int)x, (int)y, 0);
			}
		}


		// The alpha is restored so that this row's fade does not carry over to the next row drawn.
		canvas.setAlpha(originalAlpha);

		return requestRender;
	}

	@Override
	public void onItemClick(int pos, float x, float y) {

		// Only mode 0 reacts; clicking the row already selected neither reloads the songs nor
		// resets their scroll.
		if (mScene.mGridSceneMode == 0) {

			if (mScene.mPlaylistSelectedIndex != pos) {
				mScene.mPlaylistSelectedIndex = pos;

				mScene.mGLContentView.mSongAdapter.loadMediaItem(pos);
				mScene.mGLContentView.mSongGridView.resetScroll();

				refreshData();

			}
		}

	}

	/**
	 * Rows cannot be reordered by dragging.
	 */
	@Override
	public boolean dragItem(int from, int to) {
		return false;
	}

	@Override
	public int hitTest(HitTestArgs args) {
		return 0;
	}

	@Override
	public void onItemFocusChange(int oldPos, int newPos) {

	}

	@Override
	public void onClose() {
		// Clearing the listener and the field means a load that finishes later neither calls back
		// nor matches mLatestReq.
		if (mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq.setCallMediaItemDone(null);
			mLatestReq = null;
		}

	}

}
