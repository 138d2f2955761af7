/*
 * Drives the now-playing scene end to end under Robolectric. Each test launches the app through
 * the App host, taps pixel positions on the surface or opens menu items, and then checks the
 * playback service through MusicUtils, the scene's GL views, and the audio, preference, MediaStore
 * and intent state Android keeps. The fields mApp and mServer are shared with the @After step,
 * which tears down whatever a test started. Lyric tests either copy an .lrc file beside the song
 * or start a LyricServerStub serving the same folder. Helpers read private view fields by
 * reflection, so renaming those fields breaks the tests rather than the app.
 */
package com.gartalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.host.App;
import com.gartalin.host.LyricServerStub;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.music.util.HeadsetCtrlDetector;
import com.gartalin.opengl.Texture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The now-playing scene's jobs (NP-1..22) and the headset helper (SYS-1), from the start. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayingSceneJobsTest
{
    // rows of the all-songs list (sorted by title) and the controls on the 800x480 surface
    static final int Y_BLUE = 180, Y_QUIET = 260, Y_YELLOW = 340;
    /**
     * All transport controls share one row at CTRL_Y, and previous, play and next are 100 px apart
     * along it.
     */
    static final int CTRL_Y = 450, PREV_X = 470, PLAY_X = 570, NEXT_X = 670;
    /**
     * Relative to the working directory; the same .lrc files are copied beside a song or served by
     * the stub server.
     */
    static final File LYRICS = new File("stubs/lyrics");

    /**
     * Set by play() or by a test's own App.launch; it stays null if a test fails before launching,
     * which close() checks.
     */
    App mApp;
    /**
     * Only the lyric download tests start a server; every other test leaves this null.
     */
    LyricServerStub mServer;

    @Before
    public void scan() throws Exception
    {
        App.scan();
        // a new process: no headset callbacks left by the activities of earlier tests
        ((java.util.List<?>) App.field(HeadsetCtrlDetector.class, "mCallbacks")).clear();
        // Field.set with a null target works only on a static field, so this clears the class-wide
        // receiver and the detector starts without one.
        Field receiver = HeadsetCtrlDetector.class.getDeclaredField("mHeadphoneReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
    }

    @After
    public void close()
    {
        // the app leaves as on a device, so the headset detector's static callbacks go with it
        if (mApp != null && !mApp.mActivity.isDestroyed()) {
            // The calls run pause, stop, destroy in the order Android uses, so the activity's
            // teardown runs as it does on a device.
            mApp.mController.pause().stop().destroy();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Launches the app and taps the song at row y of all songs: it plays on the now-playing tab. */
    private MusicPlayingScene play(int y)
    {
        // A null argument opens no file, so the app starts on its song list;
        // playOnceHidesPreviousAndNext passes a path instead.
        mApp = App.launch(null);
        mApp.tap(400, y);
        // This gives playback time to start and the scene time to switch before the caller reads
        // it.
        mApp.waitMs(1200);
        return (MusicPlayingScene) mApp.topScene();
    }

    /** Next or previous: presses within 800 ms (wall clock) of the last one are ignored. */
    private void press(int x) throws InterruptedException
    {
        // Sleeping 850 ms clears the 800 ms window with 50 ms to spare. Real sleep is needed
        // because the window is wall-clock time, which the looper-driven waitMs does not advance.
        Thread.sleep(850);
        mApp.tap(x, CTRL_Y);
    }

    private static String song(String name)
    {
        // For example, song("Blue River") gives the external storage path followed by "/Music/Blue
        // River.mp3"; the lyric tests append ".lrc" to this path.
        return Environment.getExternalStorageDirectory().getPath() + "/Music/" + name + ".mp3";
    }

    private static String text(Texture t)
    {
        // A missing texture yields null instead of throwing, so a test can assert that no text is
        // drawn.
        return t == null ? null : (String) App.field(t, "mText");
    }

    private static String time(GLTimeView v)
    {
        // mTime holds four single digits for mm:ss, so {0,3,0,5} becomes "03:05". The leading ""
        // makes each + a string concatenation rather than an int sum.
        int[] t = (int[]) App.field(v, "mTime");
        return "" + t[0] + t[1] + ":" + t[2] + t[3];
    }

    /** Runs the app until the condition holds (a web lookup runs on its own thread). */
    private void waitFor(BooleanSupplier done)
    {
        // At most 100 rounds of 100 ms, about ten seconds of app time, before the final assert
        // fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            mApp.waitMs(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private String title() throws Exception
    {
        return MusicUtils.sService.getTitle();
    }

    /** The lyric line drawn in blue: the playing line's texture. */
    private String playingLine()
    {
        // The row for the current position is shifted by LrcBuffer.mHalfLineNumber, and the cache
        // is read at that row plus 10000. The result is null when nothing is cached there.
        int line = mApp.mActivity.mWorkContext.mLrcBuffer.getLrcRow(MusicUtils.getPosition())
                + LrcBuffer.mHalfLineNumber;
        return text(mApp.mActivity.mWorkContext.mLrcCache.get(10000 + line));
    }

    private AudioManager audio()
    {
        return (AudioManager) mApp.mActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void showsTitleArtistAndTimes() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        // After 1200 ms in play() and this 1000 ms, the clock reads 00:02 against the song's 03:05
        // length.
        mApp.waitMs(1000);
        assertEquals("Blue River - Kira Vale", text(s.mTileView.mTitleDrawer.getTexture()));
        assertEquals("03:05", time(s.mGLTotalTimeView));
        assertEquals("00:02", time(s.mGLCurTimeView));
        assertTrue(s.mTileView.isVisibility() && s.mMusicPlayView.mPauseBtn.isVisibility());
    }

    @Test
    public void emptyQueueSaysNoSongPlayingAndOffersNothing() throws Exception
    {
        mApp = App.launch(null);
        // Tab 4 is the now-playing scene; with nothing queued it opens empty and shows the toast.
        mApp.tab(4);
        MusicPlayingScene s = (MusicPlayingScene) mApp.topScene();
        assertEquals("No song is playing", mApp.toast());
        assertFalse(s.mTileView.isVisibility() || s.mGlLrcView.isVisibility());
        // Play with an empty queue must not start anything.
        mApp.tap(PLAY_X, CTRL_Y);
        assertFalse(MusicUtils.isPlaying());
        // no song: no tag editor, nothing to share
        mApp.menu("modified_id3");
        mApp.waitMs(50);
        assertNull(mApp.dialog());
        mApp.menu("action_send_musics");
        assertNull(shadowOf(mApp.mActivity).getNextStartedActivity());
    }

    @Test
    public void pauseAndPlay() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        mApp.tap(PLAY_X, CTRL_Y);
        // The position is taken right after the pause, and one second later it must not have
        // moved.
        long at = MusicUtils.getPosition();
        mApp.waitMs(1000);
        assertFalse(MusicUtils.isPlaying());
        assertEquals(at, MusicUtils.getPosition());
        assertTrue(s.mMusicPlayView.mPlayBtn.isVisibility() && !s.mMusicPlayView.mPauseBtn.isVisibility());
        mApp.tap(PLAY_X, CTRL_Y);
        assertTrue(MusicUtils.isPlaying() && s.mMusicPlayView.mPauseBtn.isVisibility());
        assertEquals("Blue River", title());
    }

    @Test
    public void playAfterTheQueueEndedOpensTheSongAgain() throws Exception
    {
        MusicPlayingScene s = play(Y_YELLOW);
        // Yellow Moon is the last row, so next at the end of the queue stops playback and hides
        // the title and lyrics; play then reopens the same song.
        press(NEXT_X);
        assertFalse(MusicUtils.isPlaying());
        assertFalse(s.mTileView.isVisibility() || s.mGlLrcView.isVisibility());
        assertTrue(s.mMusicPlayView.mPlayBtn.isVisibility());
        mApp.tap(PLAY_X, CTRL_Y);
        assertTrue(MusicUtils.isPlaying());
        assertEquals("Yellow Moon", title());
        assertTrue(s.mTileView.isVisibility());
    }

    @Test
    public void nextAndPreviousFlipTheCover() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        press(NEXT_X);
        // a second press at once is ignored
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            mApp.mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, NEXT_X, CTRL_Y, 0));
        }
        mApp.idle();
        assertEquals("Morning Glass", title());
        assertEquals("Morning Glass - Tomas Reed", text(s.mTileView.mTitleDrawer.getTexture()));
        press(PREV_X);
        assertEquals("Blue River", title());
    }

    @Test
    public void playOnceHidesPreviousAndNext() throws Exception
    {
        // Launching with a file path plays that one song, and that mode offers no previous or
        // next.
        mApp = App.launch(song("Quiet Harbor"));
        mApp.waitMs(1200);
        MusicPlayingScene s = (MusicPlayingScene) mApp.topScene();
        assertEquals("Quiet Harbor", title());
        assertFalse(s.mMusicPlayView.mPrevBtn.isVisibility() || s.mMusicPlayView.mNextBtn.isVisibility());
    }

    @Test
    public void coverOfThisAndTheNextSongIsLoaded() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        press(NEXT_X);
        mApp.waitMs(300);
        // Both the playing song and Quiet Harbor, the following title in the list, must be cached.
        assertNotNull(mApp.mActivity.mWorkContext.mAlbumCoverCache.get(song("Morning Glass")));
        assertNotNull(mApp.mActivity.mWorkContext.mAlbumCoverCache.get(song("Quiet Harbor")));
    }

    @Test
    public void rewindAndFastForwardOnALargeScreen() throws Exception
    {
        mApp = App.launch(null);
        // The qualifiers change after launch but before the tap, so the scene opens with the
        // large-screen layout. Two taps at 620 land between 21.2 s and 22 s, and one tap at 520
        // lands 10 s earlier; the bounds fit ten-second steps from about 1.2 s played.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
        mApp.tap(400, Y_BLUE);
        mApp.waitMs(1200);
        mApp.tap(620, CTRL_Y);
        mApp.tap(620, CTRL_Y);
        assertTrue(MusicUtils.getPosition() >= 21200 && MusicUtils.getPosition() < 22000);
        mApp.tap(520, CTRL_Y);
        assertTrue(MusicUtils.getPosition() >= 11200 && MusicUtils.getPosition() < 12000);
    }

    @Test
    public void tapOnTheProgressBarSeeks() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        press(NEXT_X);
        // The expected position is checked within 200 ms, and the clock text must already show
        // 01:3x.
        mApp.tap(400, 410);
        assertTrue(Math.abs(MusicUtils.getPosition() - 99500) < 200);
        assertTrue(time(s.mGLCurTimeView).startsWith("01:3"));
        // paused, no tick runs: the seek itself shows the new time
        mApp.tap(PLAY_X, CTRL_Y);
        mApp.waitMs(600);
        // x = 1 is the bar's left end, so the position returns to the start.
        mApp.tap(1, 410);
        assertEquals("00:00", time(s.mGLCurTimeView));
    }

    @Test
    public void shuffleOnAndOff() throws Exception
    {
        play(Y_BLUE);
        // The left column at x = 30 holds shuffle at y = 106 and repeat at y = 182; each tap
        // toggles the service's shuffle mode between 1 and 0.
        mApp.tap(30, 106);
        assertEquals("Shuffle on", mApp.toast());
        assertEquals(1, MusicUtils.sService.getShuffleMode());
        mApp.tap(30, 106);
        assertEquals("Shuffle off", mApp.toast());
        assertEquals(0, MusicUtils.sService.getShuffleMode());
    }

    @Test
    public void repeatCyclesCurrentAllOff() throws Exception
    {
        play(Y_BLUE);
        // The toasts and modes arrays are read in step: each tap advances the cycle one place, so
        // three taps return to 0.
        String[] toasts = {"Repeat current song", "Repeat all songs", "Repeat off"};
        int[] modes = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            mApp.tap(30, 182);
            assertEquals(toasts[i], mApp.toast());
            assertEquals(modes[i], MusicUtils.sService.getRepeatMode());
        }
    }

    @Test
    public void volumeBarSetsTheMusicVolume() throws Exception
    {
        play(Y_BLUE);
        mApp.tap(170, 440);
        assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        mApp.tap(100, 440);
        assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speakerButtonMutesAndUnmutes() throws Exception
    {
        play(Y_BLUE);
        // One tap silences the ringer and mutes the music stream; a second tap restores both.
        mApp.tap(70, 450);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        mApp.tap(70, 450);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeViewFollowsVolumeKeysAndHeadset() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        Intent keys = new Intent("android.media.VOLUME_CHANGED_ACTION");
        // A volume broadcast for the ring stream must leave the view alone. Only the same
        // broadcast for STREAM_MUSIC below changes it to 2.
        keys.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING);
        keys.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 2);
        mApp.mActivity.sendBroadcast(keys);
        mApp.idle();
        int before = (Integer) App.field(s.mGlVolumeView, "mVolumeSize");
        assertTrue(before != 2);
        keys.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
        mApp.mActivity.sendBroadcast(keys);
        mApp.idle();
        assertEquals(2, App.field(s.mGlVolumeView, "mVolumeSize"));
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // Plugging a headset makes the view re-read the music volume, here 11.
        mApp.mActivity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        mApp.idle();
        assertEquals(11, App.field(s.mGlVolumeView, "mVolumeSize"));
        // the music stream muted outside: the speaker shows off, so a tap turns sound on
        audio().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        mApp.mActivity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        mApp.idle();
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mApp.tap(70, 450);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    private static boolean headsetReceiver()
    {
        // The check looks through every receiver on the application for a filter with
        // ACTION_HEADSET_PLUG.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG));
    }

    @Test
    public void headsetReceiverGoesWithTheLastCallback() throws Exception
    {
        play(Y_BLUE);
        assertTrue(headsetReceiver());
        // Destroying the only activity removes the last detector callback, and the receiver must
        // be unregistered with it.
        mApp.mController.pause().stop().destroy();
        mApp.idle();
        assertFalse(headsetReceiver());
    }

    @Test
    public void lyricsFollowTheSong() throws Exception
    {
        // The lyrics file is named after the song's full path plus ".lrc"; Files.copy throws if
        // that file already exists.
        Files.copy(new File(LYRICS, "Kira Vale - Yellow Moon.lrc").toPath(), new File(song("Yellow Moon") + ".lrc").toPath());
        MusicPlayingScene s = play(Y_YELLOW);
        assertEquals(1, s.mGlLrcView.getState());
        assertEquals("Yellow moon over the road", playingLine());
        // A tap at (25, 410) must move the blue line to the next lyric, and five seconds of
        // playback must bring the third.
        mApp.tap(25, 410);
        mApp.waitMs(100);
        assertEquals("Headlights on the hill", playingLine());
        mApp.waitMs(5000);
        assertEquals("We drive until the morning", playingLine());
        // Leaving for tab 0 and coming back must keep the lyrics loaded on the new top scene.
        mApp.tab(0);
        mApp.tab(4);
        assertEquals(1, ((MusicPlayingScene) mApp.topScene()).mGlLrcView.getState());
    }

    @Test
    public void dragLyricsSeeksToTheLine() throws Exception
    {
        Files.copy(new File(LYRICS, "Kira Vale - Yellow Moon.lrc").toPath(), new File(song("Yellow Moon") + ".lrc").toPath());
        play(Y_YELLOW);
        long before = MusicUtils.getPosition();
        // The first drag must not move playback backwards. The second, in the other direction,
        // must seek to the third line, between 11 s and 11.5 s.
        mApp.drag(580, 250, 70);
        assertTrue(MusicUtils.getPosition() >= before);
        mApp.drag(580, 300, -85);
        assertTrue(MusicUtils.getPosition() >= 11000 && MusicUtils.getPosition() < 11500);
        assertEquals("We drive until the morning", playingLine());
    }

    @Test
    public void chosenLyricDownloadWritesTheLrcFile() throws Exception
    {
        // The stub is started before the song plays, so the lookup reaches it.
        mServer = LyricServerStub.start(LYRICS);
        MusicPlayingScene s = play(Y_YELLOW);
        mApp.menu("download_lrc");
        waitFor(() -> mApp.dialog() != null);
        assertEquals("Select lyrics", mApp.dialogTitle());
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        File lrc = new File(song("Yellow Moon") + ".lrc");
        waitFor(() -> s.mGlLrcView.getState() == 1);
        byte[] b = Files.readAllBytes(lrc.toPath());
        // 0xEF is the first byte of the UTF-8 byte order mark, so the file is written with a BOM.
        assertEquals((byte) 0xEF, b[0]);
        assertTrue(new String(b, "UTF-8").contains("Headlights on the hill"));
    }

    @Test
    public void cancelledLyricChoiceWritesNothing() throws Exception
    {
        mServer = LyricServerStub.start(LYRICS);
        MusicPlayingScene s = play(Y_YELLOW);
        // The test waits for state 22 first, because only then does a tap on the lyric area open
        // the choice dialog.
        waitFor(() -> s.mGlLrcView.getState() == 22);
        mApp.tap(580, 250);
        waitFor(() -> mApp.dialog() != null);
        mApp.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        mApp.waitMs(500);
        assertFalse(new File(song("Yellow Moon") + ".lrc").exists());
    }

    @Test
    public void lyricsNotFoundOrServerDown() throws Exception
    {
        // Blue River has no lyrics on the stub, so the lookup ends in state 2 with a toast. With
        // the server stopped, the view reaches state 50 instead.
        mServer = LyricServerStub.start(LYRICS);
        MusicPlayingScene s = play(Y_BLUE);
        mApp.menu("download_lrc");
        waitFor(() -> s.mGlLrcView.getState() == 2);
        assertEquals("Failed to get lyrics", mApp.toast());
        mServer.stop();
        mApp.menu("download_lrc");
        waitFor(() -> s.mGlLrcView.getState() == 50);
    }

    @Test
    public void automaticLyricDownloadWritesTheLrcFile() throws Exception
    {
        mServer = LyricServerStub.start(LYRICS);
        MusicPlayingScene s = play(Y_QUIET);
        // The menu item stores auto_download = true in music_preference. The next song then
        // fetches its lyrics with no dialog shown.
        mApp.menu("auto_update");
        assertTrue(mApp.mActivity.getSharedPreferences("music_preference", 0).getBoolean("auto_download", false));
        press(NEXT_X);
        assertEquals("Yellow Moon", title());
        waitFor(() -> s.mGlLrcView.getState() == 1);
        assertTrue(new File(song("Yellow Moon") + ".lrc").exists());
        assertNull(mApp.dialog());
    }

    @Test
    public void lyricOffsetButtons() throws Exception
    {
        play(Y_BLUE);
        // Buttons at x = 780 step the offset by half a second: y = 392 adds and y = 106 subtracts,
        // so 0.5 − 0.5 − 0.5 gives −0.5.
        mApp.tap(780, 392);
        assertEquals("Lyrics offset: 0.5 s", mApp.toast());
        mApp.tap(780, 106);
        mApp.tap(780, 106);
        assertEquals("Lyrics offset: -0.5 s", mApp.toast());
        // While paused, the add tap must leave the offset at −0.5.
        mApp.tap(PLAY_X, CTRL_Y);
        mApp.tap(780, 392);
        assertEquals("Lyrics offset: -0.5 s", mApp.toast());
        // the next song's lyrics start without the offset
        mApp.tap(PLAY_X, CTRL_Y);
        press(NEXT_X);
        mApp.waitMs(1200);
        mApp.tap(780, 392);
        assertEquals("Lyrics offset: 0.5 s", mApp.toast());
    }

    @Test
    public void coverAndVisualizerSwitch() throws Exception
    {
        // A tap at (202, 240) toggles between cover and visualizer, saving audio_mode as 2 or 1;
        // the 1 passed to load is only its default.
        MusicPlayingScene s = play(Y_BLUE);
        assertTrue(s.mArtWorkView.isVisibility() && !s.mVisualizer.isVisibility());
        mApp.tap(202, 240);
        assertTrue(s.mVisualizer.isVisibility() && !s.mArtWorkView.isVisibility());
        assertEquals(2, Music3DSetting.load(mApp.mActivity, "audio_mode", 1));
        mApp.tap(202, 240);
        assertTrue(s.mArtWorkView.isVisibility() && !s.mVisualizer.isVisibility());
        assertEquals(1, Music3DSetting.load(mApp.mActivity, "audio_mode", 1));
    }

    @Test
    public void editTitleAndArtist() throws Exception
    {
        MusicPlayingScene s = play(Y_BLUE);
        mApp.menu("modified_id3");
        mApp.waitMs(50);
        // The text is split at " | " into title and artist, which MediaStore and the title texture
        // must both show.
        mApp.dialogText("Green River | Kira V");
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Cursor c = mApp.mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.DATA + "=?", new String[] {song("Blue River")}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Green River", c.getString(0));
        assertEquals("Kira V", c.getString(1));
        c.close();
        assertEquals("Green River - Kira V", text(s.mTileView.mTitleDrawer.getTexture()));
    }

    @Test
    public void editTagsWithTheServiceGoneShowsNoEditor() throws Exception
    {
        play(Y_BLUE);
        // With the service gone, the editor must not open.
        App.serviceLost();
        mApp.menu("modified_id3");
        mApp.waitMs(50);
        assertNull(mApp.dialog());
    }

    @Test
    public void sleepTimerPausesLater() throws Exception
    {
        play(Y_BLUE);
        // Repeat current song is set first, so the 3:05 song is still playing at 14 minutes and
        // only the timer stops it.
        mApp.tap(30, 182);
        mApp.menu("regular_stop");
        mApp.waitMs(50);
        mApp.dialogRow(1);
        assertNull(mApp.dialog());
        assertEquals(1, MusicUtils.sService.getMusicPauseDelay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(MusicUtils.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void shareSendsTheSongFile() throws Exception
    {
        play(Y_BLUE);
        mApp.menu("action_send_musics");
        // Sharing starts an ACTION_SEND intent whose stream is the song's file Uri.
        Intent sent = shadowOf(mApp.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(new File(song("Blue River"))), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
