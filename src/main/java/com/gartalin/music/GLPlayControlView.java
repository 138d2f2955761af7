/*
 * Builds and positions the playback control layer of an OpenGL music screen. It holds the
 * transport, shuffle, repeat and lyric buttons, and adds the scene's artwork, visualizer, time,
 * volume, progress, title and lyric views as children. createSubViews must run first, since
 * onLayout returns early until the key views exist. Button actions call the remote music service
 * and post message codes to the scene handler. UpdatePlayBtnState then reads the service state
 * back into button visibility and enablement, sharing mPlayOrPauseNeedFocus with the play and
 * pause actions so focus follows a user toggle.
 */
package com.gartalin.music;

import android.graphics.Rect;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.musicvis.AudioVisualizerView;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.ImageButton;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.NinePatchTexture;
import com.gartalin.opengl.VertexDrawer;

/**
 * Full-size container whose own drawing is only the bottom control bar background; every other
 * visual is a child view created in createSubViews.
 */
final class GLPlayControlView extends MusicAnimateView {
	
	private WorkContext mWorkContext;
	private MusicPlayingScene mScene;
	
	public GLPlayControlView(WorkContext work, MusicPlayingScene scene) {
		super(work.mGlContext, 7);
		
		mWorkContext = work;
		mScene = scene;
	}
	
	public ImageButton mPauseBtn;
	public ImageButton mPlayBtn;
	public ImageButton mNextBtn;
	public ImageButton mPrevBtn;
	public ImageButton mRewBtn;
	public ImageButton mFFBtn;
	
	public ImageButton mRandomPlayBtn;
	
	public ImageButton mSinglePlayBtn;
	public ImageButton mAllPlayBtn;
	public ImageButton mNoRepeatPlayBtn;
	
	public ImageButton mLrcUpBtn;
	public ImageButton mLrcDownBtn;
	
	private NinePatchTexture mControlBKTexture = null;
	
	/**
	 * Set only by the play and pause actions and cleared by UpdatePlayBtnState after it moves
	 * focus to whichever of the two buttons became visible, so routine state refreshes never steal
	 * focus.
	 */
	private boolean mPlayOrPauseNeedFocus = false;
	
	public void createSubViews() {
		GLContext context = glContext();
		// The default cover is created once and kept on the shared WorkContext, so rebuilding this
		// view reuses it instead of allocating another.
		if (mWorkContext.mAlbumCoverDefault == null){
			mWorkContext.mAlbumCoverDefault = new AlbumCoverTexture(-1, 0, false);
		}
		mScene.mArtWorkView = new GLArtWorkView(mWorkContext, context, mScene.sHandler);
		mScene.mArtWorkView.setCurTexture(mWorkContext.mAlbumCoverDefault);
		mScene.mArtWorkView.nextTexture();
		mScene.mVisualizer = new AudioVisualizerView(context, false);

		mRewBtn = new ImageButton(context);
		mRewBtn.setImage(0, R.drawable.icon_rew);
		mRewBtn.setImage(1, R.drawable.icon_rew_p);
		mRewBtn.setImage(4, R.drawable.icon_rew_i);
		// Every button gets the same focus frame in image slot 3.
		mRewBtn.setImage(3, R.drawable.btn_focused);
		mRewBtn.setAction(new Runnable() {
			public void run() {
				// Seeks 10 s from the current position, e.g. at 25000 ms the target is 15000 ms;
				// the rewind button subtracts and fast-forward adds the same 10000.
				MusicUtils.seekTo(MusicUtils.getPosition() - 10000);
			}
		});
		mFFBtn = new ImageButton(context);
		mFFBtn.setImage(0, R.drawable.icon_ff);
		mFFBtn.setImage(1, R.drawable.icon_ff_p);
		mFFBtn.setImage(4, R.drawable.icon_ff_i);
		mFFBtn.setImage(3, R.drawable.btn_focused);
		mFFBtn.setAction(new Runnable() {
			public void run() {
				MusicUtils.seekTo(MusicUtils.getPosition() + 10000);
			}
		});
		mNextBtn = new ImageButton(context);
		mNextBtn.setImage(0, R.drawable.next_n);
		mNextBtn.setImage(1, R.drawable.next_p);
		mNextBtn.setImage(4, R.drawable.next_i);
		mNextBtn.setImage(3, R.drawable.btn_focused);
		mNextBtn.setAction(new Runnable() {
			public void run() {
				try {
					// presses within 800 ms of the last one are ignored
					long current = System.currentTimeMillis();
					// mNextFirstTime advances only on an accepted press, so timing runs from the
					// last accepted one: accepted at 1000 ms, a press at 1500 is dropped (500 <
					// 800) and one at 1900 is taken; a press within 800 ms of construction is also
					// dropped.
					boolean doubleClick = (current - mNextFirstTime) < 800;
					if (MusicUtils.sService != null && !doubleClick) {
						MusicUtils.sService.next();
						// Next passes 1 and previous passes -1 to the artwork view, so the two
						// directions differ only by sign.
						mScene.mArtWorkView.setOrientation(1);
						mNextFirstTime = current;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		mPrevBtn = new ImageButton(context);
		mPrevBtn.setImage(0, R.drawable.prev_n);
		mPrevBtn.setImage(1, R.drawable.prev_p);
		mPrevBtn.setImage(4, R.drawable.prev_i);
		mPrevBtn.setImage(3, R.drawable.btn_focused);
		mPrevBtn.setAction(new Runnable() {
			public void run() {
				try {
					// presses within 800 ms of the last one are ignored
					long current = System.currentTimeMillis();
					// Same filter as the next button but with its own timestamp, so a next press
					// does not block a following previous press.
					boolean doubleClick = (current - mPreFirstTime) < 800;
					if (MusicUtils.sService != null && !doubleClick) {
						MusicUtils.sService.prev();
						mScene.mArtWorkView.setOrientation(-1);
						mPreFirstTime = current;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		mPauseBtn = new ImageButton(context);
		mPauseBtn.setImage(0, R.drawable.pause_n);
		mPauseBtn.setImage(1, R.drawable.pause_p);
		mPauseBtn.setImage(3, R.drawable.btn_focused);
		mPauseBtn.setAction(new Runnable() {
			public void run() {
				try {
					if (MusicUtils.sService != null) {
						// The button swap is not done here; UpdatePlayBtnState performs it and
						// uses the focus flag set below.
						MusicUtils.sService.pause();
						mScene.mGlLrcView.stopUpdateUI();
						mPlayOrPauseNeedFocus = true;
					}
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		});
		mPlayBtn = new ImageButton(context);
		mPlayBtn.setImage(0, R.drawable.play_n);
		mPlayBtn.setImage(1, R.drawable.play_p);
		mPlayBtn.setImage(4, R.drawable.play_i);
		mPlayBtn.setImage(3, R.drawable.btn_focused);
		mPlayBtn.setAction(new Runnable() {
			public void run() {
				try {
					if (MusicUtils.sService != null) {
						// A service with no prepared track opens the current one instead of
						// resuming play.
						if (MusicUtils.sService.isInitialized()) {
							MusicUtils.sService.play();
						} else {
							MusicUtils.sService.openCurrent();
						}
						mScene.mGlLrcView.startUpdateUI();
						mPlayOrPauseNeedFocus = true;
					}
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		mRandomPlayBtn = new ImageButton(context);
		// Slot 0 starts on the disabled-looking image to match mIsRandomPlay being false;
		// updateRandomBtn rewrites only slot 0 afterwards.
		mRandomPlayBtn.setImage(0, R.drawable.random_play_d);
		mRandomPlayBtn.setImage(1, R.drawable.random_play_n);
		mRandomPlayBtn.setImage(2, R.drawable.random_play_n);
		mRandomPlayBtn.setImage(3, R.drawable.btn_focused);
		mRandomPlayBtn.setAction(new Runnable() {
			public void run() {
				if (MusicUtils.sService != null) {
					// The flag and image are flipped before the service call, then the service
					// gets shuffle mode 1 or 0 and the handler gets 24 or 25 to match.
					mIsRandomPlay = !mIsRandomPlay;
					updateRandomBtn();
					if (mIsRandomPlay) {
						try {
							MusicUtils.sService.setShuffleMode(1);
							mScene.sHandler.sendEmptyMessage(24);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						try {
							MusicUtils.sService.setShuffleMode(0);
							mScene.sHandler.sendEmptyMessage(25);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		mSinglePlayBtn = new ImageButton(context);
		mSinglePlayBtn.setImage(0, R.drawable.single_play);
		mSinglePlayBtn.setImage(1, R.drawable.single_play);
		mSinglePlayBtn.setImage(3, R.drawable.btn_focused);
		mSinglePlayBtn.setAction(new Runnable() {
			public void run() {
				if (MusicUtils.sService != null) {
					// The three repeat buttons form a cycle that shows one at a time: single sets
					// mode 2 and reveals the all button, all sets mode 0 and reveals no-repeat,
					// no-repeat sets mode 1 and reveals single; focus moves because the pressed
					// button is hidden.
					mSinglePlayBtn.setVisibility(false);
					mAllPlayBtn.setVisibility(true);
					mAllPlayBtn.requestFocus();
					mNoRepeatPlayBtn.setVisibility(false);
					try {
						// Mode 2 is what UpdatePlayBtnState maps back to the all button, so the
						// visible button always names the current mode.
						MusicUtils.sService.setRepeatMode(2);
						mScene.sHandler.sendEmptyMessage(22);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		mAllPlayBtn = new ImageButton(context);
		mAllPlayBtn.setImage(0, R.drawable.all_play_n);
		mAllPlayBtn.setImage(1, R.drawable.all_play_n);
		mAllPlayBtn.setImage(3, R.drawable.btn_focused);
		mAllPlayBtn.setAction(new Runnable() {
			public void run() {
				if (MusicUtils.sService != null) {
					mSinglePlayBtn.setVisibility(false);
					mAllPlayBtn.setVisibility(false);
					mNoRepeatPlayBtn.setVisibility(true);
					mNoRepeatPlayBtn.requestFocus();
					try {
						MusicUtils.sService.setRepeatMode(0);
						mScene.sHandler.sendEmptyMessage(23);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		mNoRepeatPlayBtn = new ImageButton(context);
		mNoRepeatPlayBtn.setImage(0, R.drawable.all_play_d);
		mNoRepeatPlayBtn.setImage(1, R.drawable.all_play_d);
		mNoRepeatPlayBtn.setImage(3, R.drawable.btn_focused);
		mNoRepeatPlayBtn.setAction(new Runnable() {
			public void run() {
				if (MusicUtils.sService != null) {
					mSinglePlayBtn.setVisibility(true);
					mSinglePlayBtn.requestFocus();
					mAllPlayBtn.setVisibility(false);
					mNoRepeatPlayBtn.setVisibility(false);
					try {
						MusicUtils.sService.setRepeatMode(1);
						mScene.sHandler.sendEmptyMessage(21);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		mLrcUpBtn = new ImageButton(context);
		mLrcUpBtn.setImage(0, R.drawable.lrc_up);
		mLrcUpBtn.setImage(1, R.drawable.lrc_up_fou);
		mLrcUpBtn.setImage(3, R.drawable.btn_focused);
		mLrcUpBtn.setAction(new Runnable() {
			public void run() {
				// Changes the lyric view's state and posts code 30; the down button mirrors this
				// with code 31.
				mScene.mGlLrcView.setOffAccelerate();
				mScene.sHandler.sendEmptyMessage(30);
			}
		});
		
		mLrcDownBtn = new ImageButton(context);
		mLrcDownBtn.setImage(0, R.drawable.lrc_down);
		mLrcDownBtn.setImage(1, R.drawable.lrc_down_fou);
		mLrcDownBtn.setImage(3, R.drawable.btn_focused);
		mLrcDownBtn.setAction(new Runnable() {
			public void run() {
				mScene.mGlLrcView.setOffDecelerate();
				mScene.sHandler.sendEmptyMessage(31);
			}
		});
		
		addView(mScene.mArtWorkView);
		addView(mScene.mVisualizer);
		addView(mNextBtn);
		addView(mPrevBtn);
		// Rewind and fast-forward are added as children only on displays whose shorter side is at
		// least 720 px. They are still built above because UpdatePlayBtnState and onLayout call
		// them unconditionally.
		if (isTVPlaying()) {
			addView(mRewBtn);
			addView(mFFBtn);
		}
		addView(mPauseBtn);
		addView(mPlayBtn);
		
		addView(mRandomPlayBtn);

		addView(mSinglePlayBtn);
		addView(mAllPlayBtn);
		addView(mNoRepeatPlayBtn);
		
		addView(mScene.mGLCurTimeView);
		addView(mScene.mGLTotalTimeView);
		addView(mScene.mGlVolumeView);
		addView(mScene.mProgressBar);
		addView(mScene.mTileView);
		addView(mScene.mGlLrcView);
		
		addView(mLrcUpBtn);
		addView(mLrcDownBtn);
		
		// The volume view's own children are built only after it has been added here.
		mScene.mGlVolumeView.createSubViews();
		
		// Syncs button states with the service before any layout or user input.
		UpdatePlayBtnState();
		
		// The saved audio mode defaults to 1. The artwork and visualizer share one rectangle in
		// onLayout, and tapping either selects the mode of the other: artwork selects 2,
		// visualizer selects 1.
		mScene.setAudioMode(Music3DSetting.load(mWorkContext.mActivity, "audio_mode", 1));
		mScene.mArtWorkView.setAction(new Runnable() {
			public void run() {
				mScene.setAudioMode(2);
			}
		});
		mScene.mVisualizer.setAction(new Runnable() {
			public void run() {
				mScene.setAudioMode(1);
			}
		});
	}
	
	/**
	 * Both debounce timestamps start at construction time.
	 */
	private long mPreFirstTime = System.currentTimeMillis();
	private long mNextFirstTime = System.currentTimeMillis();
	
	private boolean mIsRandomPlay = false;
	
	/**
	 * Only image slot 0 reflects the shuffle state; the pressed and slot-2 images stay fixed.
	 */
	private void updateRandomBtn() {
		if (mIsRandomPlay) {
			mRandomPlayBtn.setImage(0, R.drawable.random_play_n);
		} else {
			mRandomPlayBtn.setImage(0, R.drawable.random_play_d);
		}
	}
	
	/**
	 * Uses the shorter side of the default display's pixel metrics, so orientation does not
	 * matter: 1280x720 gives 720 and returns true, 800x480 gives 480 and returns false.
	 */
	private boolean isTVPlaying() {
		int w, h;
		DisplayMetrics outMetrics = new DisplayMetrics();
		Rect outRect = new Rect();
		mWorkContext.mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		mWorkContext.mActivity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		if ( outMetrics.widthPixels < outMetrics.heightPixels ) {
			w = outMetrics.widthPixels;
		} else {
			w = outMetrics.heightPixels;
		}

		if ( w >= 720 ) {
			return true;
		} else {
			return false;
		}
	}
	
	VertexDrawer mControlBKDrawer = new VertexDrawer(-0.3f, null);
	
	
	/**
	 * Top edge of the 58 px control bar; 420 only until onLayout sets it to surface height minus
	 * 58, e.g. 422 on a 480 px tall surface.
	 */
	private int mY = 420;
	/**
	 * Needs createSubViews to have run, since every button is dereferenced. Without a service,
	 * repeatMode and shuffle stay 0, so no-repeat is shown and shuffle is off. The lyric buttons
	 * are usable only while playing.
	 */
	public void UpdatePlayBtnState() {
		int repeatMode = 0;
		int shuffle = 0;
		if (MusicUtils.sService != null) {
			if (MusicUtils.isPlaying()) {
				mPlayBtn.setVisibility(false);
				mPauseBtn.setVisibility(true);
				
				mLrcUpBtn.setInvalid(false);
				mLrcDownBtn.setInvalid(false);
				
				if (mPlayOrPauseNeedFocus) {
					mPauseBtn.requestFocus();
					mPlayOrPauseNeedFocus = false;
				}
				
				mScene.mUpdateUI = true;
				// While playing, each call sets the scene's update flag and posts code 9876 after
				// 500 ms.
				mScene.sHandler.sendEmptyMessageDelayed(9876, 500);
			} else {
				mPlayBtn.setVisibility(true);
				mPauseBtn.setVisibility(false);
				
				mLrcUpBtn.setInvalid(true);
				mLrcDownBtn.setInvalid(true);
				
				mScene.mUpdateUI = false;
				if (mPlayOrPauseNeedFocus) {
					mPlayBtn.requestFocus();
					mPlayOrPauseNeedFocus = false;
				}
			}
			// An empty queue disables play and all four seek and skip buttons; the pause button is
			// left as set above.
			if (MusicUtils.getQueue().length == 0) {
				mPlayBtn.setInvalid(true);
				mPrevBtn.setInvalid(true);
				mNextBtn.setInvalid(true);
				mRewBtn.setInvalid(true);
				mFFBtn.setInvalid(true);
			} else {
				mPlayBtn.setInvalid(false);
				mPrevBtn.setInvalid(false);
				mNextBtn.setInvalid(false);
				mRewBtn.setInvalid(false);
				mFFBtn.setInvalid(false);
			}
			try {
				// In play-once mode previous and next are hidden, not just disabled.
				if (MusicUtils.mPlayOnce == true) {
					mPrevBtn.setVisibility(false);
					mNextBtn.setVisibility(false);
				} else {
					mPrevBtn.setVisibility(true);
					mNextBtn.setVisibility(true);
				}

				// If either remote call throws, the value not yet read stays 0, so the display
				// falls back to no-repeat or shuffle off.
				repeatMode = MusicUtils.sService.getRepeatMode();
				shuffle = MusicUtils.sService.getShuffleMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			mPlayBtn.setInvalid(true);
			mPauseBtn.setVisibility(false);
			mPrevBtn.setInvalid(true);
			mNextBtn.setInvalid(true);
			mRewBtn.setInvalid(true);
			mFFBtn.setInvalid(true);
		}
		// Mode 1 shows single, 2 shows all, and any other value, including 0, shows no-repeat.
		if (repeatMode == 1) {
			mSinglePlayBtn.setVisibility(true);
			mAllPlayBtn.setVisibility(false);
			mNoRepeatPlayBtn.setVisibility(false);
		} else if (repeatMode == 2) {
			mSinglePlayBtn.setVisibility(false);
			mAllPlayBtn.setVisibility(true);
			mNoRepeatPlayBtn.setVisibility(false);
		} else {
			mSinglePlayBtn.setVisibility(false);
			mAllPlayBtn.setVisibility(false);
			mNoRepeatPlayBtn.setVisibility(true);
		}
		if (shuffle == 1) {
			mIsRandomPlay = true;
		} else {
			mIsRandomPlay = false;
		}
		updateRandomBtn();
	}
	
	@Override
	protected void onGetLayoutParam(LayoutParam lp) {
		lp.setFullSize();
	}
	
	@Override
	protected void onLayout(boolean changeSize) {
		// Layout can arrive before createSubViews has built these views, so it waits until they
		// all exist.
		if (mScene.mProgressBar == null || mNextBtn == null || mPlayBtn == null || mRewBtn == null || mFFBtn == null || mPauseBtn == null || mPrevBtn == null || mScene.mGlVolumeView == null || mScene.mGLTotalTimeView == null) {
			return;
		}
		GLContext context = glContext();
		// The control bar occupies the bottom 58 px of the surface.
		mY = context.glCanvas().getSurfaceHeight() - 58;
		int width = context.glCanvas().getSurfaceWidth();
		int height = context.glCanvas().getSurfaceHeight();
		
		// cache key 2 holds the landscape control background, key 3 the portrait one
		if (mWorkContext.mPlayingTextureCache.get(2) == null 
				|| mWorkContext.mPlayingTextureCache.get(3) == null) {
			// Both textures are built once from the current surface size. The one spanning the
			// current width goes under the current orientation's key, and the other, width height
			// + 56, goes under the other key; e.g. at 800x480 key 2 is 800 wide and key 3 is 536
			// wide.
			NinePatchTexture control_wh = new NinePatchTexture(R.drawable.bk_control,
					new Rect(0, 0, width, 58));
			NinePatchTexture control_wv = new NinePatchTexture(R.drawable.bk_control,
					new Rect(0, 0, height + 56, 58));
			if (width > height) {
				mWorkContext.mPlayingTextureCache.put(2, control_wh);
				mWorkContext.mPlayingTextureCache.put(3, control_wv);
			} else {
				mWorkContext.mPlayingTextureCache.put(2, control_wv);
				mWorkContext.mPlayingTextureCache.put(3, control_wh);
			}
		}
		// Landscape positions scale from an 800x444 design while button sizes stay fixed at 40x40;
		// e.g. at 1280x720, zoomX is 1.6 and the next button sits at x 1040.
		if (width - height > 0) {
			mControlBKTexture = (NinePatchTexture) mWorkContext.mPlayingTextureCache.get(2);
			float zoomX = width / 800.0f;
			float zoomY = height / 444.0f;
			
			mScene.mTileView.setWidth((int) (360*zoomX));
			
			mNextBtn.layoutWH((int) (650 * zoomX), mY + 8, 40, 40);

			mFFBtn.layoutWH((int) (600 * zoomX), mY + 8, 40, 40);

			mPlayBtn.layoutWH((int) (550 * zoomX), mY + 8, 40, 40);
			mPauseBtn.layoutWH((int) (550 * zoomX), mY + 8, 40, 40);
			
			mRewBtn.layoutWH((int) (500 * zoomX), mY + 8, 40, 40);
			
			mPrevBtn.layoutWH((int) (450 * zoomX), mY + 8, 40, 40);
			
			// The progress bar's 30 px layout box is centred on the bar's top edge (mY - 15),
			// while its drawn track is 3 px high.
			mScene.mProgressBar.layoutWH(0, mY - 15, width, 30);
			mScene.mProgressBar.setPosition(0, mY - 15, width, 3);

			mScene.mGlVolumeView.layoutWH((int) (50 * zoomX), mY + 8, 230, 50);
			mScene.mGLCurTimeView.layoutWH((int) (5 * zoomX), mY + 3, 100, 50);
			// The total time label is anchored 70 px from the right edge, independent of zoom.
			mScene.mGLTotalTimeView.layoutWH(width - 70, mY + 3, 100, 50);
			
			mRandomPlayBtn.layoutWH((int) (10 * zoomX), (int) (80 * zoomY), 40, 40);
			// All three repeat buttons share one spot; UpdatePlayBtnState and the repeat actions
			// keep only one visible.
			mAllPlayBtn.layoutWH((int) (10 * zoomX), (int) (150 * zoomY), 40, 40);
			
			mNoRepeatPlayBtn.layoutWH((int) (10 * zoomX), (int) (150 * zoomY), 40, 40);
			
			mSinglePlayBtn.layoutWH((int) (10 * zoomX), (int) (150 * zoomY), 40, 40);
	
			mLrcDownBtn.layoutWH((int) (760 * zoomX), (int) (80 * zoomY), 40, 40);
			
			mLrcUpBtn.layoutWH((int) (760 * zoomX), mY - 50, 40, 40);
			
			mScene.mTileView.layoutWH((int)(400*zoomX), (int)(65*zoomY), 360, 40);
			
			mScene.mGlLrcView.layoutWH((int)(400*zoomX), (int)(90*zoomY), (int)(360*zoomX), (int)(283*zoomY));
			
			// The 284 px box stays unscaled but its origin moves by half the growth a scaled box
			// would have: at zoomX 1.6, x = 96 + 284 * 0.6 / 2 = 181.2, truncated to 181.
			mScene.mArtWorkView.layoutWH((int) (60 * zoomX + (284 * (zoomX - 1)) / 2), (int) (80 * zoomY + (284 * (zoomY - 1)) / 2), 284, 284);
			mScene.mVisualizer.layoutWH((int) (60 * zoomX + (284 * (zoomX - 1)) / 2), (int) (80 * zoomY + (284 * (zoomY - 1)) / 2), 284, 284);
		} else {
			// Portrait uses the mirrored 444x800 design; at 480x800, zoomX is about 1.081 and the
			// next button lands at x 443.
			mControlBKTexture = (NinePatchTexture) mWorkContext.mPlayingTextureCache.get(3);
			
			float zoomX = width / 444.0f;
			float zoomY = height / 800.0f;

			mScene.mTileView.setWidth((int) (360*zoomX));
			
			mNextBtn.layoutWH((int) (410 * zoomX), mY + 8, 40, 40);
			mFFBtn.layoutWH((int) (370 * zoomX), mY + 8, 40, 40);
			
			mPlayBtn.layoutWH((int) (330 * zoomX), mY + 8, 40, 40);
			mPauseBtn.layoutWH((int) (330 * zoomX), mY + 8, 40, 40);
			
			mRewBtn.layoutWH((int) (290 * zoomX), mY + 8, 40, 40);
			
			mPrevBtn.layoutWH((int) (250 * zoomX), mY + 8, 40, 40);
			
			mScene.mProgressBar.layoutWH(0, mY - 15, width, 30);
			mScene.mProgressBar.setPosition(0, mY - 15, width, 3);

			mScene.mGlVolumeView.layoutWH((int) (2 * zoomX), mY + 8, 230, 50);
			// In portrait the time labels sit above the progress bar (mY - 30) instead of inside
			// the control bar as in landscape.
			mScene.mGLCurTimeView.layoutWH((int) (5 * zoomX), mY - 30, 100, 50);
			mScene.mGLTotalTimeView.layoutWH(width - 70, mY - 30, 100, 50);
			
			if (mRandomPlayBtn != null) {
				mRandomPlayBtn.layoutWH((int) (10 * zoomX), (int) (120 * zoomY), 40, 40);
			}
			
			mAllPlayBtn.layoutWH((int) (10 * zoomX), (int) (280 * zoomY), 40, 40);
			
			mNoRepeatPlayBtn.layoutWH((int) (10 * zoomX), (int) (280 * zoomY), 40, 40);
			
			mSinglePlayBtn.layoutWH((int) (10 * zoomX), (int) (280 * zoomY), 40, 40);
			
			mLrcDownBtn.layoutWH((int) (400 * zoomX), (int) (435 * zoomY), 40, 40);
			
			mLrcUpBtn.layoutWH((int) (400 * zoomX), (int) (660 * zoomY), 40, 40);
			
			// Here the title view keeps a fixed 480 px layout width, while setWidth above passes
			// 360 * zoomX.
			mScene.mTileView.layoutWH((int) (60 * zoomX), (int) (60 * zoomY), 480, 40);
			
			mScene.mGlLrcView.layoutWH(0, (int)(400*zoomY), (int)(440*zoomX), (int)(320*zoomY));
			
			mScene.mArtWorkView.layoutWH((int) (96 * zoomX + (284 * (zoomX - 1)) / 2), (int) (120 * zoomY + (284 * (zoomY - 1)) / 2), 284, 284);
			mScene.mVisualizer.layoutWH((int) (96 * zoomX + (284 * (zoomX - 1)) / 2), (int) (120 * zoomY + (284 * (zoomY - 1)) / 2), 284, 284);
		}
		// onRender draws nothing until this has given the drawer the current orientation's
		// texture.
		mControlBKDrawer.setTexture(mControlBKTexture);
	}
	
	/**
	 * Draws only the control bar background, at the left edge with its top at mY.
	 */
	protected void onRender(GLCanvas gl, int left, int top) {
		if (mControlBKDrawer.getTexture() != null) {
			mControlBKDrawer.draw(gl, 0, mY, 0);
		}
	}
	
}
