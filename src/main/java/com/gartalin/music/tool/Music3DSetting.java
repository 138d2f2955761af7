/*
 * Keeps three player settings in static fields and syncs them with one private SharedPreferences
 * file. load(Context) reopens the file and replaces each field with its stored value, keeping the
 * current value when a key is absent and resetting values outside their allowed range.
 * save(Context) writes all three fields back with a synchronous commit. The keyed int overloads
 * share the same cached handle and open the file only if no earlier call has done so.
 */
package com.gartalin.music.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class Music3DSetting {
    /**
     * Cached handle shared by every method; it stays null until loadPreference runs, so the keyed
     * overloads and save(Context) check it first.
     */
    public static SharedPreferences mPerferences = null;
    
    public static float mMusicFilterSize = 50f;
    public static int mStgDeviceType = 0;
    public static int mSortMode = 0;
    
    /**
     * The do/while(true) body runs once, since every path breaks. On a ClassCastException, fields
     * read before the failing key keep their new values and later fields keep their old ones, and
     * the method returns false.
     */
    public static boolean load(Context context) {
        
        loadPreference(context);
        
        boolean retValue = true;
        
        do{
            try{
                mMusicFilterSize = mPerferences.getFloat("mMusicFilterSize", mMusicFilterSize);
                // Out-of-range stored values fall back to 50; for example, -1 or 4000 both become
                // 50.
                if (mMusicFilterSize < 0 || mMusicFilterSize > 3072) {
                    mMusicFilterSize = 50;
                }
                
                mStgDeviceType = mPerferences.getInt("mStgDeviceType", mStgDeviceType);
                if (mStgDeviceType != 0 && mStgDeviceType != 1 && mStgDeviceType != 2) {
                    mStgDeviceType = 0;
                }
                
                // The sort mode is stored under "Media_SortMode" and is taken as stored, with no
                // range check.
                mSortMode = mPerferences.getInt("Media_SortMode", mSortMode);
                break;
            }catch(ClassCastException e){
                Log.i("Music3DSetting", "ClassCastException");
                retValue = false;
                break;
            }catch(Exception e){
                Log.i("Music3DSetting", "Exception");
                retValue = false;
                break;
            }
            
        }while(true);
        return retValue;
    }
    
    private static void loadPreference(Context context){
        mPerferences = context.getSharedPreferences(   "com.gartalin.music3d.preferences",
                                                       Context.MODE_PRIVATE);
    }
    
    public static boolean save(Context context) {
        if (mPerferences 
            == null) {
            
            loadPreference(context);
        }
        
        SharedPreferences.Editor editor = mPerferences.edit();
        editor.putFloat("mMusicFilterSize", mMusicFilterSize);
        editor.putInt("mStgDeviceType", mStgDeviceType);
        editor.putInt("Media_SortMode", mSortMode);
        
        // commit writes synchronously and returns false if the write fails.
        return editor.commit();
    }
    
    /**
     * Returns the stored int for key, or value when the key is absent. If the stored entry is not
     * an int, the exception is logged and value is returned.
     */
    public static int load(Context context, String key, int value) {
        
        int result = value;
        
        if (mPerferences == null) {
            loadPreference(context);
        }
        
        do{
            try{
                result = mPerferences.getInt(key, result);
                break;
            }catch(ClassCastException e){
                Log.i("Music3DSetting", "ClassCastException");
            }catch(Exception e){
                Log.i("Music3DSetting", "Exception");
            }
            
            break;
        }while(true);
        return result;
    }
    
    /**
     * Stores one int under key and commits synchronously; returns the commit result.
     */
    public static boolean save(Context context, String key, int value) {
        
        if (mPerferences == null) {
            loadPreference(context);
        }
        
        SharedPreferences.Editor editor = mPerferences.edit();
        
        editor.putInt(key, value);
        
        return editor.commit();
    }

}
