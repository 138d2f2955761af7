/*
 * Fans out headset plug broadcasts to a static list of callbacks. The first registered callback
 * installs one ACTION_HEADSET_PLUG receiver on the application context. Removing the last
 * callback, or calling clearAllCallback, unregisters that receiver. Each broadcast calls every
 * registered callback, in registration order, with whether the "state" extra is 1.
 */
package com.gartalin.music.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

public class HeadsetCtrlDetector{
    public static interface HeadsetChangeCallback{
        public void onHeadsetChange(boolean inserted);
    }
    
    protected static ArrayList<HeadsetChangeCallback> mCallbacks = new ArrayList<HeadsetChangeCallback>(); 
    
    public static void registerCallback(Context context, HeadsetChangeCallback callback) {
        // Duplicates are logged and ignored, so each callback runs at most once per event.
        if(mCallbacks.contains(callback)) {
        	Log.e("HeadsetCtrlDetector", "Duplicated registerCallback:" + callback);
        	return;
        }
        mCallbacks.add(callback);
        // Only the change from zero to one callback registers the receiver, and
        // registerHeadsetReceiver also returns early if one already exists.
        if (mCallbacks.size() == 1) {
            registerHeadsetReceiver(context);
        }
    }
    
    public static void unregisterCallback(Context context, HeadsetChangeCallback callback) {
        if(!mCallbacks.contains(callback)) {
        	Log.e("HeadsetCtrlDetector", "unregisterCallback but not exist:" + callback);
        	return;
        }
        
        mCallbacks.remove(callback);
        
        if(mCallbacks.isEmpty()) {
        	clearAllCallback(context);
        }
    }
    
    /**
     * Drops every callback, including those that other callers registered, and unregisters the
     * receiver if one is present.
     */
    public static void clearAllCallback(Context context) {
        mCallbacks.clear();
        if (mHeadphoneReceiver != null) {
            // Unregisters through the application context, the same one used for registration.
            context.getApplicationContext().unregisterReceiver(mHeadphoneReceiver);
            mHeadphoneReceiver = null;
        }
    }
  
    private static BroadcastReceiver mHeadphoneReceiver = null;
    private static void registerHeadsetReceiver(Context context) {
        if (mHeadphoneReceiver != null) {
            return;
        }
        mHeadphoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                // A missing "state" extra defaults to 0, which is reported as unplugged.
                int plugState = intent.getIntExtra("state", 0);
                
                sendBroadcastEvent(plugState == 1);
            }
        };

        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.getApplicationContext().registerReceiver(mHeadphoneReceiver, iFilter);    
    } 
    
    private static void sendBroadcastEvent(boolean inserted) {
        for(HeadsetChangeCallback c:mCallbacks) {
        	c.onHeadsetChange(inserted);
        }
    }
};
