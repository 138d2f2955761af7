/*
 * Adapts a song list for the current device to a GL grid view: it reports the item count and size,
 * draws each row from textures, and handles taps, long presses and deletion. The constructor calls
 * loadMediaItem, which either takes a list cached in WorkContext or queues a load on the work
 * thread through refreshFromDB. onMediaItemLoadDone keeps the result only if it came from
 * mLatestReq, then restores the saved scroll, rebuilds the section views and requests a redraw.
 * drawItem builds each song's textures on demand and caches them by file path in LRU caches held
 * by WorkContext. A long press switches the scene to selection mode (mGridSceneMode 1), where taps
 * toggle indices in mSelectListItem, and deleteSelectedMusic later resolves them against mList.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.util.Log;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.texture.AllSongTexture;
import com.gartalin.music.texture.AllSongTimeTexture;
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
import com.gartalin.opengl.grid.SlDownAnimation;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

/**
 * Acts as the grid adapter and as the click, long-click and focus listener for the all-songs grid,
 * and receives the result of its own load request.
 */
final class AllSongsGridAdapter implements MusicHelper.IOnMediaItemDoneListener,
        GLGridView.IOnItemClickListener, GLGridView.IOnItemFocusChangeListener,
        GLGridView.IOnItemLongClickListener, IGLGridAdapter {
    private WorkContext mWorkContext;
    private MusicListScene mScene;

    /**
     * Only the request stored here may deliver a list; refreshFromDB replaces and cancels it, and
     * onClose clears it, all under this object's monitor.
     */
    private MusicHelper.MusicMediaItemReq mLatestReq;
    /**
     * Null while a load is pending; grid positions, mSelectListItem entries and mTotalCount all
     * refer to this list.
     */
    public ArrayList<MediaItem> mList;

    /**
     * Both caches come from WorkContext, so textures outlive this adapter; drawItem keys them by
     * the song's file path.
     */
    private LruCache<String, AllSongTexture> mFileCache;
    private LruCache<String, AllSongTimeTexture> mTimeCache;

    /**
     * Static, so every instance shares the two row backgrounds chosen by index parity; drawItem
     * builds them at the first drawn item's size, and changeSize drops them.
     */
    public static Texture mEvenTexture;
    public static Texture mOddTexture;

    public static NinePatchTexture mPressedTexture;

    /**
     * Checkbox textures for selection mode; each constructor replaces these static fields.
     */
    private static Texture mSeledTexture;
    private static Texture mSelNormalTexture;

    /**
     * setSelectAll acts on 2 (select every row) and 3 (clear); other values are only stored.
     */
    private int mSelectMode = 0;
    public ArrayList<Integer> mSelectListItem;
    /**
     * Returned by getCount; kept equal to mList.size() and set to 0 while nothing is loaded.
     */
    private int mTotalCount = 0;

    /**
     * Device whose songs are shown; changeMediaSet reloads only when it differs, and drawItem
     * shows the playing indicator only when it matches MusicUtils.getDevId().
     */
    private int mDev = -1;

    /**
     * Static top-row index last passed to the date section view, so that view is updated only when
     * the top row changes.
     */
    private static int mTopItemIndexOld = -1;

    /**
     * Requires scene to be a MusicListScene because of the cast; the list starts loading before
     * the constructor returns.
     */
    public AllSongsGridAdapter(WorkContext workcontext, Scene scene) {
        mWorkContext = workcontext;
        mScene = (MusicListScene) scene;

        mDev = mWorkContext.mMusicActionBar.mCurrentDevIndex;

        mFileCache = mWorkContext.mAllSongsTextureCache;
        mTimeCache = mWorkContext.mAllSongsTimeTextureCache;

        mWorkContext.mWorkThread.setDispatchMode(1);

        mSelNormalTexture = new BitmapTexture(
                R.drawable.btn_check_off_holo_light, 32, 32);
        mSeledTexture = new BitmapTexture(
                R.drawable.btn_check_on_holo_light, 32, 32);
        mSelectListItem = new ArrayList<Integer>();

        SlDownAnimation.mAnimateOnce = true;
        loadMediaItem();
    }

    /**
     * Call after item dimensions change; the next drawItem rebuilds the shared backgrounds and the
     * pressed overlay at the new size.
     */
    public void changeSize() {
        mEvenTexture = null;
        mOddTexture = null;
        mPressedTexture = null;
    }

    /**
     * The cache key comes from the current device index with type 4; on a miss the list is fetched
     * from the database instead.
     */
    public void loadMediaItem() {
        String key = MusicHelper.getPath(
                mWorkContext.mMusicActionBar.mCurrentDevIndex, mWorkContext,
                4);

        ArrayList<MediaItem> items = mWorkContext.mMediaItemAllSongsCache
                .get(key);

        if (items == null) {
            this.refreshFromDB();
        } else {
            // The list, count and section views change under the render-thread lock, so a frame
            // never draws with a list and count that disagree.
            mWorkContext.mGlContext.lockRenderThread();
            mList = items;
            mTotalCount = mList.size();
            mScene.mGLContentView.initSections(mList);
            mScene.mGLContentView.mDataAddedView.initTimeSections(mList);
            mWorkContext.mGlContext.unlockRenderThread();
        }
    }

    /**
     * Empties the list first so the grid draws nothing until the new result arrives in
     * onMediaItemLoadDone; the lock order is render thread, then this object.
     */
    public void refreshFromDB() {
        mWorkContext.mGlContext.lockRenderThread();

        synchronized (this) {
            mList = null;
            mTotalCount = 0;

            // If the device is unavailable, nothing is queued and the grid only redraws empty.
            if (MusicUtils.getDeviceState(mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
                if (mLatestReq != null) {
                    mLatestReq.cancel();
                }

                mLatestReq = new MusicHelper.MusicMediaItemReq(this.mWorkContext,
                        1,
                        mWorkContext.mMusicActionBar.mCurrentDevIndex,
                        4);
                // The sort method is read when the request is built; a later change needs another
                // refresh to take effect.
                mLatestReq.setSortType(mScene.mGLContentView.mSortMethod);
                mLatestReq.setCallMediaItemDone(this);
                mWorkContext.mWorkThread.addReq(mLatestReq);
            } else {
                refreshData();
            }
        }

        mWorkContext.mGlContext.unlockRenderThread();
    }

    /**
     * Detaching the callback as well as cancelling keeps a result that finishes after close from
     * reaching this adapter.
     */
    public void onClose() {
        if (mLatestReq != null) {
            mLatestReq.cancel();
            mLatestReq.setCallMediaItemDone(null);
            mLatestReq = null;
        }
    }

    /**
     * Runs when a queued request finishes; a result from a superseded or closed request fails the
     * identity check and is dropped.
     */
    @Override
    public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq req,
                                    MediaSet mediaSet, int counts, int cacheType,
                                    ArrayList<MediaItem> list) {
        synchronized (this) {
            if (req != mLatestReq) {
                return;
            }
        }

        mList = list;
        mTotalCount = mList.size();

        // A saved scroll offset under key 1 is restored, and this adapter is attached to the grid
        // first if the grid has none.
        if (mWorkContext.mSavePosMap.containsKey(1)) {
            if (mScene.mGLContentView.mAllSongsGridView.getGridAdapter() == null) {
                mScene.mGLContentView.mAllSongsGridView.setGridAdapter(this);
            }
            mScene.mGLContentView.mAllSongsGridView.setScrollY(mWorkContext.mSavePosMap
                    .get(1).floatValue());
        }
        mScene.mGLContentView.initSections(mList);
        mScene.mGLContentView.mDataAddedView.initTimeSections(mList);

        Log.v(getClass().getSimpleName(), "onMediaItem Load DONE mTotoal Count = " + mTotalCount);

        refreshData();
    }

    /**
     * Only schedules a redraw; the data is read on the next drawItem calls.
     */
    public void refreshData() {
        mWorkContext.mGlContext.glRootView().invalidate();
    }

    /**
     * Does nothing for the device already shown; the texture caches are cleared so rows from the
     * previous device are rebuilt on the next draw.
     */
    public void changeMediaSet(int dev) {
        if (mDev != dev) {
            mDev = dev;

            loadMediaItem();
            mFileCache.clear();
            mTimeCache.clear();

            refreshData();
        }
    }

    @Override
    public int getCount() {
        return mTotalCount;
    }

    @Override
    public int getItemWidth() {
        return Config.MUSICS_ITEM_WIDTH;
    }

    @Override
    public int getItemHeight() {
        // 53 is also the icon texture size and the height of the drawn time column.
        return 53;
    }

    @Override
    public int hitTest(HitTestArgs hitTestArgs) {
        return 0;
    }

    @Override
    public void onItemFocusChange(int oldPos, int newPos) {

    }

    @Override
    public boolean drawItem(GridDrawArgs drawArgs) {

        AllSongTexture fileTex = null;
        AllSongTimeTexture timeTex = null;
        MicroIconTexture iconTex = null;

        GLCanvas canvas = drawArgs.canvas;
        TextureManager tm = drawArgs.tm;

        boolean ok = false;
        MediaItem media = null;
        int index = drawArgs.itemIndex;

        if (mEvenTexture == null) {
            mEvenTexture = new AllSongTexture(2,
                    (int) drawArgs.itemWidth, (int) drawArgs.itemHeight, mWorkContext.mHorScale);
            tm.prime(mEvenTexture, true);
        }

        if (mOddTexture == null) {
            mOddTexture = new AllSongTexture(1,
                    (int) drawArgs.itemWidth, (int) drawArgs.itemHeight, mWorkContext.mHorScale);
            tm.prime(mOddTexture, true);
        }

        if (mList == null) {
            // With no list and no count there is nothing to draw; returning true asks for another
            // frame.
            if (mTotalCount <= 0) {
                // not ready
                return true;
            }
        } else {
            media = mList.get(index);
            // Only the top visible row moves the section highlight.
            if (mScene.mGLContentView.mAllSongsGridView.getStartIndex() == index) {
                String titleKey = media.getTitleKey();
                // For sort method 0 the first two characters of the title key select the section,
                // e.g. key "abcd" looks up "ab"; keys of two characters or fewer are skipped.
                if (null != (titleKey) && !"".equals(titleKey)
                        && titleKey.length() > 2) {
                    if (mScene.mGLContentView.mSortMethod == 0 && GLSectionView.getAlphabetToNumMap() != null
                            && GLSectionView.getAlphabetToNumMap().containsKey(
                            titleKey.substring(0, 2))) {
                        mScene.mGLContentView.mSectionView
                                .updateSelectedIndex(GLSectionView.getAlphabetToNumMap()
                                        .get(titleKey.substring(0, 2)));

                    } else if (mScene.mGLContentView.mSortMethod == 1
                            && mTopItemIndexOld != index){
                        mTopItemIndexOld = index;
                        mScene.mGLContentView.mDataAddedView.updateSelectedIndex(media.getDateAddedDay());

                    }
                }
            }

            // All three per-song textures share the file path as key; a new song texture is primed
            // with the texture manager as soon as it is made.
            String key = media.getFilePath();
            fileTex = mFileCache.get(key);
            if (fileTex == null) {
                fileTex = new AllSongTexture(media, drawArgs.itemIndex,
                        (int) drawArgs.itemWidth,
                        (int) drawArgs.itemHeight, mWorkContext.mHorScale);
                mFileCache.put(key, fileTex);
                tm.prime(fileTex, false);
            }

            iconTex = mWorkContext.mMicroIconTexCache.get(key);
            if (iconTex == null) {
                iconTex = new MicroIconTexture(media, 53);
                mWorkContext.mMicroIconTexCache.put(key, iconTex);
            }

            timeTex = mTimeCache.get(key);
            if (timeTex == null) {
                timeTex = new AllSongTimeTexture(media,
                        Config.MUSICS_ITEM_TIME_WIDTH);
                mTimeCache.put(key, timeTex);
            }
        }

        final float itemWidth = drawArgs.itemWidth;
        final float itemHeight = drawArgs.itemHeight;
        final float left = drawArgs.itemLeft;
        final float top = drawArgs.itemTop;
        final float oldAlpha = canvas.getAlpha();
        // A negative canvas alpha is treated as fully opaque; 0 (a fade at its end) hides the item.
        // It is restored at the end so the next item starts from it.
        final float targetAlpha = oldAlpha >= 0.0f ? oldAlpha : 1.0f;
        float alpha = targetAlpha;
        canvas.setAlpha(alpha);

        // Fades a row cut off by the bottom edge: with surface height 800, top 780 and item height
        // 53, alpha 1 becomes 20/53 - 0.2 ≈ 0.18, clamped at 0.
        if (canvas.getSurfaceHeight() - top < itemHeight) {
            alpha = alpha * (canvas.getSurfaceHeight() - top) / itemHeight - 0.2f;
            if (alpha < 0) {
                alpha = 0;
            }
            canvas.setAlpha(alpha);
        } else if (top < itemHeight
                && top < mWorkContext.mMusicActionBar.getHeight()) {
            alpha = alpha * top / itemHeight;
            if (alpha < 0)
                alpha = 0;
            else if (alpha > 1)
                alpha = 1;
            canvas.setAlpha(alpha);
        }

        // do item animation only in 1st screenful
        if (WorkContext.mPlayEnterAnim) {
            // In landscape the first 32 rows slide up from below the surface to their own slot;
            // row 0 takes 600 ms and row 16 takes 300 ms, each starting 56 ms per index later.
            // mAnimationStart limits this to once per cached texture.
            if ((canvas.getSurfaceWidth() > canvas.getSurfaceHeight())
                    && drawArgs.itemIndex < 32) {
                if (!fileTex.mAnimationStart) {
                    fileTex.mAnimationStart = true;
                    int animationDuration = (32 - drawArgs.itemIndex)
                            * 600
                            / 32;
                    if (animationDuration >= 0) {
                        int animationOffset = drawArgs.itemIndex * 0
                                * drawArgs.itemIndex
                                + drawArgs.itemIndex
                                * 56;
                        fileTex.mAnimation = new SlDownAnimation(0, 0,
                                canvas.getSurfaceHeight() + drawArgs.itemIndex
                                        * itemHeight, drawArgs.itemIndex
                                * itemHeight, -drawArgs.z, animationOffset,
                                animationDuration);

                    }
                }
            } else {
                // do item animation only in 1st screenful
                if (drawArgs.itemIndex < 64
                        && !fileTex.mAnimationStart) {
                    fileTex.mAnimationStart = true;
                    int animationDuration = (64 - drawArgs.itemIndex)
                            * 1200
                            / 64;
                    if (animationDuration >= 0) {
                        int animationOffset = drawArgs.itemIndex * 0
                                * drawArgs.itemIndex
                                + drawArgs.itemIndex
                                * 75;
                        fileTex.mAnimation = new SlDownAnimation(0, 0,
                                canvas.getSurfaceHeight() + drawArgs.itemIndex
                                        * itemHeight, drawArgs.itemIndex
                                * itemHeight, -drawArgs.z, animationOffset,
                                animationDuration);
                    }
                }
            }
        }

        // The push and pop at the end keep the translation set by translateItemAnim confined to
        // this row.
        drawArgs.gl.glPushMatrix();
        boolean animationRning = MusicHelper.translateItemAnim(drawArgs, fileTex.mAnimation);
        if (index % 2 == 0) {
            if (tm.bind(mEvenTexture)) {
                mWorkContext.mDrawer031.setTexture(mEvenTexture);
                mWorkContext.mDrawer031.setDrawSize((int) itemWidth, (int) itemHeight);
                mWorkContext.mDrawer031.draw(canvas, (int) left, (int) top, 0);
            }

        } else {
            if (tm.bind(mOddTexture)) {
                mWorkContext.mDrawer031.setTexture(mOddTexture);
                mWorkContext.mDrawer031.setDrawSize((int) itemWidth, (int) itemHeight);
                mWorkContext.mDrawer031.draw(canvas, (int) left, (int) top, 0);
            }
        }

        if (fileTex != null) {
            ok = tm.bind(fileTex);
        }

        // An unbound song texture skips every overlay and forces another frame through
        // animationRning.
        if (ok) {
            mWorkContext.mDrawer031.setTexture(fileTex);
            mWorkContext.mDrawer031.setDrawSize((int) itemWidth, (int) itemHeight);

            mWorkContext.mDrawer031.draw(canvas, (int) left, (int) top, 0);

            // In normal mode the current song on the same device gets an 18x18 indicator centered
            // in the time column at left + itemWidth - W + (W - 18) / 2; every other row gets its
            // time texture in that column.
            if (mScene.mGridSceneMode == 0) {
                if (MusicUtils.isPlaying() &&
                        media.getID() == MusicUtils.getCurrentAudioId() &&
                        mDev == MusicUtils.getDevId()) {
                    if (tm.bind(mWorkContext.mPlayingIndicator)) {
                        mWorkContext.mDrawer032.setTexture(mWorkContext.mPlayingIndicator);
                        mWorkContext.mDrawer032.setDrawSize(
                                18.0f,
                                18.0f);
                        mWorkContext.mDrawer032.draw(canvas, (int) (left + itemWidth
                                - Config.MUSICS_ITEM_TIME_WIDTH + (Config.MUSICS_ITEM_TIME_WIDTH -
                                18) / 2),
                                (int) (top + (itemHeight - 18.0f) * 0.5), 0);
                    }
                } else {
                    if (tm.bind(timeTex)) {
                        mWorkContext.mDrawer033.setTexture(timeTex);
                        mWorkContext.mDrawer033.setDrawSize(Config.MUSICS_ITEM_TIME_WIDTH, 53);
                        mWorkContext.mDrawer033.draw(canvas, (int) (left + itemWidth - Config.MUSICS_ITEM_TIME_WIDTH),
                                (int) top, 0);
                    }
                }
            } else if (mScene.mGridSceneMode == 1) {
                if (isInSelectedList(index)) {
                    if (tm.bindForce(mSeledTexture)) {
                        mWorkContext.mDrawer034.setTexture(mSeledTexture);
                        mWorkContext.mDrawer034.setDrawSize(
                                32.0f,
                                32.0f);
                        mWorkContext.mDrawer034.draw(canvas, (int) (left + itemWidth
                                - Config.MUSICS_ITEM_TIME_WIDTH + (Config.MUSICS_ITEM_TIME_WIDTH -
                                32) / 2),
                                (int) (top + (itemHeight - 32.0f) * 0.5), 0);
                    }
                } else {
                    if (tm.bindForce(mSelNormalTexture)) {
                        mWorkContext.mDrawer034.setTexture(mSelNormalTexture);
                        mWorkContext.mDrawer034.setDrawSize(
                                32.0f,
                                32.0f);
                        mWorkContext.mDrawer034.draw(canvas, (int) (left + itemWidth
                                - Config.MUSICS_ITEM_TIME_WIDTH + (Config.MUSICS_ITEM_TIME_WIDTH -
                                32) / 2),
                                (int) (top + (itemHeight - 32.0f) * 0.5), 0);
                    }
                }
            }
        } else {
            animationRning = true;
        }

        if (drawArgs.isTouchDowm || drawArgs.isFocused) {
            // The nine-patch is built once at the first touched row's size and reset by
            // changeSize.
            if (mPressedTexture == null) {
                Rect rect = new Rect(0, 0, (int) itemWidth, (int) itemHeight);
                mPressedTexture = new NinePatchTexture(
                        R.drawable.list_pressed_holo_light, rect);
            }
            if (tm.bind(mPressedTexture)) {
                mWorkContext.mDrawer031.setTexture(mPressedTexture);
                mWorkContext.mDrawer031.setDrawSize((int) itemWidth, (int) itemHeight);
                mWorkContext.mDrawer031.draw(canvas, (int) left, (int) top, 0);
            }
        }

        // The icon inset is 13 scaled units in portrait and 27 in landscape; the 44-pixel icon
        // sits (53 - 44) / 2 = 4.5 below a 53-high row's top.
        final int leftOffset = canvas.getSurfaceWidth() < canvas.getSurfaceHeight() ?
                (int) (13 * mWorkContext.mHorScale) :
                (int) (27 * mWorkContext.mHorScale);
        final int iconSize = 44;
        final float dstTop = (itemHeight - iconSize) / 2 + top;
        if (tm.bind(iconTex)) {
            // When an icon first binds it gets a fade animation; while that runs, the default icon
            // is drawn under it and the frame keeps redrawing.
            if (!iconTex.mAnimationStart) {
                iconTex.mAnimationStart = true;
                iconTex.mAnimation = new ItemAnimation(0, 0, 0, 0, 0, 0, 0, 0.2f, 1.0f);
            }
            if (iconTex.mAnimation != null && iconTex.mAnimation.isValid()) {
                if (tm.bind(mWorkContext.defaultIconTex)) {
                    mWorkContext.mDrawer035.setTexture(mWorkContext.defaultIconTex);
                    mWorkContext.mDrawer035.setDrawSize(iconSize, iconSize);
                    mWorkContext.mDrawer035.draw(canvas, leftOffset + left, dstTop, 0);
                }

                iconTex.mAnimation.computeOffset();
                iconTex.mAnimation.updateApply(canvas, System.currentTimeMillis());
                animationRning = true;
                // index 3 is the alpha component of the animation
                if (iconTex.mAnimation.getCurrentArgs(3) > alpha) {
                    canvas.setAlpha(alpha);
                }
            }

            if (tm.bind(iconTex)) {
                mWorkContext.mDrawer035.setTexture(iconTex);
                mWorkContext.mDrawer035.setDrawSize(iconSize, iconSize);
                mWorkContext.mDrawer035.draw(canvas, leftOffset + left, dstTop, 0);
            }
        } else {
            // Until the real icon binds, the default icon stands in and another frame is
            // requested.
            if (tm.bind(mWorkContext.defaultIconTex)) {
                mWorkContext.mDrawer035.setTexture(mWorkContext.defaultIconTex);
                mWorkContext.mDrawer035.setDrawSize(iconSize, iconSize);
                mWorkContext.mDrawer035.draw(canvas, leftOffset + left, dstTop, 0);
            }
            animationRning = true;
        }
        // Restores the alpha the canvas had on entry, or 1 if it was negative, for the next item.
        canvas.setAlpha(targetAlpha);
        drawArgs.gl.glPopMatrix();

        return animationRning;
    }

    @Override
    public boolean dragItem(int from, int to) {
        return false;
    }

    @Override
    public void onItemClick(int index, float x, float y) {
        if (mScene.mGridSceneMode == 0) {
            long ids[] = new long[mTotalCount];

            for (int i = 0; i < mTotalCount; ++i) {
                MediaItem media = mList.get(i);
                ids[i] = media.getID();
            }
            // Because && binds tighter than ||, the tab switches when nothing is playing, or when
            // the tapped song is not the current one and the devices match.
            if (!MusicUtils.isPlaying() ||
                    (mList.get(index).getID() != MusicUtils.getCurrentAudioId()) &&
                    mWorkContext.mMusicActionBar.mCurrentDevIndex == MusicUtils.getDevId()) {

                mWorkContext.mMusicActionBar.setCurrentTab(4);
            }
            MusicUtils.playAll(mWorkContext.mActivity, ids, index,
                    mWorkContext.mMusicActionBar.mCurrentDevIndex);

        } else if (mScene.mGridSceneMode == 1) {
            Add2SelectedList(index);
        }
    }

    @Override
    public void onLongItemClick(int index, float x, float y) {
        if (mScene.mGridSceneMode == 0) {
            // change action bar
            mScene.mGridSceneMode = 1;
            mSelectListItem.clear();
            mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    // update ui
                    mWorkContext.mActivity.invalidateOptionsMenu();
                }
            }, 0);

            Add2SelectedList(index);
        }
    }

    /**
     * Mode 2 fills the selection with every index from 0 to mTotalCount - 1; mode 3 empties it.
     */
    public void setSelectAll(int select) {
        mSelectMode = select;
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
     * A linear scan, run once per drawn row in selection mode.
     */
    private boolean isInSelectedList(int index) {
        int size = mSelectListItem.size();
        boolean isFound = false;

        for (int i = 0; i < size; i++) {
            int value = mSelectListItem.get(i);
            if (value == index) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    /**
     * Toggles an index: an existing entry is removed by its position in the list, otherwise the
     * index is appended, and the count passed on is the old size minus or plus one.
     */
    private void Add2SelectedList(int index) {
        int size = mSelectListItem.size();
        boolean isAdded = false;

        for (int i = 0; i < size; i++) {
            int value = mSelectListItem.get(i);
            if (value == index) {
                mSelectListItem.remove(i);
                isAdded = true;
                updateActionBarTitle(size - 1);
                break;
            }
        }
        if (!isAdded) {
            mSelectListItem.add(index);
            updateActionBarTitle(size + 1);
        }
    }

    private void updateActionBarTitle(final int selectedCount) {
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);
    }

    /**
     * selectedList holds indices into mList. All of them are resolved before anything is removed, so
     * they stay valid. A repeated index appears twice in the returned list.
     */
    public ArrayList<MediaItem> deleteSelectedMusic(ArrayList<Integer> selectedList) {
        ArrayList<MediaItem> selitems = new ArrayList<MediaItem>();

        // Every selected index is resolved and flagged before anything is removed, so later
        // indices still point to the right items.
        for (int i = 0; i < selectedList.size(); ++i) {
            int index = selectedList.get(i);
            MediaItem mediaItem = mList.get(index);
            selitems.add(mediaItem);

            String key = mediaItem.getPath().toString();
            mFileCache.remove(key);
            mTimeCache.remove(key);
            // The flag lets the next pass remove items by state instead of by index.
            mediaItem.setIsDeleted(true);
        }
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getIsDeleted()) {
                mList.remove(i);
                // Stepping back after a removal rechecks the slot the following element has
                // shifted into.
                i--;
            }
        }
        mTotalCount = mList.size();
        mScene.mGLContentView.initSections(mList);
        mScene.mGLContentView.mDataAddedView.initTimeSections(mList);
        // Empties the caller's list; the returned list holds the removed items in selection order.
        selectedList.clear();

        refreshData();

        return selitems;
    }
}
