package com.gartalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartalin.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app-wide jobs, each from the start as the runner does it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
    @Before
    public void scan()
    {
        App.scan();
    }

    @Test
    public void launchShowsAllSongs()
    {
        App app = App.launch(null);
        System.out.println(app.screen());
        assertTrue(app.topScene() instanceof MusicListScene);
        assertEquals(0, app.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
    }
}
