/*
 * Builds and drives a custom action-bar view that holds a tab strip and a storage-location spinner
 * for the music screens. The constructor fills the location labels. The first showClusterMenu call
 * inflates the view, wires both listeners and sizes it to the screen, and later calls reuse that
 * view. A spinner choice is mapped to a device index, which is saved in Music3DSetting, pushed to
 * the sync manager and reported through ClusterRunner. A tab change starts the matching scene, or
 * switches to it on the GL thread when scenes already exist.
 */
package com.gartalin.music;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.scene.Scene;
import com.gartalin.util.WmtSetting;

import java.util.ArrayList;

public class MusicActionBar implements ActionBar.OnNavigationListener,
		TabHost.OnTabChangeListener {
	private MusicMainActivity mActivity;
	private ActionBar mActionBar;
	private LayoutInflater mInflater;
	public TabHost mTabHost;
	public int mCurrentTypeIndex = 0;
	/**
	 * Device index: 0 is internal storage, 1 is the SD card and 2 is USB; spinner positions equal
	 * these only when the SD entry exists.
	 */
	public int mCurrentDevIndex = 1;
	private boolean mIsCreateClusterMenu;
	private Spinner mLocationSpinner;
	private ArrayAdapter<String> mLocationAdapter;
	private static boolean mHasExtStorage = WmtSetting.hasExtStorage();
	private static boolean mHasExtSdcard = WmtSetting.hasExtSdcard(); 
	private final ArrayList<String> mLocationString = new ArrayList<String>();
	private View mCustomView;
	private ClusterRunner mClusterRunner;

	public MusicActionBar(MusicMainActivity activity) {
		mActivity = activity;
		mActionBar = mActivity.getActionBar();
		mInflater = mActivity.getLayoutInflater();
		mIsCreateClusterMenu = false;
		// The saved device type replaces the default of 1 before any spinner exists.
		mCurrentDevIndex = Music3DSetting.mStgDeviceType;
		Resources res = mActivity.getResources();
		// The internal-storage label depends on the device model property; the list ends up with
		// two entries without an SD card and three with one, always in internal, SD, USB order.
		boolean isSmartfren = SystemProperties.get("ro.product.model", "").contains("Smartfren");
		if (isSmartfren) {
			mLocationString.add(res.getString(R.string.dev_rom1));			
		} else {
			mLocationString.add(res.getString(R.string.dev_rom));
		}
		if (mHasExtSdcard) {
			mLocationString.add(res.getString(R.string.dev_sd));			
		} 
		mLocationString.add(res.getString(R.string.dev_usb));
	}

	public int getHeight(){
		// Returns 0 when the activity has no action bar.
		return (mActionBar != null ? mActionBar.getHeight(): 0);
		}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	/**
	 * Called with the new device index after a spinner choice has been saved.
	 */
	public interface ClusterRunner {
		void changedDevices(int currentDevice);
	}

	public void setCurrentTab(int index) {
		// Throws NullPointerException until showClusterMenu has built the tab host.
		mTabHost.setCurrentTab(index);
	}
	
	public int getCurrentTab(){
		// -1 means the tab strip has not been built yet.
		return (mTabHost != null ? mTabHost.getCurrentTab(): -1);
	}

	/**
	 * Runs once per instance: its true result is stored in mIsCreateClusterMenu, so
	 * showClusterMenu never inflates a second copy.
	 */
	private boolean createClusterMenu() {
		Resources res = mActivity.getResources();
		mCustomView = mActivity.getLayoutInflater().inflate(R.layout.grid_toobar, null);

		mTabHost = mCustomView.findViewById(R.id.tabhost);
		mTabHost.setup();
		// One tab per TabDirectory category; each category's tag is the string onTabChanged later
		// matches against.
		for (int index = 0; index < TabDirectory.getCategoryCount(); index++) {
			TabDirectoryCategory category = TabDirectory.getCategory(index);
			mTabHost.addTab(mTabHost.newTabSpec(category.getTag())
					              .setIndicator(null, res.getDrawable(category.getDrawableId()))
					              .setContent(category.getTextViewId()));
			mTabHost.setOnTabChangedListener(this);
		}

		// The adapter is built once over mLocationString, so the constructor's labels are the only
		// choices.
		if (mLocationAdapter == null) {
			mLocationAdapter = new ArrayAdapter<String>(mActivity,R.layout.simple_spinner_item,
					            mLocationString);
			mLocationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		}

		mLocationSpinner = mCustomView.findViewById(R.id.spinner1);
		mLocationSpinner.setAdapter(mLocationAdapter);
		// With no external storage the spinner is hidden and pinned to item 0, the
		// internal-storage entry.
		if (!WmtSetting.hasExtStorage()) {
			mLocationSpinner.setVisibility(View.GONE);
			if(mLocationSpinner.getSelectedItemPosition() != 0) {
				mLocationSpinner.setSelection(0);//force to set item 0
			}
		}

		mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent,View view,int position,
		        long id){
        	parent.setVisibility(View.VISIBLE);
			int itemPosition = position;
			// without an SD card entry, item 1 is the USB device
			if (!mHasExtSdcard && itemPosition == 1) {
				itemPosition = 2;
			}
			// Selecting the device that is already current, as the programmatic setSelection calls
			// do, changes nothing; only a new index is saved, clears stored positions and notifies
			// the callback and sync manager.
			if (itemPosition != mCurrentDevIndex) {
				Music3DSetting.mStgDeviceType = itemPosition;
				Music3DSetting.save(mActivity);
				mCurrentDevIndex = itemPosition;
				// Stored list positions belong to the previous device, so they are dropped.
				mActivity.mWorkContext.mSavePosMap.clear();
				if (mClusterRunner != null) {
					mClusterRunner.changedDevices(mCurrentDevIndex);
				}
				if (mActivity.getWorkContext().mMediaSyncManager != null){
					mActivity.getWorkContext().mMediaSyncManager.setCurrentDevice(mCurrentDevIndex);				
				}
			}
        }
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    });
		// The view wraps its content width, fills the bar's height and is anchored left.
		mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.LEFT));
		return true;
	}
	
	public void setShowCustomView(boolean isShow){
		if(isShow){
			mActionBar.setDisplayShowCustomEnabled(true);
		}else{
			// Hiding also resets the navigation mode to standard.
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mActionBar.setDisplayShowCustomEnabled(false);
		}
	}

	public void showClusterMenu() {
		mActionBar.setDisplayShowTitleEnabled(false);
		// Everything that touches mLocationSpinner or mCustomView depends on this first call
		// having built the view.
		if (!mIsCreateClusterMenu) {
			mIsCreateClusterMenu = createClusterMenu();
			adaptPosition();
		}
		if (mActivity.getWorkContext().mMediaSyncManager != null) {
			mActivity.getWorkContext().mMediaSyncManager.setCurrentDevice(mCurrentDevIndex);			
		}
		// Converts the device index back to a spinner position: without an SD card, index 2 (USB)
		// sits at position 1.
		int devIndex = mCurrentDevIndex;
		if (!mHasExtSdcard && devIndex == 2) {
			devIndex = 1;
		}
		mLocationSpinner.setSelection(devIndex);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	public void addProgressBar(){
		RelativeLayout view = (RelativeLayout)mActivity.getLayoutInflater().inflate(R.layout.grid_toobar, null);
		View progress = view.findViewById(R.id.progress_layout);
		view.removeView(progress);
	}
	
	public void adaptPosition(){
		float screenWidth = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth(); 
		float screenHeight = mActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight(); 
		// Landscape scales from an 800-pixel reference width and portrait from 480. The tab layout
		// is sized for five tabs of (base*ratio+1) pixels, and the left padding is half the
		// leftover width minus the spinner width. Example: landscape width 1280 gives ratio 1.6,
		// spinner 200, tabs (168+1)*5 = 845, and padding (1280-845)*0.5 - 200 - 40 = -22.5, cast
		// to -22.
		if(screenWidth > screenHeight){
			mActionBar.setDisplayShowHomeEnabled(true);
			float ratio = screenWidth/800;
			Spinner spinner = mCustomView.findViewById(R.id.spinner1);
			spinner.getLayoutParams().width = (int) (125*ratio);
			LinearLayout tabLayout = mCustomView.findViewById(R.id.tablayout);	
			tabLayout.getLayoutParams().width = (int) ((105*ratio+1)*5);
			
			mTabHost.setPadding((int)((screenWidth - (105*ratio+1)*5)*0.5 - 125*ratio - 40), 0, 0, 0);
		}else{
			mActionBar.setDisplayShowHomeEnabled(false);
			float ratio = screenWidth/480;
			Spinner spinner = mCustomView.findViewById(R.id.spinner1);
			spinner.getLayoutParams().width = (int) (125*ratio);
			LinearLayout tabLayout = mCustomView.findViewById(R.id.tablayout);	
			tabLayout.getLayoutParams().width = (int) ((55*ratio + 1)*5);
			
			mTabHost.setPadding((int)((screenWidth - (55*ratio+1)*5)*0.5 - 125*ratio), 0, 0, 0);
		}		
	}

	public void setClusterMenuCallback(ClusterRunner cb) {
		mClusterRunner = cb;
	}

	public void setSelectedDevices(int devIndex) {
		// The index is set before the selection, so the listener sees no change and nothing is
		// saved or reported.
		mCurrentDevIndex = devIndex;
		int position = devIndex;
		if (!mHasExtSdcard && devIndex == 2) {
			position = 1;
		}
		mLocationSpinner.setSelection(position);
	}

	@Override
	public void onTabChanged(final String tabString) {
		// With no scene on the stack, the tab's scene is started directly. Otherwise the switch is
		// posted to the GL thread, where it replaces the current top scene. Unknown tags do
		// nothing.
		if (mActivity.getWorkContext().mSceneManager.getStateCount() == 0) {
			if (tabString.equals("allsongs")) {
				mActivity.getWorkContext().mSceneManager.startScene(
				MusicListScene.class, null);
			} else if (tabString.equals("playlist")) {
				mActivity.getWorkContext().mSceneManager.startScene(
						MusicPlaylistScene.class, null);
			} else if (tabString.equals("album")) {
				mActivity.getWorkContext().mSceneManager.startScene(
				MusicAlbumListScene.class, null);
			} else if (tabString.equals("artist")) {
				mActivity.getWorkContext().mSceneManager.startScene(
				MusicArtistsScene.class, null);
			}else if (tabString.equals("nowplaying")){
				mActivity.getWorkContext().mSceneManager.startScene(
						MusicPlayingScene.class, null);
			}
		} else {
			mActivity.getWorkContext().mGlContext.postRunnable(
					new Runnable() {
					@Override
					public void run() {
						Scene curScene;
						// give up if no top scene is available
						try {
							curScene = mActivity.getWorkContext().mSceneManager.getTopScene();
						} catch (AssertionError e) {
							e.printStackTrace();
							return;
						}
						if (tabString.equals("allsongs")) {
							mActivity.getWorkContext().mSceneManager.switchScene(
								curScene, MusicListScene.class, null);
						} else if (tabString.equals("playlist")) {
							mActivity.getWorkContext().mSceneManager.switchScene(
								curScene,  MusicPlaylistScene.class, null);
						} else if (tabString.equals("album")) {
							mActivity.getWorkContext().mSceneManager.switchScene(
							curScene,  MusicAlbumListScene.class, null);
						} else if (tabString.equals("artist")) {
							mActivity.getWorkContext().mSceneManager.switchScene(
								curScene, MusicArtistsScene.class, null);
						}else if (tabString.equals("nowplaying")){
							mActivity.getWorkContext().mSceneManager.switchScene(
									curScene, MusicPlayingScene.class, null);
						}
					}							
				}, 0);
		} 
	}
}
