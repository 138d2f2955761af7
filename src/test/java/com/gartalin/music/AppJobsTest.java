/*
 * Starts the app as a user would and checks the jobs shared by every scene: launching onto the
 * saved device, view and notification intents, tab and fling navigation, broadcasts for scanner
 * and card changes, settings and about dialogs, rotation, sound effects and shutdown. Each test
 * launches through App after the library has been rescanned. Tests then act through App helpers,
 * which tap, fling, pick menu items and dialog buttons and idle the main looper. Results are read
 * from the top scene, the action bar, MusicUtils' playback state and the stored preferences.
 */
package com.gartalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.host.App;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.util.WmtSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app-wide jobs (MusicMainActivity, the action bar, the shared menu items), from the start. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
    @Before
    public void scan()
    {
        // Rebuilds the library before each test, so every launch sees the same six songs on
        // internal storage and two on the card.
        App.scan();
    }

    private static int listCount(App app)
    {
        // The cast assumes the all-songs list scene is on top; calling this while another scene is
        // shown throws ClassCastException.
        return ((MusicListScene) app.topScene()).mGLContentView.mAllSongsGridAdapter.getCount();
    }

    @Test
    public void launchShowsAllSongsOfTheSavedDevice()
    {
        // The device must be chosen before launch so the activity reads it on start.
        App.selectDevice(1);
        App app = App.launch(null);
        assertTrue(app.topScene() instanceof MusicListScene);
        assertEquals(0, app.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
        assertEquals(1, app.mActivity.mWorkContext.mMusicActionBar.mCurrentDevIndex);
        assertEquals(2, listCount(app));
    }

    @Test
    public void viewIntentPlaysOnceAndHomeStopsIt() throws Exception
    {
        String path = Environment.getExternalStorageDirectory().getPath() + "/Music/Blue River.mp3";
        // Launching with a file path goes through the view intent, which plays that one file.
        App app = App.launch(path);
        assertTrue(MusicUtils.mPlayOnce);
        assertTrue(app.topScene() instanceof MusicPlayingScene);
        assertEquals(path, MusicUtils.sService.getFilePath());
        assertTrue(MusicUtils.isPlaying());
        // Home ends play-once: the flag is cleared, the activity finishes and nothing keeps
        // playing, whether or not the service is still bound.
        app.home();
        assertFalse(MusicUtils.mPlayOnce);
        assertTrue(app.mActivity.isFinishing());
        assertFalse(MusicUtils.sService != null && MusicUtils.isPlaying());
    }

    @Test
    public void notificationActionOpensNowPlaying()
    {
        App app = App.start(new Intent("MyMusic3DActivity_NOTIFY_ACTION"), null);
        // Waits for the switch to the now-playing scene, which is not done yet when start returns.
        app.waitMs(600);
        assertTrue(app.topScene() instanceof MusicPlayingScene);
    }

    @Test
    public void flingToTheLeftShowsTheNextTabAndToTheRightFromTheFirstStays()
    {
        App app = App.launch(null);
        // Lets the launch settle before the fling is handled.
        app.waitMs(1000);
        // A fling from the first tab in this direction leaves it on tab 0; the other direction
        // moves to tab 1, the playlist scene.
        app.fling(false);
        assertEquals(0, app.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
        app.fling(true);
        app.waitMs(600);
        assertEquals(1, app.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
        assertTrue(app.topScene() instanceof MusicPlaylistScene);
    }

    @Test
    public void scannerFinishedForTheSelectedDeviceReloadsItsList() throws Exception
    {
        App app = App.launch(null);
        assertEquals(6, listCount(app));
        String root = WmtSetting.getVolumePath(0);
        App.addSong("Zephyr", "Lena Park", "Harbor Lights", 1704000000L);
        // The broadcast's data names the root of volume 0, the selected device, so its list is
        // reloaded and grows from 6 to 7 with the added song.
        app.mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(new File(root))));
        // Runs the queued main-looper work so the reload has finished before the count is read.
        app.idle();
        assertEquals(7, listCount(app));
    }

    @Test
    public void ejectingTheSdCardWhileItsSongsAreShownReloadsAndToasts()
    {
        App.selectDevice(1);
        App app = App.launch(null);
        assertEquals(2, listCount(app));
        // The card's root is taken after removal and named in the eject broadcast; the toast and
        // the empty list both come from handling it.
        File root = App.removeSdCard();
        app.mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
        app.idle();
        assertEquals(app.mActivity.getString(R.string.sd_removed), app.toast());
        assertEquals(0, listCount(app));
    }

    @Test
    public void aNewSongsCoverBecomesTheBackdrop() throws Exception
    {
        App app = App.launch(null);
        long[] ids = MusicUtils.getQueue();
        // Plays ids 1 and 2 from the start of the new queue.
        MusicUtils.playAll(app.mActivity, new long[] {1, 2}, 0, 0);
        app.idle();
        // The backdrop changes to the cover only after a delay, so the test waits 2.1 s before
        // reading the private mTexture field.
        app.waitMs(2100);
        assertTrue(App.field(app.mActivity.mWorkContext.mBackgroundView, "mTexture") instanceof AlbumCoverTexture);
    }

    @Test
    public void tabsSwitchScenes()
    {
        App app = App.launch(null);
        // Tabs 0 to 4 map to songs, playlists, albums, artists and now playing, and going back to
        // tab 0 restores the list scene.
        app.tab(1);
        assertTrue(app.topScene() instanceof MusicPlaylistScene);
        app.tab(2);
        assertTrue(app.topScene() instanceof MusicAlbumListScene);
        app.tab(3);
        assertTrue(app.topScene() instanceof MusicArtistsScene);
        app.tab(4);
        assertTrue(app.topScene() instanceof MusicPlayingScene);
        app.tab(0);
        assertTrue(app.topScene() instanceof MusicListScene);
    }

    @Test
    public void deviceChooserReloadsTheListForTheDevice()
    {
        App app = App.launch(null);
        assertEquals(6, listCount(app));
        app.device(1);
        assertEquals(2, listCount(app));
        // The choice is also stored as mStgDeviceType, so the next launch opens device 1.
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.gartalin.music3d.preferences", 0).getInt("mStgDeviceType", 0));
    }

    @Test
    public void settingsDialogStoresTheFilterSize()
    {
        App app = App.launch(null);
        app.menu("action_settings");
        SeekBar bar = App.views(app.dialog(), SeekBar.class).get(0);
        // Two right-key presses raise the seek bar's progress before the dialog is accepted.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        float stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.gartalin.music3d.preferences", 0).getFloat("mMusicFilterSize", 0);
        // The stored size is progress / 100 × 3072; for example, a progress of 4 would store
        // 122.88.
        assertEquals(bar.getProgress() / 100f * 3072f, stored, 0.01f);
        assertTrue(stored > 100);
        // Above 100 every song of device 0 is filtered out, so the list reloads empty.
        assertEquals(0, listCount(app));
    }

    @Test
    public void aboutDialogShowsTheAppsName()
    {
        App app = App.launch(null);
        app.menu("action_about");
        assertEquals(app.mActivity.getString(R.string.app_name),
                app.dialogTitle());
    }

    @Test
    public void backFromPlayOnceStopsTheFileAndLeaves() throws Exception
    {
        App app = App.launch(Environment.getExternalStorageDirectory().getPath() + "/Music/Blue River.mp3");
        assertTrue(MusicUtils.isPlaying());
        // Back while playing one file finishes the activity; pausing the controller and idling
        // lets playback stop.
        app.back();
        assertTrue(app.mActivity.isFinishing());
        app.mController.pause();
        app.idle();
        assertFalse(MusicUtils.sService != null && MusicUtils.isPlaying());
    }

    @Test
    public void rotatingLaysTheTabBarOutForPortrait()
    {
        App app = App.launch(null);
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port-mdpi");
        // Changing the qualifiers alone does not reach the activity; the new configuration must be
        // pushed through the controller.
        app.mController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        app.idle();
        assertEquals(android.content.res.Configuration.ORIENTATION_PORTRAIT, Config.SCREEN_ORIENTATION);
        View tabs = app.mActivity.getActionBar().getCustomView().findViewById(R.id.tablayout);
        // In portrait the tab layout is five tabs of 56 each, 280 wide.
        assertEquals(5 * 56, tabs.getLayoutParams().width);
    }

    @Test
    public void soundEffectsOpensThePanelForThePlayersSession() throws Exception
    {
        App app = App.launch(null);
        app.menu("action_sound_effects");
        // The panel is started for a result, so it is read from the started-for-result queue.
        Intent panel = shadowOf(app.mActivity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL", panel.getAction());
        // The panel is given the session id of the playing service; -1 would mean the extra was
        // missing.
        assertEquals(MusicUtils.sService.getAudioSessionId(), panel.getIntExtra("android.media.extra.AUDIO_SESSION", -1));
    }

    @Test
    public void shutDownEndsTheWorkThreads() throws Exception
    {
        App app = App.launch(null);
        WorkContext wc = app.mActivity.mWorkContext;
        // Pause, stop and destroy run in lifecycle order.
        app.mController.pause().stop().destroy();
        // Each thread gets up to 2 s to end; both must have ended for the test to pass.
        wc.mWorkThread.join(2000);
        wc.mDeleteWorkTread.join(2000);
        assertFalse(wc.mWorkThread.isAlive() || wc.mDeleteWorkTread.isAlive());
    }
}
