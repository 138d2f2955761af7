package com.gartalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.RuntimeEnvironment;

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
        MusicAlbumListScene.mAlbumListSelectedIndex = 0;
        App.scan();
    }

    private MusicAlbumListScene albums()
    {
        mApp = App.launch(null);
        mApp.tab(2);
        return (MusicAlbumListScene) mApp.topScene();
    }

    /** Taps (or long presses) album i of the first row. */
    private void album(int i, boolean longPress)
    {
        if (longPress) {
            mApp.longPress(85 + 157 * i, 135);
        } else {
            mApp.tap(85 + 157 * i, 135);
        }
    }

    /** Taps (or long presses) song j of the opened album's list. */
    private void song(int j, boolean longPress)
    {
        if (longPress) {
            mApp.longPress(562, 82 + 53 * j);
        } else {
            mApp.tap(562, 82 + 53 * j);
        }
    }

    private MusicAlbumListScene openNightRoads()
    {
        MusicAlbumListScene s = albums();
        album(2, false);
        mApp.waitMs(2000);
        return s;
    }

    private static ArrayList<String> names(AlbumListGridAdapter a)
    {
        ArrayList<String> n = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            n.add(a.mMediaSet.getSubMediaSet(i).getName());
        }
        return n;
    }

    private static ArrayList<String> titles(AlbumSongGridAdapter a)
    {
        ArrayList<String> n = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            n.add(a.mList.get(i).getTitle());
        }
        return n;
    }

    private static long[] members(long playlistId)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    private static long playlist(String name)
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static int songsOfAlbum(String album)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.ALBUM + "=?", new String[] { album }, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * OK in the delete dialog while a frame is drawn: the delete thread waits for the render lock
     * until the tap's handler has left select mode, so the two never race.
     */
    private void confirmDelete()
    {
        WorkContext wc = mApp.mActivity.mWorkContext;
        wc.mGlContext.lockRenderThread();
        try {
            mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        } finally {
            wc.mGlContext.unlockRenderThread();
        }
        // the progress dialog stays up until the delete is done
        for (int i = 0; i < 100 && mApp.dialog() instanceof ProgressDialog; i++) {
            mApp.waitMs(50);
        }
    }

    private boolean selectMenuShown()
    {
        mApp.idle();
        return shadowOf(mApp.mActivity).getOptionsMenu().findItem(R.id.action_add_to) != null;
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
            assertNotNull(wc.mMediaItemAlbumListCache.get(path));
            assertNotNull(wc.mAlbumListTextureCache.get(path));
            assertNotNull(wc.mAlbumListStringTextureCache.get(path));
        }
    }

    @Test
    public void albumGridOfAMissingDeviceIsEmpty()
    {
        Music3DSetting.mStgDeviceType = 1;
        Music3DSetting.save(RuntimeEnvironment.getApplication());
        File root = new File(WmtSetting.getVolumePath(1));
        for (File f : root.listFiles()) {
            f.delete();
        }
        root.delete();
        MusicAlbumListScene s = albums();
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
                titles(s.mGLSongContentView.mSongGridAdapter).toString());
        // the tilted grid behind takes no touches
        album(0, true);
        assertEquals(0, s.mGridClickMode);

        mApp.back();
        assertEquals(0, s.mGridSceneMode);
        assertEquals(-1, MusicAlbumListScene.mAlbumListSelectedIndex);
        assertFalse(s.mGLSongContentView.isVisibility());
        assertTrue(mApp.topScene() == s);
        // the grid takes taps again
        album(1, false);
        mApp.waitMs(2000);
        assertEquals("[Quiet Harbor]", titles(s.mGLSongContentView.mSongGridAdapter).toString());
    }

    @Test
    public void tappingASongPlaysTheAlbumFromIt()
    {
        openNightRoads();
        song(1, false);
        assertEquals(2, MusicUtils.getCurrentAudioId());
        assertArrayEquals(new long[] { 3, 2, 1 }, MusicUtils.getQueue());
        assertTrue(MusicUtils.isPlaying());
        assertTrue(mApp.topScene() instanceof MusicPlayingScene);
    }

    @Test
    public void longPressSelectsAlbumsAndTapsToggleThem()
    {
        MusicAlbumListScene s = albums();
        album(0, true);
        assertEquals(1, s.mGridClickMode);
        assertTrue(selectMenuShown());
        album(2, false);
        album(0, false);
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
        assertTrue(selectMenuShown());
        assertEquals("[0, 2]", s.mGLSongContentView.mSongGridAdapter.mSelectListItem.toString());
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void selectAllTogglesAlbumsOrSongs()
    {
        MusicAlbumListScene s = albums();
        album(1, true);
        mApp.menu("action_select_all");
        assertEquals("[0, 1, 2]", s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.toString());
        mApp.menu("action_select_all");
        assertTrue(s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.isEmpty());
        mApp.back();

        album(2, false);
        mApp.waitMs(2000);
        song(0, true);
        mApp.menu("action_select_all");
        assertEquals("[0, 1, 2]", s.mGLSongContentView.mSongGridAdapter.mSelectListItem.toString());
        assertTrue(s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.isEmpty());
    }

    @Test
    public void selectedAlbumsGoWholeIntoAPlaylist()
    {
        long id = playlist("road trip");
        MusicAlbumListScene s = albums();
        album(0, true);
        album(2, false);
        mApp.menu("action_add_to");
        mApp.dialogRow(1);
        assertArrayEquals(new long[] { 5, 4, 3, 2, 1 }, members(id));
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
        mApp.dialogText("late drive");
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // the chooser comes back with the new playlist in its list
        AlertDialog chooser = (AlertDialog) mApp.dialog();
        assertEquals("Add to playlist", shadowOf(chooser).getTitle().toString());
        mApp.dialogRow(1);
        Cursor c = mApp.mActivity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + "=?",
                new String[] { "late drive" }, null);
        assertTrue(c.moveToFirst());
        assertArrayEquals(new long[] { 1 }, members(c.getLong(0)));
        c.close();
        assertEquals(0, s.mGridClickMode);
        assertEquals(1, s.mGridSceneMode);
    }

    @Test
    public void deletingSelectedAlbumsRemovesAllTheirSongs()
    {
        MusicAlbumListScene s = albums();
        album(2, true);
        mApp.menu("action_delete");
        confirmDelete();
        assertEquals(0, songsOfAlbum("Night Roads"));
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
        assertEquals(3, songsOfAlbum("Night Roads"));
        assertEquals(1, s.mGridClickMode);
    }

    @Test
    public void deletingSongsOfAnAlbumAndThenItsLastSongLeavesTheAlbum()
    {
        MusicAlbumListScene s = openNightRoads();
        song(0, true);
        song(1, false);
        mApp.menu("action_delete");
        confirmDelete();
        assertEquals("[Yellow Moon]", titles(s.mGLSongContentView.mSongGridAdapter).toString());
        assertEquals(1, songsOfAlbum("Night Roads"));
        assertEquals(1, s.mGridSceneMode);

        song(0, true);
        mApp.menu("action_delete");
        confirmDelete();
        assertEquals(0, songsOfAlbum("Night Roads"));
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
        assertEquals("2", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void backLeavesSelectModeInTheGridAndInTheAlbum()
    {
        MusicAlbumListScene s = albums();
        album(0, true);
        mApp.back();
        assertEquals(0, s.mGridClickMode);
        assertFalse(selectMenuShown());
        assertTrue(s.mGLAlbumContentView.mAlbumListGridAdapter.mSelectListItem.isEmpty());

        album(2, false);
        mApp.waitMs(2000);
        song(0, true);
        mApp.back();
        assertEquals(0, s.mGridClickMode);
        assertEquals(1, s.mGridSceneMode);
        assertFalse(selectMenuShown());
        assertTrue(mApp.topScene() == s);
    }

    @Test
    public void refreshLeavesTheAlbumAndShowsNewSongs()
    {
        MusicAlbumListScene s = openNightRoads();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, WmtSetting.getVolumePath(0) + "/Music/Snow.mp3");
        v.put(MediaStore.Audio.Media.TITLE, "Snow");
        v.put(MediaStore.Audio.Media.ARTIST, "Kira Vale");
        v.put(MediaStore.Audio.Media.ALBUM, "Winter");
        v.put(MediaStore.Audio.Media.SIZE, 100 * 1024);
        v.put(MediaStore.Audio.Media.DURATION, 100000);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        mApp.mActivity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        mApp.menu("action_refresh");
        assertEquals(0, s.mGridSceneMode);
        assertFalse(s.mGLSongContentView.isVisibility());
        assertEquals(0, MusicAlbumListScene.mAlbumListSelectedIndex);
        assertEquals("[Glass Hours, Harbor Lights, Night Roads, Winter]",
                names(s.mGLAlbumContentView.mAlbumListGridAdapter).toString());
    }

    @Test
    public void switchingDeviceShowsItsAlbumsInTheGrid()
    {
        MusicAlbumListScene s = openNightRoads();
        mApp.device(1);
        assertEquals(0, s.mGridSceneMode);
        assertFalse(s.mGLSongContentView.isVisibility());
        assertEquals("[Glass Hours, Harbor Lights]", names(s.mGLAlbumContentView.mAlbumListGridAdapter).toString());
        album(0, false);
        mApp.waitMs(2000);
        assertEquals("[Echo Hill]", titles(s.mGLSongContentView.mSongGridAdapter).toString());
    }
}
