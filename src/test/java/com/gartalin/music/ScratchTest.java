package com.gartalin.music;
import com.gartalin.host.App;
import com.gartalin.MusicPlayer.MusicUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test public void t() throws Exception {
        App.scan();
        App app = App.launch(null);
        MusicListScene s = (MusicListScene) app.topScene();
        System.out.println("count " + s.mGLContentView.mAllSongsGridAdapter.getCount() + " devstate " + MusicUtils.getDeviceState(0));
        app.waitMs(2000);
        System.out.println("count " + s.mGLContentView.mAllSongsGridAdapter.getCount());
        android.widget.TabWidget w = app.mActivity.mWorkContext.mMusicActionBar.mTabHost.getTabWidget();
        System.out.println("tabs " + w.getTabCount() + " children " + w.getChildCount() + " " + w);
    }
}
