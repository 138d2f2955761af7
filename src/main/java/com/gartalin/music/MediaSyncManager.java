/*
 * Tracks whether the media scanner is running on each of three storage devices, using its start
 * and finish broadcasts. The activity's title-bar spinner mirrors the flag of the device being
 * shown. The receiver updates the flag of the device whose root the broadcast names, then
 * refreshes the spinner for the current device, so a scan elsewhere changes nothing visible.
 * Repeated register or unregister calls are ignored.
 */
package com.gartalin.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gartalin.util.WmtSetting;

/**
 * Shows the activity's indeterminate progress while the media scanner syncs the database of the
 * selected device. A scanner broadcast names the scanned volume's root (device 0, 1 or 2).
 */
public class MediaSyncManager {
    private final WorkContext mWorkContext;
    private final boolean[] mSyncing = new boolean[3];
    private int mCurrentDevice = 0;
    private boolean mRegistered = false;

    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Paths other than the three volume roots return -1 and are ignored. The "file" data
            // scheme in the filter is what gives these broadcasts a path.
            int dev = deviceOfRoot(intent.getData().getPath());
            if (dev < 0) {
                return;
            }
            // STARTED sets the flag and FINISHED clears it.
            mSyncing[dev] = Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction());
            setCurrentProgress(mCurrentDevice);
        }
    };

    public MediaSyncManager(WorkContext wc) {
        mWorkContext = wc;
    }

    public void registerReceiverSync() {
        if (mRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        mWorkContext.mActivity.registerReceiver(mSyncReceiver, filter);
        mRegistered = true;
    }

    public void unregisterReceiverSync() {
        if (!mRegistered) {
            return;
        }
        mWorkContext.mActivity.unregisterReceiver(mSyncReceiver);
        mRegistered = false;
    }

    public void setCurrentDevice(int dev) {
        mCurrentDevice = dev;
        setCurrentProgress(dev);
    }

    /** Shows the progress while device dev is being synced, hides it otherwise. */
    public void setCurrentProgress(int dev) {
        // A device index outside 0..2 hides the spinner instead of throwing.
        boolean syncing = dev >= 0 && dev < mSyncing.length && mSyncing[dev];
        mWorkContext.mActivity.setProgressBarIndeterminateVisibility(syncing);
    }

    private static int deviceOfRoot(String path) {
        for (int dev = 0; dev < 3; dev++) {
            if (WmtSetting.getVolumePath(dev).equals(path)) {
                return dev;
            }
        }
        return -1;
    }
}
