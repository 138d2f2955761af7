/*
 * Supplies the album grid for the current device. The album set is loaded through a work-thread
 * request and kept in the shared WorkContext cache. Each cell is drawn from per-path textures, and
 * a per-album request is queued for any album whose media item is not cached yet. Load results
 * reach onMediaItemLoadDone, which accepts only the request held in mLatestReq. In click mode 0 a
 * click runs a two-phase animation into the song view; a long click switches to mode 1, where
 * clicks toggle positions in a selection list that drawItem marks and deleteSelectedMusic
 * consumes.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.music.texture.AlbumListStringTexture;
import com.gartalin.music.texture.AlbumListTexture;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.scene.Scene;

import java.util.ArrayList;
import java.util.HashMap;

final class AlbumListGridAdapter implements
        MusicHelper.IOnMediaItemDoneListener, GLGridView.IOnItemClickListener,
        GLGridView.IOnItemFocusChangeListener,
        GLGridView.IOnItemLongClickListener,
        IGLGridAdapter {
    private static final String TAG = "AlbumListGridAdapter";
    /**
     * Device index the album set was requested for; changeMediaSet reloads only when a different
     * index arrives.
     */
    private int mDev;
    /**
     * Null while a load is pending or when the device is absent; drawItem then draws placeholders
     * or nothing.
     */
    public MediaSet mMediaSet;
    /**
     * Cell position that drawItem skips, set to the clicked album so the animating cover stands in
     * for it; -1 matches no index.
     */
    public int mDontDrawIndex;
    /**
     * Positions selected in click mode 1; Add2SelectedList toggles entries, so a position appears
     * at most once.
     */
    public ArrayList<Integer> mSelectListItem;
    /**
     * Guarded by this; the only request whose result onMediaItemLoadDone will accept.
     */
    private MusicHelper.MusicMediaItemReq mLatestReq;
    private MusicAlbumListScene mScene;
    private WorkContext mWorkContext;
    /**
     * Grid item count reported by getCount, kept equal to the sub-set count of mMediaSet or 0 when
     * it is null.
     */
    public int mTotalCount;
    /**
     * Created lazily on the first pressed or focused draw, with that item's width and height as
     * its border.
     */
    private NinePatchTexture mPressedTexture;
    /**
     * Last mode passed to setSelectAll; only 2 and 3 change the selection.
     */
    private int mSelectMode;
    private Texture mFrameCoverTexture;
    private Texture mSelNormalTexture;
    private Texture mSeledTexture;

    /**
     * The shared cached set is reused only when it exists and was stored for the device now
     * current; otherwise a fresh load is started. mDev takes the current device index, so a later
     * changeMediaSet with the same index does nothing.
     */
    public AlbumListGridAdapter(WorkContext workcontext, Scene scene) {
        mTotalCount = 0;
        mDev = -1;
        mDontDrawIndex = -1;
        mWorkContext = workcontext;
        mScene = (MusicAlbumListScene) scene;
        mDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
        mFrameCoverTexture = new ResourceTexture(
                R.drawable.album_border, true);

        mSelNormalTexture = new BitmapTexture(R.drawable.album_check_off_holo_light, 144, 144);

        mSeledTexture = new BitmapTexture(R.drawable.album_check_on_holo_light, 144, 144);

        mSelectListItem = new ArrayList<Integer>();
        MusicHelper.getPath(mDev, mWorkContext, 8);
        if (mWorkContext.mAlbumGridMediaSetCache == null
                || mWorkContext.mMusicActionBar.mCurrentDevIndex != mWorkContext.mAlbumGridMediaSetCacheDev) {
            loadMediaItem();
        } else {
            mMediaSet = mWorkContext.mAlbumGridMediaSetCache;
            mTotalCount = mMediaSet.getSubMediaSetCount();
        }
    }

    /**
     * Clears the set and count under the render-thread lock, so drawItem never sees a stale set
     * alongside a zero count. If the device is present, it replaces any pending request with a new
     * one whose result arrives in onMediaItemLoadDone. The lock must be released on both branches
     * before returning.
     */
    public void loadMediaItem() {
        mWorkContext.mGlContext.lockRenderThread();
        mMediaSet = null;
        mTotalCount = 0;
        if (MusicUtils.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
            synchronized (this) {
                // Even if the old request still completes, its result is dropped by the identity
                // check in onMediaItemLoadDone, because mLatestReq no longer refers to it.
                if (mLatestReq != null)
                    mLatestReq.cancel();
                mLatestReq = new MusicHelper.MusicMediaItemReq(mWorkContext,
                        4,
                        mWorkContext.mMusicActionBar.mCurrentDevIndex,
                        8);
                mLatestReq.setCallMediaItemDone(this);
                mWorkContext.mWorkThread.addReq(mLatestReq);
            }
        } else {
            // An absent device loads nothing, so a load still in flight for the previous device
            // must not deliver either.
            synchronized (this) {
                mLatestReq = null;
            }
            // Redraws the grid, which is now empty because the count is 0.
            refreshData();
        }
        mWorkContext.mGlContext.unlockRenderThread();
    }

    /**
     * Stale results are dropped by the identity check. For example, after two quick device
     * switches, the first request's result is ignored because mLatestReq already holds the second.
     * An accepted set is stored in the shared cache with the current device index, which lets the
     * constructor reuse it.
     */
    public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq req,
            MediaSet mediaSet, int count, int cacheType, ArrayList<MediaItem> data) {
        synchronized (this) {
            if (req != mLatestReq)
                return;

            mMediaSet = mediaSet;
            mTotalCount = mMediaSet.getSubMediaSetCount();
            mWorkContext.mAlbumGridMediaSetCache = mMediaSet;
            mWorkContext.mAlbumGridMediaSetCacheDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
        }
        Log.d(TAG,
                (SystemClock.elapsedRealtime() + "--onMediaItemLoadDone()--Album album List ")
                        + mediaSet.getName()
                        + ",mTotalCount="
                        + (mTotalCount));

        // Restores the scroll position saved under key 4, attaching this adapter first if the grid
        // has none. Returning early when the content view is null also skips the redraw.
        if (mWorkContext.mSavePosMap.containsKey(4)) {
            if (mScene.mGLAlbumContentView == null)
                return;
            if (mScene.mGLAlbumContentView.mAlbumListGridView.getGridAdapter() == null) {
                mScene.mGLAlbumContentView.mAlbumListGridView
                        .setGridAdapter(this);
            }
            mScene.mGLAlbumContentView.mAlbumListGridView
                    .setScrollY(mWorkContext.mSavePosMap
                            .get(4).floatValue());
        }
        refreshData();
    }

    /**
     * Invalidating the root view schedules a new frame, in which the grid calls drawItem again for
     * visible items.
     */
    public void refreshData() {
        mWorkContext.mGlContext.glRootView().invalidate();
    }

    /**
     * Returns true to request another frame when something is not ready yet: an unbound texture,
     * an album item still loading, or a missing set or sub-set. Placeholders use the frame texture
     * through bindForce, while cover and label textures use bind and may fail until they are
     * loaded.
     */
    public boolean drawItem(GridDrawArgs args) {
        boolean requestRender = false;
        GLCanvas glCanvas = args.canvas;
        // The hidden cell draws nothing and asks for no extra frame.
        if (mDontDrawIndex == args.itemIndex) {
            return requestRender;
        }

        TextureManager tm = args.tm;
        boolean isBinded = false;
        float w = args.itemWidth;
        float h = args.itemHeight;
        float x = args.itemLeft;
        float y = args.itemTop;

        float oriAlpha = glCanvas.getAlpha();
        // A negative or NaN canvas alpha is treated as fully opaque; 0 (a fade at its end) hides
        // the item. oriAlpha is restored before the normal returns.
        if (!(oriAlpha >= 0))
            oriAlpha = 1.f;
        glCanvas.setAlpha(oriAlpha);

        // fade out items that are partly outside the surface
        if (mTotalCount > 0) {
            // Items near the bottom fade out over the second half of their height as it leaves
            // the surface. For example, with surface height 800, h 144 and y 760, 40 px remain, so
            // alpha is 40 / 72, about 0.56.
            if (glCanvas.getSurfaceHeight() - y < 0.5f * h) {
                float alpha = ((args.canvas.getSurfaceHeight() - y) * oriAlpha)
                        / (0.5f * h);
                if (alpha < 0.f)
                    alpha = 0.f;
                glCanvas.setAlpha(alpha);
            } else if (y < 0.f && y > -h) {
                float alpha = (1.f + y / h) * oriAlpha;
                if (alpha < 0.f)
                    alpha = 0.f;
                else if (alpha > 1.f)
                    alpha = 1.f;
                glCanvas.setAlpha(alpha);
            }
        }

        int index = args.itemIndex;

        // With no set, a positive count draws the frame placeholder; a zero count draws nothing
        // but keeps requesting frames.
        if (mMediaSet == null) {
            if (mTotalCount <= 0) {
                return true;
            }

            isBinded = tm.bindForce(mFrameCoverTexture);
            if (isBinded) {
                mWorkContext.mDrawer033.setZ(args.z);
                mWorkContext.mDrawer033.setTexture(mFrameCoverTexture);
                mWorkContext.mDrawer033.setDrawSize((int) w, (int) h);
                mWorkContext.mDrawer033.draw(glCanvas, (int) x, (int) y, 0);
            }

        } else {
            // A missing sub-set returns true so the cell is retried on the next frame.
            if (null == mMediaSet.getSubMediaSet(index)) {
                return true;
            }
            String path = mMediaSet.getSubMediaSet(index).getPath().toString();

            MediaItem mediaItem = mWorkContext.mMediaItemAlbumListCache
                    .get(path);
            // No cached item for this album path: a per-album request of type 5 is queued, and the
            // frame is drawn as a placeholder until an item appears in the cache.
            if (mediaItem == null) {
                if (mWorkContext.mAddReqHashMap == null) {
                    mWorkContext.mAddReqHashMap = new HashMap<String, Boolean>();
                }
                boolean isAdd2Req = false;
                // An absent key allows a request without locking. When the key exists, its flag is
                // read under the map's lock, and a false flag allows the request to be queued
                // again.
                if (!mWorkContext.mAddReqHashMap.containsKey(path)) {
                    isAdd2Req = true;
                } else {
                    synchronized (mWorkContext.mAddReqHashMap) {
                        if (mWorkContext.mAddReqHashMap.containsKey(path)) {
                            if (!mWorkContext.mAddReqHashMap.get(path))
                                isAdd2Req = true;

                        }

                    }
                }
                ArrayList<MediaItem> firstItems = mMediaSet.getSubMediaSet(index)
                        .getMediaItem(0, 1);
                // Albums without a first media item never queue a request, so they keep showing
                // the placeholder.
                if (firstItems == null || firstItems.size() == 0) {
                    isAdd2Req = false;
                }
                if (isAdd2Req) {
                    // The path is marked true before queuing, so later frames for the same cell do
                    // not queue it again.
                    mWorkContext.mAddReqHashMap.put(path, true);
                    MusicHelper.MusicMediaItemReq pAlbumReq = new MusicHelper.MusicMediaItemReq(
                            mWorkContext, 5,
                            mWorkContext.mMusicActionBar.mCurrentDevIndex,
                            8);
                    pAlbumReq.setAlbumInfo(index, mMediaSet);
                    // A request equal to one already queued is not added a second time.
                    if (mWorkContext.mWorkThread
                            .getDuplicateWorkReq(pAlbumReq) == null) {
                        mWorkContext.mWorkThread.addReqWithLimit(pAlbumReq);
                    }
                }

                isBinded = tm.bindForce(mFrameCoverTexture);
                if (isBinded) {
                    mWorkContext.mDrawer033.setZ(args.z);
                    mWorkContext.mDrawer033.setTexture(mFrameCoverTexture);
                    mWorkContext.mDrawer033.setDrawSize((int) w, (int) h);
                    mWorkContext.mDrawer033.draw(glCanvas, (int) x, (int) y, 0);
                }
                // Alpha is restored before this early return; returning true keeps frames coming
                // until the item is cached.
                glCanvas.setAlpha(oriAlpha);
                return true;
            }

            // Textures are built once per path and cached, sized by the width and height of the
            // first draw that needs them.
            Texture texture = mWorkContext.mAlbumListTextureCache.get(path);
            if (texture == null) {
                texture = new AlbumListTexture(mediaItem, (int) w, (int) h);
                mWorkContext.mAlbumListTextureCache.put(path, texture);
            }

            if (texture != null) {
                isBinded = tm.bind(texture);
            }
            if (isBinded) {

                mWorkContext.mDrawer033.setZ(args.z);
                mWorkContext.mDrawer033.setTexture(texture);
                mWorkContext.mDrawer033.setDrawSize((int) w, (int) h);
                mWorkContext.mDrawer033.draw(glCanvas, (int) x, (int) y, 0);

                // In mode 1 a 144x144 check mark, the same size as the cell, is drawn over the
                // cover's top-left corner: on if the position is selected, off otherwise.
                if (mScene.mGridClickMode == 1) {
                    if (isInSelectedList(index)) {
                        isBinded = tm.bindForce(mSeledTexture);
                        if (isBinded) {
                            mWorkContext.mDrawer034.setZ(args.z);
                            mWorkContext.mDrawer034.setTexture(mSeledTexture);
                            mWorkContext.mDrawer034.setDrawSize(144, 144);
                            mWorkContext.mDrawer034.draw(glCanvas, (int) x, (int) y,
                                    0);
                        }
                    } else {
                        isBinded = tm.bindForce(mSelNormalTexture);
                        if (isBinded) {
                            mWorkContext.mDrawer034.setZ(args.z);
                            mWorkContext.mDrawer034.setTexture(mSelNormalTexture);
                            mWorkContext.mDrawer034.setDrawSize(144, 144);
                            mWorkContext.mDrawer034.draw(glCanvas, (int) x, (int) y,
                                    0);
                        }
                    }
                }
            } else {
                // The cover is not bound yet, so the frame is drawn in its place and another frame
                // is requested.
                requestRender = true;
                isBinded = tm.bindForce(mFrameCoverTexture);
                if (isBinded) {
                    mWorkContext.mDrawer033.setZ(args.z);
                    mWorkContext.mDrawer033.setTexture(mFrameCoverTexture);
                    mWorkContext.mDrawer033.setDrawSize((int) w, (int) h);
                    mWorkContext.mDrawer033.draw(glCanvas, (int) x, (int) y, 0);
                }
            }

            isBinded = false;
            // The label texture is cached per path like the cover and drawn as a 144x44 strip
            // directly below the cell, at y + h.
            Texture textureStr = mWorkContext.mAlbumListStringTextureCache
                    .get(path);
            if (textureStr == null) {
                textureStr = new AlbumListStringTexture(
                        mediaItem);
                mWorkContext.mAlbumListStringTextureCache
                        .put(path, textureStr);
            }

            if (textureStr != null) {
                isBinded = tm.bind(textureStr);
            }
            if (isBinded) {
                mWorkContext.mDrawer032.setZ(args.z);
                mWorkContext.mDrawer032.setTexture(textureStr);
                mWorkContext.mDrawer032.setDrawSize(144, 44);
                mWorkContext.mDrawer032.draw(glCanvas, (int) x,
                        (int) (y + h), 0);
            } else {
                requestRender = true;
            }
        }

        // The pressed or focused highlight is drawn last, over the cover area only, not the label.
        if (args.isTouchDowm || args.isFocused) {
            if (mPressedTexture == null) {
                // The nine-patch border is sized from the first highlighted item; later items
                // reuse the same texture.
                Rect border = new Rect(0, 0, (int) w, (int) h);
                mPressedTexture = new NinePatchTexture(
                        R.drawable.list_pressed_holo_light, border);
            }
            isBinded = tm.bind(mPressedTexture);
            if (isBinded) {
                mWorkContext.mDrawer031.setZ(args.z);
                mWorkContext.mDrawer031.setTexture(mPressedTexture);
                mWorkContext.mDrawer031.setDrawSize((int) w, (int) h);
                mWorkContext.mDrawer031.draw(glCanvas, (int) x, (int) y, 0);
            }
        }
        glCanvas.setAlpha(oriAlpha);
        return requestRender;
    }

    /**
     * In mode 0 it opens the album. It records the selection, hides the cell, loads its songs and
     * runs phase 1 of the cover animation from the cell. Phase 1's callback hides the animate
     * view, then runs phase 2 on both the album and song views. In mode 1 it toggles the
     * position's selection.
     */
    public void onItemClick(int pos, float x, float y) {
        if (this.mScene.mGridClickMode == 0) {
            mScene.mGridSceneMode = 1;
            MusicAlbumListScene.mAlbumListSelectedIndex = pos;
            final String key = this.mMediaSet.getSubMediaSet(pos).getPath()
                    .toString();
            final Texture texture = mWorkContext.mAlbumListTextureCache
                    .get(key);
            final int width = getItemWidth();
            final int height = getItemHeight();
            MediaItem mediaItem = mWorkContext.mMediaItemAlbumListCache
                    .get(key);
            // Falls back to the album's first media item. An empty album returns without
            // animating, after the scene mode and selected index have already been set.
            if (mediaItem == null) {
                ArrayList<MediaItem> firstItems = this.mMediaSet.getSubMediaSet(pos)
                        .getMediaItem(0, 1);
                if (firstItems == null || firstItems.size() == 0) {
                    return;
                }
                mediaItem = this.mMediaSet.getSubMediaSet(pos).getMediaItem(0,
                        1).get(0);
            }
            final AlbumCoverTexture albumCoverTexture = new AlbumCoverTexture(mediaItem);
            GLCoverView coverView = mScene.mGLSongContentView.mGLCoverView;

            MediaSet set = mScene.mGLAlbumContentView.mAlbumListGridAdapter.mMediaSet;
            // The cover view's album name comes from the first item of the selected album in the
            // scene adapter's set.
            coverView.SetAlbumName(set.getSubMediaSet(
                    MusicAlbumListScene.mAlbumListSelectedIndex)
                    .getMediaItem(0, 1).get(0).getAlbum());
            // Removing the click listener makes the grid ignore further clicks while the animation
            // runs; nothing here sets it back.
            mScene.mGLAlbumContentView.mAlbumListGridView.setOnItemClickListener(null);
            mScene.mGLSongContentView.mSongGridAdapter.loadMediaItem(pos);

            Rect padding = mScene.mGLAlbumContentView.mAlbumListGridView
                    .getPaddingRect();
            // Hides the clicked cell while the animated cover takes its place.
            mScene.mGLAlbumContentView.mAlbumListGridAdapter.mDontDrawIndex = pos;
            mScene.mGLAlbumContentView.mCoverAnimateView
                    .changeCover(albumCoverTexture);

            // Places a cell-sized rectangle centred on the touch point, shifted by the grid
            // padding and the action bar height. For example, x 200 with width 144 gives 200 - 72
            // + padding.left, because width / 2 is integer division.
            float the_x = x - width / 2 + padding.left + 0.0f;
            float the_y = y - height / 2 + padding.top
                            + mWorkContext.mMusicActionBar.getHeight();

            mScene.mGLAlbumContentView
                    .startAnimation(new MusicAlbumListScene.AlbumListAnimationA2SPhase1(
                            mScene.mGLAlbumContentView)
                            .setUpAnimationParam(
                                    new AnimationArgs(the_x,
                                            the_y,
                                            width, height),
                                    SystemClock.elapsedRealtime(), texture),
                            new MusicAnimateView.AnimationCallBack() {

                                @Override
                                public void animationFinished(GLContext gC) {
                                    // set to song list
                                    mScene.mGLAlbumContentView.mCoverAnimateView
                                            .setVisibility(false);
                                    Texture texture = mWorkContext.mAlbumListTextureCache
                                            .get(key);
                                    // The target size is halfway between the cell and 288. For
                                    // example, (144 + 288) / 2 = 216, centred on the surface: a
                                    // width of 1080 gives x = (1080 - 216) / 2 = 432.
                                    float currentWidth = (width + 288) / 2;
                                    float currentHeight = (height + 288) / 2;
                                    float currentX = (mScene.mGLSongContentView
                                            .glContext().glCanvas()
                                            .getSurfaceWidth() - currentWidth) / 2.0f;
                                    float currentY = (mScene.mGLSongContentView
                                            .glContext().glCanvas()
                                            .getSurfaceHeight() - currentHeight) / 2.0f;

                                    mScene.mGLAlbumContentView
                                            .startAnimation(
                                                    new MusicAlbumListScene.AlbumListAnimationA2SPhase2(
                                                            mScene.mGLAlbumContentView)
                                                            .setUpAnimationParam(
                                                                    SystemClock
                                                                            .elapsedRealtime()),
                                                    new MusicAnimateView.AnimationCallBack() {

                                                        @Override
                                                        public void animationFinished(
                                                                GLContext gC) {
                                                            mScene.mGLAlbumContentView
                                                                    .setAlbumContentMode(MusicAlbumListScene.GLAlbumContentView.ROTATE_FORWARD);
                                                            mScene.mGLAlbumContentView
                                                                    .setBackgroundCanvas(gC);

                                                        }

                                                    });
                                    // The song view becomes current and visible before its phase-2
                                    // animation starts with the same cover texture.
                                    mScene.setCurrentView(mScene.mGLSongContentView);
                                    mScene.mGLSongContentView
                                            .setVisibility(true);
                                    mScene.mGLSongContentView.mGLCoverView.changeCover(albumCoverTexture);

                                    mScene.mGLSongContentView
                                            .startAnimation(
                                                    new MusicAlbumListScene.SongListAnimationA2SPhase2(
                                                            mScene.mGLSongContentView)
                                                            .setUpAnimationParam(
                                                                    new AnimationArgs(
                                                                            currentX,
                                                                            currentY,
                                                                            (int) currentWidth,
                                                                            (int) currentHeight),
                                                                    SystemClock
                                                                            .elapsedRealtime(),
                                                                    albumCoverTexture),
                                                    null);
                                }

                            });

        } else if (this.mScene.mGridClickMode == 1) {
            Add2SelectedList(pos);
        }
    }

    /**
     * Fixed at 144 to match the check-mark textures, which are drawn at 144x144.
     */
    public int getItemHeight() {
        return 144;
    }

    public int getItemWidth() {
        return 144;
    }

    public int getCount() {
        return mTotalCount;
    }

    public void onItemFocusChange(int oldPos, int newPos) {
        Log.v("AlbumListGridAdapter", "onItemFocusChange");
    }

    public int hitTest(HitTestArgs args) {
        return 0;
    }

    public boolean dragItem(int startPos, int endPos) {
        Log.v("AlbumListGridAdapter", "dragItem");
        return false;
    }

    /**
     * Cancels the pending load and detaches this adapter as its listener. Because mLatestReq
     * becomes null, any result that still arrives fails the identity check.
     */
    public void onClose() {
        if (mLatestReq != null) {
            mLatestReq.cancel();
            mLatestReq.setCallMediaItemDone(null);
            mLatestReq = null;
        }
    }

    /**
     * Loads only on a real device change, resets the selected album to 0 and drops the cached
     * cover textures, which are rebuilt on the next draw.
     */
    public void changeMediaSet(int dev) {
        if (mDev != dev) {
            mDev = dev;
            loadMediaItem();
            MusicAlbumListScene.mAlbumListSelectedIndex = 0;
            mWorkContext.mAlbumListTextureCache.clear();

            refreshData();
        }
    }

    /**
     * A long click enters selection mode only from mode 0, with the pressed album selected. The
     * options menu is rebuilt on the UI thread. A long click in mode 1 does nothing.
     */
    public void onLongItemClick(final int pos, float x, float y) {
        if (mScene.mGridClickMode == 0) {
            mScene.mGridClickMode = 1;
            mSelectListItem.clear();
            mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

                @Override
                public void run() {
                    mWorkContext.mActivity.invalidateOptionsMenu();
                }

            }, 0);
            Add2SelectedList(pos);
        }
    }

    /**
     * Toggles a position: removes it if present, otherwise appends it. remove is called with an
     * int, so it removes by index i, which is where the match was found.
     */
    private void Add2SelectedList(int pos) {
        int i, count = mSelectListItem.size();
        for (i = 0; i < count; i++) {
            int itempos = mSelectListItem.get(i);
            if (itempos == pos) {
                mSelectListItem.remove(i);
                return;
            }
        }
        mSelectListItem.add(pos);
    }

    /**
     * Linear scan, run once per drawn cell in mode 1.
     */
    private boolean isInSelectedList(int pos) {
        int count = mSelectListItem.size();
        for (int i = 0; i < count; i++) {
            int itempos = mSelectListItem.get(i);
            if (itempos == pos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 3 clears the selection and mode 2 selects every position from 0 to mTotalCount - 1; any
     * other value is only stored.
     */
    public void setSelectAll(int selectMode) {
        mSelectMode = selectMode;
        if (mSelectMode == 3) {
            mSelectListItem.clear();
        } else if (mSelectMode == 2) {
            mSelectListItem.clear();
            int itemcount = mTotalCount;
            for (int i = 0; i < itemcount; i++) {
                mSelectListItem.add(i);
            }
        }
    }

    /**
     * Marks every listed album first and compacts afterwards, so the positions in deletePos still
     * refer to the original order while marking. It returns all media items of those albums, drops
     * their cached textures, clears the caller's deletePos and resets the song and artist caches,
     * which are derived from the same songs.
     */
    public ArrayList<MediaItem> deleteSelectedMusic(ArrayList<Integer> deletePos) {
        ArrayList<MediaItem> deleteMediaItems = new ArrayList<MediaItem>();
        for (int i = 0; i < deletePos.size(); i++) {
            int pos = deletePos.get(i);
            // The item count is used to fetch every media item of the album in one call.
            int size = mMediaSet.getSubMediaSet(pos).getMediaItemCount();
            ArrayList<MediaItem> albumMediaItems = mMediaSet.getSubMediaSet(pos).getMediaItem(0,
                    size);
            mWorkContext.mAlbumListTextureCache.remove(mMediaSet.getSubMediaSet(pos).getPath()
                    .toString());
            mWorkContext.mAlbumListStringTextureCache.remove(mMediaSet.getSubMediaSet(pos)
                    .getPath().toString());
            for (int ii = 0; ii < albumMediaItems.size(); ii++) {
                deleteMediaItems.add(albumMediaItems.get(ii));
            }
            mMediaSet.getSubMediaSet(pos).setIsDeleted(true);
        }
        // After each delete, i-- re-checks the same index, because later entries shift down. For
        // example, with marks at 2 and 3, deleting 2 moves the old 3 to index 2, which is then
        // checked and deleted too.
        for (int i = 0; i < mMediaSet.getSubMediaSetCount(); i++) {
            if (mMediaSet.getSubMediaSet(i).getIsDeleted()) {
                mMediaSet.delete(i);
                i--;
            }
        }
        // Count and shared cache are updated to the compacted set, so getCount and later adapters
        // see the albums that remain.
        mTotalCount = mMediaSet.getSubMediaSetCount();
        deletePos.clear();
        mWorkContext.mAlbumGridMediaSetCache = mMediaSet;
        mWorkContext.mMediaItemAllSongsCache.clear();
        mWorkContext.mArtistGridMediaSetCache = null;
        mWorkContext.mMediaItemArtistsSongsCache.clear();
        mWorkContext.mArtistSeledTextureCache.clear();
        mWorkContext.mArtistsTextureCache.clear();
        return deleteMediaItems;
    }
}
