/*
 * Shows the all-songs list as a scrolling GL grid inside a scene, with an alphabetical section
 * strip or a date-added strip beside it, depending on the sort mode. The scene builds
 * GLContentView, which owns the grid adapter, and registers ChangeDevRunner so that a device
 * switch in the action bar reloads the grid. A second mode, select mode, replaces the normal menu
 * with select-all, add-to-playlist, delete and options actions that work on the adapter's selected
 * positions. Work that touches GL state is posted to the GL thread, menus and dialogs go to the UI
 * thread, and data changes run under lockRenderThread.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.music.dialog.OptionsMenu;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicListScene extends FlingScene implements View.OnClickListener,
    OptionsMenu.IOnOptionMenuClickListener {

  private static final String TAG = "MusicListScene";

  /**
   * Shared state from the activity: GL context, action bar, caches, saved scroll positions and
   * worker threads.
   */
  private WorkContext mWorkContext;

  private GLView mRootView;

  public GLContentView mGLContentView;
  /**
   * Menu and back handling treat 0 as the normal grid and 1 as select mode; onBackPressed and
   * onDestroy put it back to 0.
   */
  public int mGridSceneMode = 0;
  private ChangeDevRunner mChangeDevRunner;
  /**
   * 2 asks the adapter to select every item and 3 is passed to clear the selection; 0 after
   * leaving select mode, so the next select-all tap selects.
   */
  private int mSelectMode = 0;

  /**
   * The content view must have its views built (initViews) before it is added to the root and
   * before createSubViews attaches them, since createSubViews adds the grid, section and date
   * views that initViews creates.
   */
  protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
    Log.d(TAG, "onCreate()");
    mRootView = glContext.glRootView();
    mWorkContext = ((MusicMainActivity) mActivity).getWorkContext();
    mGLContentView = new GLContentView(mWorkContext, this);
    mGLContentView.initViews();
    mRootView.addView(mGLContentView);
    mGLContentView.createSubViews();

    // Takes the adapter made by initViews, so it has to run after it; device changes from the
    // cluster menu are then sent to this adapter.
    mChangeDevRunner = new ChangeDevRunner(mWorkContext,
        mGLContentView.mAllSongsGridAdapter);
    mWorkContext.mMusicActionBar.setClusterMenuCallback(mChangeDevRunner);
    initAnimations(mWorkContext);
    // The progress bar belongs to the Android action bar, so it is added on the UI thread rather
    // than the GL thread that runs onCreate.
    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
      @Override
      public void run() {
        mWorkContext.mMusicActionBar.addProgressBar();
      }
    }, 0);
  }

  protected void onDestroy() {
    Log.d(TAG, "onDestroy()");
    mGridSceneMode = 0;
    mGLContentView.mAllSongsGridAdapter.onClose();
  }

  protected void onPause(boolean goingToBeDeleted) {
    // Key 1 holds this scene's grid scroll offset; onLayout reads it back so the list reopens at
    // the same place.
    mWorkContext.mSavePosMap.put(1,
        mGLContentView.mAllSongsGridView.getScrollY());
    WorkContext.mPlayEnterAnim = false;
    Log.d(TAG, "onPause()");
    // Without a hide animation the view is hidden at once; otherwise hiding and removal wait until
    // the 250 ms animation ends.
    if (mHideOutAnimation == null) {
      mGLContentView.setVisibility(false);
      if (goingToBeDeleted) {
        // Removal from the GL root is posted to the GL thread rather than done inside this
        // callback.
        mGLContentView.glContext().postRunnable(new Runnable() {
          @Override
          public void run() {
            mRootView.removeView(mGLContentView);
          }
        }, 0);
      }
    } else {
      mHideOutAnimation.resetAnimation(SystemClock.elapsedRealtime(),
          250L);
      mGLContentView.startAnimation(mHideOutAnimation,
          new MusicAnimateView.AnimationCallBack() {
            @Override
            public void animationFinished(final GLContext glContext) {
              Log.v(TAG, "animation finished set " + this + "false");
              mGLContentView.setVisibility(false);
              if (goingToBeDeleted) {
                glContext.postRunnable(new Runnable() {
                  @Override
                  public void run() {
                    mRootView.removeView(mGLContentView);
                  }
                }, 0);
              }
            }
          });
    }
  }

  protected void onResume() {
    Log.d(TAG, "onResume()");
    mGLContentView.setVisibility(true);
    // Cluster menu and sync progress are Android views, so they are updated on the UI thread; the
    // sync manager may be absent, hence the null check.
    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
      @Override
      public void run() {
        mWorkContext.mMusicActionBar.showClusterMenu();
        if (mWorkContext.mMediaSyncManager != null) {
          mWorkContext.mMediaSyncManager
              .setCurrentProgress(mWorkContext.mMusicActionBar.mCurrentDevIndex);
        }
      }
    }, 0);
    if (mShowUpAnimation != null) {
      mShowUpAnimation.resetAnimation(SystemClock.elapsedRealtime(),
          250L);
      mGLContentView.startAnimation(mShowUpAnimation, null);
    }
  }

  @Override
  protected int getTabIndex() {
    return 0;
  }

  @Override
  protected void dontDoInScreenAnimation() {

  }

  /**
   * Blocks fling navigation while the show or hide animation is still running, so a second
   * transition cannot start over the first.
   */
  @Override
  protected boolean canFling() {
    return !mGLContentView.isAnimating();
  }

  protected boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = mActivity.getMenuInflater();
    // Normal mode shows the sort menu with the current sort marked as checked; select mode builds
    // custom action views whose buttons send clicks to onClick here.
    if (mGridSceneMode == 0) {
      inflater.inflate(R.menu.music_list_grid_menu, menu);
      MenuItem actionItem = null;
      if (Music3DSetting.mSortMode == 0) {
        actionItem = menu.findItem(R.id.action_sort_by_title);
      }
      else if (Music3DSetting.mSortMode == 1) {
        actionItem = menu.findItem(R.id.action_sort_by_date_added);
      }
      actionItem.setChecked(true);

      ActionBar AB = mActivity.getActionBar();
      AB.setDisplayHomeAsUpEnabled(true);
      AB.setDisplayHomeAsUpEnabled(false);

      mWorkContext.mMusicActionBar.setShowCustomView(true);
    }
    else {
      inflater.inflate(R.menu.main_menu_select, menu);

      // set up the select mode action views
      FrameLayout selLayout =
          (FrameLayout) menu.findItem(R.id.action_select_all).getActionView();
      ImageButton v = selLayout.findViewById(R.id.menu_selectall);
      v.setOnClickListener(this);
      Context c = mWorkContext.mGlContext.uiContext();
      TextView textview =
          selLayout.findViewById(R.id.menu_sel_label);
      // The label follows mSelectMode: after a select-all (2) the button offers to unselect,
      // otherwise to select.
      if (mSelectMode == 2) {
        textview.setText(c.getResources().getString(R.string.menu_unselect_all));
      }
      else {
        textview.setText(c.getResources().getString(R.string.menu_select_all));
      }
      FrameLayout addLayout =
          (FrameLayout) menu.findItem(R.id.action_add_to).getActionView();
      ImageButton addBtn = addLayout.findViewById(R.id.menu_add_to);
      addBtn.setOnClickListener(this);
      FrameLayout delLayout =
          (FrameLayout) menu.findItem(R.id.action_delete).getActionView();
      ImageButton delBtn = delLayout.findViewById(R.id.menu_delete);
      delBtn.setOnClickListener(this);

      FrameLayout optLayout =
          (FrameLayout) menu.findItem(R.id.action_option).getActionView();
      ImageButton optBtn = optLayout.findViewById(R.id.menu_options);
      optBtn.setOnClickListener(this);

      ActionBar AB = mActivity.getActionBar();
      AB.setDisplayShowTitleEnabled(true);
      AB.setDisplayHomeAsUpEnabled(true);

      AB.setTitle(mWorkContext.mActivity.getString(R.string.select_musics));

      mWorkContext.mMusicActionBar.setShowCustomView(false);
    }

    return true;
  }

  @Override
  protected boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    // In normal mode Home is consumed and does nothing; in select mode it falls through and
    // returns false.
    case android.R.id.home:
      if (mGridSceneMode == 0) {
        return true;
      }
      break;
    case R.id.action_refresh:
      refreshMediaSet(false);
      break;
    case R.id.action_sort_by_title:
      // Each sort choice updates the grid, then stores the mode in Music3DSetting so the next
      // onCreateOptionsMenu checks the same item.
      item.setChecked(true);
      mGLContentView.setSortMode(0);
      Music3DSetting.mSortMode = 0;
      Music3DSetting.save(mActivity);
      return false;
    case R.id.action_sort_by_date_added:
      item.setChecked(true);
      mGLContentView.setSortMode(1);
      Music3DSetting.mSortMode = 1;
      Music3DSetting.save(mActivity);
      return false;
    default:
      return super.onOptionsItemSelected(item);
    }

    return false;
  }

  /**
   * Kept as a field so the playlist list callbacks can show it again or dismiss it; it is assigned
   * before the dialog is shown, so those callbacks only run once it is set.
   */
  AlertDialog mDialog;

  @Override
  public void onClick(View v) {
    int id = v.getId();

    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    switch (id) {
    case R.id.menu_selectall:
      // Any state other than 2 becomes 2 and 2 becomes 3, so repeated taps alternate between
      // select all and clear.
      synchronized (this) {

        if (mSelectMode != 2) {
          mSelectMode = 2;
        }
        else {
          mSelectMode = 3;
        }

        // The adapter changes on the GL thread and the menu is rebuilt on the UI thread, which
        // swaps the button label through onCreateOptionsMenu.
        mWorkContext.mGlContext.postRunnable(new Runnable() {
          @Override
          public void run() {
            mGLContentView.mAllSongsGridAdapter.setSelectAll(mSelectMode);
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
    case R.id.menu_options:
      Context context = mWorkContext.mGlContext.uiContext();
      // Flag 2 comes back as typeflag in onOptionMenuClick, which is how that method knows the
      // popup came from this select-mode menu.
      OptionsMenu optionMenu =
          new OptionsMenu(context, 2);
      optionMenu.showPopuMenu(this);
      break;
    case R.id.menu_add_to:
      // makePlaylistArray fills both lists. Row 0 of the dialog is the create-playlist entry, so a
      // list row maps to id index position - 1. For example, row 3 uses
      // playlistIdArrayItem.get(2).
      final ArrayList<String> playlistNameArrayItem = new ArrayList<String>();
      final ArrayList<Long> playlistIdArrayItem = new ArrayList<Long>();
      PlaylistArrayAdapter adapter;

      MusicUtils.makePlaylistArray(mActivity, playlistIdArrayItem,
          playlistNameArrayItem, mWorkContext.mMusicActionBar.mCurrentDevIndex);

      builder.setTitle(R.string.add_to_playlist);
      builder.setIcon(R.drawable.add_group);

      View view = LayoutInflater.from(mActivity).inflate(R.layout.playlist_menu,
          null);
      ListView listView = view.findViewById(R.id.list);
      adapter = new PlaylistArrayAdapter(mActivity, playlistNameArrayItem);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
          if (position == 0) { // create a new playlist
            MusicHelper.showCreatePlaylistDialog(mWorkContext,
                new MusicHelper.IOnDialogPositiveBtnDone() {
                  @Override
                  public void onDialogPositiveBtnDone() {
                    // After a playlist is created, both lists are filled again so the new playlist
                    // appears, and the same dialog is shown again for the user to choose it.
                    MusicUtils.makePlaylistArray(mActivity, playlistIdArrayItem,
                        playlistNameArrayItem, mWorkContext.mMusicActionBar.mCurrentDevIndex);
                    adapter.notifyDataSetChanged();
                    mDialog.show();
                  }
                });
          }
          else {
            // add the select files to a playlist
            // by id
            long[] list =
                new long[mGLContentView.mAllSongsGridAdapter.mSelectListItem
                    .size()];
            for (int i = 0; i < mGLContentView.mAllSongsGridAdapter.mSelectListItem
                .size(); i++) {
              list[i] = (mGLContentView.mAllSongsGridAdapter.mList
                  .get(mGLContentView.mAllSongsGridAdapter.mSelectListItem.get(i)))
                  .getID();
            }

            long playlistId = playlistIdArrayItem.get(position - 1);
            MusicUtils.addToPlaylist(mActivity, list, playlistId,
                mWorkContext.mMusicActionBar.mCurrentDevIndex);

            // After adding, the scene leaves select mode through the same path as the Back key.
            onBackPressed(mWorkContext.mSceneManager);
          }
          mDialog.dismiss();
        }
      });
      builder.setView(view);
      mDialog = builder.create();

      DisplayMetrics dm = new DisplayMetrics();
      mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

      // The dialog is 600x400 by default; on screens up to 680 px wide the width is the screen
      // width minus 280. For a 480x320 screen that gives 200x240, and for 480x800 it gives
      // 200x500; heights from 400 to 600 keep 400.
      int width = 600, height = 400;
      if (dm.widthPixels <= 680) {
        width = dm.widthPixels - 280;
        if (dm.heightPixels < 400) {
          height = dm.heightPixels - 80;
        }
        else if (dm.heightPixels > 600) {
          height = 500;
        }
      }
      mDialog.getWindow().setLayout(width, height);
      mDialog.show();

      break;
    case R.id.menu_delete:

      builder.setTitle(R.string.menu_delete);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.setMessage(R.string.dialog_del_msg);
      builder.setPositiveButton(R.string.btn_ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Copies the selected positions now, because onBackPressed below clears the
              // selection before the delete request runs on the worker.
              ArrayList<Integer> deletedItems = new ArrayList<Integer>();
              for (int i = 0; i < mGLContentView.mAllSongsGridAdapter.mSelectListItem
                  .size(); i++) {
                deletedItems
                    .add(mGLContentView.mAllSongsGridAdapter.mSelectListItem
                        .get(i));
              }
              dialog.dismiss();

              MusicHelper.MusicMediaItemDeleteReq req = new MusicHelper.MusicMediaItemDeleteReq();
              req.setCallMediaItemExcute(new MusicHelper.IOnMediaItemDeleteExcuteListener() {
                @Override
                public void onMediaItemDeleteExcute() {
                  mWorkContext.mGlContext.postUIThreadRunnable(
                      new Runnable() {
                        @Override
                        public void run() {
                          mWorkContext.mProgressDialog.startAction(
                              R.string.delete_musics, 0);
                        }
                      }, 0);

                  mWorkContext.mGlContext.lockRenderThread();

                  ArrayList<MediaItem> items = mGLContentView.mAllSongsGridAdapter
                      .deleteSelectedMusic(deletedItems);
                  // The album and artist grids and their textures may still refer to the deleted
                  // tracks, so they are dropped and rebuilt the next time they are used.
                  mWorkContext.mAlbumGridMediaSetCache = null;
                  mWorkContext.mArtistGridMediaSetCache = null;
                  mWorkContext.mMediaItemArtistsSongsCache.clear();
                  mWorkContext.mArtistSeledTextureCache.clear();
                  mWorkContext.mArtistsTextureCache.clear();
                  MusicUtils.deleteTracks(
                      mWorkContext.mActivity, items,
                      mWorkContext.mMusicActionBar.mCurrentDevIndex,
                      mWorkContext.mActivity.mHandler);
                  mWorkContext.mDataManager.deleteMediaItems(items);
                  mWorkContext.mGlContext.unlockRenderThread();

                  // Reloaded after the render lock is released; the progress dialog is dismissed
                  // only once the deletion and refresh have finished.
                  mGLContentView.mAllSongsGridAdapter.refreshData();

                  mWorkContext.mGlContext.postUIThreadRunnable(
                      new Runnable() {
                        @Override
                        public void run() {
                          mWorkContext.mProgressDialog.dismissDialog();
                        }
                      }, 0);
                }
              });
              mWorkContext.mDeleteWorkTread.addReq(req);

              onBackPressed(mWorkContext.mSceneManager);
            }
          });
      builder.setNegativeButton(R.string.btn_cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
      builder.show();
      break;
    default:
    }

  }

  @Override
  protected void onBackPressed(SceneManager manager) {
    // In select mode Back only leaves select mode: it rebuilds the normal menu, shows the cluster
    // menu again and clears the selection with 3. Only in normal mode does Back go to the scene
    // manager.
    if (mGridSceneMode == 1) {
      mGridSceneMode = 0;
      mSelectMode = 0;
      mActivity.invalidateOptionsMenu();
      mWorkContext.mMusicActionBar.showClusterMenu();
      mGLContentView.mAllSongsGridAdapter.setSelectAll(3);
      mWorkContext.mGlContext.glRootView().invalidate();
    }
    else {
      super.onBackPressed(manager);
    }
  }

  @Override
  public void refreshMediaSet(boolean IsStorageEject) {
    // When storage is ejected, select mode is left first, because its selected positions point
    // into the list that is about to be reloaded.
    if (IsStorageEject && mGridSceneMode == 1) {
      onBackPressed(mWorkContext.mSceneManager);
    }
    mGLContentView.mAllSongsGridView.resetScroll();

    // All-songs items and the album, artist and playlist grid caches are invalidated before
    // loadMediaItem fills the adapter again.
    mWorkContext.mMediaItemAllSongsCache.clear();
    mWorkContext.mAlbumGridMediaSetCache = null;
    mWorkContext.mArtistGridMediaSetCache = null;
    mWorkContext.mPlaylistGridMediaSetCache = null;

    mGLContentView.mAllSongsGridAdapter.loadMediaItem();

  }

  @Override
  public void onOptionMenuClick(int position, int typeflag) {
    // Handles only popups opened with flag 2 from onClick; position 0 sends the selected files,
    // and other positions are ignored.
    if (2 == typeflag) {
      switch (position) {
      case 0:
        MusicHelper.sendSelectFiles(mWorkContext,
            mGLContentView.mAllSongsGridAdapter.mSelectListItem,
            mGLContentView.mAllSongsGridAdapter.mList);
        break;
      }
    }
  }

  /**
   * Full-screen GL container holding the song grid plus one of two side strips: GLSectionView for
   * sort mode 0 and GLDataAddedView for the other modes.
   */
  final static class GLContentView extends MusicAnimateView implements
      GLSectionView.onSectionChangedListener {
    private WorkContext mWorkContext;
    public AllSongsGridAdapter mAllSongsGridAdapter;
    public Scene mScene;
    public GLGridView mAllSongsGridView;
    /**
     * Static, so every instance shares them and each call to initViews replaces them.
     */
    public static GLSectionView mSectionView;
    public static GLDataAddedView mDataAddedView;
    public HashMap<String, Integer> mAlphaIndexer;
    /**
     * Copied from Music3DSetting at construction; setSortMode compares against it so that choosing
     * the current mode again does nothing.
     */
    public int mSortMethod;

    public GLContentView(WorkContext context, Scene scene) {
      super(context.mGlContext, 7);

      mWorkContext = context;
      mScene = scene;
      mSortMethod = Music3DSetting.mSortMode;
      mAllSongsGridView = new GLGridView(glContext());
      mAllSongsGridView.setScrollMode(1);
      mAllSongsGridView.setHorizontalSpace(0);
      mAllSongsGridView.setVerticalSpace(0);

      mAllSongsGridView.setHorizontalScrollBarRes(
          R.drawable.track_h, R.drawable.thumb_h);
      mAllSongsGridView.setVerticalScrollBarRes(
          R.drawable.track_v, R.drawable.thumb_v);

    }

    /**
     * Under the render lock it drops the shared row textures and the all-songs texture cache, then
     * reloads from the database in the new order. onLayout(false) then swaps the side strip to
     * match the mode without clearing the size-dependent caches.
     */
    public void setSortMode(int sortMode) {
      if (mSortMethod != sortMode) {
        mWorkContext.mGlContext.lockRenderThread();
        mAllSongsGridAdapter.mEvenTexture = null;
        mAllSongsGridAdapter.mOddTexture = null;
        mAllSongsGridAdapter.mPressedTexture = null;
        mWorkContext.mAllSongsTextureCache.clear();
        mSortMethod = sortMode;
        mAllSongsGridAdapter.refreshFromDB();
        mWorkContext.mGlContext.unlockRenderThread();
        onLayout(false);
      }

    }

    public void initViews() {
      GLContext glContext = glContext();
      mSectionView = new GLSectionView(mWorkContext, glContext,
          3, this);
      // Starts with the first section selected.
      mSectionView.updateSelectedIndex(0);
      mDataAddedView = new GLDataAddedView(mWorkContext, glContext,
          3);

      mAllSongsGridAdapter = new AllSongsGridAdapter(mWorkContext, mScene);
      mAllSongsGridView.setGridAdapter(mAllSongsGridAdapter);
      mAllSongsGridView.setOnItemClickListener(mAllSongsGridAdapter);
      mAllSongsGridView.setItemLongClickListener(mAllSongsGridAdapter);
    }

    public void createSubViews() {
      addView(mAllSongsGridView);
      addView(mSectionView);
      addView(mDataAddedView);
    }

    @Override
    public void onSectionChange(int toIndex) {
      // each section line is 53 pixels high
      mAllSongsGridView.setScrollY(toIndex * 53);
    }

    /**
     * Static, shared across instances; holds the last surface width, so that textures are rebuilt
     * only when the width really changes.
     */
    static int mOldWidth = 0;

    @Override
    protected void onGetLayoutParam(LayoutParam lp) {
      lp.setFullSize();
    }

    @Override
    protected void onLayout(boolean changeSize) {
      int width = glContext().glCanvas().getSurfaceWidth();
      int height = glContext().glCanvas().getSurfaceHeight();

      if (changeSize) {
        // Row and time textures depend on width, so they are cleared and the adapter resized only
        // for a non-zero width that differs from the last one.
        if (width != 0 && mOldWidth != width) {
          mWorkContext.mAllSongsTextureCache.clear();
          mWorkContext.mAllSongsTimeTextureCache.clear();
          mAllSongsGridAdapter.changeSize();
        }
      }
      mOldWidth = width;

      if (mAllSongsGridView != null) {
        // Scale is taken from a base width of 800 in landscape and 480 in portrait. For example,
        // landscape width 1280 gives 1.6 and a time column of 153 px, and portrait width 720 gives
        // 1.5 and a time column of 99 px.
        if (getWidth() > getHeight()) {
          mWorkContext.mHorScale = width / 800.0f;
          Config.MUSICS_ITEM_TIME_WIDTH = (int) (96 * mWorkContext.mHorScale);
        }
        else {
          mWorkContext.mHorScale = width / 480.0f;
          Config.MUSICS_ITEM_TIME_WIDTH = (int) (66 * mWorkContext.mHorScale);
        }
        if (mSortMethod == 0) {
          mSectionView.setVisibility(true);
          mDataAddedView.setVisibility(false);
          // In title order the section strip takes the right SECTION_WIDTH column below the action
          // bar, and the grid gets the rest of the width.
          Config.MUSICS_ITEM_WIDTH = width - Config.SECTION_WIDTH;
          mSectionView.layoutWH(
              width - Config.SECTION_WIDTH,
              mWorkContext.mMusicActionBar
                  .getHeight(),
              Config.SECTION_WIDTH,
              height
                  - mWorkContext.mMusicActionBar
                      .getHeight());

        }
        else {
          mSectionView.setVisibility(false);
          mDataAddedView.setVisibility(true);
          Config.MUSICS_ITEM_WIDTH = width;
          mDataAddedView
              .layoutWH(
                  width,
                  mWorkContext.mMusicActionBar
                      .getHeight(),
                  Config.MUSICS_TIMER_INDICATOR_WIDTH,
                  height
                      - mWorkContext.mMusicActionBar
                          .getHeight());
        }
        mAllSongsGridView.layoutWH(0, 0, Config.MUSICS_ITEM_WIDTH,
            height);
        // Top padding equal to the action bar height keeps the first row from starting under the
        // bar.
        mAllSongsGridView.setPadding(0,
            mWorkContext.mMusicActionBar.getHeight(), 0, 0);
        // Restores the offset that onPause saved under key 1.
        if (mWorkContext.mSavePosMap
            .containsKey(1)) {
          mAllSongsGridView.setScrollY(mWorkContext.mSavePosMap
              .get(1).floatValue());
        }
      }
    }

    public void initSections(ArrayList<MediaItem> list) {
      if (mAlphaIndexer != null) {
        mAlphaIndexer.clear();
      }
      mAlphaIndexer = new HashMap<String, Integer>();
      // Walks from the end to the start, so a later put overwrites an earlier one and each prefix
      // ends up mapped to its lowest index. For example, keys starting with the same two
      // characters at positions 7 and 2 map that prefix to 2.
      for (int i = list.size() - 1; i >= 0; i--) {
        String element = list.get(i).getTitleKey();
        if (element == null || "".equals(element)) {
          continue;
        }
        // Keys of two characters or fewer, and null or empty keys, get no entry.
        if (element.length() > 2) {
          String prefix = element.substring(0, 2);

          if (GLSectionView.getAlphabetToNumMap().containsKey(prefix)) {
            mAlphaIndexer.put(prefix, i);
          }
          else {
            mAlphaIndexer.put(
                GLSectionView.sAlphabetToNum[0], i);
          }

        }

      }
      mSectionView.setAlphaIndexerMap(mAlphaIndexer);
    }
  }

  /**
   * Set as the action bar's cluster menu callback; when the device changes it points the adapter
   * at that device's media set.
   */
  private final class ChangeDevRunner implements
      MusicActionBar.ClusterRunner {
    private WorkContext mWorkContext;
    private GLContext mGlContext;
    private AllSongsGridAdapter mMusicAdapter;

    public ChangeDevRunner(WorkContext workContext, AllSongsGridAdapter musicAdapter) {
      mWorkContext = workContext;
      mGlContext = mWorkContext.mGlContext;
      mMusicAdapter = musicAdapter;
    }

    @Override
    public void changedDevices(final int dev) {
      // The media set changes on the GL thread, and the grid scroll is reset because the old
      // offset does not apply to the new list.
      mGlContext.postRunnable(new Runnable() {
        @Override
        public void run() {
          mMusicAdapter.changeMediaSet(dev);
          mGLContentView.mAllSongsGridView.resetScroll();
        }

      }, 0);
    }

  }

}
