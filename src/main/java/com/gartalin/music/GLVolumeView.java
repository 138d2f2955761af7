/*
 * Shows a music-stream volume control: a mute toggle built from two image buttons, one visible at
 * a time, and a bar of 15 segments that can be touched to set the volume. mVolumeSize holds the
 * number of filled segments. It is updated from AudioManager, from volume-change broadcasts and
 * from touches, and onRender draws from it. createSubViews must run before the buttons exist: it
 * creates them and the textures and registers the broadcast receiver, which unregisterReceiver
 * must later release.
 */
package com.gartalin.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.MotionEvent;

import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ImageButton;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;

public class GLVolumeView extends GLView {
	/**
	 * One drawer is shared by the increase and reduce icons, swapping its texture before each
	 * draw.
	 */
	VertexDrawer mFlagDrawer = new VertexDrawer(-0.3F, null);
	VertexDrawer mVolumeFull = new VertexDrawer(-0.3F, null);
	VertexDrawer mVolumeNull = new VertexDrawer(-0.3F, null);
	private ImageButton mSoundOnBtn;
	private ImageButton mSoundOffBtn;
	private AudioManager mAudioManager = null;
	private int mVolumeSize = 0;
	private Context mContext;
	private Texture mSoundIncreaseTexture;
	private Texture mSoundReduceTexture;

	public GLVolumeView(GLContext gl, Context context) {
		super(gl, 7);
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

	}

	public void createSubViews() {
		GLContext gl = glContext();
		mSoundOffBtn = new ImageButton(gl);
		mSoundOffBtn.setImage(0, R.drawable.sound_off);
		mSoundOffBtn
				.setImage(1, R.drawable.sound_off);
		mSoundOffBtn.setImage(3,
				R.drawable.btn_focused);
		mSoundOffBtn
				.setVisibility(true);
		// The off button is visible while muted. Tapping it unmutes the music stream, restores
		// normal ringer mode and re-reads the volume, since muting may have changed it.
		mSoundOffBtn.setAction(new Runnable() {
			@Override
			public void run() {
				mSoundOnBtn.setVisibility(true);
				mSoundOffBtn
						.setVisibility(false);
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				mAudioManager
						.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				mVolumeSize = getVolume();
			}
		});

		mSoundOnBtn = new ImageButton(gl);
		mSoundOnBtn.setImage(0, R.drawable.sound_on);
		mSoundOnBtn.setImage(1, R.drawable.sound_on);
		mSoundOnBtn.setImage(3,
				R.drawable.btn_focused);
		// Muting sets both the music-stream mute and silent ringer mode; unlike the off button it
		// does not re-read the volume.
		mSoundOnBtn.setAction(new Runnable() {
			@Override
			public void run() {
				mSoundOnBtn.setVisibility(false);
				mSoundOffBtn.setVisibility(true);
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		});

		mSoundIncreaseTexture = new ResourceTexture(
				R.drawable.volume_increase, true);
		mSoundReduceTexture = new ResourceTexture(
				R.drawable.volume_reduce, true);

		// Initial state comes from the system, so the visible button matches the current mute flag
		// of the music stream.
		mVolumeSize = getVolume();
		if (mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
			mSoundOnBtn.setVisibility(false);
			mSoundOffBtn.setVisibility(true);
		} else {
			mSoundOnBtn.setVisibility(true);
			mSoundOffBtn.setVisibility(false);
		}

		mVolumeFull.setTexture(new BitmapTexture(R.drawable.volume_full));

		mVolumeNull.setTexture(new BitmapTexture(R.drawable.volume_null));
		addView(mSoundOnBtn);
		addView(mSoundOffBtn);

		// Registers for the volume-changed broadcast by its literal action string and for
		// ringer-mode changes; unregisterReceiver must be called to release this registration.
		IntentFilter f = new IntentFilter();
		f.addAction("android.media.VOLUME_CHANGED_ACTION");
		f.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		mContext.registerReceiver(mStatusListener, f);
	}

	public void updateVolume() {
		mVolumeSize = getVolume();
		invalidate();
	}

	public void unregisterReceiver() {
		mContext.unregisterReceiver(mStatusListener);
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Volume changes on other streams are ignored; only music-stream values replace
			// mVolumeSize.
			if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
				int volume = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");
				int streamType = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
				if(streamType == AudioManager.STREAM_MUSIC){
					mVolumeSize = volume;
					invalidate();
				}
			} else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				// Re-syncs which button is shown from the music mute flag whenever the ringer mode
				// changes, so mute changes made elsewhere are reflected here.
				if (mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
					mSoundOnBtn.setVisibility(false);
					mSoundOffBtn.setVisibility(true);
				} else {
					mSoundOnBtn.setVisibility(true);
					mSoundOffBtn.setVisibility(false);
				}
			}
		}
	};

	@Override
	protected void onLayout(boolean changeSize) {
		// Both buttons occupy the same 40×40 box at the origin; because only one is visible, they
		// read as a single toggle.
		if (null != mSoundOffBtn)
			mSoundOffBtn.layoutWH(0, 0, 40, 40); 
		if (null != mSoundOnBtn)
			mSoundOnBtn.layoutWH(0, 0, 40, 40);
	}

	@Override
	protected void onRender(final GLCanvas gl, final int x, final int y) {
		// Segments start 66 px in and are 10 px apart; the reduce icon sits at 40 and the increase
		// icon at 216, past the 15th segment.
		int left = x + 66;
		int top = y + 15;

		mFlagDrawer.setTexture(mSoundIncreaseTexture);
		mFlagDrawer.draw(gl, x + 216, y + 7, 0);
		mFlagDrawer.setTexture(mSoundReduceTexture);
		mFlagDrawer.draw(gl, x + 40, y + 7, 0);

		for (int i = 0; i < mVolumeSize; ++i) {
			mVolumeFull.draw(gl, left + i * 10, top, 0);
		}
		// Segments from mVolumeSize up to 15 are drawn empty, so the bar always shows 15 segments
		// when mVolumeSize is between 0 and 15.
		for (int i = mVolumeSize; i < 15; ++i) {
			mVolumeNull.draw(gl, left + i * 10, top, 0);
		}
	}

	@Override
	protected boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int size = -1;
		float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:			
			// For x = 100, (33)/10 + 1 = 4.3 truncates to 4; any x at or below 67 leaves size at
			// -1.
			if (x - 67 > 0) {
				size = (int) ((x - 67) / 10 + 1);
			}
			
			// Touches outside segments 1 to 15 return false without changing anything; for
			// example, x = 217 gives 16.
			if (size <= 0 || size > 15) {
				return false;
			}
			mVolumeSize = size;
			setVolume(mVolumeSize);
			invalidate();
			break;
		}
		// Actions other than down, move and up are still reported as handled, without changing the
		// volume.
		return true;
	}

	private void setVolume(int volume) {
		// Flag 0 sets the volume without showing the system volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				volume, 0);
	}

	private int getVolume() {
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
}
