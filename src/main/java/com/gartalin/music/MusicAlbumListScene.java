/*
 * Shows the music library as an OpenGL album grid and switches to a song view with an animated
 * cover when an album is opened. Both content views are children of the GL root view created in
 * onCreate, and mCurrentView names the one that resume and pause animate. Two state fields drive
 * the scene: mGridSceneMode picks which adapter's selection the add-to-playlist, delete and send
 * actions read, and mGridClickMode picks which options menu is inflated. onBackPressed unwinds
 * these one level per call. Work is split across threads: adapter and layout changes are posted to
 * the GL thread, and action-bar and dialog changes go to the UI thread. The animation classes
 * implement MusicAnimationInterface, whose updateApply may push a GL matrix that restoreGLCanvas
 * pops.
 */
package com.gartalin.music;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.music.dialog.OptionsMenu;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.Utils;

import java.util.ArrayList;

/**
 * Scene for tab index 2. It listens for clicks on the custom action-bar buttons of selection mode
 * and for picks in the options popup it opens.
 */
public class MusicAlbumListScene extends FlingScene implements View.OnClickListener,
        OptionsMenu.IOnOptionMenuClickListener {
    /**
     * Registered as the action bar's cluster-menu callback, so choosing another device resets this
     * scene to the album grid and reloads it.
     */
    private ChangeDevRunner mChangeDevRunner;
    public WorkContext mWorkContext;
    private MusicAnimateView mCurrentView;
    private GLView mRootView;
    public GLAlbumContentView mGLAlbumContentView;
    public GLSongContentView mGLSongContentView;
    /**
     * Selection-all state: 2 means everything is selected and the menu label offers "unselect
     * all", 3 means cleared. Both are passed to setSelectAll. Leaving selection mode puts it back
     * to 0.
     */
    public int mSelectMode = 0;
    /**
     * 0 while the album grid is the active view. A nonzero value means the song view is open, and
     * selection-based actions then read mSongGridAdapter instead of mAlbumListGridAdapter.
     */
    public int mGridSceneMode = 0;
    /**
     * 0 for browsing and 1 for multi-select. It chooses between grid_menu and main_menu_select in
     * onCreateOptionsMenu.
     */
    public int mGridClickMode = 0;
    /**
     * Kept as a field so the playlist list's click listener, built before the dialog exists, can
     * dismiss it and show it again after a playlist is created.
     */
    private AlertDialog mDialog;
    /**
     * Static, so it is shared by every instance of the scene. Returning to the grid or changing
     * device sets it to -1, and a plain refresh sets it to 0.
     */
    public static int mAlbumListSelectedIndex = 0;

    @Override
    protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
        // Each content view is added to the root before createSubViews attaches its own children.
        // The song view starts hidden, with the album view as the current view.
        mRootView = glContext.glRootView();
        mWorkContext = ((MusicMainActivity) mActivity).getWorkContext();
        mGLAlbumContentView = new GLAlbumContentView(glContext, mWorkContext, this);
        mRootView.addView(mGLAlbumContentView);
        mGLAlbumContentView.createSubViews();
        mGLSongContentView = new GLSongContentView(glContext, mWorkContext, this);
        mRootView.addView(mGLSongContentView);
        mGLSongContentView.createSubViews();
        mCurrentView = mGLAlbumContentView;

        mGLSongContentView.setVisibility(false);
        initAnimations(mWorkContext);

        // The runner gets the album adapter now because changedDevices later reloads that adapter
        // on the GL thread.
        mChangeDevRunner = new ChangeDevRunner(mWorkContext, this, mGLAlbumContentView.mAlbumListGridAdapter);
        mWorkContext.mMusicActionBar.setClusterMenuCallback(mChangeDevRunner);

        // The progress bar belongs to the Android action bar, so it is added on the UI thread
        // rather than from the GL-side onCreate.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                mWorkContext.mMusicActionBar.addProgressBar();
            }

        }, 0);
    }

    @Override
    protected boolean onCreateOptionsMenu(Menu menu) {
        // In browse mode the plain grid menu is used with the custom action-bar view. In selection
        // mode each action is a FrameLayout action view whose ImageButton reports to onClick
        // rather than to onOptionsItemSelected.
        MenuInflater inflater = mActivity.getMenuInflater();
        if (mGridClickMode == 0) {
            inflater.inflate(R.menu.grid_menu, menu);
            ActionBar actionBar = mActivity.getActionBar();
            // The second call wins, so browse mode ends with home-as-up disabled.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            mWorkContext.mMusicActionBar.setShowCustomView(true);
        } else {
            // Selection mode hides the custom view and shows a titled bar with an up arrow, which
            // onOptionsItemSelected leaves unconsumed.
            inflater.inflate(R.menu.main_menu_select, menu);
            MenuItem item = menu.findItem(R.id.action_select_all);
            FrameLayout v = (FrameLayout) item.getActionView();
            ImageButton SelBtn = v.findViewById(R.id.menu_selectall);
            SelBtn.setOnClickListener(this);

            Context c = mWorkContext.mGlContext.uiContext();
            TextView textview = v.findViewById(R.id.menu_sel_label);
            // The label shows the action the next press performs: with mSelectMode 2 every item is
            // selected, so the button offers to unselect.
            if (mSelectMode == 2)
                textview.setText(c.getResources().getString(R.string.menu_unselect_all));
            else
                textview.setText(c.getResources().getString(R.string.menu_select_all));

            item = menu.findItem(R.id.action_add_to);
            v = (FrameLayout) item.getActionView();
            ImageButton AddBtn = v.findViewById(R.id.menu_add_to);
            AddBtn.setOnClickListener(this);

            item = menu.findItem(R.id.action_delete);
            v = (FrameLayout) item.getActionView();
            ImageButton DelBtn = v.findViewById(R.id.menu_delete);
            DelBtn.setOnClickListener(this);

            item = menu.findItem(R.id.action_option);
            v = (FrameLayout) item.getActionView();
            ImageButton optBtn = v.findViewById(R.id.menu_options);
            optBtn.setOnClickListener(this);

            ActionBar actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mWorkContext.mActivity.getString(R.string.select_musics));
            mWorkContext.mMusicActionBar.setShowCustomView(false);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The builder is created for every id, but only the add-to and delete cases use it.
        int id = v.getId();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        switch (id) {
            case R.id.menu_add_to: {
                // Row 0 of the list opens the create-playlist dialog, and row n maps to
                // playlistIdArrayItem entry n - 1. The name list therefore carries one leading
                // entry that the id list lacks.
                final ArrayList<String> playlistNameArrayItem = new ArrayList<String>();
                final ArrayList<Long> playlistIdArrayItem = new ArrayList<Long>();
                // Fills both lists with the playlists of the device currently chosen in the action
                // bar.
                MusicUtils.makePlaylistArray(mActivity, playlistIdArrayItem, playlistNameArrayItem,
                        mWorkContext.mMusicActionBar.mCurrentDevIndex);
                builder.setTitle(R.string.add_to_playlist);
                builder.setIcon(R.drawable.add_group);
                View view = LayoutInflater.from(mActivity).inflate(R.layout.playlist_menu, null);
                ListView listView = view.findViewById(R.id.list);
                final PlaylistArrayAdapter adapter = new PlaylistArrayAdapter(mActivity, playlistNameArrayItem);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @SuppressWarnings({
                            "rawtypes", "unchecked"
                    })
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        if (position == 0) {
                            MusicHelper.showCreatePlaylistDialog(mWorkContext, new MusicHelper.IOnDialogPositiveBtnDone() {

                                @Override
                                public void onDialogPositiveBtnDone() {
                                    MusicUtils.makePlaylistArray(mActivity,
                                            playlistIdArrayItem,
                                            playlistNameArrayItem,
                                            mWorkContext.mMusicActionBar.mCurrentDevIndex);
                                    adapter.notifyDataSetChanged();
                                    mDialog.show();
                                }

                            });
                        } else {
                            ArrayList<MediaItem> itemlist;
                            long[] list;
                            // In the song view, each selected index is a position in the adapter's
                            // mList, mapped directly to that track's id.
                            if (mGridSceneMode != 0) {
                                ArrayList<Integer> selectIndex;
                                selectIndex = mGLSongContentView.mSongGridAdapter.mSelectListItem;
                                list = new long[selectIndex.size()];
                                for (int i = 0; i < selectIndex.size(); i++) {
                                    list[i] = mGLSongContentView.mSongGridAdapter.mList.get(selectIndex.get(i)).getID();
                                }
                            } else {
                                MediaSet mediaset;
                                ArrayList<Integer> selectIndex;
                                // In the album grid, each selected index is an album (a sub media
                                // set), so all its tracks are fetched with getMediaItem(0, count).
                                // For example, selecting albums of 2 and 5 songs yields 7 ids.
                                selectIndex = mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem;
                                mediaset = mGLAlbumContentView.mAlbumListGridAdapter.mMediaSet;
                                ArrayList<Integer> selectedID = new ArrayList<Integer>();
                                for (int i = 0; i < selectIndex.size(); i++) {
                                    int count = mediaset.getSubMediaSet(selectIndex.get(i)).getMediaItemCount();
                                    itemlist = mediaset.getSubMediaSet(selectIndex.get(i)).getMediaItem(0, count);
                                    for (int j = 0; j < itemlist.size(); j++) {
                                        selectedID.add(itemlist.get(j).getID());
                                    }
                                }
                                // Copies the boxed ids into the primitive array that addToPlaylist
                                // takes.
                                list = new long[selectedID.size()];
                                for (int i = 0; i < selectedID.size(); i++) {
                                    list[i] = selectedID.get(i);
                                }
                            }
                            // After adding, onBackPressed runs while mGridClickMode is 1, so it
                            // leaves selection mode instead of leaving the scene.
                            long id_playlist = playlistIdArrayItem.get(position - 1);
                            MusicUtils.addToPlaylist(mActivity, list, id_playlist,
                                    mWorkContext.mMusicActionBar.mCurrentDevIndex);
                            onBackPressed(mWorkContext.mSceneManager);
                        }
                        mDialog.dismiss();
                    }

                });
                builder.setView(view);
                mDialog = builder.create();

                // Sizes the dialog from the screen: 600 by 400 by default. Screens at most 680 px
                // wide get a width 280 less than theirs, and a height of screen minus 80 when
                // shorter than 400, or 500 when taller than 600. For example, 480 by 800 gives 200
                // by 500.
                DisplayMetrics dm = new DisplayMetrics();
                mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int w = 600;
                int h = 400;
                if (dm.widthPixels <= 680) {
                    w = dm.widthPixels - 280;
                    if (dm.heightPixels < 400)
                        h = dm.heightPixels - 80;
                    else if (dm.heightPixels > 600)
                        h = 500;
                }
                mDialog.getWindow().setLayout(w, h);
                mDialog.show();
                break;
            }
            case R.id.menu_delete: {
                // Ask for confirmation before deleting the selected music.
                builder.setTitle(R.string.menu_delete);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.dialog_del_msg);
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The progress dialog is an Android view, so it is started on the UI
                        // thread.
                        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

                            @Override
                            public void run() {
                                mWorkContext.mProgressDialog.startAction(R.string.delete_musics, 0);
                            }

                        }, 0);

                        // The indices are copied into a list owned by the request, so it does not
                        // share the adapter's live selection list, which onBackPressed below goes
                        // on to reset through setSelectAll(3).
                        final ArrayList<Integer> selectIndex = new ArrayList<Integer>();

                        if (mGridSceneMode != 0) {
                            for (int i = 0; i < mGLSongContentView.mSongGridAdapter.mSelectListItem.size(); i++) {
                                selectIndex.add(mGLSongContentView.mSongGridAdapter.mSelectListItem.get(i));
                            }
                        } else {
                            for (int i = 0; i < mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.size(); i++) {
                                selectIndex.add(mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.get(i));
                            }
                        }

                        MusicHelper.MusicMediaItemDeleteReq req = new MusicHelper.MusicMediaItemDeleteReq();
                        // Runs later, when mDeleteWorkTread processes the request.
                        req.setCallMediaItemExcute(new MusicHelper.IOnMediaItemDeleteExcuteListener() {

                            @Override
                            public void onMediaItemDeleteExcute() {
                                // The render thread is locked while the adapter drops the selected
                                // items, so the GL thread does not draw a half-updated list.
                                mWorkContext.mGlContext.lockRenderThread();
                                try {
                                    ArrayList<MediaItem> tracksList;
                                    if (mGridSceneMode != 0) {
                                        tracksList = mGLSongContentView.mSongGridAdapter.deleteSelectedMusic(selectIndex);
                                    } else
                                        tracksList = mGLAlbumContentView.mAlbumListGridAdapter
                                                .deleteSelectedMusic(selectIndex);
                                    // Deletes the tracks on the current device, then removes the
                                    // same items from the data manager.
                                    MusicUtils.deleteTracks(mWorkContext.mActivity, tracksList,
                                            mWorkContext.mMusicActionBar.mCurrentDevIndex,
                                            mWorkContext.mActivity.mHandler);
                                    mWorkContext.mDataManager.deleteMediaItems(tracksList);
                                } finally {
                                    // The finally block unlocks, refreshes the adapter and
                                    // dismisses the progress dialog even if a delete throws, so
                                    // the render thread is never left locked.
                                    mWorkContext.mGlContext.unlockRenderThread();
                                    if (mGridSceneMode != 0) {
                                        mGLSongContentView.mSongGridAdapter.refreshData();
                                    } else {
                                        mGLAlbumContentView.mAlbumListGridAdapter.refreshData();
                                    }
                                    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWorkContext.mProgressDialog.dismissDialog();
                                        }
                                    }, 0);

                                }
                            }
                        });

                        // Only queues the request. Selection mode ends at once, without waiting
                        // for the delete to finish.
                        mWorkContext.mDeleteWorkTread.addReq(req);
                        onBackPressed(mWorkContext.mSceneManager);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }
            case R.id.menu_options: {

                Context context = mWorkContext.mGlContext.uiContext();
                // Type 2 comes back through onOptionMenuClick, which handles only that type.
                OptionsMenu optionMenu = new OptionsMenu(context, 2);
                optionMenu.showPopuMenu(this);
                break;
            }
            case R.id.menu_selectall: {
                // Toggles between 2 and 3, so from 0 the first press selects all. For example, 0
                // goes to 2, then 3, then 2.
                synchronized (this) {
                    if (mSelectMode != 2)
                        mSelectMode = 2;
                    else
                        mSelectMode = 3;
                    // The adapter is updated on the GL thread and the menu is rebuilt on the UI
                    // thread, so the select-all label follows the new mode.
                    mWorkContext.mGlContext.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mGridSceneMode != 0) {
                                mGLSongContentView.mSongGridAdapter.setSelectAll(mSelectMode);
                            } else
                                mGLAlbumContentView.mAlbumListGridAdapter.setSelectAll(mSelectMode);
                            mRootView.invalidate();
                        }
                    }, 0);
                    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

                        @Override
                        public void run() {
                            mActivity.invalidateOptionsMenu();
                        }

                    }, 0);
                }
                break;
            }

        }
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed only in browse mode. In selection mode, and for refresh, the method
        // returns false.
        boolean ret = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                if (mGridClickMode == 0)
                    ret = true;
                break;
            case R.id.action_refresh: {
                // false means a normal refresh, not a storage eject.
                refreshMediaSet(false);
                break;
            }

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    protected void onDestroy() {
        // Closes both adapters and clears the per-album song and texture caches. onResume sets
        // dispatch mode 2 and this sets 1.
        mGLAlbumContentView.onClose();
        mGLSongContentView.onClose();
        mWorkContext.mMediaItemAlbumSongsCache.clear();
        mWorkContext.mAlbumSongTextureCache.clear();
        mWorkContext.mWorkThread.setDispatchMode(1);
    }

    protected void onResume() {
        mWorkContext.mWorkThread.setDispatchMode(2);
        // The cluster menu and sync progress belong to the Android action bar, so they are updated
        // on the UI thread for the current device index.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                mWorkContext.mMusicActionBar.showClusterMenu();
                if (mWorkContext.mMediaSyncManager != null) {
                    mWorkContext.mMediaSyncManager.setCurrentProgress(mWorkContext.mMusicActionBar.mCurrentDevIndex);
                }
            }

        }, 0);

        // Shows whichever content view is current and restarts the show-up animation, 250 ms, if
        // one was set up.
        getCurrentView().setVisibility(true);
        if (mShowUpAnimation != null) {
            mShowUpAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250);
            getCurrentView().startAnimation(mShowUpAnimation, new MusicAnimateView.AnimationCallBack() {
                @Override
                public void animationFinished(GLContext glContext) {

                }
            });
        }
    }

    protected void onPause(final boolean goingToBeDeleted) {
        // Pending work requests are dropped, and the album grid's scroll is saved under key 4,
        // which GLAlbumContentView.onLayout restores.
        mWorkContext.mWorkThread.cancelReqsList();
        mWorkContext.mSavePosMap.put(4, mGLAlbumContentView.mAlbumListGridView
                .getScrollY());
        // With no hide animation the view is hidden at once. With one, hiding waits for the 250 ms
        // animation. In both cases, when the scene is about to be deleted, the two content views
        // are removed from the root on the GL thread.
        if (mHideOutAnimation == null) {
            getCurrentView().setVisibility(false);
            if (goingToBeDeleted) {
                getCurrentView().glContext().postRunnable(new Runnable() {
                    public void run() {
                        mRootView.removeView(mGLAlbumContentView);
                        mRootView.removeView(mGLSongContentView);
                    }
                }, 0);
            }
            return;
        }
        mHideOutAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250);
        getCurrentView().startAnimation(mHideOutAnimation, new MusicAnimateView.AnimationCallBack() {
            public void animationFinished(GLContext glContext) {
                Log.v("MusicALbumListScene", "animation finished set " + this + "false");
                getCurrentView().setVisibility(false);
                if (goingToBeDeleted) {
                    glContext.postRunnable(new Runnable() {
                        public void run() {
                            mRootView.removeView(mGLAlbumContentView);
                            mRootView.removeView(mGLSongContentView);
                        }
                    }, 0);
                }
            }
        });
    }

    @Override
    protected int getTabIndex() {
        return 2;
    }

    @Override
    protected void dontDoInScreenAnimation() {
    }

    @Override
    protected boolean canFling() {
        // Flinging to another tab is blocked while either content view is animating.
        return !mGLAlbumContentView.isAnimating() && !mGLSongContentView.isAnimating();
    }

    @Override
    protected void onBackPressed(SceneManager manager) {
        // A running animation is stopped first and forces a redraw at the end, whatever state
        // change follows.
        boolean needInvalidate = false;

        if (mGLAlbumContentView.isAnimating()) {
            mGLAlbumContentView.stopAnimation();
            needInvalidate = true;
        }
        if (mGLSongContentView.isAnimating()) {
            mGLSongContentView.stopAnimation();
            needInvalidate = true;
        }

        // Pops one level per call. Album selection mode goes back to album browsing, an open song
        // view goes back to the grid, and song selection mode goes back to song browsing. Only
        // album browsing falls through to the base scene's back handling.
        if (mGridSceneMode == 0 && mGridClickMode == 1) {
            mGridClickMode = 0;
            mSelectMode = 0;
            mActivity.invalidateOptionsMenu();
            mWorkContext.mMusicActionBar.showClusterMenu();
            mWorkContext.mGlContext.postRunnable(new Runnable() {

                @Override
                public void run() {
                    mGLAlbumContentView.mAlbumListGridAdapter.setSelectAll(3);
                }

            }, 0);
        } else if (mGridSceneMode == 1 && mGridClickMode == 0) {
            // Closing the song view puts the album grid's click listener back on its adapter.
            // LEFT_RIGHT mode lets touches reach the grid and draws it without the tilt transform.
            mGridSceneMode = 0;
            mAlbumListSelectedIndex = -1;
            mGLSongContentView.setVisibility(false);
            mGLAlbumContentView.mAlbumListGridView.setOnItemClickListener(mGLAlbumContentView.mAlbumListGridAdapter);
            mGLAlbumContentView.mAlbumListGridAdapter.mDontDrawIndex = -1;
            mGLAlbumContentView.setAlbumContentMode(GLAlbumContentView.LEFT_RIGHT);
            mGLAlbumContentView.mCoverAnimateView.setVisibility(false);
            setCurrentView(mGLAlbumContentView);
            mGridSceneMode = 0;
        } else if (mGridSceneMode == 1 && mGridClickMode == 1) {
            // Clears the song selection on the GL thread with setSelectAll(3), as the album case
            // does for its adapter.
            mGridClickMode = 0;
            mSelectMode = 0;
            mActivity.invalidateOptionsMenu();
            mWorkContext.mMusicActionBar.showClusterMenu();
            mWorkContext.mGlContext.postRunnable(new Runnable() {

                @Override
                public void run() {
                    mGLSongContentView.mSongGridAdapter.setSelectAll(3);
                }

            }, 0);
        }
        else {
            super.onBackPressed(manager);
        }
        if (needInvalidate) {
            // mDontDrawIndex is reset to -1, the same value used when the song view closes.
            mGLAlbumContentView.mAlbumListGridAdapter.mDontDrawIndex = -1;
            getCurrentView().invalidate();
        }
    }

    @Override
    public void refreshMediaSet(boolean IsStorageEject) {
        // On a storage eject the grid scroll is reset and the album, artist and playlist grid
        // caches are dropped, so they get rebuilt.
        if (IsStorageEject) {
            mGLAlbumContentView.mAlbumListGridView.resetScroll();
            mWorkContext.mMediaItemAlbumSongsCache.clear();

            mWorkContext.mAlbumGridMediaSetCache = null;
            mWorkContext.mArtistGridMediaSetCache = null;
            mWorkContext.mPlaylistGridMediaSetCache = null;

            // Two back steps unwind from deepest state. In the song view with a selection, the
            // first call ends selection and the second closes the song view, so loadMediaItem runs
            // on the album grid.
            if (mGridClickMode == 1) {
                onBackPressed(mWorkContext.mSceneManager);
            }
            if (mGridSceneMode == 1) {

                onBackPressed(mWorkContext.mSceneManager);
            }
            mGLAlbumContentView.mAlbumListGridAdapter.loadMediaItem();
        } else {
            if (mGridClickMode == 1) {
                onBackPressed(mWorkContext.mSceneManager);
            }
            if (mGridSceneMode == 1) {
                onBackPressed(mWorkContext.mSceneManager);
            }
            // A plain refresh keeps the scroll and the other grid caches. It clears only the
            // album-song cache and resets the selected album index to 0.
            mWorkContext.mMediaItemAlbumSongsCache.clear();

            mGLAlbumContentView.mAlbumListGridAdapter.loadMediaItem();
            mAlbumListSelectedIndex = 0;
        }

    }

    /**
     * Cluster-menu callback for device changes. It repeats the steps that close the song view,
     * then resets scrolling and fades in the album grid before reloading. Its mWorkContext field
     * shadows the scene's.
     */
    private final class ChangeDevRunner implements MusicActionBar.ClusterRunner {
        private WorkContext mWorkContext;
        private GLContext mGlContext;
        private AlbumListGridAdapter mMusicAdapter;
        private MusicAlbumListScene mScene;

        public ChangeDevRunner(WorkContext workContext, MusicAlbumListScene scene,
                AlbumListGridAdapter musicAdapter) {
            mWorkContext = workContext;
            mGlContext = mWorkContext.mGlContext;
            mMusicAdapter = musicAdapter;
            mScene = scene;
        }

        public void changedDevices(int dev) {
            final int devIndex = dev;
            // These first lines match the song-view branch of onBackPressed, but they run whatever
            // the current mode is and leave mGridClickMode unchanged.
            mGridSceneMode = 0;
            mAlbumListSelectedIndex = -1;
            mGLSongContentView.setVisibility(false);
            mGLAlbumContentView.mAlbumListGridView.setOnItemClickListener(mGLAlbumContentView.mAlbumListGridAdapter);
            mGLAlbumContentView.mAlbumListGridAdapter.mDontDrawIndex = -1;
            mGLAlbumContentView.setAlbumContentMode(GLAlbumContentView.LEFT_RIGHT);
            mGLAlbumContentView.mCoverAnimateView.setVisibility(false);
            setCurrentView(mGLAlbumContentView);

            mGridSceneMode = 0;
            mScene.mGLAlbumContentView.setVisibility(true);
            // Both grids return to the top, because the new device's media set starts at its first
            // item.
            mGLAlbumContentView.mAlbumListGridView.resetScroll();
            mGLSongContentView.mSongGridView.resetScroll();
            mGLAlbumContentView.mAlbumListGridView.setOnItemClickListener(mGLAlbumContentView.mAlbumListGridAdapter);
            setCurrentView(mGLAlbumContentView);
            // Fades the album view in over 1500 ms with no completion callback.
            mScene.mGLAlbumContentView.startAnimation(new MusicAnimateView.FadeInAnimation(
                    SystemClock.elapsedRealtime(),
                    1500), null);
            // The adapter's media set is swapped on the GL thread, after the view state above is
            // reset.
            mGlContext.postRunnable(new Runnable() {
                public void run() {
                    // Load the media set of the newly chosen device
                    mMusicAdapter.changeMediaSet(devIndex);
                }
            }, 0);
        }
    }

    public void setCurrentView(MusicAnimateView currentView) {
        mCurrentView = currentView;
    }

    public MusicAnimateView getCurrentView() {
        return mCurrentView;
    }

    /**
     * Called by the options popup opened from menu_options. Only position 0 of type 2 acts, and
     * other positions do nothing.
     */
    @Override
    public void onOptionMenuClick(int pos, int type) {
        if (2 == type) {
            switch (pos) {
                case 0:
                    // Builds file paths with the same selection rules as add-to-playlist. Song
                    // indices map through mList, and album indices expand to every track of each
                    // album. The paths are then sent with MusicHelper.sendFilesThruPath.
                    ArrayList<Path> paths = new ArrayList<Path>();
                    if (mGridSceneMode != 0) {
                        for (int i = 0; i < mGLSongContentView.mSongGridAdapter.mSelectListItem.size(); i++) {
                            paths.add(mGLSongContentView.mSongGridAdapter.mList.get(
                                    mGLSongContentView.mSongGridAdapter.mSelectListItem.get(i)).getPath());
                        }
                    } else {
                        ArrayList<Integer> selectIndex;
                        selectIndex = mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem;
                        MediaSet mediaSet = mGLAlbumContentView.mAlbumListGridAdapter.mMediaSet;
                        ArrayList<Integer> selectedID = new ArrayList<Integer>();
                        for (int i = 0; i < selectIndex.size(); i++) {
                            int count = mediaSet.getSubMediaSet(selectIndex.get(i)).getMediaItemCount();
                            ArrayList<MediaItem> itemlist = mediaSet.getSubMediaSet(selectIndex.get(i)).getMediaItem(0,
                                    count);
                            for (int j = 0; j < itemlist.size(); j++) {
                                paths.add(itemlist.get(j).getPath());
                            }
                        }
                    }
                    MusicHelper.sendFilesThruPath(mWorkContext, paths);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the album grid and the cover view used for the album-to-song transition. In LEFT_RIGHT
     * mode it draws and dispatches normally. In ROTATE_FORWARD mode it draws the grid tilted and
     * faded and swallows touches.
     */
    static class GLAlbumContentView extends MusicAnimateView {
        /**
         * The two accepted values of mMode, checked by setAlbumContentMode.
         */
        static final int LEFT_RIGHT = 1017;
        static final int ROTATE_FORWARD = 1018;
        private int mMode = LEFT_RIGHT;
        private Scene mScene;
        public GLGridView mAlbumListGridView;
        public AlbumListGridAdapter mAlbumListGridAdapter;
        public GLCoverView mCoverAnimateView;
        private WorkContext mWorkContext;

        public GLAlbumContentView(GLContext glContext, WorkContext workContext, Scene scene) {
            super(glContext, 7);
            mWorkContext = workContext;
            mScene = scene;
            mAlbumListGridView = new GLGridView(glContext());
            mAlbumListGridAdapter = new AlbumListGridAdapter(mWorkContext, mScene);
            // The grid is its own adapter's click and long-click listener. onBackPressed and
            // changedDevices restore that click listener.
            mAlbumListGridView.setScrollMode(1);
            mAlbumListGridView.setVerticalSpace(44);
            mAlbumListGridView.setHorizontalScrollBarRes(R.drawable.track_h, R.drawable.thumb_h);
            mAlbumListGridView.setVerticalScrollBarRes(R.drawable.track_v, R.drawable.thumb_v);
            mAlbumListGridView.setGridAdapter(mAlbumListGridAdapter);
            mAlbumListGridView.setOnItemClickListener(mAlbumListGridAdapter);
            mAlbumListGridView.setItemLongClickListener(mAlbumListGridAdapter);
            mCoverAnimateView = new GLCoverView(glContext(), mWorkContext, mScene, false);
        }

        /**
         * ROTATE_FORWARD places the grid at depth mZ, and mZ is then set back to -6. LEFT_RIGHT
         * puts the grid at depth -2.
         */
        public void setAlbumContentMode(int mode) {
            Utils.assertTrue(mode == LEFT_RIGHT || mode == ROTATE_FORWARD);
            mMode = mode;
            if (mMode == ROTATE_FORWARD) {
                mAlbumListGridView.setZ(mZ);
                mZ = -6;
            } else {
                mAlbumListGridView.setZ(-2f);
            }
        }

        /**
         * Tilt used in ROTATE_FORWARD: -30 degrees about the X axis, pivoting at depth mZ, with
         * alpha 0.1.
         */
        private float mAngle = -30;
        private float mZ = -6;
        private float mAlpha = 0.1f;

        /**
         * Applies the same tilt and alpha as renderTree, but pushes a matrix it does not pop, so
         * the caller must pop it and restore the alpha.
         */
        public void setBackgroundCanvas(GLContext glContext) {

            GLCanvas canvas = glContext.glCanvas();
            canvas.setAlpha(mAlpha);
            // Translating to mZ, rotating and translating back makes the rotation pivot at depth
            // mZ rather than at the origin.
            canvas.getGL().glPushMatrix();
            canvas.getGL().glTranslatef(0.0f, 0.0f, mZ);
            canvas.getGL().glRotatef(mAngle, 1.0f, 0.0f, 0.0f);
            canvas.getGL().glTranslatef(0.0f, 0.0f, -mZ);
        }

        public void createSubViews() {
            // The cover view starts hidden. AlbumListAnimationA2SPhase1 shows it when an album
            // opens.
            addView(mAlbumListGridView);
            addView(mCoverAnimateView);
            mCoverAnimateView.setVisibility(false);
        }

        @Override
        protected void onGetLayoutParam(LayoutParam lp) {
            lp.setFullSize();
        }

        public void onClose() {
            mAlbumListGridAdapter.onClose();
        }

        @Override
        protected void onLayout(boolean changeSize) {
            // The cover view spans the whole surface. mHorScale is the width over 800 in landscape
            // or over 480 in portrait, and the song view's layout reads and rewrites it too.
            int width = glContext().glCanvas().getSurfaceWidth();
            int height = glContext().glCanvas().getSurfaceHeight();
            mCoverAnimateView.layoutWH(0, 0, width, height);

            if (width > height) {
                mWorkContext.mHorScale = width / 800.0f;
            } else {
                mWorkContext.mHorScale = width / 480.0f;
            }
            // Columns of 144 px are added while the gap stays at least 21 times mHorScale. Only
            // the spacing is used afterwards. For example, at 480 wide with scale 1, 2 columns
            // give 64 and 3 give 12, so the spacing is 12. At 800 wide the loop stops with spacing
            // 13.
            final int columnSize = 144;
            int spacing = 10;
            int cols = 2;
            // Add columns while the spacing between them stays wide enough
            while (spacing > 0) {
                spacing = (width - cols * columnSize) / (cols + 1);
                if (spacing < (int) (21 * mWorkContext.mHorScale)) {
                    break;
                }
                cols += 1;
            }
            // Too narrow for two real gaps, for example width 290 gives 0. The space is then
            // shared by cols gaps around cols - 1 columns: (290 - 144) / 2 = 73.
            if (spacing < 2)
            {
                spacing = (width - (cols - 1) * columnSize) / cols;
            }
            mAlbumListGridView.setHorizontalSpace(spacing);
            // The grid sits below the action bar and uses the rest of the height. Its left padding
            // equals the column gap, so the first column is spaced like the others.
            mAlbumListGridView.layoutWH(0, mWorkContext.mMusicActionBar.getHeight(), width, height
                    - mWorkContext.mMusicActionBar.getHeight());
            mAlbumListGridView.setPadding(spacing, (int) (23 * mWorkContext.mHorScale), 0, 0);
            // Restores the scroll that onPause saved under the same key 4.
            if (mWorkContext.mSavePosMap.containsKey(4))
                mAlbumListGridView.setScrollY(mWorkContext.mSavePosMap.get(4));

        }

        @Override
        public void renderTree(GLCanvas glCanvas, int xoff, int yoff) {
            float alpha = 1.0f;
            // The incoming alpha is saved only in ROTATE_FORWARD, where the tilt matrix is pushed.
            // The same mode check after rendering restores it and pops, keeping the push and pop
            // paired.
            if (mMode == ROTATE_FORWARD) {
                alpha = glCanvas.getAlpha();
                glCanvas.setAlpha(mAlpha);
                glCanvas.getGL().glPushMatrix();
                glCanvas.getGL().glTranslatef(0.0f, 0.0f, mZ);
                glCanvas.getGL().glRotatef(mAngle, 1.0f, 0.0f, 0.0f);
                glCanvas.getGL().glTranslatef(0.0f, 0.0f, -mZ);
            }
            super.renderTree(glCanvas, xoff, yoff);
            if (mMode == ROTATE_FORWARD) {
                glCanvas.setAlpha(alpha);
                glCanvas.getGL().glPopMatrix();
            }
        }

        @Override
        protected boolean dispatchTouchEvent(MotionEvent event, int x, int y, GLView component, boolean checkBounds) {
            // While tilted, the grid gets no touches. Returning true marks the event as handled.
            if (mMode == LEFT_RIGHT)
                return super.dispatchTouchEvent(event, x, y, component, checkBounds);
            else
                return true;
        }
    }

    /**
     * Song list for the opened album, with a cover view on the left in landscape or above in
     * portrait. Its layout writes the cover and song-item geometry into the static Config fields.
     */
    static class GLSongContentView extends MusicAnimateView {
        private Scene mScene;
        public AlbumSongGridAdapter mSongGridAdapter;
        public SongGridView mSongGridView;
        public GLCoverView mGLCoverView;
        private WorkContext mWorkContext;

        public GLSongContentView(GLContext glContext, WorkContext workContext, Scene scene) {
            super(glContext, 7);
            mWorkContext = workContext;
            mScene = scene;
            mSongGridAdapter = new AlbumSongGridAdapter(mWorkContext, mScene);
            // SongGridView is used instead of GLGridView so that SongListAnimationA2SPhase2 can
            // override the list's alpha.
            mSongGridView = new SongGridView(glContext());
            mSongGridView.setScrollMode(1);
            mSongGridView.setHorizontalSpace(0);
            mSongGridView.setVerticalSpace(0);
            mSongGridView.setHorizontalScrollBarRes(R.drawable.track_h, R.drawable.thumb_h);
            mSongGridView.setVerticalScrollBarRes(R.drawable.track_v, R.drawable.thumb_v);
            mSongGridView.setGridAdapter(mSongGridAdapter);
            mSongGridView.setOnItemClickListener(mSongGridAdapter);
            mSongGridView.setItemLongClickListener(mSongGridAdapter);
            mSongGridView.setVisibility(true);
            mGLCoverView = new GLCoverView(glContext(), mWorkContext, mScene, true);
            mGLCoverView.setVisibility(true);
        }

        public void createSubViews() {
            addView(mSongGridView);
            addView(mGLCoverView);
        }

        @Override
        protected void onGetLayoutParam(LayoutParam lp) {
            lp.setFullSize();
        }

        public void onClose() {
            mSongGridAdapter.onClose();
        }

        /**
         * Static, so every instance compares against the last width laid out. Song textures are
         * dropped only on a real width change to a nonzero value.
         */
        static int mOldWidth = 0;

        @Override
        protected void onLayout(boolean changeSize) {
            int width = glContext().glCanvas().getSurfaceWidth();
            int height = glContext().glCanvas().getSurfaceHeight();
            if (changeSize && width != 0 && mOldWidth != width) {
                mWorkContext.mAlbumSongTextureCache.clear();
            }
            mOldWidth = width;
            int actBarHeight = mWorkContext.mMusicActionBar.getHeight();
            // Landscape layout. For example, at 800 wide the song item is 442 wide and the
            // 288-pixel cover is centred in what is left: (800 - 442 - 288) / 2 = 35.
            if (width > height) {
                int x;
                mWorkContext.mHorScale = width / 800.0f;
                Config.ALBUMS_SONG_ITEM_WIDTH = (int) (442 * mWorkContext.mHorScale);
                Config.ALBUMS_COVER_X = (int) (0.5f * (width - Config.ALBUMS_SONG_ITEM_WIDTH - 288));
                // Centres the cover in the height below the action bar, lifted by 5.5 percent of
                // that height. For example, a 480-pixel surface with a 60-pixel bar gives (420 -
                // 288) / 2 - 23.1 + 60, that is 102.
                Config.ALBUMS_COVER_Y = (int) ((height - actBarHeight - 288) / 2 - 0.055f * (height - actBarHeight))
                        + actBarHeight;
                Config.ALBUMS_COVER_STRING_X = Config.ALBUMS_COVER_X;
                Config.ALBUMS_COVER_STRING_Y = Config.ALBUMS_COVER_Y + 288 + 15;

                // The song list starts at 42.7 percent of the width, 16 px below the action bar,
                // and keeps no left, top or right padding.
                x = (int) (width * 0.427);
                int offset = 16;
                mSongGridView.layoutWH(x, actBarHeight + offset, width - x, height - actBarHeight);
                mSongGridView.getPaddingRect().left = 0;
                mSongGridView.getPaddingRect().top = 0;
                mSongGridView.getPaddingRect().right = 0;
                mGLCoverView.layoutWH(0, 0, width, height);
                mGLCoverView.setConverDemension(Config.ALBUMS_COVER_X,
                        Config.ALBUMS_COVER_Y, 288, 288);
            } else {
                int x;
                // Portrait layout. The cover is centred horizontally. For example, at 480 by 800
                // with a 60-pixel bar, x = 96 and y = ((370 - 332) - 10) / 2 + 60 = 74, putting
                // the caption at 377.
                mWorkContext.mHorScale = width / 480.0f;
                Config.ALBUMS_COVER_Y = (((height - actBarHeight) / 2 - 288 - 44) - 10) / 2 + actBarHeight;

                Config.ALBUMS_COVER_STRING_Y = Config.ALBUMS_COVER_Y + 288 + 15;
                Config.ALBUMS_COVER_X = (int) (0.5 * (width - 288));
                Config.ALBUMS_COVER_STRING_X = Config.ALBUMS_COVER_X;
                Config.ALBUMS_SONG_ITEM_WIDTH = (int) (442 * mWorkContext.mHorScale);
                // Surfaces under 714 px tall move the cover to 1.6 percent of the content height
                // below the bar, with a caption gap of 10 instead of 15.
                if (height < 714) {
                    Config.ALBUMS_COVER_X = (int) (0.5 * (width - 288));
                    Config.ALBUMS_COVER_Y = actBarHeight + (int) (0.016f * (height - actBarHeight));
                    Config.ALBUMS_COVER_STRING_X = Config.ALBUMS_COVER_X;
                    Config.ALBUMS_COVER_STRING_Y = Config.ALBUMS_COVER_Y + 288 + 10;
                    Config.ALBUMS_SONG_ITEM_WIDTH = (int) (442 * mWorkContext.mHorScale);
                }
                x = (int) (20.0f * mWorkContext.mHorScale);
                // The list starts 50 px below the middle of the content area, and its height stops
                // 25 px short of the caption y. In the 480 by 800 example it starts at 420 and is
                // 398 tall.
                mSongGridView.layoutWH(x, 50 + (height - actBarHeight) / 2, width - x, height
                        - Config.ALBUMS_COVER_STRING_Y
                        - 25);
                mSongGridView.getPaddingRect().left = 0;
                mSongGridView.getPaddingRect().top = 0;
                mSongGridView.getPaddingRect().right = 0;
                mGLCoverView.layoutWH(0, 0, width, height);
                mGLCoverView.setConverDemension(Config.ALBUMS_COVER_X,
                        Config.ALBUMS_COVER_Y, 288, 288);
            }

        }
    }

    /**
     * Grid whose alpha can be forced during its own render. A value above 0 replaces the canvas
     * alpha, and the canvas alpha is put back afterwards. The default of -1, or any value of zero
     * or below, leaves it unchanged.
     */
    static class SongGridView extends GLGridView {
        private float mAlpha = -1.0f;

        public SongGridView(GLContext glContext) {
            super(glContext);
        }

        public void setAlpha(float alpha) {
            mAlpha = alpha;
        }

        @Override
        protected void onRender(GLCanvas glCanvas, int xoff, int yoff) {
            float oldAlpha = glCanvas.getAlpha();
            if (mAlpha > 0)
                glCanvas.setAlpha(mAlpha);
            super.onRender(glCanvas, xoff, yoff);
            glCanvas.setAlpha(oldAlpha);
        }

    }

    static class AlbumListAnimationA2SPhase1 implements MusicAnimateView.MusicAnimationInterface {
        GLAlbumContentView mView;
        private AnimationArgs mAnimationArgs;
        private long mStartTime = 0;
        private boolean mValid = false;

        public AlbumListAnimationA2SPhase1(GLAlbumContentView view) {
            mView = view;
        }

        /**
         * Places the cover at the args rectangle with the given texture and makes it visible, so
         * the first frame already draws the cover.
         */
        public AlbumListAnimationA2SPhase1 setUpAnimationParam(AnimationArgs args,
                long startTime, Texture texture) {
            mAnimationArgs = args;
            mStartTime = startTime;
            mView.mCoverAnimateView.setConverDemension(0, 0, args.width,
                    args.height);

            mView.mCoverAnimateView.layoutWH((int) args.x,
                    (int) args.y,
                    args.width,
                    args.height);
            mView.mCoverAnimateView.setVisibility(true);
            mView.mCoverAnimateView.setDefaultCover(texture);
            mValid = true;
            return this;
        }

        @Override
        public void updateApply(GLView view, GLCanvas canvas, long animTime) {
            long duration = 500;
            if ((animTime - mStartTime) > duration || mAnimationArgs == null) {
                mValid = false;
            } else {
                long delta = animTime - mStartTime;
                // The centred rectangle is the average of the args size and the 288 cover size.
                // For example, args of 144 give 216, placed at 292, 132 in an 800 by 480 view and
                // clamped at 0.
                float tempWidth = (mAnimationArgs.width + 288) / 2;
                float tempHeight = (mAnimationArgs.height + 288) / 2;
                float x = (mView.getWidth() - tempWidth) / 2;
                float y = (mView.getHeight() - tempHeight) / 2;
                if (x < 0)
                    x = 0;
                if (y < 0)
                    y = 0;
                int xoff = (int) FloatAnim.getInterpolatedValue(x, mAnimationArgs.x - x, duration, delta);
                int yoff = (int) FloatAnim.getInterpolatedValue(y, mAnimationArgs.y - y, duration, delta);
                int width = (int) FloatAnim.getInterpolatedValue(tempWidth, mAnimationArgs.width - tempWidth, duration, delta);
                int height = (int) FloatAnim.getInterpolatedValue(tempHeight, mAnimationArgs.height - tempHeight, duration, delta);
                // Depth goes from -0.3 to -2.0 and the angle from 90 to 0 degrees, applied to the
                // cover view rather than to the canvas.
                float z = FloatAnim.getInterpolatedValue(-0.3f, -1.7f, duration, delta);
                float angle = FloatAnim.getInterpolatedValue(90, -90, duration, delta);

                mView.mCoverAnimateView.layoutWH(xoff, yoff, width, height);
                mView.mCoverAnimateView.setConverDemension(0, 0, width, height);
                mView.mCoverAnimateView.setZ(z);
                mView.mCoverAnimateView.setAngle(angle);

            }
        }

        @Override
        public boolean isValid() {
            return mValid;
        }

        @Override
        public void restoreGLCanvas(GLCanvas canvas) {

        }
    }

    /**
     * Tilts the whole album view for 1078 ms, fading from alpha 0.1 to 1.0 and rotating from -30
     * to 0 degrees about the X axis, pivoting at depth -6 like GLAlbumContentView's
     * ROTATE_FORWARD.
     */
    static class AlbumListAnimationA2SPhase2 implements MusicAnimateView.MusicAnimationInterface {
        GLAlbumContentView mView;
        private long mStartTime;
        private boolean mValid = false;
        private float mRestoredAlpha = 1.0f;
        private boolean mRestoreCanvas = false;

        public AlbumListAnimationA2SPhase2(GLAlbumContentView view) {
            mView = view;
        }

        public AlbumListAnimationA2SPhase2 setUpAnimationParam(long startTime) {
            mStartTime = startTime;
            mValid = true;
            // The alpha restored afterwards is 1.0, not the canvas alpha from before the frame.
            mRestoredAlpha = 1.0f;
            return this;
        }

        @Override
        public void updateApply(GLView view, GLCanvas canvas, long animTime) {
            final long duration = 1078;
            if ((animTime - mStartTime) > duration) {
                mValid = false;
            } else {
                // Set before the push so that restoreGLCanvas pops exactly once for each frame
                // that pushed.
                mRestoreCanvas = true;
                long delta = animTime - mStartTime;
                float alpha = FloatAnim.getInterpolatedValue(0.1f, 0.9f, duration, delta);
                canvas.setAlpha(alpha);

                float angle = FloatAnim.getInterpolatedValue(-30, 30, duration, delta);
                mView.mAlbumListGridView.setZ(-6);
                canvas.getGL().glPushMatrix();
                canvas.getGL().glTranslatef(0.0f, 0.0f, -6);
                canvas.getGL().glRotatef(angle, 1.0f, 0.0f, 0.0f);
                canvas.getGL().glTranslatef(0.0f, 0.0f, 6);
            }
        }

        @Override
        public boolean isValid() {
            return mValid;
        }

        /**
         * Pops only if updateApply pushed this frame, and clears the flag, so a frame after the
         * animation ends does not pop an unpushed matrix.
         */
        @Override
        public void restoreGLCanvas(GLCanvas canvas) {
            if (mRestoreCanvas) {
                canvas.setAlpha(mRestoredAlpha);
                canvas.getGL().glPopMatrix();
                mRestoreCanvas = false;
            }
        }

    }

    /**
     * Turns the song view for 1000 ms about the Y axis, from 0 to -90 degrees, while moving depth
     * from -1.5 to -0.3 and shrinking toward the args size relative to the 288 cover. The song
     * list's alpha falls from 1 to 0.
     */
    static class SongListAnimationA2SPhase2 implements MusicAnimateView.MusicAnimationInterface {
        private GLSongContentView mView;
        private AnimationArgs mAnimationArgs;
        private long mStartTime;
        private boolean mValid = false;
        private boolean mRestoreCanvas = false;

        public SongListAnimationA2SPhase2(GLSongContentView view) {
            mView = view;
        }

        /**
         * Sets the cover texture ahead of the first frame and clears the pop flag, so a reused
         * instance starts unpaired.
         */
        public SongListAnimationA2SPhase2 setUpAnimationParam(AnimationArgs args, long startTime,
                Texture texture) {
            mAnimationArgs = args;
            mStartTime = startTime;
            mView.mGLCoverView.setDefaultCover(texture);
            mValid = true;
            mRestoreCanvas = false;
            return this;
        }

        @Override
        public void updateApply(GLView view, GLCanvas canvas, long animTime) {
            long duration = 1000;
            if ((animTime - mStartTime) > duration || mAnimationArgs == null) {
                mValid = false;
            } else {
                long delta = animTime - mStartTime;
                float surfaceWidth = canvas.getSurfaceWidth();
                float surfaceHeight = canvas.getSurfaceHeight();
                // The scale ends at args size over 288. For example, args width 144 on an 800
                // surface runs from 800 to 400, ending at a scale of 0.5.
                int width = (int) FloatAnim.getInterpolatedValue(surfaceWidth, mAnimationArgs.width * surfaceWidth / 288f - surfaceWidth, duration, delta);
                int height = (int) FloatAnim.getInterpolatedValue(surfaceHeight, mAnimationArgs.height * surfaceHeight / 288f - surfaceHeight, duration, delta);
                float z = FloatAnim.getInterpolatedValue(-1.5f, 1.2f, duration, delta);
                float angle = FloatAnim.getInterpolatedValue(0.0f, -90.0f, duration, delta);
                float alpha = FloatAnim.getInterpolatedValue(1.0f, -1.0f, duration, delta);

                // Once alpha reaches 0, SongGridView falls back to the canvas alpha.
                mView.mSongGridView.setAlpha(alpha);
                canvas.getGL().glPushMatrix();
                // The cover, the grid and the adapter get the same depth, so they move together
                // with the canvas transform.
                mView.mGLCoverView.setZ(z);
                mView.mSongGridView.setZ(z);
                mView.mSongGridAdapter.setZ(z);
                // Rotation pivots at the current depth z, and scaling is applied after the
                // rotation.
                canvas.getGL().glTranslatef(0.0f, 0.0f, z);
                canvas.getGL().glRotatef(angle, 0.0f, 1.0f, 0.0f);
                canvas.getGL().glTranslatef(0.0f, 0.0f, -z);
                canvas.getGL().glScalef(width / surfaceWidth, height / surfaceHeight,
                        1.0f);
                mRestoreCanvas = true;
            }
        }

        @Override
        public boolean isValid() {
            return mValid;
        }

        @Override
        public void restoreGLCanvas(GLCanvas canvas) {
            if (mRestoreCanvas) {
                canvas.getGL().glPopMatrix();
                mRestoreCanvas = false;
            }
        }
    }

}
