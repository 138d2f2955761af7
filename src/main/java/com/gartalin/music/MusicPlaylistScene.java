/*
 * Shows the playlist screen of the music player: a grid of playlists on the left and, beside it, a
 * grid of the songs in the selected playlist, all drawn through the app's OpenGL view layer. The
 * scene builds a GLContentView that owns both grid adapters and the add, rename and delete
 * playlist buttons, and it registers ChangeDevRunner so that switching storage devices reloads the
 * playlist set. A normal grid mode and a song select mode share one action bar; the scene rebuilds
 * the options menu for each mode and routes select-all, add-to-playlist, options and delete clicks
 * through onClick. Work is split across threads: adapter and grid changes are posted to the GL
 * thread, dialogs and menu changes to the UI thread, and now-playing state and song deletion run
 * while the render thread is locked. Scroll position and selected playlist are saved in the work
 * context on pause and the scroll is restored on layout.
 */
package com.gartalin.music;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaSet;
import com.gartalin.music.dialog.OptionsMenu;
import com.gartalin.music.util.DialogTextWatcher;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

import java.util.ArrayList;

public class MusicPlaylistScene extends FlingScene implements
	      View.OnClickListener, OptionsMenu.IOnOptionMenuClickListener {
    /**
     * Grid index of the selected playlist, static so that the nested GLContentView and adapters
     * share it; the first Config.DEFAULT_ITEM_COUNT indices are not sub-sets of the playlist media
     * set, so code subtracts that count before calling getSubMediaSet.
     */
    public static int mPlaylistSelectedIndex = 0;

    private GLView mRootView;
    private WorkContext mWorkContext;
    public GLContentView mGLContentView;
    /**
     * Receives device-change callbacks from the music action bar and forwards them to the playlist
     * adapter on the GL thread.
     */
    private ChangeDevRunner mChangeDevRunner;
    // 0: grid mode, 1: select mode
    public int mGridSceneMode = 0;
    /**
     * The add-to-playlist dialog; its list listener dismisses it, and the create-playlist path
     * shows it again once the new playlist exists.
     */
    AlertDialog mDialog;
    // 2: all selected, 3: none selected
    private int mSelectMode = 0;

    /**
     * Builds the view tree once per scene and wires it to shared state in the work context;
     * createSubViews must run right after the content view exists, because onLayout returns early
     * while the grid views are still null.
     */
    @Override
    protected void onCreate(GLContext glContext, Bundle data,
        Bundle storedState) {

    	mRootView = glContext.glRootView();
        mWorkContext = ((MusicMainActivity) mActivity).getWorkContext();
        // Sets the shared work thread's dispatch mode to 1 for as long as this scene is active.
        mWorkContext.mWorkThread.setDispatchMode(1);

	    mGLContentView = new GLContentView(mWorkContext, this);
	    mRootView.addView(mGLContentView);

	    //init bottombar buttons
	    mGLContentView.createSubViews();
	    //set music bottom bar
	    mChangeDevRunner = new ChangeDevRunner(mWorkContext, this, mGLContentView.mPlaylistAdapter);
	    mWorkContext.mMusicActionBar.setClusterMenuCallback(mChangeDevRunner);

	    initAnimations(mWorkContext);

        // The progress bar is an Android widget, so it is added from the UI thread rather than
        // from the GL thread that runs onCreate.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            public void run() {
                mWorkContext.mMusicActionBar.addProgressBar();
            }
        }, 0);
    }

    /**
     * Clears the playlist-songs cache and closes both adapters; mGridSceneMode goes back to 0 so
     * select mode does not survive into a later use of this object.
     */
    @Override
    protected void onDestroy() {
        Log.v("MusicPlaylistScene", "onDestroy");
        mWorkContext.mMediaItemPlaylistSongsCache.clear();
        mGLContentView.mPlaylistAdapter.onClose();
        mGLContentView.mSongAdapter.onClose();
        mGridSceneMode = 0;
    }

    /**
     * Saves the playlist grid scroll under key 3 and the selected index, as a float, under key 11
     * in the shared position map; onLayout reads key 3 back. When the scene is being deleted, the
     * view is removed from the root by a runnable posted to the GL thread, after hiding or after
     * the 250 ms hide animation ends.
     */
    @Override
    protected void onPause(final boolean beDeleted) {
        mWorkContext.mSavePosMap.put(3,
            mGLContentView.mPlaylistGridView.getScrollY());
        mWorkContext.mSavePosMap.put(11,
        	(float) MusicPlaylistScene.mPlaylistSelectedIndex);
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
        	mHideOutAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250L);
            mGLContentView.startAnimation(mHideOutAnimation,
                    new MusicAnimateView.AnimationCallBack() {
                        @Override
                        public void animationFinished(GLContext glContext) {
                            mGLContentView.setVisibility(false);
                            if (beDeleted) {
                                glContext.postRunnable(new Runnable() {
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
     * Shows the device cluster menu again and syncs the media sync manager to the current device
     * on the UI thread, then replays the 250 ms show-up animation if one was set up by
     * initAnimations.
     */
    @Override
    protected void onResume() {
    	mGLContentView.setVisibility(true);
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                @Override
                public void run() {
				    mWorkContext.mMusicActionBar.showClusterMenu();
				    if (mWorkContext.mMediaSyncManager != null) {
	                	mWorkContext.mMediaSyncManager.setCurrentProgress(mWorkContext.mMusicActionBar.mCurrentDevIndex);
	                }
                }
            }, 0);
        if (mShowUpAnimation != null) {
            mShowUpAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250L);
            mGLContentView.startAnimation(mShowUpAnimation, null);
        }
    }

    /**
     * Flinging to another scene is refused while the content view is still running its show or
     * hide animation.
     */
    @Override
    protected boolean canFling() {
      //no fling while the content view is animating
        return !mGLContentView.isAnimating();
    }

    @Override
    protected void dontDoInScreenAnimation() {
    }

    /**
     * Tab index 1 identifies this scene among the scenes that FlingScene switches between.
     */
    @Override
    protected int getTabIndex() {
        return 1;
    }

    /**
     * Called again after each invalidateOptionsMenu, so the menu always follows the current mode:
     * mode 0 inflates the grid menu and shows the custom action bar view; mode 1 inflates a select
     * menu, hides the custom view and titles the bar with the select prompt.
     */
    @Override
    protected boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = mActivity.getMenuInflater();
        FrameLayout buttonlayout;
        if(mGridSceneMode == 0){
          inflater.inflate(R.menu.grid_menu, menu);
          ActionBar actionBar = mActivity.getActionBar();
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setDisplayHomeAsUpEnabled(false);
          mWorkContext.mMusicActionBar.setShowCustomView(true);
        } else {
          // The now-playing select menu is inflated without an add-to action, so only the other
          // playlists wire up the add-to button.
          if (mPlaylistSelectedIndex == Config.NOW_PLAYING_INDEX) {
        	  inflater.inflate(R.menu.main_menu_select_nowplaying, menu);
          } else {
        	  inflater.inflate(R.menu.main_menu_select, menu);
        	  buttonlayout =
                (FrameLayout) menu.findItem(R.id.action_add_to).getActionView();
        	  ImageButton btn = buttonlayout.findViewById(R.id.menu_add_to);
        	  btn.setOnClickListener(this);
          }

          buttonlayout =
                (FrameLayout) menu.findItem(R.id.action_select_all).getActionView();
          ImageButton v = buttonlayout.findViewById(R.id.menu_selectall);
          v.setOnClickListener(this);

          Context c = mWorkContext.mGlContext.uiContext();
          TextView textview = buttonlayout.findViewById(R.id.menu_sel_label);
          // The select-all label shows unselect-all only after everything was selected (mode 2);
          // modes 0 and 3 both show select-all.
          if (mSelectMode == 2) {
        	  textview.setText(c.getResources().getString(R.string.menu_unselect_all));
          } else {
        	  textview.setText(c.getResources().getString(R.string.menu_select_all));
          }

          buttonlayout =
                  (FrameLayout) menu.findItem(R.id.action_option).getActionView();
          ImageButton option_btn = buttonlayout.findViewById(R.id.menu_options);
          option_btn.setOnClickListener(this);

          buttonlayout =
                  (FrameLayout) menu.findItem(R.id.action_delete).getActionView();
          ImageButton delete_btn = buttonlayout.findViewById(R.id.menu_delete);
          delete_btn.setOnClickListener(this);

          ActionBar actionBar = mActivity.getActionBar();
          actionBar.setDisplayShowTitleEnabled(true);
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setTitle(mWorkContext.mActivity.getString(R.string.select_musics));
          mWorkContext.mMusicActionBar.setShowCustomView(false);
        }
        return true;
    }

    /**
     * Home reports handled only in grid mode; in select mode it returns false and falls through to
     * default handling. Refresh reloads without a storage-eject reset and still returns false.
     */
    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            result = mGridSceneMode == 0;
            break;
        case R.id.action_refresh:
            refreshMediaSet(false);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Handles the action buttons of the select-mode menu, which onCreateOptionsMenu wired to this
     * listener.
     */
    @Override
    public void onClick(View v) {
      switch(v.getId()) {
    	case R.id.menu_selectall:
    		// Toggles between all selected (2) and none selected (3); for example, from the
    		// initial mode 0 the first click gives 2 and the second gives 3. The adapter change
    		// runs on the GL thread, and the menu is rebuilt on the UI thread so the label flips.
    		synchronized (this) {
                if (mSelectMode != 2) {
                	mSelectMode = 2;
                } else {
                	mSelectMode = 3;
                }
                mWorkContext.mGlContext.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                        	mGLContentView.mSongAdapter.setSelectAll(mSelectMode);
                        	mRootView.invalidate();
                        }
                        }, 0);
                mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                        @Override
                        public void run() {
                        	mActivity.invalidateOptionsMenu();
                        }
                        }, 0);
                // This break sits inside the synchronized block, so it leaves the switch once the
                // lock is released and does not fall into the add-to case.
                break;
    		}
    	case R.id.menu_add_to:
    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    		ArrayList<String> playlistNameArrayItem = new ArrayList<String>();
    		ArrayList<Long> playlistIdArrayItem = new ArrayList<Long>();
    		// Fills the id and name lists for the current device; the same two lists are filled
    		// again after a new playlist is created so the open dialog shows it.
    		MusicUtils.makePlaylistArray(mActivity, playlistIdArrayItem,
    				playlistNameArrayItem, mWorkContext.mMusicActionBar.mCurrentDevIndex);

    		builder.setTitle(R.string.add_to_playlist);
    		builder.setIcon(R.drawable.add_group);

    		LayoutInflater layinflater = LayoutInflater.from(mActivity);
    		View view = layinflater.inflate(R.layout.playlist_menu, null);
    		ListView listView = view.findViewById(R.id.list);
    		final PlaylistArrayAdapter adapter = new PlaylistArrayAdapter(mActivity,
    				playlistNameArrayItem);
    		listView.setAdapter(adapter);
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView parent, View itemView,
    					int position, long id) {
    				// Row 0 opens the create-playlist dialog; when its positive button finishes,
    				// the lists are rebuilt, the playlist grid is reloaded and this add-to dialog
    				// is shown again.
    				if (position == 0) {
                        MusicHelper.showCreatePlaylistDialog(mWorkContext, new MusicHelper.IOnDialogPositiveBtnDone() {
                                @Override
                                public void onDialogPositiveBtnDone() {
                                    MusicUtils.makePlaylistArray(mActivity, playlistIdArrayItem,
                                            playlistNameArrayItem, mWorkContext.mMusicActionBar.mCurrentDevIndex);
                                    adapter.notifyDataSetChanged();
                                    mGLContentView.mPlaylistAdapter.mMediaSet.reloadRequest();
                                    mGLContentView.mPlaylistAdapter.loadMediaItem();
                                    mDialog.show();
                                }
                            });
    				}
    				else {
    				    // Turns each selected row index into a song id by looking it up in the
    				    // song adapter's list; both branches currently map indices the same way.
    				    long[] list = new long[mGLContentView.mSongAdapter.mSelectListItem.size()];

    					if (mPlaylistSelectedIndex == Config.NOW_PLAYING_INDEX) {
    						for (int i = 0; i < mGLContentView.mSongAdapter.mSelectListItem.size(); i++) {
    							list[i] = mGLContentView.mSongAdapter.mList.get(mGLContentView.mSongAdapter.mSelectListItem.get(i))
    									.getID();
    						}
    					} else {
    						for (int i = 0; i < mGLContentView.mSongAdapter.mSelectListItem.size(); i++) {
    							list[i] = mGLContentView.mSongAdapter.mList.get(mGLContentView.mSongAdapter.mSelectListItem.get(i))
    									.getID();
    						}
    					}

    					// Rows after the first map to ids one place lower, so row 3 adds to the id
    					// at index 2.
    					long playlistId = playlistIdArrayItem.get(position - 1);

    					MusicUtils.addToPlaylist(mActivity, list, playlistId, mWorkContext.mMusicActionBar.mCurrentDevIndex);

    					// The cached playlist songs are cleared so the target playlist reloads
    					// with the added songs, then select mode is left and the song grid is
    					// refreshed.
    					mWorkContext.mMediaItemPlaylistSongsCache.clear();

    	                onBackPressed(mWorkContext.mSceneManager);

                        mGLContentView.mSongAdapter.refreshData();
    				}
    				// Runs for both branches, so the create path closes this dialog at once and
    				// its callback reopens it later.
    				mDialog.dismiss();
    			}
    		});

    		builder.setView(view);
    		mDialog = builder.create();

    		//adjust dialog size
    		int width = 600;
    		int height = 400;
    		// Starts from 600 by 400 and shrinks only on displays at most 680 pixels wide: width
    		// becomes widthPixels minus 280, and height becomes heightPixels minus 80 below 400
    		// pixels or 500 above 600. For example, a 640 by 360 display gives 360 by 280, and 640
    		// by 800 gives 360 by 500.
    		DisplayMetrics dm = new DisplayMetrics();
    		mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
    		if (dm.widthPixels <= 680) {
    			width = dm.widthPixels - 280;
    			if(dm.heightPixels < 400) {
    				height = dm.heightPixels - 80;
    			}
    			else if(dm.heightPixels > 600){
    				height = 500;
    			}
    		}
    		mDialog.getWindow().setLayout(width, height);
    		mDialog.show();
    		break;
        case R.id.menu_options:
            Context context = mWorkContext.mGlContext.uiContext();
            // Type 2 marks this options menu; onOptionMenuClick acts only on clicks that carry
            // typeflag 2.
            OptionsMenu optionMenu = new OptionsMenu(context, 2);
            optionMenu.showPopuMenu(this);
            break;
        case R.id.menu_delete:
            // The progress dialog is started on the UI thread before the delete request is queued
            // and is dismissed by the request's callback.
            mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                @Override
                public void run() {
                	mWorkContext.mProgressDialog.startAction(R.string.delete_musics, 0);
                }}, 0);
            // The selected indices are copied now because onBackPressed below clears the adapter
            // selection before the delete thread gets to the request.
            final ArrayList<Integer> itemsToDelete = new ArrayList<Integer>();
            for (int i = 0; i < mGLContentView.mSongAdapter.mSelectListItem.size(); i++){
            	itemsToDelete.add(mGLContentView.mSongAdapter.mSelectListItem.get(i));
            }

            MusicHelper.MusicMediaItemDeleteReq req = new MusicHelper.MusicMediaItemDeleteReq();
            req.setCallMediaItemExcute(new MusicHelper.IOnMediaItemDeleteExcuteListener() {
                @Override
                public void onMediaItemDeleteExcute() {
	                // The render thread is locked while items are removed so a frame cannot draw
	                // the song list halfway through the change; the finally block unlocks,
	                // refreshes the data and dismisses the progress dialog even if the delete
	                // throws.
	                try {
	                    mWorkContext.mGlContext.lockRenderThread();
	                    mGLContentView.mSongAdapter.deleteSelectedItems(itemsToDelete);
	                } finally {
	                    mWorkContext.mGlContext.unlockRenderThread();
	                    mGLContentView.mSongAdapter.refreshData();
						mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			                @Override
			                public void run() {
			                mWorkContext.mProgressDialog.dismissDialog();
			              }}, 0);
	                }
                }
            });

            // Deletion runs later on the dedicated delete thread; the scene leaves select mode
            // immediately without waiting for it.
            mWorkContext.mDeleteWorkTread.addReq(req);
            onBackPressed(mWorkContext.mSceneManager);

            break;
        default:
        	break;
      }
    }

    /**
     * In select mode, back returns to grid mode: it resets the select state, rebuilds the menu,
     * shows the cluster menu and clears every selection on the GL thread; only in grid mode is
     * back passed to the base scene.
     */
    @Override
    protected void onBackPressed(SceneManager manager) {
    	if(mGridSceneMode == 1) {
  	    	mGridSceneMode = 0;
  	    	mSelectMode = 0;
  	    	mActivity.invalidateOptionsMenu();
  	    	mWorkContext.mMusicActionBar.showClusterMenu();
  	    	mWorkContext.mGlContext.postRunnable(new Runnable() {
  	    		@Override
	            public void run() {
	            	mGLContentView.mSongAdapter.setSelectAll(3);
	            }
  	      }, 0);
  	    } else {
          super.onBackPressed(manager);
        }
    }

    /**
     * No request codes are handled, so every scene result is ignored.
     */
    @Override
    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        default:
            return;
        }
    }

    private final class ChangeDevRunner implements MusicActionBar.ClusterRunner {
        private GLContext mGlContext;
        private WorkContext mWorkContext;
        private PlaylistGridAdapter mPlaylistGridAdapter;

        public ChangeDevRunner(WorkContext workContext, MusicPlaylistScene scene, PlaylistGridAdapter musicAdapter) {
            mWorkContext = workContext;
        	mGlContext = mWorkContext.mGlContext;
            mPlaylistGridAdapter = musicAdapter;
        }

	    /**
	     * Runs on the GL thread: it swaps the playlist adapter to the new device's media set and
	     * scrolls both grids back to the top so no old offset is kept on the new list.
	     */
	    @Override
        public void changedDevices(int devIndex) {
            mGlContext.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                    	mPlaylistGridAdapter.changeMediaSet(devIndex);
                    	mGLContentView.mPlaylistGridView.resetScroll();
                    	mGLContentView.mSongGridView.resetScroll();
                    }
                        }, 0);

        }
    }

    @Override
    public void refreshMediaSet(final boolean IsStorageEject) {
    	if(IsStorageEject &&
    	    (mGridSceneMode == 1)){
    	  onBackPressed(mWorkContext.mSceneManager);
      }

      mGLContentView.mPlaylistGridView.resetScroll();
      mWorkContext.mMediaItemPlaylistSongsCache.clear();
      mWorkContext.mPlaylistSongTextureCache.clear();

      // Now-playing device, queue and list are reset together under the render lock so a frame
      // never sees a mix of old and reset values.
      mWorkContext.mGlContext.lockRenderThread();
      // reset the now-playing state
      mWorkContext.mNowPlayDev = -1;
      mWorkContext.mNowPlayQueue = null;
      mWorkContext.mNowPlayList = null;
      mWorkContext.mGlContext.unlockRenderThread();

      // Only an eject sends the selection back to playlist 0; a plain refresh reloads the songs of
      // the playlist that was selected.
      if(IsStorageEject){
        mPlaylistSelectedIndex = 0;
      }
      mGLContentView.mPlaylistAdapter.loadMediaItem();
      mGLContentView.mSongAdapter.loadMediaItem(mPlaylistSelectedIndex);
    }

    @Override
    public void onOptionMenuClick(int position, int typeflag) {
    	// Only typeflag 2, the menu opened from the select-mode options button, is handled;
    	// position 0 sends the selected songs.
    	if(2 == typeflag) {
    		switch(position){
	            case 0:
	              // share the selected songs
	              MusicHelper.sendSelectFiles(mWorkContext, mGLContentView.mSongAdapter.mSelectListItem, mGLContentView.mSongAdapter.mList);
	              break;
	            default:
	              break;
    		}
    	}
    }

    @SuppressWarnings("unused")
    static class GLContentView extends MusicAnimateView {
        private WorkContext mWorkContext;
        public PlaylistGridAdapter mPlaylistAdapter;
        public SongGridAdapter mSongAdapter;
        public GLGridView mPlaylistGridView;
        public GLGridView mSongGridView;
        public com.gartalin.opengl.ImageButton mButtonAddList;
        public com.gartalin.opengl.ImageButton mButtonEditList;
        public com.gartalin.opengl.ImageButton mButtonDeleteList;
        private AlertDialog mDialog;
        private EditText mEditText;

        private VertexDrawer mBottomBarDrawer;
        private VertexDrawer mVerticalLineDrawer;
        private VertexDrawer mHorizontalLineDrawer;
        private MusicPlaylistScene mScene;
        NinePatchTexture bgBottomBar;
        NinePatchTexture line;

        /**
         * Static so it survives new GLContentView instances; it is the width from the previous
         * layout and decides whether size-dependent textures must be dropped.
         */
        static int mOldWidth = 0;

        public GLContentView(WorkContext workContext,  Scene scene) {
            super(workContext.mGlContext, 7);
            mWorkContext = workContext;
            mScene = (MusicPlaylistScene)scene;
            mBottomBarDrawer = new VertexDrawer(-2, null);
            mVerticalLineDrawer = new VertexDrawer(-2, null);
            mHorizontalLineDrawer = new VertexDrawer(-2, null);
        }

        /**
         * Creates the three buttons and the two grids with their adapters; the adapters are also
         * the grids' click listeners, and the song adapter handles long clicks as well.
         */
        public void createSubViews() {
            GLContext glContext = glContext();
            mButtonAddList = new com.gartalin.opengl.ImageButton(mWorkContext.mGlContext);
            mButtonEditList = new com.gartalin.opengl.ImageButton(mWorkContext.mGlContext);
            mButtonDeleteList = new com.gartalin.opengl.ImageButton(mWorkContext.mGlContext);

            // image states: 0 normal, 1 pressed, 4 invalid, 3 focused
            mButtonAddList.setImage(0,
                    R.drawable.button_addlist_normal);
            // Each button gets images for states 0, 1, 4 and 3; state 4 is shown after
            // setInvalid(true).
            mButtonAddList.setImage(1,
                    R.drawable.button_addlist_pressed);
            mButtonAddList.setImage(4,
                    R.drawable.button_addlist_invalid);
            mButtonAddList.setImage(3,R.drawable.btn_focused);

            mButtonEditList.setImage(0,
                    R.drawable.button_editlist_normal);
            mButtonEditList.setImage(1,
                    R.drawable.button_editlist_pressed);
            mButtonEditList.setImage(4,
                    R.drawable.button_editlist_invalid);
            mButtonEditList.setImage(3,R.drawable.btn_focused);

            mButtonDeleteList.setImage(0,
                    R.drawable.button_deletelist_normal);
            mButtonDeleteList.setImage(1,
                    R.drawable.button_deletelist_pressed);
            mButtonDeleteList.setImage(4,
                    R.drawable.button_deletelist_invalid);
            mButtonDeleteList.setImage(3,R.drawable.btn_focused);

            addView(mButtonAddList);
            addView(mButtonEditList);
            addView(mButtonDeleteList);

            // The playlist grid hides its scroll bar, while the song grid below gets horizontal
            // and vertical scroll bar images.
            mPlaylistGridView = new GLGridView(glContext);
            mPlaylistAdapter = new PlaylistGridAdapter(mWorkContext, mScene);
            mPlaylistGridView.setVisibilityOfScrollBar(false);
            mPlaylistGridView.setScrollMode(1);
            mPlaylistGridView.setHorizontalSpace(0);
            mPlaylistGridView.setVerticalSpace(0);
            mPlaylistGridView.setGridAdapter(mPlaylistAdapter);
            mPlaylistGridView.setOnItemClickListener(mPlaylistAdapter);
            addView(mPlaylistGridView);

            mSongGridView = new GLGridView(glContext);
            mSongAdapter = new SongGridAdapter(mWorkContext, mScene);
            mSongGridView.setScrollMode(1);
            mSongGridView.setHorizontalSpace(0);
            mSongGridView.setVerticalSpace(0);
            mSongGridView.setHorizontalScrollBarRes(R.drawable.track_h,
                    R.drawable.thumb_h);
            mSongGridView.setVerticalScrollBarRes(R.drawable.track_v,
                    R.drawable.thumb_v);
            mSongGridView.setGridAdapter(mSongAdapter);
            mSongGridView.setOnItemClickListener(mSongAdapter);
            mSongGridView.setItemLongClickListener(mSongAdapter);
            addView(mSongGridView);

            // After a playlist is created, the playlist set is asked to reload and the adapter
            // reloads its items so the new entry appears.
            mButtonAddList.setAction(new Runnable() {
            	      @Override public void run() {
            	          MusicHelper.showCreatePlaylistDialog(mWorkContext, new MusicHelper.IOnDialogPositiveBtnDone() {
                              @Override
                              public void onDialogPositiveBtnDone() {
                                  mPlaylistAdapter.mMediaSet.reloadRequest();
                                  mPlaylistAdapter.loadMediaItem();
                              }
            	        });
            	      }

            	    });
            mButtonEditList.setAction(new Runnable() {
            	      @Override public void run() {
            	    	showEditPlaylistDialog();
            	      }

            	    });
            mButtonDeleteList.setAction(new Runnable() {
          	      @Override public void run() {
          	    	showDeletePlaylistDialog();
          	      }

          	    });
        }

        /**
         * Enables edit and delete when no playlist set is loaded or for an ordinary playlist, and
         * disables both for now-playing or for a playlist named exactly "favorites". Any exception
         * from the lookup, such as a missing sub-set, is printed and the buttons keep their
         * previous state.
         */
        public void setButtonValid() {
            try {
                if (mPlaylistSelectedIndex != Config.NOW_PLAYING_INDEX
                    && mPlaylistAdapter.mMediaSet == null) {
                    mButtonDeleteList.setInvalid(false);
                    mButtonEditList.setInvalid(false);
                } else if (mPlaylistSelectedIndex == Config.NOW_PLAYING_INDEX
                    || mPlaylistAdapter.mMediaSet
                    .getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT)
                    .getName().equals("favorites")) {
                    mButtonDeleteList.setInvalid(true);
                    mButtonEditList.setInvalid(true);
                } else {
                    mButtonDeleteList.setInvalid(false);
                    mButtonEditList.setInvalid(false);
                }
            } catch (Exception e) {
              e.printStackTrace();
            }
        }

        public void showEditPlaylistDialog() {
            // Posted to the activity handler because the AlertDialog and EditText must be built on
            // the UI thread.
            mWorkContext.mActivity.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(mWorkContext.mActivity);
                        MediaSet playlist = null;
                        if (mPlaylistAdapter.mMediaSet != null) {
                            playlist = mPlaylistAdapter.mMediaSet
                                    .getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT);
                        }
                        // No playlist is loaded to rename, so no dialog is shown.
                        if (playlist == null) {
                            // Returns without a dialog when no playlist set is loaded or the
                            // selected index has no matching sub-set.
                            return;
                        }
                        String prompt = String.format(
                                mWorkContext.mActivity.getString(R.string.rename_playlist_same_prompt),
                                playlist.getName());
                        builder.setTitle(prompt);

                        mEditText = new EditText(mWorkContext.mActivity);
                        mEditText.setEnabled(true);
                        mEditText.setFocusable(true);
                        mEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        mEditText.setText(playlist.getName());
                        builder.setView(mEditText);
                        builder.setPositiveButton(R.string.create_playlist_create_text,
                                                          new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String name = (mEditText.getText()).toString();
                                    // An empty name skips the store update, but the dialog is
                                    // still dismissed and the grid refreshed.
                                    if (name != null && (name.length() > 0)) {
                                        ContentResolver resolver =
                                                mWorkContext.mActivity.getContentResolver();
                                        ContentValues values = new ContentValues(1);
                                        values.put(MediaStore.Audio.Playlists.NAME, name);
                                        // Renames the row whose _ID equals the playlist id in the
                                        // media store of the current device, then mirrors the name
                                        // in the in-memory sub-set so the grid shows it without a
                                        // reload.
                                        resolver.update(MediaStore.Audio.Playlists.getContentUri(MusicUtils.getDeviceString(mWorkContext.mMusicActionBar.mCurrentDevIndex)),
                                                values, MediaStore.Audio.Playlists._ID + "=?",
                                                new String[] {
                                                    Long.valueOf(mPlaylistAdapter.mMediaSet
                                                            .getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT)
                                                            .getID()).toString()
                                                });
                                        mPlaylistAdapter.mMediaSet.getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT)
                                            .setName(name);
                                        Toast.makeText(mWorkContext.mActivity, R.string.playlist_renamed_message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    mDialog.dismiss();
                                    // Drops the cached texture for this playlist by its path, so
                                    // refreshData draws the new name instead of the old image.
                                    mWorkContext.mPlaylistTextureCache
                                        .remove(mPlaylistAdapter.mMediaSet
                                            .getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT)
                                            .getPath().toString());
                                  	mPlaylistAdapter.refreshData();
                                }
                        });
                        builder.setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                                        mDialog.dismiss();
                                }
                            });
                        mDialog = builder.create();

                        // The text watcher is attached after create because it needs the built
                        // dialog; the false argument is passed through unchanged.
                        mEditText.addTextChangedListener(new DialogTextWatcher(mEditText, mDialog,
                                false, mWorkContext));

                        mDialog.show();
                        mEditText.requestFocus();
                    }
            });
        }

        public void showDeletePlaylistDialog() {
            // Also runs on the UI thread; it does nothing when no playlist set is loaded.
            mWorkContext.mActivity.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	if (mPlaylistAdapter.mMediaSet == null) {
                    	    return;
                    	}
                    	AlertDialog.Builder builder = new AlertDialog.Builder(mWorkContext.mActivity);
                        String prompt = String.format(
                            mWorkContext.mActivity.getString(R.string.delete_playlist_prompt),
                            mPlaylistAdapter.mMediaSet.getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT).getName());
                        builder.setTitle(R.string.menu_delete);
                        builder.setMessage(prompt);
                        builder.setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion and reloading run on the GL thread, so the toast
                                    // and dismiss below happen before the delete finishes.
                                    mWorkContext.mGlContext.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPlaylistAdapter.mMediaSet
                                                        .delete(Long.valueOf(mPlaylistAdapter.mMediaSet
                                                                    .getSubMediaSet(mPlaylistSelectedIndex - Config.DEFAULT_ITEM_COUNT)
                                                                    .getID()));
                                                mPlaylistAdapter.loadMediaItem();
                                                // The selection moves up one row after a delete, for
                                                // example from 4 to 3, but stays at 0, and the song
                                                // grid reloads for the new index.
                                                if (mPlaylistSelectedIndex > 0) {
                                                    mPlaylistSelectedIndex--;
                                                }
                                                mSongAdapter.loadMediaItem(mPlaylistSelectedIndex);
                                            }
                                        }, 0);
                                    Toast.makeText(mWorkContext.mActivity, R.string.playlist_deleted_message,
                                        Toast.LENGTH_SHORT).show();
                                    mDialog.dismiss();
                                }
                        });
                        builder.setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDialog.dismiss();
                                }
                            });
                        mDialog = builder.create();
                        mDialog.show();
                    }
                });
        }

        @Override
        protected void onGetLayoutParam(LayoutParam lp) {
            // The content view always fills its parent.
            lp.setFullSize();
        }

        /**
         * Clears size-dependent caches when the surface width changes, then positions both grids
         * and the buttons from the surface size.
         */
        @Override
        protected void onLayout(boolean changeSize) {
            int width = glContext().glCanvas().getSurfaceWidth();
            int height = glContext().glCanvas().getSurfaceHeight();

            if(changeSize) {
              // Caches are cleared only for a nonzero width that differs from the last layout, for
              // example on rotation from 1280 to 720; mOldWidth is updated on every call, even
              // when changeSize is false.
              if(width != 0 && mOldWidth != width){
                //clear the cache.
                mWorkContext.mPlaylistSongTextureCache.clear();
                // The shared playlist item textures are set to null here along with the cache
                // entries.
                mWorkContext.mPlaylistTextureCache.clear();
                PlaylistGridAdapter.mPressedTexture = null;
                PlaylistGridAdapter.mPlaylistItemEvenBG = null;
                PlaylistGridAdapter.mPlaylistItemOddBG = null;
                PlaylistGridAdapter.mPlaylistItemSelected =null;
                if (mSongAdapter != null) {
                    mSongAdapter.changeSize();
                }
              }
            }
            mOldWidth = width;

            // Returns before positioning anything until createSubViews has built both grids.
            if (mPlaylistGridView == null || mSongGridView == null){
                return;
            }
            // Wider than tall uses an 800-unit design width, so a 1280-pixel surface gives scale
            // 1.6, a song column of 800, a playlist column of 480 and button padding of 48.
            if (getWidth() > getHeight()) {
                //horizontal mode
                //set playlistItem width
                mWorkContext.mHorScale = width / 800.0F;
                Config.PLAYLIST_SONGS_ITEM_WIDTH = (int)(500.0F * mWorkContext.mHorScale);
                Config.PLAYLIST_ITEM_WIDTH       = (int)(300.0F * mWorkContext.mHorScale);
                Config.BUTTON_ADDLIST_PADDING_LEFT = (int)(30.0F * mWorkContext.mHorScale);
                Config.BUTTON_DELETELIST_PADDING_RIGHT  = (int)(30.0F * mWorkContext.mHorScale);


                //set playlist gridview postion
                mPlaylistGridView.layoutWH(0,
                    mWorkContext.mMusicActionBar.getHeight(), Config.PLAYLIST_ITEM_WIDTH + 7,
                    height - mWorkContext.mMusicActionBar.getHeight() -
                    44);
                // The playlist grid is 7 pixels wider than the playlist column and stops 44 pixels
                // above the bottom, leaving room for the button bar drawn in onRender.
                mPlaylistGridView.setPadding(0,0,0,0);

                //set songlist gridview postion
                mSongGridView.layoutWH(Config.PLAYLIST_ITEM_WIDTH, 0,
                    Config.PLAYLIST_SONGS_ITEM_WIDTH, height);
                // The song grid spans the full height and uses top padding equal to the action bar
                // height so its first row starts below the bar.
                mSongGridView.setPadding(0,
                    mWorkContext.mMusicActionBar.getHeight(), 0, 0);

                // layout bottombar buttons
                int buttonTop = (int)(height - 2.0 - 40.0);
                mButtonAddList.layout(Config.BUTTON_ADDLIST_PADDING_LEFT, buttonTop,
                        Config.BUTTON_ADDLIST_PADDING_LEFT + 40,
                        buttonTop + 40);

                // The edit button is centered in the playlist column: with a column of 480 it
                // covers 220 to 260.
                mButtonEditList.layout((int)(Config.PLAYLIST_ITEM_WIDTH*0.5 - 20.0),
                    buttonTop,
                    (int)(Config.PLAYLIST_ITEM_WIDTH*0.5 + 20.0),
                    buttonTop + 40);

                // The delete button ends one padding before the column edge: with column 480 and
                // padding 48 it covers 392 to 432.
                mButtonDeleteList.layout(Config.PLAYLIST_ITEM_WIDTH - 40 -
                        Config.BUTTON_DELETELIST_PADDING_RIGHT, buttonTop,
                        Config.PLAYLIST_ITEM_WIDTH - Config.BUTTON_DELETELIST_PADDING_RIGHT,
                        buttonTop + 40);
            } else {
                //vertical mode
                //set playlistItem width
                mWorkContext.mHorScale = width / 480.0F;
                // Taller than wide uses a 480-unit design width, so a 720-pixel surface gives
                // scale 1.5, a song column of 424, a playlist column of 295 and button padding of
                // 27.
                Config.PLAYLIST_SONGS_ITEM_WIDTH = (int)(283.0F * mWorkContext.mHorScale);
                Config.PLAYLIST_ITEM_WIDTH       = (int)(197.0F * mWorkContext.mHorScale);
                Config.BUTTON_ADDLIST_PADDING_LEFT = (int)(18.0F * mWorkContext.mHorScale);
                Config.BUTTON_DELETELIST_PADDING_RIGHT = (int)(18.0F * mWorkContext.mHorScale);


                //set playlist gridview postion
                mPlaylistGridView.layoutWH(0,
                    mWorkContext.mMusicActionBar.getHeight(), Config.PLAYLIST_ITEM_WIDTH + 7,
                    height - mWorkContext.mMusicActionBar.getHeight() -
                    44);
                mPlaylistGridView.setPadding(0,0,0,0);

                //set songlist gridview postion
                mSongGridView.layoutWH(Config.PLAYLIST_ITEM_WIDTH - Config.DEFAULT_ITEM_COUNT, 0,
                    Config.PLAYLIST_SONGS_ITEM_WIDTH, height);
                // In this layout the song grid starts at the playlist column width minus
                // Config.DEFAULT_ITEM_COUNT instead of at the full column width.
                mSongGridView.setPadding(0,
                    mWorkContext.mMusicActionBar.getHeight(), 0, 0);

                // layout bottombar buttons
                int buttonTop = (int)(height - 2.0 - 40.0);
                mButtonAddList.layout(Config.BUTTON_ADDLIST_PADDING_LEFT, buttonTop,
                        Config.BUTTON_ADDLIST_PADDING_LEFT + 40,
                        buttonTop + 40);

                mButtonEditList.layout((int)(Config.PLAYLIST_ITEM_WIDTH*0.5 - 20.0),
                    buttonTop,
                    (int)(Config.PLAYLIST_ITEM_WIDTH*0.5 + 20.0),
                    buttonTop + 40);

                mButtonDeleteList.layout(Config.PLAYLIST_ITEM_WIDTH - 40 -
                        Config.BUTTON_DELETELIST_PADDING_RIGHT, buttonTop,
                        Config.PLAYLIST_ITEM_WIDTH - Config.BUTTON_DELETELIST_PADDING_RIGHT,
                        buttonTop + 40);
            }


            // Restores the playlist scroll position that onPause saved under key 3.
            if (mWorkContext.mSavePosMap
                .containsKey(3)) {
                mPlaylistGridView.setScrollY(mWorkContext.mSavePosMap
                    .get(3));
            }
        }

        @Override
        protected void onRender(GLCanvas glCanvas, int left, int top) {
        	// Draws the translucent bottom bar under the playlist column, a vertical divider at
        	// the column edge from the action bar down, and a horizontal line at the top of the
        	// bar.
        	TextureManager tm = glCanvas.getTextureManager();
            int pos = Config.PLAYLIST_ITEM_WIDTH;
            if(bgBottomBar == null) {
                // Created once, with a width of 0.375 of the view width at first render and a
                // height of 44; later renders only bind and draw it, sized to the current playlist
                // column.
                bgBottomBar = new NinePatchTexture(R.drawable.bg_transparent_10,
                    new Rect(0, 0, (int)(getWidth() * 0.375),
                        44
                        ));
                tm.uploadTexture(bgBottomBar);
            }
            if(tm.bind(bgBottomBar)) {
                mBottomBarDrawer.setTexture(bgBottomBar);
                mBottomBarDrawer.setDrawSize( Config.PLAYLIST_ITEM_WIDTH,  44);
                mBottomBarDrawer.draw(glCanvas, left, getHeight() -
                    44,0);
            }

            if(line == null){
                // The line texture is also built once, from the column width at first render;
                // later renders stretch it to 1 pixel wide or tall.
                line = new NinePatchTexture(R.drawable.edge,
                    new Rect(pos, 0, pos + 1, pos));
                tm.uploadTexture(line);
            }
            // Nothing is drawn for a texture that fails to bind, so a frame can appear without the
            // bar or the dividers.
            if(tm.bind(line)){
                mVerticalLineDrawer.setTexture(line);
                mVerticalLineDrawer.setDrawSize(1, getHeight() - mWorkContext.mMusicActionBar.getHeight());
                mVerticalLineDrawer.draw(glCanvas, left+pos, mWorkContext.mMusicActionBar.getHeight(), 0);
                mHorizontalLineDrawer.setTexture(line);
                mHorizontalLineDrawer.setDrawSize(pos, 1);
                mHorizontalLineDrawer.draw(glCanvas, left, getHeight() - 44, 0);
            }

        }
    }

}
