/*
 * Drives the album scene by screen presses: opening an album, playing from it, selecting albums or
 * songs, adding to playlists, deleting, sharing, refreshing and switching device. Each test
 * launches the app, moves to tab 2 and taps at fixed coordinates. album() and song() turn a grid
 * position or a list row into those coordinates. The scene's mGridSceneMode (0 for the grid, 1 for
 * an opened album) and mGridClickMode (0 for taps, 1 for select mode) are checked after each step,
 * along with the adapters' selections and MediaStore.
 */
package com.gartalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.host.App;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.util.WmtSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * The album scene's jobs, from the start as the runner does it. On internal storage the grid holds
 * Glass Hours (2 songs), Harbor Lights (1) and Night Roads (3: apple orchard, Blue River, Yellow
 * Moon), five 144 px covers a row under the 40 px action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicAlbumListSceneJobsTest
{
    private App mApp;

    @Before
    public void start()
    {
        // a new process: the settings and the scene's selection start from their defaults
        Music3DSetting.mStgDeviceType = 0;
        // Static fields keep their values across tests in the same run, so they are reset before
        // the rescan.
        MusicAlbumListScene.mAlbumListSelectedIndex = 0;
        App.scan();
    }

    private MusicAlbumListScene albums()
    {
        // Keeps the app in mApp for the press, menu and dialog helpers that follow.
        mApp = App.launch(null);
        mApp.tab(2);
        return (MusicAlbumListScene) mApp.topScene();
    }

    /** Taps (or long presses) album i of the first row. */
    private void album(int i, boolean longPress)
    {
        // Album 0 is pressed at x 85, album 1 at 242 and album 2 at 399, all at y 135.
        mApp.press(85 + 157 * i, 135, longPress);
    }

    /** Taps (or long presses) song j of the opened album's list. */
    private void song(int j, boolean longPress)
    {
        // Rows sit 53 apart from y 82: row 0 at 82, row 1 at 135, row 2 at 188.
        mApp.press(562, 82 + 53 * j, longPress);
    }

    private MusicAlbumListScene openNightRoads()
    {
        MusicAlbumListScene s = albums();
        album(2, false);
        // Two seconds lets the album open before its list is read or tapped.
        mApp.waitMs(2000);
        return s;
    }

    private static ArrayList<String> names(AlbumListGridAdapter a)
    {
        ArrayList<String> n = new ArrayList<String>();
        // Bounded by the adapter's count, not the set's, so only albums the grid shows are named.
        for (int i = 0; i < a.getCount(); i++) {
            n.add(a.mMediaSet.getSubMediaSet(i).getName());
        }
        return n;
    }

    @Test
    public void albumGridShowsTheDevicesAlbumsWithCovers()
    {
        MusicAlbumListScene s = albums();
        AlbumListGridAdapter a = s.mGLAlbumContentView.mAlbumListGridAdapter;
        assertEquals("[Glass Hours, Harbor Lights, Night Roads]", names(a).toString());
        // each cover's first song was fetched and its cover and label textures made
        WorkContext wc = mApp.mActivity.mWorkContext;
        for (int i = 0; i < 3; i++) {
            String path = a.mMediaSet.getSubMediaSet(i).getPath().toString();
            // All three caches are keyed by the album path's string form, and each must hold an
            // entry for every album.
            assertNotNull(wc.mMediaItemAlbumListCache.get(path));
            assertNotNull(wc.mAlbumListTextureCache.get(path));
            assertNotNull(wc.mAlbumListStringTextureCache.get(path));
        }
    }

    @Test
    public void albumGridOfAMissingDeviceIsEmpty()
    {
        App.selectDevice(1);
        App.removeSdCard();
        MusicAlbumListScene s = albums();
        // The saved device stays selected even though its card is gone; the grid is then empty.
        assertEquals(1, mApp.mActivity.mWorkContext.mMusicActionBar.mCurrentDevIndex);
        assertEquals(0, s.mGLAlbumContentView.mAlbumListGridAdapter.getCount());
    }

    @Test
    public void tappingAnAlbumOpensItsSongsAndBackReturnsToTheGrid()
    {
        MusicAlbumListScene s = openNightRoads();
        assertEquals(1, s.mGridSceneMode);
        assertTrue(s.getCurrentView() == s.mGLSongContentView && s.mGLSongContentView.isVisibility());
        assertEquals("Night Roads", s.mGLSongContentView.mGLCoverView.mAlbumNewName);
        assertEquals("[apple orchard, Blue River, Yellow Moon]",
                App.titles(s.mGLSongContentView.mSongGridAdapter.mList).toString());
        // the tilted grid behind takes no touches
        album(0, true);
        assertEquals(0, s.mGridClickMode);

        mApp.back();
        assertEquals(0, s.mGridSceneMode);
        // Back also clears the remembered selection to -1.
        assertEquals(-1, MusicAlbumListScene.mAlbumListSelectedIndex);
        assertFalse(s.mGLSongContentView.isVisibility());
        assertTrue(mApp.topScene() == s);
        // the grid takes taps again
        album(1, false);
        mApp.waitMs(2000);
        assertEquals("[Quiet Harbor]", App.titles(s.mGLSongContentView.mSongGridAdapter.mList).toString());
    }

    @Test
    public void tappingASongPlaysTheAlbumFromIt()
    {
        openNightRoads();
        song(1, false);
        assertEquals(2, MusicUtils.getCurrentAudioId());
        // The queue is the whole album in list order, ids 3, 2, 1, with the tapped Blue River (id
        // 2) current.
        assertArrayEquals(new long[] { 3, 2, 1 }, MusicUtils.getQueue());
        assertTrue(MusicUtils.isPlaying());
        assertTrue(mApp.topScene() instanceof MusicPlayingScene);
    }

    @Test
    public void longPressSelectsAlbumsAndTapsToggleThem()
    {
        MusicAlbumListScene s = albums();
        album(0, true);
        // Long press enters select mode and adds album 0; the add-to item appears in the menu.
        assertEquals(1, s.mGridClickMode);
        assertTrue(mApp.menuHas(R.id.action_add_to));
        album(2, false);
        album(0, false);
        // Tapping album 2 adds it and tapping album 0 again removes it, so only 2 is left and no
        // album opens.
        assertEquals("[2]", s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.toString());
        assertEquals(0, s.mGridSceneMode);
    }

    @Test
    public void longPressSelectsSongsOfTheOpenedAlbum()
    {
        MusicAlbumListScene s = openNightRoads();
        song(0, true);
        song(2, false);
        assertEquals(1, s.mGridClickMode);
        assertTrue(mApp.menuHas(R.id.action_add_to));
        assertEquals("[0, 2]", s.mGLSongContentView.mSongGridAdapter.mSelectListItem.toString());
        // In select mode taps select rows instead of playing them.
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void selectAllTogglesAlbumsOrSongs()
    {
        MusicAlbumListScene s = albums();
        album(1, true);
        mApp.menu("action_select_all");
        assertEquals("[0, 1, 2]", s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.toString());
        // A second select-all clears the selection.
        mApp.menu("action_select_all");
        assertTrue(s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.isEmpty());
        // Back leaves select mode so the next tap opens the album.
        mApp.back();

        album(2, false);
        mApp.waitMs(2000);
        song(0, true);
        mApp.menu("action_select_all");
        // Inside an album select-all covers its songs and leaves the album selection empty.
        assertEquals("[0, 1, 2]", s.mGLSongContentView.mSongGridAdapter.mSelectListItem.toString());
        assertTrue(s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.isEmpty());
    }

    @Test
    public void selectedAlbumsGoWholeIntoAPlaylist()
    {
        long id = App.playlist("road trip");
        MusicAlbumListScene s = albums();
        album(0, true);
        album(2, false);
        mApp.menu("action_add_to");
        // Row 0 of the chooser makes a new playlist, so row 1 is the first existing one.
        mApp.dialogRow(1);
        // Glass Hours' songs (5, 4) come first, then Night Roads' (3, 2, 1).
        assertArrayEquals(new long[] { 5, 4, 3, 2, 1 }, App.members(id));
        assertEquals(0, s.mGridClickMode);
        assertNull(mApp.dialog());
    }

    @Test
    public void selectedSongsGoIntoANewPlaylistMadeFromTheChooser()
    {
        MusicAlbumListScene s = openNightRoads();
        song(2, true);
        mApp.menu("action_add_to");
        mApp.dialogRow(0);
        // Row 0 asks for a name; after it is accepted the chooser opens again with the new
        // playlist at row 1.
        mApp.dialogText("late drive");
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // the chooser comes back with the new playlist in its list
        assertEquals("Add to playlist", mApp.dialogTitle());
        mApp.dialogRow(1);
        // Only Yellow Moon (id 1) was selected; select mode ends but the album stays open.
        assertArrayEquals(new long[] { 1 }, App.members(App.playlists("late drive")[0]));
        assertEquals(0, s.mGridClickMode);
        assertEquals(1, s.mGridSceneMode);
    }

    @Test
    public void deletingSelectedAlbumsRemovesAllTheirSongs()
    {
        MusicAlbumListScene s = albums();
        album(2, true);
        mApp.menu("action_delete");
        mApp.confirmDelete();
        assertEquals(0, App.songs(MediaStore.Audio.Media.ALBUM, "Night Roads").length);
        // Deleting removes the file from storage as well as the MediaStore rows.
        assertFalse(new File(WmtSetting.getVolumePath(0) + "/Music/Blue River.mp3").exists());
        assertEquals("[Glass Hours, Harbor Lights]", names(s.mGLAlbumContentView.mAlbumListGridAdapter).toString());
        assertEquals(0, s.mGridClickMode);
    }

    @Test
    public void cancellingTheDeleteKeepsTheAlbum()
    {
        MusicAlbumListScene s = albums();
        album(2, true);
        mApp.menu("action_delete");
        mApp.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, App.songs(MediaStore.Audio.Media.ALBUM, "Night Roads").length);
        // Cancelling keeps the selection mode on as well as the songs.
        assertEquals(1, s.mGridClickMode);
    }

    @Test
    public void deletingSongsOfAnAlbumAndThenItsLastSongLeavesTheAlbum()
    {
        MusicAlbumListScene s = openNightRoads();
        song(0, true);
        song(1, false);
        mApp.menu("action_delete");
        mApp.confirmDelete();
        assertEquals("[Yellow Moon]", App.titles(s.mGLSongContentView.mSongGridAdapter.mList).toString());
        assertEquals(1, App.songs(MediaStore.Audio.Media.ALBUM, "Night Roads").length);
        // With songs left the album stays open.
        assertEquals(1, s.mGridSceneMode);

        song(0, true);
        mApp.menu("action_delete");
        mApp.confirmDelete();
        assertEquals(0, App.songs(MediaStore.Audio.Media.ALBUM, "Night Roads").length);
        // Deleting the album's last song closes it, and it leaves the grid.
        assertEquals(0, s.mGridSceneMode);
        assertEquals("[Glass Hours, Harbor Lights]", names(s.mGLAlbumContentView.mAlbumListGridAdapter).toString());
    }

    @Test
    public void sharingSelectedAlbumsSendsAllTheirSongs()
    {
        albums();
        album(0, true);
        album(1, false);
        mApp.menu("action_option");
        mApp.dialogRow(0);
        Intent sent = shadowOf(mApp.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // Glass Hours' two songs and Harbor Lights' one make three streams in one multiple send.
        assertEquals(3, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void sharingOneSongSendsIt()
    {
        openNightRoads();
        song(1, true);
        mApp.menu("action_option");
        mApp.dialogRow(0);
        Intent sent = shadowOf(mApp.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // One song is sent alone with its own URI, whose last segment is its id.
        assertEquals("2", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void backLeavesSelectModeInTheGridAndInTheAlbum()
    {
        MusicAlbumListScene s = albums();
        album(0, true);
        mApp.back();
        assertEquals(0, s.mGridClickMode);
        assertFalse(mApp.menuHas(R.id.action_add_to));
        assertTrue(s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.isEmpty());

        album(2, false);
        mApp.waitMs(2000);
        song(0, true);
        mApp.back();
        assertEquals(0, s.mGridClickMode);
        assertTrue(s.mGLSongContentView.mSongGridAdapter.mSelectListItem.isEmpty());
        // Back inside an opened album ends select mode but keeps the album open and the scene on
        // top.
        assertEquals(1, s.mGridSceneMode);
        assertFalse(mApp.menuHas(R.id.action_add_to));
        assertTrue(mApp.topScene() == s);
    }

    @Test
    public void refreshLeavesTheAlbumAndShowsNewSongs()
    {
        MusicAlbumListScene s = openNightRoads();
        App.addSong("Snow", "Kira Vale", "Winter", 1704000000L);
        mApp.menu("action_refresh");
        assertEquals(0, s.mGridSceneMode);
        assertFalse(s.mGLSongContentView.isVisibility());
        // Refresh closes the album and resets the remembered selection to 0, not -1 as back does.
        assertEquals(0, MusicAlbumListScene.mAlbumListSelectedIndex);
        // The new song's album Winter joins the grid in name order, at the end.
        assertEquals("[Glass Hours, Harbor Lights, Night Roads, Winter]",
                names(s.mGLAlbumContentView.mAlbumListGridAdapter).toString());
    }

    @Test
    public void switchingDeviceShowsItsAlbumsInTheGrid()
    {
        MusicAlbumListScene s = openNightRoads();
        mApp.device(1);
        // Switching device closes the open album before the grid reloads for device 1.
        assertEquals(0, s.mGridSceneMode);
        assertFalse(s.mGLSongContentView.isVisibility());
        assertEquals("[Glass Hours, Harbor Lights]", names(s.mGLAlbumContentView.mAlbumListGridAdapter).toString());
        album(0, false);
        mApp.waitMs(2000);
        // Album 0 of device 1 opens to its one song, showing the song list was loaded for the new
        // device.
        assertEquals("[Echo Hill]", App.titles(s.mGLSongContentView.mSongGridAdapter.mList).toString());
    }
}
