/*
 * Checks that Music3DSetting.load and save round-trip its static settings through the shared
 * preferences file, and that load replaces stored values it rejects. setUp clears mPerferences and
 * writes fixed values into the statics before each test, because static fields keep their values
 * from one test to the next.
 */
package com.gartalin.music.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Music3DSettingTest
{
    private Context mContext;

    @Before
    public void setUp()
    {
        mContext = RuntimeEnvironment.getApplication();
        Music3DSetting.mPerferences = null;
        Music3DSetting.mMusicFilterSize = 50f;
        Music3DSetting.mStgDeviceType = 0;
        Music3DSetting.mSortMode = 0;
    }

    @Test
    public void storedValuesOutOfRangeFallBackToDefaults()
    {
        // A filter size of 5000 and a device type of 7 are expected to be rejected, so load leaves
        // the defaults 50 and 0. A sort mode of 1 is accepted. Load still returns true when it
        // discards values.
        mContext.getSharedPreferences("com.gartalin.music3d.preferences", 0).edit()
                .putFloat("mMusicFilterSize", 5000f)
                .putInt("mStgDeviceType", 7)
                .putInt("Media_SortMode", 1)
                .commit();

        assertTrue(Music3DSetting.load(mContext));
        assertEquals(50f, Music3DSetting.mMusicFilterSize, 0f);
        assertEquals(0, Music3DSetting.mStgDeviceType);
        assertEquals(1, Music3DSetting.mSortMode);
    }

    @Test
    public void sortModeDeviceAndFilterSizePersist()
    {
        Music3DSetting.mSortMode = 1;
        Music3DSetting.mStgDeviceType = 2;
        Music3DSetting.mMusicFilterSize = 1024f;
        assertTrue(Music3DSetting.save(mContext));

        // Calling setUp puts the statics back to 0, 0 and 50 first, so the asserted 1, 2 and 1024
        // can only have come back from what save wrote.
        setUp();
        assertTrue(Music3DSetting.load(mContext));
        assertEquals(1, Music3DSetting.mSortMode);
        assertEquals(2, Music3DSetting.mStgDeviceType);
        assertEquals(1024f, Music3DSetting.mMusicFilterSize, 0f);
    }

    @Test
    public void settingsOpenWhenTheAppTargetsAndroid7()
    {
        // Only the target SDK is changed here. Load and save are both expected to succeed when the
        // app targets API 24.
        mContext.getApplicationInfo().targetSdkVersion = 24;
        assertTrue(Music3DSetting.load(mContext));
        assertTrue(Music3DSetting.save(mContext));
    }
}
