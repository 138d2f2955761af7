/*
 * Base for scenes that switch action bar tabs on horizontal flings and that share the settings,
 * sound-effects and about menu entries. Subclasses say whether a fling is allowed now and which
 * tab they own. initAnimations must run before a fling or menu choice, because it sets the work
 * context both of them read.
 */
package com.gartalin.music;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.util.Log;
import android.view.MenuItem;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.dialog.SettingDlg;
import com.gartalin.res.CommRes;
import com.gartalin.scene.Scene;

public abstract class FlingScene extends Scene {
	protected MusicAnimateView.MusicAnimation mHideOutAnimation = new MusicAnimateView.FadeOutAnimation(0, 250);
	protected MusicAnimateView.MusicAnimation mShowUpAnimation =new MusicAnimateView.FadeInAnimation(0, 250);
	private WorkContext mWorkContext;
	/**
	 * Drops the fade-out animation and stores the work context.
	 */
	protected void initAnimations(WorkContext wc) {
		mHideOutAnimation = null;
		mWorkContext = wc;
	}
	
	 /**
	  * Code 10 moves forward, wrapping past 4 back to 2 (4 gives 2); code 11 moves back and is
	  * held at 0. Other codes return the tab unchanged.
	  */
	 private int getNextTab(int flingType, int currentTab) {
	        switch (flingType) {
	            case 10:
	                currentTab++;
	                if (currentTab > 4)
	                    currentTab = 2;
	                break;
	            case 11:
	                currentTab--;
	                if (currentTab < 0)
	                    currentTab = 0;
	                break;
	        }
	      return currentTab;
	    }
	 
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_settings:
			SettingDlg settingdlg = new SettingDlg(mWorkContext, this);
			settingdlg.showDialog();
			break;
		case R.id.action_sound_effects:
			try{
				Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
				// The catch also covers a missing service or no activity to handle the intent.
				intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicUtils.sService.getAudioSessionId());
				intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mWorkContext.mActivity.getPackageName());
				mWorkContext.mActivity.startActivityForResult(intent, 20);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case R.id.action_about:
			String appName=mWorkContext.mGlContext.uiContext().getResources().getString(R.string.app_name);
			CommRes.showAboutDialog(mWorkContext.mGlContext.uiContext(), appName);
			break;
		default:
			break;
		}

		// Always returns false, whatever item was chosen.
		return false;
	}

	
	protected abstract boolean canFling();
	protected abstract void dontDoInScreenAnimation();
	protected abstract int getTabIndex();
	
	/**
	 * Code 11 is ignored on tab 0 and code 10 on tab 4. If this scene owns the current tab, it
	 * skips its own in-screen animation before the tab changes.
	 */
	protected void onFling(int flingType) {
		if(canFling() == false) {
			Log.i("FlingScene", "can not fling now");
			return;
		}
		boolean fling2Right = true;
		boolean fling2Left = true;
		int currentTab = mWorkContext.mMusicActionBar.getCurrentTab();
		if (currentTab == 0) {
			fling2Right = false;
		}
		if (currentTab == 4) {
			fling2Left = false;
		}
		if (getTabIndex() == currentTab) {
			dontDoInScreenAnimation();
			System.gc();
		}
		int nextTab = getNextTab(flingType, currentTab);
		switch (flingType) {
		case 11:
			if (fling2Right) {
				mHideOutAnimation = null;
				mWorkContext.mMusicActionBar.setCurrentTab(nextTab);
			}
			break;
		case 10:
			if (fling2Left) {
				mHideOutAnimation = null;
				mWorkContext.mMusicActionBar.setCurrentTab(nextTab);
			}
			break;
		default:
			Log.e("FlingScene", " unknown fling " + flingType);
			break;
		}
		
	}
}
