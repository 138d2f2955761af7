/*
 * Runs a music player whose screens are scenes drawn on an OpenGL view, and connects them to the
 * playback service, the storage volumes and system broadcasts. onCreate builds one shared
 * WorkContext that holds the action bar, data manager, background view, progress dialog and two
 * worker threads. It then picks the first scene from the launch intent, from saved state, or falls
 * back to the song list. Calls into the SceneManager are wrapped in
 * lockRenderThread/unlockRenderThread. Intent data starts a "play once" mode: the file opens when
 * the service binds, and leaving by Home also finishes the activity on pause.
 */
package com.gartalin.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import com.gartalin.util.WmtSetting;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.DataManager;
import com.gartalin.music.dialog.WmtProgressDialog;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.opengl.BackgroundView;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLMainView;
import com.gartalin.opengl.Texture;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.Utils;
import com.gartalin.util.WorkThread;

public class MusicMainActivity extends Activity implements ServiceConnection {
    /**
     * Shared through WorkContext so scenes can post to it; messages are forwarded to whichever
     * IMsgHandler is currently installed.
     */
    public Handler mHandler = new MyHandler();
    private GLMainView mGlMainView;
    private SceneManager mSceneManager;
    private MusicUtils.ServiceToken mServiceToken;
    // volume indices: 0 internal memory, 1 sdcard, 2 usb disk
    private final static String SDCARD_PATH = WmtSetting.getVolumePath(1);
    private final static String UDISK_PATH = WmtSetting.getVolumePath(2);
    private final static String LOCAL_PATH = WmtSetting.getVolumePath(0);
    /**
     * Set from the intent data: the path for a file URI, otherwise the whole URI string; non-null
     * means play-once mode. Cleared on every pause by onPlayOnceLeaveScreen.
     */
    private String mPlayOnceFilePath = null;
    /**
     * Stays true until the first onPause, and decides whether updateStateFromIntent uses
     * setCurrentTab(4) or onTabChanged("nowplaying").
     */
    private boolean mIsFromCreate = true;
    /**
     * Set by onUserLeaveHint and onKeyDown, read by the pause path, and reset there after each
     * pause.
     */
    private boolean mIsPressOnHome  = false;
    private boolean mIsPressOnBack  = false;
	private GestureDetector mGesture;
    public WorkContext mWorkContext;
	WorkThread mWorkTread = new WorkThread();
	/**
	 * A second worker thread, started below at minimum priority and stored in WorkContext beside
	 * the main one.
	 */
	WorkThread mDeleteWorkTread = new WorkThread();
	/**
	 * Created lazily by registerExternalStorageListener; null means not registered, so onDestroy
	 * unregisters only when it is set.
	 */
	private BroadcastReceiver mUnmountReceiver = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Music3DSetting.load(this);
        mIsFromCreate = true;
        setContentView(R.layout.main);
        // The GL view doubles as the GLContext handed to the scene manager and to WorkContext.
        mGlMainView = findViewById(R.id.glmainview);
        GLContext context = mGlMainView;
        mSceneManager = new SceneManager(this, context);
        
		mWorkContext = new WorkContext();
		mWorkContext.mPlayEnterAnim = true;
		// One toast with no text is kept so callers can reuse it instead of creating a new one per
		// message.
		mWorkContext.mToast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		mWorkContext.mHandler = mHandler;
		mWorkContext.mGlContext = context;
		// Creates the MediaSyncManager only if WorkContext lacks one.
		initSyncDBProgressSpinner();
		
		mWorkContext.mMusicActionBar = new MusicActionBar(this);
		mWorkContext.mSceneManager = mSceneManager;

		mWorkContext.mDataManager = new DataManager(this);
		mWorkContext.mDataManager.initializeSourceMap();
        mWorkContext.mActivity = this;

		mWorkContext.mBackgroundView = new BackgroundView(context, 
				 new BitmapTexture(R.drawable.default_background));
	   	mGlMainView.glRootView().addView(mWorkContext.mBackgroundView, -101);
	   	
		mWorkContext.mProgressDialog = new WmtProgressDialog(mWorkContext);
	   	mWorkContext.mDeleteWorkTread = mDeleteWorkTread;
	   	mWorkContext.mWorkThread = mWorkTread;
    	// Both threads are started here and are stopped with exit() in onDestroy.
    	mWorkTread.start();
    	mWorkContext.mWorkThread.setDispatchMode(1);
    	mDeleteWorkTread.setPriority(Thread.MIN_PRIORITY);
    	mDeleteWorkTread.start();

        // A true result means the intent already chose the now-playing tab or a play-once file, so
        // both saved-state restore and the default list scene are skipped.
        if(!updateStateFromIntent()) {
            if (savedInstanceState != null) {
    			Log.v("MusicMainActivity", "savedInstaceState is " + savedInstanceState);
                mSceneManager.restoreFromState(savedInstanceState);
                mWorkContext.mMusicActionBar.showClusterMenu();
                
                Scene topScene = mSceneManager.getTopScene();
                // Re-selects the tab for the restored top scene: list 0, playlist 1, album 2,
                // artists 3, playing 4; other scene types leave the tab unchanged.
                if(topScene instanceof MusicListScene) {
                    mWorkContext.mMusicActionBar.setCurrentTab(0);
                } else if(topScene instanceof MusicPlaylistScene) {
                    mWorkContext.mMusicActionBar.setCurrentTab(1);
                } else if(topScene instanceof MusicAlbumListScene) {
                    mWorkContext.mMusicActionBar.setCurrentTab(2);
                } else if(topScene instanceof MusicArtistsScene) {
                    mWorkContext.mMusicActionBar.setCurrentTab(3);
                } else if(topScene instanceof MusicPlayingScene) {
                    mWorkContext.mMusicActionBar.setCurrentTab(4);
                }
            } else {
                   mSceneManager.startScene(MusicListScene.class, null);
                   mWorkContext.mMusicActionBar.showClusterMenu();
            }
       }
        
		// Fires when a new song has been prepared, and is used to swap the background to that
		// song's cover.
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.gartalin.music.preparecompletenewsongstartplaying");
		registerReceiver(mStatusListener, filter);

	  	mGesture = new GestureDetector(new GestureDetector.OnGestureListener(){
            
            private static final double k_fMinAlignedAngle =40.0;
            private static final double k_fMaxAlignedAngle =140.0;
            
            // The angle comes from atan2 in degrees, so it lies in (-180, 180]; the fling counts
            // as vertical when its absolute value is strictly between 40 and 140. Example: dx 100,
            // dy 100 gives 45 degrees, which is vertical, while dx 100, dy 30 gives about 17
            // degrees, which is not.
            private final boolean isVerticalFling(double angle)
            {
                return ((-angle > k_fMinAlignedAngle && -angle < k_fMaxAlignedAngle) 
                            ||(k_fMinAlignedAngle < angle && angle < k_fMaxAlignedAngle));
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, 
                    float velocityX, float velocityY) {
                // Only flings whose horizontal velocity beats the vertical one are considered.
                if (Math.abs(velocityY) < Math.abs(velocityX))
                {
                    float off = e2.getX() - e1.getX();
                    long interval = e2.getEventTime() - e1.getEventTime();
                    double angle;

                    angle = Math.atan2(e2.getY() - e1.getY(), 
                                    e2.getX() - e1.getX());
                    angle = angle / Math.PI * 180;
                    
                    // Rejects slow (<600 px/s), short (<300 px), long (>500 ms) or steep swipes.
                    // Example: 400 px to the right in 200 ms at 1500 px/s, angle about 5 degrees,
                    // passes and calls onFling(11).
                    if (Math.abs(velocityX) < 600
                            || Math.abs(off) < 300
                            || interval > 500
                            || isVerticalFling(angle))
                        return false;

                    Log.v("MusicMainActivity"," time is " + SystemClock.elapsedRealtime());
                    Log.v("MusicMainActivity"," fling velocityX " + velocityX
                           + ",velocityY " + velocityY + ",off " + off + ", interval " + interval
                           + ", angle " + angle);
        
                    // 11: fling to the right, 10: fling to the left
                    if(off > 0)
                        mSceneManager.onFling(11);
                    else
                        mSceneManager.onFling(10);
                }
                // Always returns false, so the gesture never consumes the touch stream.
                return false;
            }
        });
        
	    DisplayMetrics dm= new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Screen size is stored in static Config fields for other code to read; a square screen
	    // counts as portrait here.
	    Config.SCREEN_WIDTH = dm.widthPixels;
	    Config.SCREEN_HEIGHT= dm.heightPixels;

	    if(Config.SCREEN_WIDTH > Config.SCREEN_HEIGHT)
	        Config.SCREEN_ORIENTATION = Configuration.ORIENTATION_LANDSCAPE;
	    else
	        Config.SCREEN_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;

    	final IntentFilter filter_usb = new IntentFilter();
    	filter_usb.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
       	filter_usb.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    	filter_usb.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // With a data scheme added, the filter matches only intents that carry a file URI, which
        // is what these media broadcasts send.
        filter_usb.addDataScheme("file");
		registerReceiver(mScanListener, filter_usb);
		
        // Registers the eject/mount receiver, which handles the events that mScanListener ignores.
        registerExternalStorageListener();
    }
	
	private void initSyncDBProgressSpinner() {
        if(mWorkContext.mMediaSyncManager == null) {
            mWorkContext.mMediaSyncManager = new MediaSyncManager(mWorkContext); 
        }
	}

    public WorkContext getWorkContext() {
        return mWorkContext;
    }
    
	/**
	 * Finishes only in play-once mode when the user left by Home and not by Back. The path and
	 * both flags are always cleared so that the next pause starts fresh.
	 */
	private void  onPlayOnceLeaveScreen(){
	   if(MusicUtils.mPlayOnce && !mIsPressOnBack  && mIsPressOnHome )  {
	         mIsPressOnHome = false;
	         MusicUtils.mPlayOnce = false;
	         finish();
	   }
	   mPlayOnceFilePath=null;
	   mIsPressOnBack = false;
       mIsPressOnHome = false;
	}
	
	/**
	 * Called from onCreate and onNewIntent. It returns true when the intent selected the
	 * now-playing tab by notification action or by carrying a file or URI.
	 */
	private boolean updateStateFromIntent() {
		boolean returnflag = false;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A null or empty URI leaves mPlayOnceFilePath as it was.
        if (uri != null && uri.toString().length() > 0){
           String scheme = uri.getScheme();
           if ("file".equals(scheme)) {
            mPlayOnceFilePath = uri.getPath();
           }else{
             mPlayOnceFilePath = uri.toString();  
           }
        }
        // The notification action jumps straight to the now-playing tab (index 4).
        if(intent.getAction() != null && 
                intent.getAction().equals("MyMusic3DActivity_NOTIFY_ACTION")) {
                mWorkContext.mMusicActionBar.showClusterMenu();
                // update to get to now playing scene
                mWorkContext.mMusicActionBar.setCurrentTab(4);	
				returnflag = true;
        }
        // Play-once is reset on every call and is set again only when a path is present.
        MusicUtils.mPlayOnce = false;
        if ( mPlayOnceFilePath != null ){
            MusicUtils.mPlayOnce = true;

            mWorkContext.mMusicActionBar.showClusterMenu();
            // At first creation the tab is set directly; from onNewIntent onTabChanged is called
            // instead.
            if(mIsFromCreate)
                mWorkContext.mMusicActionBar.setCurrentTab(4);
            else
                mWorkContext.mMusicActionBar.onTabChanged("nowplaying");
                
            // Picks the device by substring match in the order local, sdcard, usb, so the first
            // volume path found in the string wins; -1 if none matches.
            int device = -1;
			if(mPlayOnceFilePath.contains(LOCAL_PATH)){
				device = 0;
			}else if(mPlayOnceFilePath.contains(SDCARD_PATH)){
				device = 1;
			}else if(mPlayOnceFilePath.contains(UDISK_PATH)){
				device = 2;
			}

     		mWorkContext.mMusicActionBar.setSelectedDevices(device);
			returnflag = true;
        }
		return returnflag;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Menu building and selection run while the render thread is locked, like every other
        // scene manager call here.
        mGlMainView.lockRenderThread();
        try {
            return mSceneManager.onCreateOptionsMenu(menu);
        } finally {
            mGlMainView.unlockRenderThread();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mGlMainView.lockRenderThread();
        try {
            return mSceneManager.onOptionsItemSelected(item);
        } finally {
            mGlMainView.unlockRenderThread();
        }
    }
    
    @Override
    public void onBackPressed() {
        
		mGlMainView.lockRenderThread();
        try {
            mSceneManager.onBackPressed();
        } finally {
            mGlMainView.unlockRenderThread();
        }
    }

    /**
     * Scenes are destroyed under the lock before the receivers are unregistered and the worker
     * threads are told to exit.
     */
    @Override
    public void onDestroy() {
       super.onDestroy();
       mGlMainView.lockRenderThread();
       try {
            mSceneManager.destroy();
        } finally {
            mGlMainView.unlockRenderThread();
        }
        if(mUnmountReceiver != null ) {
        	unregisterReceiver(mUnmountReceiver);
        	mUnmountReceiver = null;
        }
        unregisterReceiver(mStatusListener);
        unregisterReceiver(mScanListener);
        mDeleteWorkTread.exit();
        mWorkTread.exit();
    }
    
    @Override
    protected void onResume() {
                  super.onResume();
	
                  // The service is bound on each resume and unbound in onPause; the play-once file
                  // is opened in onServiceConnected.
                  mServiceToken = MusicUtils.bindToService(this, this);
	
                  try {
	            // The scene stack must not be empty here; if it is, the activity finishes instead
	            // of resuming scenes.
	            Utils.assertTrue(mSceneManager.getStateCount() > 0);
		} catch (AssertionError e ) {
	             e.printStackTrace();
		     finish();
		}
		
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.resume();
		} finally {
			mGlMainView.unlockRenderThread();
		}
	

                  mWorkContext.mMusicActionBar.showClusterMenu();
	
                  // The sync receiver is registered while resumed and unregistered in onPause.
                  if(mWorkContext.mMediaSyncManager != null)
                      mWorkContext.mMediaSyncManager.registerReceiverSync();
    }

    @Override
    public void onUserLeaveHint() {
        mIsPressOnHome = true;

        super.onUserLeaveHint();
    }
    
    /**
     * Stops play-once playback through the service when the user left by Home or Back. A missing
     * service is skipped and remote errors are only logged.
     */
    private void runStopOncePlayAction() {
        if ( MusicUtils.mPlayOnce && ( mIsPressOnHome || mIsPressOnBack ) ) {
            try {
        		if (MusicUtils.sService != null) {
        		    MusicUtils.sService.stopBeforePlayOnce();
        		}
        	} catch (RemoteException ex) {
        		ex.printStackTrace();
        	}
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
    	switch (keyCode) {
    	    // Records Back before default handling, which goes on to onBackPressed and the scene
    	    // manager.
    	    case KeyEvent.KEYCODE_BACK: {
    	      mIsPressOnBack = true;
    	      break;
    	    }
    	    default:{
    	    	break ;
    	    }
    	}
		return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
                  super.onPause();
                  // Replaces the held intent so getIntent no longer returns the launch data or
                  // action after the first pause.
                  this.setIntent(new Intent());
                  mIsFromCreate = false;

                  mGlMainView.lockRenderThread();
                  try {
                      // Order matters: the stop request needs the service still bound, so it comes
                      // before unbind, and onPlayOnceLeaveScreen resets the Home/Back flags, so it
                      // comes last.
                      mSceneManager.pause();
                      runStopOncePlayAction();
                      MusicUtils.unbindFromService(mServiceToken);
                  
                      if(mWorkContext.mMediaSyncManager != null)
                          mWorkContext.mMediaSyncManager.unregisterReceiverSync();
                      onPlayOnceLeaveScreen();
                  } finally {
                      mGlMainView.unlockRenderThread();
                  }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
       // The gesture detector sees every touch event but never consumes it; normal dispatch always
       // follows.
       mGesture.onTouchEvent(ev);
       return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mGlMainView.lockRenderThread();
        try {
            mSceneManager.notifyActivityResult(requestCode, resultCode, data);
        } finally {
            mGlMainView.unlockRenderThread();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scene stack is saved here and read back by restoreFromState in onCreate when no
        // intent takes over.
        outState.putBoolean("resume" , true);
        mGlMainView.lockRenderThread();
        try {
            mSceneManager.saveToState(outState);
        } finally {
            mGlMainView.unlockRenderThread();
        }
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    Log.v("MusicMainActivity", "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        // Orientation is re-read from resources, then the action bar is repositioned and the sync
        // progress is shown again for the current device index.
        Config.SCREEN_ORIENTATION = this.getResources().getConfiguration().orientation;
                    mWorkContext.mMusicActionBar.adaptPosition();
            mWorkContext.mMediaSyncManager.setCurrentProgress(mWorkContext.mMusicActionBar.mCurrentDevIndex);

        if(Config.SCREEN_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
                    Log.v("MusicMainActivity", "orientation is landscape");
        else if(Config.SCREEN_ORIENTATION == Configuration.ORIENTATION_PORTRAIT)
                    Log.v("MusicMainActivity", "orientation is portrait");
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is stored first because updateStateFromIntent reads getIntent().
        setIntent(intent);
        updateStateFromIntent();
        return;
    }
   
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Checks the static service reference set by MusicUtils rather than the binder passed in;
        // nothing happens while it is null.
        if ( MusicUtils.sService == null ) {
        } else {
            // In play-once mode, current playback is stopped before the requested file is opened;
            // any failure is only logged.
            if ( mPlayOnceFilePath != null ) {
                try {
                    MusicUtils.sService.stopBeforePlayOnce();
                    MusicUtils.sService.openFile(mPlayOnceFilePath);
                } catch (Exception ex) {
                    Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
                }
            }
                // A sticky broadcast announces that the service is bound, so receivers registered
                // later still get it.
                sendStickyBroadcast(new Intent("com.gartalin.music.sServiceBind"));
	
        }
    }
	
      @Override
    public void onServiceDisconnected(ComponentName name) {
    }

	/**
	 * Waits 2000 ms, then asks the service for the current audio and device ids. If the service is
	 * absent or throws, both stay -1 and a cover texture is still built from them.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if(action.equals("com.gartalin.music.preparecompletenewsongstartplaying")){
              // refresh the background with the new song's album cover
              mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                            if(mWorkContext != null) {
                                    long audioId = -1;
                                    int deviceId = -1;
                                    try {
                                        if(MusicUtils.sService != null) {
                                            audioId = MusicUtils.sService.getAudioId();
                                            deviceId = MusicUtils.sService.getDeviceId();
                                        }
                                    } catch(RemoteException e) {
                                        e.printStackTrace();
                                    }

                                     Texture texture = new AlbumCoverTexture(audioId, deviceId, true);
                                     ((BackgroundView)mWorkContext.mBackgroundView).setBackgroundTexture(texture);
                                     mWorkContext.mBackgroundView.invalidate();

                            }
                }
              }, 2000);
            }
      	}
   };

   /**
    * Handles only scanner-finished among the registered actions. It clears the cache for the
    * current list scene and refreshes only when the scanned volume is the selected device.
    */
   private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		String action = intent.getAction();
             	Uri uri = intent.getData();
             	String path = uri.getPath();
        		if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
        			int topscene = getNowSceneIndex();
            		mWorkContext.cleanCache(topscene);
            		if(isCurDev(path, mWorkContext.mMusicActionBar.mCurrentDevIndex)) {
            			mSceneManager.getTopScene().refreshMediaSet( false );
            			// The dialog is dismissed through the GL context's UI-thread runnable with
            			// no delay.
            			mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            				@Override
            				public void run() {
            					mWorkContext.mProgressDialog.dismissDialog();
            				}
            			},0);
            		}
        		}
          	}
       };
	
   /**
    * Lets a scene take over messages posted to mHandler.
    */
   public static interface IMsgHandler {
       public abstract void handleMessage(Message msg);
   }

   /**
    * Dispatch runs under the handler's own lock; while no handler is installed, messages are
    * dropped.
    */
   public static class MyHandler extends Handler{

       IMsgHandler mMsgHandler;
       @Override
       public void handleMessage(Message msg) {
           synchronized(this) {
               if(mMsgHandler != null) {
                   mMsgHandler.handleMessage(msg);
               }
           }
       }
       
       public void installHandler(IMsgHandler handler) {
           mMsgHandler = handler;
       }
       public void uninstallHandler() {
           mMsgHandler = null;
       }
   }
   
   /**
    * Needs an exact match between the path and the volume path for the given index. Example: the
    * sdcard path with index 1 returns true, while the same path with index 2 returns false.
    */
   private boolean isCurDev(String path, int curDevIndex) {
		boolean needRefreshData = false;
		if( (path.equals(LOCAL_PATH) && curDevIndex == 0 )
				|| (path.equals(SDCARD_PATH) && curDevIndex == 1 )
				|| (path.equals(UDISK_PATH) && curDevIndex == 2 ) ) {
			needRefreshData = true;
		}
		return needRefreshData;
	}
   
   /**
    * Returns 0 to 3 for the list, playlist, album and artist scenes, and -1 for any other scene or
    * none; it uses the non-asserting lookup so an empty stack does not throw.
    */
   private int getNowSceneIndex() {
	   int topscene = -1;
	   Scene scene = mSceneManager.getTopSceneNotAssert();
	   if(scene instanceof MusicListScene)
		   topscene = 0;
	   else if(scene instanceof MusicPlaylistScene)
		   topscene = 1;
	   else if(scene instanceof MusicAlbumListScene)
		   topscene = 2;
	   else if(scene instanceof MusicArtistsScene)
		   topscene = 3;
	   return topscene;
   }
   
   /**
    * The null check means repeated calls register the receiver only once.
    */
   public void registerExternalStorageListener() {
    	if(mUnmountReceiver == null) {
    		mUnmountReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				String action = intent.getAction();
    				Uri uri = intent.getData();
    				String path = uri.getPath();
                    // Broadcasts whose URI scheme is not file are ignored.
                    if(!uri.getScheme().equals("file")){
                        return;
                    }
    				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
    					boolean needRefreshData = false;
    					int dev = 0;
    					// An eject of the usb path is device 2; any other ejected path is treated
    					// as the sdcard, device 1.
    					if(path.equals(UDISK_PATH)) {
    						if(mWorkContext.mMusicActionBar.mCurrentDevIndex == 2)
    							needRefreshData = true;
    						String message = getString(R.string.usb_removed);
    				    	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();	
    				    	dev = 2;
    				    	// If the playing scene is on top and playback comes from the removed
    				    	// device, the view goes back to the list tab.
    				    	if(mSceneManager.getTopScene() instanceof MusicPlayingScene && MusicUtils.getDevId() == dev){
    				    	    mWorkContext.mMusicActionBar.setCurrentTab(0);
    				    	}
    					}else{
    						if(mWorkContext.mMusicActionBar.mCurrentDevIndex == 1)
    							needRefreshData = true;
    						String message = getString(R.string.sd_removed);
        			    	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();	
        			    	dev = 1;
        			    	if(mSceneManager.getTopScene() instanceof MusicPlayingScene && MusicUtils.getDevId() == dev){
        			    	    mWorkContext.mMusicActionBar.setCurrentTab(0);
        			    	}
    					}

    					// Saved list positions are dropped only when the removed volume is the
    					// selected device.
    					if(needRefreshData){
    				        mWorkContext.mSavePosMap.clear();
    				    }
                        // The playlist scene showing the now-playing list from the removed device
                        // also needs a refresh.
                        if(mSceneManager.getTopScene() instanceof MusicPlaylistScene
                            && MusicPlaylistScene.mPlaylistSelectedIndex == Config.NOW_PLAYING_INDEX
                            && MusicUtils.getDevId() == dev){
                            needRefreshData = true;
                        }
    					// The refresh passes true here, while the scanner path passes false.
    					if(needRefreshData){
    						int topscene = getNowSceneIndex();
    						mWorkContext.cleanCache(topscene);
        					mSceneManager.getTopScene().refreshMediaSet( true );
    					}
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    }
    			}
    		};

    		IntentFilter iFilter = new IntentFilter();
    		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
    		registerReceiver(mUnmountReceiver, iFilter);
    	}

    }
}
