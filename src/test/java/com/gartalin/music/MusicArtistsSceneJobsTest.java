/*
 * Drives the artist scene of a freshly launched app through taps, long presses, menu items and
 * dialogs, then checks what the scene's two adapters hold, the static selected index, the playback
 * queue, the media store and the files on the volume. Each test opens the scene through artists(),
 * which launches the app and switches to tab 3. The artist(i) and song(j, …) helpers turn a row
 * index into screen coordinates. The selected index is a static field shared with the scene, so
 * start() resets it before every launch. slowWorkThread() stalls the scene's work thread so that
 * two requests can be issued before either load finishes.
 */
package com.gartalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.host.App;
import com.gartalin.host.GpuStub;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.util.WmtSetting;
import com.gartalin.util.WorkReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The artist scene's jobs, from the start as the runner does it. On internal storage the left
 * column holds Kira Vale (apple orchard, Blue River, Yellow Moon), Lena Park (Quiet Harbor) and
 * Tomas Reed (12 Steps, Morning Glass), 53 px rows under the 40 px action bar; the right column
 * from x 300 holds the selected artist's songs.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicArtistsSceneJobsTest
{
    /**
     * Set by artists(); the other helpers touch it, so artists() must run before them.
     */
    private App mApp;

    @Before
    public void start()
    {
        // a new process: the settings and the scene's selection start from their defaults
        Music3DSetting.mStgDeviceType = 0;
        // Static fields would otherwise keep a value left by an earlier test, such as the index 2
        // the selection test leaves behind, and the scene would open on the wrong artist.
        MusicArtistsScene.mArtistsSelectedIndex = 0;
        // Fills the media store before launch, so the first load already finds the songs.
        App.scan();
    }

    /**
     * Launches without a saved state, opens tab 3 and returns the scene on top.
     */
    private MusicArtistsScene artists()
    {
        mApp = App.launch(null);
        mApp.tab(3);
        return (MusicArtistsScene) mApp.topScene();
    }

    /**
     * Taps the middle of artist row i in the left column: 40 px bar plus 26 px half-row gives y 66
     * for row 0, and 66 + 53 × 2 = 172 for row 2.
     */
    private void artist(int i)
    {
        // x 150 lies left of the song column, which begins at x 300.
        mApp.tap(150, 66 + 53 * i);
    }

    /** Taps (or long presses) song j of the right column. */
    private void song(int j, boolean longPress)
    {
        // x 550 falls inside the right column, which starts at x 300, and y uses the same row
        // arithmetic as artist(i).
        mApp.press(550, 66 + 53 * j, longPress);
    }

    /** Keeps the work thread busy, as a slow load would, until the latch is counted down. */
    private CountDownLatch slowWorkThread()
    {
        final CountDownLatch busy = new CountDownLatch(1);
        // Requests queued after this one cannot run until the latch reaches zero, so every load
        // issued meanwhile stays pending; the caller must count down or later work stays blocked.
        mApp.mActivity.mWorkContext.mWorkThread.addReq(new WorkReq() {
            public void execute()
            {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            }

            public void cancel()
            {
            }
        });
        // The caller counts this down and then calls mApp.idle() to let the queued loads finish.
        return busy;
    }

    /**
     * Reads the adapter's media set rather than its views, giving one "name count" entry per
     * artist; an artist with three songs appears as its name followed by " 3".
     */
    private static String names(ArtistsGridAdapter a)
    {
        ArrayList<String> n = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            n.add(a.mMediaSet.getSubMediaSet(i).getName() + " " + a.mMediaSet.getSubMediaSet(i).getMediaItemCount());
        }
        return n.toString();
    }

    private static String titles(ArtistsSongGridAdapter a)
    {
        return App.titles(a.mList).toString();
    }

    @Test
    public void artistsShowWithTheirSongCountsAndTheSelectedArtistsSongs()
    {
        MusicArtistsScene s = artists();
        // Artists come in name order with their song totals, and index 0 is selected on a fresh
        // start.
        assertEquals("[Kira Vale 3, Lena Park 1, Tomas Reed 2]", names(s.mGLContentView.mArtistsAdapter));
        assertEquals(0, MusicArtistsScene.mArtistsSelectedIndex);
        assertEquals("[apple orchard, Blue River, Yellow Moon]", titles(s.mGLContentView.mSongAdapter));
        // Tapping row 2 selects it and reloads the right column with that artist's two songs.
        artist(2);
        assertEquals(2, MusicArtistsScene.mArtistsSelectedIndex);
        assertEquals("[12 Steps, Morning Glass]", titles(s.mGLContentView.mSongAdapter));
        // the selection is kept when the user comes back to the tab
        mApp.tab(0);
        mApp.tab(3);
        s = (MusicArtistsScene) mApp.topScene();
        assertEquals(2, MusicArtistsScene.mArtistsSelectedIndex);
        assertEquals("[12 Steps, Morning Glass]", titles(s.mGLContentView.mSongAdapter));
    }

    @Test
    public void artistsOfAMissingDeviceAreEmpty()
    {
        // Device 1 is chosen, then its card is taken away, so the scene loads a volume that is
        // absent.
        App.selectDevice(1);
        App.removeSdCard();
        MusicArtistsScene s = artists();
        assertEquals(0, s.mGLContentView.mArtistsAdapter.getCount());
        assertEquals(0, s.mGLContentView.mSongAdapter.getCount());
    }

    @Test
    public void tappingASongPlaysTheArtistFromIt()
    {
        artists();
        artist(2);
        song(1, false);
        // Row 1 of the third artist is "Morning Glass", which has id 4; playback starts from it.
        assertEquals(4, MusicUtils.getCurrentAudioId());
        // The queue is the artist's own two songs in column order (ids 5, 4), not the whole
        // library.
        assertArrayEquals(new long[] { 5, 4 }, MusicUtils.getQueue());
        assertTrue(MusicUtils.isPlaying());
        assertTrue(mApp.topScene() instanceof MusicPlayingScene);
    }

    @Test
    public void longPressSelectsSongsTapsToggleAndSelectAll()
    {
        MusicArtistsScene s = artists();
        // A long press on the artist column does not enter select mode; only the song column does.
        mApp.longPress(150, 66);
        assertEquals(0, s.mGridSceneMode);
        // Long-pressing song 0 enters mode 1 and selects that row.
        song(0, true);
        assertEquals(1, s.mGridSceneMode);
        assertTrue(mApp.menuHas(R.id.action_add_to));
        // In select mode taps toggle rows instead of playing: row 2 is added and row 0 is removed,
        // leaving [2].
        song(2, false);
        song(0, false);
        assertEquals("[2]", s.mGLContentView.mSongAdapter.mSelectListItem.toString());
        assertFalse(MusicUtils.isPlaying());
        // Select all toggles: the first call selects rows 0–2 and the second clears them.
        mApp.menu("action_select_all");
        assertEquals("[0, 1, 2]", s.mGLContentView.mSongAdapter.mSelectListItem.toString());
        mApp.menu("action_select_all");
        assertTrue(s.mGLContentView.mSongAdapter.mSelectListItem.isEmpty());
    }

    @Test
    public void selectedSongsGoIntoAPlaylist()
    {
        // The playlist exists before launch, so it sits in row 1 of the chooser, under the "new
        // playlist" row.
        long id = App.playlist("road trip");
        MusicArtistsScene s = artists();
        // Rows 2 and 0 of the first artist are selected, and their ids 1 and 3 become the playlist
        // members.
        song(2, true);
        song(0, false);
        mApp.menu("action_add_to");
        mApp.dialogRow(1);
        assertArrayEquals(new long[] { 1, 3 }, App.members(id));
        // Adding ends select mode and closes the chooser.
        assertEquals(0, s.mGridSceneMode);
        assertNull(mApp.dialog());
    }

    @Test
    public void theChoosersNewPlaylistRowMakesAPlaylistForTheSongs()
    {
        artists();
        // Row 1 of the first artist has id 2, the only id expected in the new playlist.
        song(1, true);
        mApp.menu("action_add_to");
        // Row 0 opens the create dialog; after BUTTON_POSITIVE the chooser shows again with the
        // new list in row 1.
        mApp.dialogRow(0);
        mApp.dialogText("late drive");
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        mApp.dialogRow(1);
        assertArrayEquals(new long[] { 2 }, App.members(App.playlists("late drive")[0]));
    }

    @Test
    public void deletingSongsAndThenAnArtistsLastSong()
    {
        MusicArtistsScene s = artists();
        artist(2);
        song(0, true);
        mApp.menu("action_delete");
        mApp.confirmDelete();
        assertEquals(0, s.mGridSceneMode);
        // The deleted song drops out of the column, and the artist's count in the left column
        // falls from 2 to 1.
        assertEquals("[Morning Glass]", titles(s.mGLContentView.mSongAdapter));
        assertEquals("[Kira Vale 3, Lena Park 1, Tomas Reed 1]", names(s.mGLContentView.mArtistsAdapter));
        // Deletion removes the file from volume 0's Music folder as well as the store row.
        assertFalse(new File(WmtSetting.getVolumePath(0) + "/Music/12 Steps.mp3").exists());

        song(0, true);
        mApp.menu("action_delete");
        mApp.confirmDelete();
        // The artist still has one song in the store, the one on device 1, so the query is not
        // limited to the shown device.
        assertEquals(1, App.songs(MediaStore.Audio.Media.ARTIST, "Tomas Reed").length);
        assertEquals("[Kira Vale 3, Lena Park 1]", names(s.mGLContentView.mArtistsAdapter));
        // With its last song gone the artist's row disappears; index 2 no longer exists, and the
        // selection falls to 1, the last artist left.
        assertEquals(1, MusicArtistsScene.mArtistsSelectedIndex);
        assertEquals("[Quiet Harbor]", titles(s.mGLContentView.mSongAdapter));

        // the first artist emptied: the artist now first shows its songs
        artist(0);
        song(0, true);
        mApp.menu("action_select_all");
        mApp.menu("action_delete");
        mApp.confirmDelete();
        // All three songs of the first artist are deleted, leaving one artist, now at row 0, whose
        // song is shown.
        assertEquals("[Lena Park 1]", names(s.mGLContentView.mArtistsAdapter));
        assertEquals("[Quiet Harbor]", titles(s.mGLContentView.mSongAdapter));
    }

    @Test
    public void cancellingTheDeleteKeepsTheSongs()
    {
        MusicArtistsScene s = artists();
        song(0, true);
        mApp.menu("action_delete");
        // BUTTON_NEGATIVE dismisses the confirmation without deleting.
        mApp.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, App.songs(MediaStore.Audio.Media.ARTIST, "Kira Vale").length);
        // A cancelled delete stays in select mode (1), so the user can pick again.
        assertEquals(1, s.mGridSceneMode);
    }

    @Test
    public void sharingSelectedSongsSendsThem()
    {
        artists();
        song(0, true);
        song(1, false);
        // Row 0 of the options dialog shares; with two songs selected it sends one
        // ACTION_SEND_MULTIPLE with two streams.
        mApp.menu("action_option");
        mApp.dialogRow(0);
        Intent sent = shadowOf(mApp.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void backLeavesSelectMode()
    {
        MusicArtistsScene s = artists();
        song(1, true);
        // Back in select mode clears the selection and restores the normal menu; the scene is not
        // popped.
        mApp.back();
        assertEquals(0, s.mGridSceneMode);
        assertFalse(mApp.menuHas(R.id.action_add_to));
        assertTrue(s.mGLContentView.mSongAdapter.mSelectListItem.isEmpty());
        assertTrue(mApp.topScene() == s);
    }

    @Test
    public void refreshSelectsTheFirstArtistAndShowsNewSongs()
    {
        MusicArtistsScene s = artists();
        artist(2);
        // The song is added to the store after the scene has loaded, so only the refresh can show
        // it.
        App.addSong("Snow", "Ada Frost", "Winter", 1704000000L);
        mApp.menu("action_refresh");
        // Refresh resets the selection to 0; the new artist sorts first, so its single song fills
        // the right column.
        assertEquals(0, MusicArtistsScene.mArtistsSelectedIndex);
        assertEquals("[Ada Frost 1, Kira Vale 3, Lena Park 1, Tomas Reed 2]", names(s.mGLContentView.mArtistsAdapter));
        assertEquals("[Snow]", titles(s.mGLContentView.mSongAdapter));
    }

    @Test
    public void refreshRedrawsARenamedSong()
    {
        MusicArtistsScene s = artists();
        String path = s.mGLContentView.mSongAdapter.mList.get(0).getFilePath();
        Object before = mApp.mActivity.mWorkContext.mArtistSongTextureCache.get(path);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, "Apple Grove");
        // Retitles the first song's store row, matched by its file path.
        mApp.mActivity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
                MediaStore.Audio.Media.DATA + "=?", new String[] {path});
        mApp.menu("action_refresh");
        assertEquals("Apple Grove", s.mGLContentView.mSongAdapter.mList.get(0).getTitle());
        // Compared by identity: after the refresh the cache holds a new texture for the same path.
        assertTrue(before != mApp.mActivity.mWorkContext.mArtistSongTextureCache.get(path));
    }

    @Test
    public void portraitSongListReachesTheBottom()
    {
        // The surface size is set before launch, so the scene lays out 480 × 800 from the start.
        GpuStub.setSurfaceSize(480, 800);
        MusicArtistsScene s = artists();
        // The song grid takes the whole 800 px surface height, so it reaches the bottom of the
        // screen.
        assertEquals(800, s.mGLContentView.mSongGridView.getHeight());
    }

    @Test
    public void switchingDeviceShowsItsArtists()
    {
        MusicArtistsScene s = artists();
        artist(2);
        mApp.device(1);
        // Switching device resets the selection to the first artist on the new volume.
        assertEquals(0, MusicArtistsScene.mArtistsSelectedIndex);
        assertEquals("[Lena Park 1, Tomas Reed 1]", names(s.mGLContentView.mArtistsAdapter));
        assertEquals("[Daybreak]", titles(s.mGLContentView.mSongAdapter));
    }

    @Test
    public void anAbsentDeviceShowsNoArtistsOfTheDeviceLoadingBefore()
    {
        MusicArtistsScene s = artists();
        // Stalls the work thread so that the load for device 1 is still queued when device 2 is
        // chosen.
        CountDownLatch busy = slowWorkThread();
        mApp.device(1);
        // the USB disk is not there
        mApp.device(2);
        busy.countDown();
        mApp.idle();
        // Only device 2's empty result counts; the list does not show device 1's artists, whose
        // load was requested first.
        assertEquals(0, s.mGLContentView.mArtistsAdapter.getCount());
    }

    @Test
    public void aShownArtistTappedWhileAnotherLoadsKeepsItsSongs()
    {
        MusicArtistsScene s = artists();
        CountDownLatch busy = slowWorkThread();
        // Queues a load for artist 2 behind the stalled request, then taps artist 0, the column
        // already on screen.
        artist(2);
        artist(0);
        busy.countDown();
        mApp.idle();
        // Artist 2's songs, loaded late, do not replace the column of the artist tapped last.
        assertEquals("[apple orchard, Blue River, Yellow Moon]", titles(s.mGLContentView.mSongAdapter));
    }
}
