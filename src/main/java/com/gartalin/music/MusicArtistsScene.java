/*
 * Runs the music player's artists screen: a grid of artists on the left and a grid of that
 * artist's songs on the right, both hosted in one OpenGL content view that is added to the root
 * view when the scene is created. The scene switches between a browsing mode and a selection mode
 * and rebuilds the action bar menu for each. In selection mode the menu buttons select or unselect
 * all songs, add the selection to a playlist, delete it, or open an options popup. Adapter and
 * view work is posted to the GL thread through postRunnable, and action bar and dialog work
 * through postUIThreadRunnable. Scroll position and the selected artist are saved to the shared
 * position map on pause, and the scroll is restored on layout.
 */
package com.gartalin.music;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.dialog.OptionsMenu;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

import java.util.ArrayList;

public class MusicArtistsScene extends FlingScene implements
        View.OnClickListener, OptionsMenu.IOnOptionMenuClickListener {
    /**
     * Static, so every instance of this scene shares it. It is saved under key 10 on pause and
     * reset to 0 on a media refresh, where it also picks which artist's songs the song adapter
     * loads.
     */
    public static int mArtistsSelectedIndex = 0;

    private WorkContext mWorkContext;

    private GLView mRootView;

    /**
     * Created in onCreate; almost every other method dereferences it, so they rely on onCreate
     * having run first.
     */
    public GLContentView mGLContentView;

    // 0 = grid mode, 1 = selection mode
    public int mGridSceneMode = 0;

    /**
     * Registered as the action bar's cluster menu callback, so a device switch there reloads this
     * scene's artists grid.
     */
    private ChangeDevRunner mChangeDevRunner;

    // 2 = all selected, 3 = all unselected
    private int mSelectMode = 0;

    /**
     * Kept in a field because the playlist list's click listener is built before the dialog exists
     * and later has to dismiss it or show it again.
     */
    AlertDialog mDialog;

    /**
     * Order matters here. initViews creates the grids and adapters, the view is added to the root,
     * and createSubViews attaches the grids. ChangeDevRunner is built only after initViews so it
     * receives an artists adapter that already exists. The progress bar is added through a
     * UI-thread post.
     */
    protected void onCreate(GLContext context, Bundle data, Bundle storedState) {
        mRootView = context.glRootView();
        mWorkContext = ((MusicMainActivity) mActivity).getWorkContext();
        mGLContentView = new GLContentView(mWorkContext, MusicArtistsScene.this);
        mGLContentView.initViews();
        mRootView.addView(mGLContentView);
        mGLContentView.createSubViews();
        mChangeDevRunner = new ChangeDevRunner(mWorkContext, MusicArtistsScene.this,
                mGLContentView.mArtistsAdapter);

        mWorkContext.mMusicActionBar.setClusterMenuCallback(mChangeDevRunner);
        initAnimations(mWorkContext);
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            public void run() {
                mWorkContext.mMusicActionBar.addProgressBar();
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        // Closes both adapters and puts the instance back in grid mode.
        mGLContentView.mArtistsAdapter.onClose();
        mGLContentView.mSongAdapter.onClose();
        mGridSceneMode = 0;
    }

    /**
     * Saves the artists grid scroll under key 8 and the selected artist index, as a float, under
     * key 10. With no hide animation the view is hidden at once; otherwise hiding waits for the
     * 250 ms animation to finish. When beDeleted is true, removal from the root view is posted to
     * the GL thread rather than done inline.
     */
    protected void onPause(final boolean beDeleted) {
        mWorkContext.mSavePosMap.put(8,
                mGLContentView.mArtistsGridView.getScrollY());
        mWorkContext.mSavePosMap.put(10,
                (float) mArtistsSelectedIndex);

        if (mHideOutAnimation == null) {
            mGLContentView.setVisibility(false);
            if (beDeleted) {
                mGLContentView.glContext().postRunnable(new Runnable() {

                    public void run() {
                        mRootView.removeView(mGLContentView);
                    }
                }, 0);
            }
        } else {
            mHideOutAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250);
            mGLContentView.startAnimation(mHideOutAnimation, new MusicAnimateView.AnimationCallBack() {
                public void animationFinished(final GLContext context) {
                    mGLContentView.setVisibility(false);
                    if (beDeleted) {
                        context.postRunnable(new Runnable() {

                            public void run() {
                                mRootView.removeView(mGLContentView);
                            }
                        }, 0);
                    }
                }

            });
        }
    }

    /**
     * The view is shown at once. The cluster menu and the sync manager's progress, keyed by the
     * current device index, are updated on the UI thread, and the sync manager is skipped when
     * null.
     */
    protected void onResume() {
        mGLContentView.setVisibility(true);
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            public void run() {
                mWorkContext.mMusicActionBar.showClusterMenu();

                if (mWorkContext.mMediaSyncManager != null)
                    mWorkContext.mMediaSyncManager
                            .setCurrentProgress(mWorkContext.mMusicActionBar.mCurrentDevIndex);

            }
        }, 0);

        if (mShowUpAnimation != null) {
            mShowUpAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250);
            mGLContentView.startAnimation(mShowUpAnimation, null);
        }
    }

    @Override
    protected int getTabIndex() {
        return 3;
    }

    @Override
    protected void dontDoInScreenAnimation() {
    }

    @Override
    protected boolean canFling() {
        // Blocks flinging to another scene while the content view is still animating.
        return !mGLContentView.isAnimating();
    }

    @Override
    protected boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = mActivity.getMenuInflater();
        // Mode 0 inflates the plain grid menu and shows the custom action bar view. Mode 1
        // inflates the selection menu, whose items use custom action views, so each button is
        // given this scene as its click listener and onClick dispatches on the button's id.
        if (0 == mGridSceneMode) {
            inflater.inflate(R.menu.grid_menu, menu);
            ActionBar actionBar = mActivity.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            mWorkContext.mMusicActionBar.setShowCustomView(true);
        } else {
            inflater.inflate(R.menu.main_menu_select, menu);

            FrameLayout selLayout = (FrameLayout) menu.findItem(R.id.action_select_all)
                    .getActionView();
            ImageButton v = selLayout.findViewById(R.id.menu_selectall);
            v.setOnClickListener(this);

            Context c = mWorkContext.mGlContext.uiContext();
            TextView textview = selLayout.findViewById(R.id.menu_sel_label);
            // The label names what the next tap will do. After select-all (mode 2) it offers
            // "unselect all"; in modes 0 and 3 it offers "select all".
            if (this.mSelectMode == 2) {
                textview.setText(c.getResources().getString(R.string.menu_unselect_all));
            } else {
                textview.setText(c.getResources().getString(R.string.menu_select_all));
            }

            ImageButton addBtn = menu.findItem(R.id.action_add_to)
                    .getActionView().findViewById(R.id.menu_add_to);
            addBtn.setOnClickListener(this);

            ImageButton delBtn = menu.findItem(R.id.action_delete)
                    .getActionView().findViewById(R.id.menu_delete);
            delBtn.setOnClickListener(this);

            ImageButton optBtn = menu.findItem(R.id.action_option)
                    .getActionView().findViewById(R.id.menu_options);
            optBtn.setOnClickListener(this);

            ActionBar actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mWorkContext.mActivity.getString(R.string.select_musics));
            // The custom view is hidden so the "select musics" title set above is visible.
            mWorkContext.mMusicActionBar.setShowCustomView(false);
        }

        return true;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the data and still returns false. Home is reported as handled only in
        // grid mode. Every other id goes to the superclass.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Passing false marks this as a non-eject refresh, so selection mode is not left.
                refreshMediaSet(false);
                break;

            case android.R.id.home:
                if (0 == this.mGridSceneMode)
                    ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.menu_options:
                Context context = mWorkContext.mGlContext.uiContext();
                OptionsMenu optionMenu = new OptionsMenu(context, 2);
                optionMenu.showPopuMenu(this);
                break;
            case R.id.menu_selectall:
                // Each tap flips the mode between 2 and 3, and the first tap from 0 goes to 2. For
                // example: 0 → 2 (all selected, label "unselect all") → 3 → 2. The adapter is
                // updated on the GL thread, and the menu is invalidated on the UI thread so
                // onCreateOptionsMenu rebuilds the label.
                synchronized (this) {
                    if (mSelectMode != 2) {
                        mSelectMode = 2;
                    } else {
                        mSelectMode = 3;
                    }

                    mWorkContext.mGlContext.postRunnable(new Runnable() {

                        public void run() {
                            // Reads mSelectMode when the runnable runs, not when it was posted.
                            mGLContentView.mSongAdapter.setSelectAll(mSelectMode);
                            mRootView.invalidate();
                        }
                    }, 0);

                    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

                        public void run() {
                            mActivity.invalidateOptionsMenu();
                        }
                    }, 0);

                }
                break;
            case R.id.menu_add_to: {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Parallel lists filled by makePlaylistArray for the current device. The names
                // feed the adapter, and the ids are looked up by list position further down.
                final ArrayList<String> playlistNameArrayItem = new ArrayList<String>();
                final ArrayList<Long> playlistIdArrayItem = new ArrayList<Long>();
                MusicUtils.makePlaylistArray(mActivity, playlistIdArrayItem,
                        playlistNameArrayItem, mWorkContext.mMusicActionBar.mCurrentDevIndex);
                builder.setTitle(R.string.add_to_playlist);
                builder.setIcon(R.drawable.add_group);

                View view = LayoutInflater.from(mActivity).inflate(R.layout.playlist_menu, null);
                ListView listView = view.findViewById(R.id.list);
                final PlaylistArrayAdapter adapter = new PlaylistArrayAdapter(mActivity,
                        playlistNameArrayItem);

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // The first entry creates a new playlist; the others map to existing playlists.
                        if (0 == position) {
                            MusicHelper.showCreatePlaylistDialog(mWorkContext,
                                    new MusicHelper.IOnDialogPositiveBtnDone() {
                                        public void onDialogPositiveBtnDone() {
                                            // Refills the same two list objects the adapter holds,
                                            // then shows the playlist dialog again. It was closed
                                            // by the dismiss call below, which runs in both
                                            // branches.
                                            MusicUtils.makePlaylistArray(mActivity,
                                                    playlistIdArrayItem, playlistNameArrayItem,
                                                    mWorkContext.mMusicActionBar.mCurrentDevIndex);
                                            adapter.notifyDataSetChanged();
                                            mDialog.show();
                                        }
                                    });

                        } else {
                            // Turns selected row indexes into media ids. Each entry of
                            // mSelectListItem is an index into mList, and that item's getID gives
                            // the id. For example, selected [4, 1] yields the ids of mList[4] and
                            // mList[1], in that order.
                            long[] list = new long[mGLContentView.mSongAdapter.mSelectListItem
                                    .size()];
                            for (int i = 0; i < mGLContentView.mSongAdapter.mSelectListItem.size(); i++)
                                list[i] = mGLContentView.mSongAdapter.mList
                                        .get(mGLContentView.mSongAdapter.mSelectListItem.get(i))
                                        .getID();

                            long playlistId = playlistIdArrayItem.get(position - 1);
                            MusicUtils.addToPlaylist(mActivity, list, playlistId,
                                    mWorkContext.mMusicActionBar.mCurrentDevIndex);
                            // Leaves selection mode once the songs are added.
                            onBackPressed(mWorkContext.mSceneManager);
                        }
                        mDialog.dismiss();
                    }
                });

                builder.setView(view);
                mDialog = builder.create();
                // The default display's metrics decide the dialog size below.
                DisplayMetrics dm = new DisplayMetrics();

                mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

                // The default size is 600x400. Screens at most 680 px wide get width minus 280.
                // Their height becomes screen height minus 80 when under 400, or 500 when over
                // 600; heights from 400 to 600 keep 400. For example, a 640x360 screen gives a
                // 360x280 dialog, and a 680x800 screen gives 400x500.
                int width = 600;
                int height = 400;
                if (dm.widthPixels <= 680) {
                    width = dm.widthPixels - 280;
                    if (dm.heightPixels < 400)
                        height = dm.heightPixels - 80;
                    else if (dm.heightPixels > 600)
                        height = 500;
                }

                // The layout is set after create() so that getWindow() is used on the built
                // dialog.
                mDialog.getWindow().setLayout(width, height);
                mDialog.show();
                break;
            }
            case R.id.menu_delete: {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.menu_delete);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.dialog_del_msg);
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Shows the progress dialog on the UI thread while the deletion is queued.
                        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

                            public void run() {
                                mWorkContext.mProgressDialog.startAction(R.string.delete_musics, 0);
                            }
                        }, 0);

                        // Takes a snapshot of the selected indexes, so later changes to
                        // mSelectListItem do not change what the request deletes. One such change
                        // is the unselect-all that onBackPressed below posts.
                        final ArrayList<Integer> deletedItems = new ArrayList<Integer>();
                        for (int i = 0; i < mGLContentView.mSongAdapter.mSelectListItem.size(); i++)
                            deletedItems.add(mGLContentView.mSongAdapter.mSelectListItem.get(i));

                        MusicHelper.MusicMediaItemDeleteReq req = new MusicHelper.MusicMediaItemDeleteReq();
                        // Runs when the delete worker executes the request. The adapter removal is
                        // bracketed by lockRenderThread and unlockRenderThread so it does not
                        // overlap rendering. Then both adapters reload, and the progress dialog is
                        // dismissed on the UI thread.
                        req.setCallMediaItemExcute(new MusicHelper.IOnMediaItemDeleteExcuteListener() {

                            public void onMediaItemDeleteExcute() {
                                mWorkContext.mGlContext.lockRenderThread();
                                mGLContentView.mSongAdapter.deleteSelectedItems(deletedItems);
                                mWorkContext.mGlContext.unlockRenderThread();
                                mGLContentView.mSongAdapter.refreshData();
                                mGLContentView.mArtistsAdapter.refreshData();
                                mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

                                    public void run() {
                                        mWorkContext.mProgressDialog.dismissDialog();
                                    }

                                }, 0);
                            }

                        });

                        // The request is queued, and the scene leaves selection mode at once
                        // without waiting for the deletion.
                        mWorkContext.mDeleteWorkTread.addReq(req);
                        onBackPressed(mWorkContext.mSceneManager);
                    }
                });

                builder.setNegativeButton(R.string.btn_cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;

            }
            default:
                break;
        }
    }

    /**
     * In selection mode, back only returns to grid mode. It resets both modes, rebuilds the menu,
     * shows the cluster menu again, and clears the song selection on the GL thread with
     * setSelectAll(3). In grid mode it defers to the superclass.
     */
    protected void onBackPressed(SceneManager manager) {
        if (1 == mGridSceneMode) {
            mGridSceneMode = 0;
            mSelectMode = 0;
            mActivity.invalidateOptionsMenu();
            mWorkContext.mMusicActionBar.showClusterMenu();
            mWorkContext.mGlContext.postRunnable(new Runnable() {

                public void run() {
                    mGLContentView.mSongAdapter.setSelectAll(3);
                }
            }, 0);
        } else {
            super.onBackPressed(manager);
        }

    }

    @Override
    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        }
    }

    /**
     * Receives device switches from the action bar's cluster menu and applies them on the GL
     * thread.
     */
    private final class ChangeDevRunner implements MusicActionBar.ClusterRunner {

        private WorkContext mWorkContext;

        private GLContext mGlContext;

        private ArtistsGridAdapter mArtistsGridAdapter;

        private MusicArtistsScene mScene;

        public ChangeDevRunner(WorkContext workContext, MusicArtistsScene scene,
                ArtistsGridAdapter musicAdapter) {
            mWorkContext = workContext;
            mGlContext = mWorkContext.mGlContext;
            mArtistsGridAdapter = musicAdapter;
            mScene = scene;
        }

        /**
         * Switches the artists adapter to the chosen device and resets the scroll of both grids,
         * all inside a single GL-thread post.
         */
        public void changedDevices(final int devIndex) {
            mGlContext.postRunnable(new Runnable() {

                public void run() {
                    mArtistsGridAdapter.changeMediaSet(devIndex);
                    mGLContentView.mArtistsGridView.resetScroll();
                    mGLContentView.mSongGridView.resetScroll();
                }
            }, 0);
        }

    };

    /**
     * Full-size animated view with the artists grid on the left, the songs grid to its right, and
     * a one-pixel divider between them. initViews creates the grids and adapters and
     * createSubViews attaches them; onLayout returns early while either grid is still null.
     */
    static class GLContentView extends MusicAnimateView {
        public GLGridView mArtistsGridView;

        public GLGridView mSongGridView;

        private Scene mScene;

        public ArtistsGridAdapter mArtistsAdapter;

        public ArtistsSongGridAdapter mSongAdapter;

        private WorkContext mWorkContext;

        public GLContentView(WorkContext workContext, Scene scene) {
            super(workContext.mGlContext, 7);
            mWorkContext = workContext;
            mScene = scene;
        }

        public void initViews() {
            GLContext context = glContext();
            mArtistsGridView = new GLGridView(context);
            mArtistsAdapter = new ArtistsGridAdapter(mWorkContext, mScene);
            // Only the song grid gets scrollbar drawables; the artists grid's scrollbar is hidden.
            mArtistsGridView.setVisibilityOfScrollBar(false);
            mArtistsGridView.setScrollMode(1);
            mArtistsGridView.setHorizontalSpace(0);
            mArtistsGridView.setVerticalSpace(0);
            mArtistsGridView.setGridAdapter(mArtistsAdapter);
            mArtistsGridView.setOnItemClickListener(mArtistsAdapter);

            mSongGridView = new GLGridView(context);
            mSongAdapter = new ArtistsSongGridAdapter(mWorkContext, mScene);
            mSongGridView.setScrollMode(1);
            mSongGridView.setHorizontalSpace(0);
            mSongGridView.setVerticalSpace(0);
            mSongGridView.setHorizontalScrollBarRes(R.drawable.track_h, R.drawable.thumb_h);
            mSongGridView.setVerticalScrollBarRes(R.drawable.track_v, R.drawable.thumb_v);

            mSongGridView.setGridAdapter(mSongAdapter);
            // The song adapter handles both taps and long presses on the song grid.
            mSongGridView.setOnItemClickListener(mSongAdapter);
            mSongGridView.setItemLongClickListener(mSongAdapter);
        }

        public void createSubViews() {
            addView(mArtistsGridView);
            addView(mSongGridView);
        }

        /**
         * Divider texture, created on the first render and reused after that.
         */
        NinePatchTexture line;

        protected void onGetLayoutParam(LayoutParam lp) {
            lp.setFullSize();
        }

        /**
         * Static, so it holds the last surface width seen by any instance's layout. When the size
         * changes to a different non-zero width, the three texture caches and the artists
         * adapter's background textures are dropped so they are rebuilt for the new width.
         */
        static int mOldWidth = 0;

        @Override
        protected void onLayout(boolean changeSize) {
            int width = glContext().glCanvas().getSurfaceWidth();
            int height = glContext().glCanvas().getSurfaceHeight();
            if (changeSize && width != 0) {
                if (mOldWidth != width) {
                    mWorkContext.mArtistSongTextureCache.clear();
                    mWorkContext.mArtistsTextureCache.clear();
                    mWorkContext.mArtistSeledTextureCache.clear();
                    mArtistsAdapter.playlistItemEvenBG = null;
                    mArtistsAdapter.playlistItemOddBG = null;
                }
            }
            mOldWidth = width;
            if (null == mArtistsGridView || null == mSongGridView) {
                return;
            }

            // Landscape scales against an 800 px reference, with items 300 and 500 wide; portrait
            // scales against 480, with items 197 and 283. For example, 1280x720 gives scale 1.6,
            // artists width 480 and songs width 800. 720x1280 gives scale 1.5, artists 295 (295.5
            // truncated) and songs 424.
            if (width > height) {
                mWorkContext.mHorScale = width / 800.0F;
                // Config widths are static, so any other code that reads them sees the values from
                // the latest layout.
                Config.PLAYLIST_SONGS_ITEM_WIDTH = (int) ((500.0F)
                        * mWorkContext.mHorScale);
                Config.PLAYLIST_ITEM_WIDTH = (int) ((300.0F)
                        * mWorkContext.mHorScale);
                // The artists grid starts below the action bar and is 7 px wider than its item
                // width. The song grid starts at y 0 with full height but is padded at the top by
                // the action bar height.
                mArtistsGridView.layoutWH(0, mWorkContext.mMusicActionBar.getHeight(),
                        Config.PLAYLIST_ITEM_WIDTH + 7, height
                                - mWorkContext.mMusicActionBar.getHeight());
                mArtistsGridView.setPadding(0, 0, 0, 0);
                mSongGridView.layoutWH(Config.PLAYLIST_ITEM_WIDTH, 0,
                        Config.PLAYLIST_SONGS_ITEM_WIDTH, height);
                mSongGridView.setPadding(0, mWorkContext.mMusicActionBar.getHeight(), 0, 0);

            } else {
                mWorkContext.mHorScale = width / 480.0F;
                Config.PLAYLIST_SONGS_ITEM_WIDTH = (int) ((283.0F)
                        * mWorkContext.mHorScale);
                Config.PLAYLIST_ITEM_WIDTH = (int) ((197.0F)
                        * mWorkContext.mHorScale);
                mArtistsGridView.layoutWH(0, mWorkContext.mMusicActionBar.getHeight(),
                        Config.PLAYLIST_ITEM_WIDTH + 7, height
                                - mWorkContext.mMusicActionBar.getHeight());
                mArtistsGridView.setPadding(0, 0, 0, 0);

                mSongGridView.layoutWH(Config.PLAYLIST_ITEM_WIDTH, 0,
                        Config.PLAYLIST_SONGS_ITEM_WIDTH, height);
                mSongGridView.setPadding(0, mWorkContext.mMusicActionBar.getHeight(), 0, 0);
            }
            // Restore the saved scroll position of the artists list
            if (mWorkContext.mSavePosMap.containsKey(8))
                mArtistsGridView.setScrollY(mWorkContext.mSavePosMap
                        .get(8).floatValue());
        }

        @Override
        protected void onRender(GLCanvas canvas, int left, int top) {
            // Draws a 1 px divider at x = PLAYLIST_ITEM_WIDTH, from the bottom of the action bar
            // to the bottom of the view. The texture's rectangle uses the item width at the time
            // of the first render.
            TextureManager tm = canvas.getTextureManager();
            int pos = Config.PLAYLIST_ITEM_WIDTH;
            if (null == line) {
                line = new NinePatchTexture(R.drawable.edge, new Rect(pos, 0, pos + 1, pos));
                tm.uploadTexture(line);
            }
            // The divider is drawn only when the texture binds successfully.
            if (tm.bind(line)) {
                mWorkContext.mDrawer034.setTexture(line);
                mWorkContext.mDrawer034.setDrawSize(1.0F, getHeight()
                        - mWorkContext.mMusicActionBar.getHeight());
                mWorkContext.mDrawer034.draw(canvas, left + pos, top
                        + mWorkContext.mMusicActionBar.getHeight(), 0);
            }
        }

    }

    @Override
    public void refreshMediaSet(boolean IsStorageEject) {
        // On a storage eject during selection mode, returns to grid mode first.
        if (IsStorageEject && 1 == mGridSceneMode)
            onBackPressed(mWorkContext.mSceneManager);

        // Resets to the first artist, clears the texture and artist-song caches, and nulls the
        // album, artist and playlist grid media set caches. It then reloads the artists and the
        // songs of artist 0.
        mGLContentView.mArtistsGridView.resetScroll();
        mArtistsSelectedIndex = 0;
        mWorkContext.mArtistSeledTextureCache.clear();
        mWorkContext.mArtistsTextureCache.clear();
        mWorkContext.mArtistSongTextureCache.clear();
        mWorkContext.mMediaItemArtistsSongsCache.clear();
        mWorkContext.mAlbumGridMediaSetCache = null;
        mWorkContext.mArtistGridMediaSetCache = null;
        mWorkContext.mPlaylistGridMediaSetCache = null;
        mGLContentView.mArtistsAdapter.loadMediaItem();
        mGLContentView.mSongAdapter.loadMediaItem(mArtistsSelectedIndex);

    }

    @Override
    public void onOptionMenuClick(int position, int typeflag) {
        // Typeflag 2 matches the OptionsMenu created with 2 in onClick. Position 0 sends the
        // selected songs, passing the selection indexes together with the list they index; other
        // positions do nothing.
        switch (typeflag) {
            case 2:
                switch (position) {
                    case 0:
                        MusicHelper.sendSelectFiles(mWorkContext,
                                mGLContentView.mSongAdapter.mSelectListItem,
                                mGLContentView.mSongAdapter.mList);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

}
