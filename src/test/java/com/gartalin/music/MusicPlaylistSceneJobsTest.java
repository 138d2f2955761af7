/*
 * Drives the playlist tab end to end. Each test launches the app, switches to tab 1, and taps rows
 * and bar buttons at pixel positions derived from the layout in the class comment. Results are
 * checked both on the scene (its adapters, the static mPlaylistSelectedIndex, the mode) and in
 * MediaStore's playlist tables read through the content resolver. Before each test three playlists
 * are created; the ids of Road and Calm are kept so members() can read them back. Select mode,
 * where mGridSceneMode is 1, is entered by a long press on a song and left by delete, add-to or
 * back.
 */
package com.gartalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.host.App;
import com.gartalin.opengl.grid.GridDrawArgs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist scene's jobs (now-playing queue and playlists), each from the start as the runner
 * does it. Playlist rows are 53 px from under the 40 px action bar in the left 300 px; song rows
 * likewise right of them; the add, edit and delete buttons sit in the bar under the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaylistSceneJobsTest
{
    /**
     * The x positions are 100 px apart inside the 300 px playlist column; button() taps them in
     * the bar at y = 458.
     */
    private static final int ADD = 50;
    private static final int EDIT = 150;
    private static final int DELETE = 250;

    /**
     * These are the MediaStore ids App.playlist returned, used to read members straight from the
     * provider.
     */
    private long mRoad;
    private long mCalm;

    @Before
    public void scan()
    {
        App.scan();
        // playlists the user made before; rows sort by name: 1 Calm, 2 Road (Sd mix is on the SD card)
        mRoad = App.playlist("Road", "Yellow Moon", "Blue River", "12 Steps");
        mCalm = App.playlist("Calm", "Quiet Harbor");
        App.playlist("Sd mix", "Daybreak");
    }

    /** Titles of the playlist's members in play order, as MediaStore holds them. */
    private static List<String> members(long playlistId)
    {
        // The members are sorted by PLAY_ORDER, so the list is the play order rather than title
        // order.
        return column(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    /** Names of the playlists MediaStore holds, by name. */
    private static List<String> playlists()
    {
        // Every playlist on "external" is read, including the SD card's, so the list can hold
        // names the scene does not show.
        return column(MediaStore.Audio.Playlists.getContentUri("external"), MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME);
    }

    private static List<String> column(Uri uri, String column, String order)
    {
        // With no selection and one projected column, every row's value is collected, and the
        // cursor is closed once the rows are read.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, null,
                null, order);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    private static App playlistTab()
    {
        App app = App.launch(null);
        // Tab 1 is the playlist scene; the app starts with nothing playing.
        app.tab(1);
        return app;
    }

    private static MusicPlaylistScene scene(App app)
    {
        return (MusicPlaylistScene) app.topScene();
    }

    private static MusicPlaylistScene.GLContentView view(App app)
    {
        return scene(app).mGLContentView;
    }

    /** The titles the song column shows. */
    private static List<String> shown(App app)
    {
        return App.titles(view(app).mSongAdapter.mList);
    }

    private static void row(App app, int row)
    {
        // y = 66 + 53·row is the 40 px bar plus about half a row, so each tap lands mid-row; row 2
        // gives 172, inside its 146–199 band.
        app.tap(150, 66 + 53 * row);
    }

    private static void songRow(App app, int row)
    {
        app.tap(550, 66 + 53 * row);
    }

    private static void button(App app, int x)
    {
        app.tap(x, 458);
    }

    @Test
    public void nowPlayingQueueIsTheFirstRowThenTheDevicesPlaylists()
    {
        App app = playlistTab();
        // The three rows are the queue, Calm and Road; Sd mix is not on this device. The queue row
        // is selected and the queue is empty.
        assertEquals(3, view(app).mPlaylistAdapter.getCount());
        assertEquals(0, MusicPlaylistScene.mPlaylistSelectedIndex);
        assertEquals(0, view(app).mSongAdapter.getCount());

        app.tab(0);
        // Tapping the first song in the all-songs list fills the queue with all six songs.
        app.tap(400, 66);
        app.tab(1);
        assertEquals(0, MusicPlaylistScene.mPlaylistSelectedIndex);
        assertEquals(6, view(app).mSongAdapter.getCount());
    }

    @Test
    public void openingAPlaylistShowsItsSongsInOrder()
    {
        App app = playlistTab();
        row(app, 2);
        assertEquals(2, MusicPlaylistScene.mPlaylistSelectedIndex);
        assertEquals(List.of("Yellow Moon", "Blue River", "12 Steps"), shown(app));
        row(app, 1);
        assertEquals(List.of("Quiet Harbor"), shown(app));
        // back from another tab, the same playlist is open
        app.tab(0);
        app.tab(1);
        assertEquals(1, MusicPlaylistScene.mPlaylistSelectedIndex);
        assertEquals(List.of("Quiet Harbor"), shown(app));
    }

    @Test
    public void tappingASongPlaysThePlaylistFromIt() throws Exception
    {
        App app = playlistTab();
        row(app, 2);
        // Tapping Blue River plays it with the whole playlist queued in order and switches to
        // now-playing.
        songRow(app, 1);
        assertEquals("Blue River", MusicUtils.sService.getTitle());
        assertTrue(MusicUtils.isPlaying());
        assertArrayEquals(new long[] {App.song("Yellow Moon"), App.song("Blue River"), App.song("12 Steps")}, MusicUtils.getQueue());
        assertTrue(app.topScene() instanceof MusicPlayingScene);

        app.tab(1);
        row(app, 0);
        assertEquals(List.of("Yellow Moon", "Blue River", "12 Steps"), shown(app));
        // In the queue row, tapping the song already playing keeps the playlist scene; tapping
        // another plays it and switches.
        songRow(app, 1);
        assertTrue(app.topScene() instanceof MusicPlaylistScene);
        songRow(app, 2);
        assertEquals("12 Steps", MusicUtils.sService.getTitle());
        assertTrue(app.topScene() instanceof MusicPlayingScene);
    }

    @Test
    public void createAPlaylistWithTheAddButton()
    {
        App app = playlistTab();
        row(app, 2);
        row(app, 1);
        button(app, ADD);
        assertEquals("Playlist name", app.dialogTitle());
        // The default name offered is "Playlist 1".
        assertEquals("Playlist 1", App.views(app.dialog(), EditText.class).get(0).getText().toString());
        app.dialogText("Party");
        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Playlist created", app.toast());
        assertEquals(List.of("Calm", "Party", "Road", "Sd mix"), playlists());
        assertEquals(4, view(app).mPlaylistAdapter.getCount());
        // the rows below the new one moved down: row 2 is now the new, empty playlist
        row(app, 2);
        assertEquals(List.of(), shown(app));
    }

    @Test
    public void renameTheSelectedPlaylist()
    {
        App app = playlistTab();
        row(app, 2);
        button(app, EDIT);
        assertEquals("Rename playlist \"Road\"", app.dialogTitle());
        assertEquals("Road", App.views(app.dialog(), EditText.class).get(0).getText().toString());
        // An empty name disables the positive button.
        app.dialogText("");
        assertFalse(((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        app.dialogText("Trip");
        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Playlist renamed", app.toast());
        assertEquals(List.of("Calm", "Sd mix", "Trip"), playlists());
        // The adapter shows the new name with no refresh.
        assertEquals("Trip", view(app).mPlaylistAdapter.mMediaSet.getSubMediaSet(1).getName());
    }

    @Test
    public void deleteTheSelectedPlaylist()
    {
        App app = playlistTab();
        row(app, 2);
        button(app, DELETE);
        assertEquals("Delete playlist \"Road\"?", String.valueOf(shadowOf((AlertDialog) app.dialog()).getMessage()));
        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Playlist deleted", app.toast());
        assertEquals(List.of("Calm", "Sd mix"), playlists());
        assertEquals(2, view(app).mPlaylistAdapter.getCount());
        // After the delete, the selection moves to Calm, the row above.
        assertEquals(1, MusicPlaylistScene.mPlaylistSelectedIndex);
        assertEquals(List.of("Quiet Harbor"), shown(app));
    }

    @Test
    public void selectAndRemoveSongsFromAPlaylist()
    {
        App app = playlistTab();
        row(app, 2);
        // The long press enters select mode on row 0. The next taps toggle rows, so selecting 2
        // and then tapping 0 leaves only [2].
        app.longPress(550, 66);
        assertEquals(1, scene(app).mGridSceneMode);
        assertTrue(app.menuHas(R.id.action_add_to));
        songRow(app, 2);
        songRow(app, 0);
        assertEquals(List.of(2), view(app).mSongAdapter.mSelectListItem);
        app.menu("action_delete");
        app.waitMs(300);
        assertEquals(0, scene(app).mGridSceneMode);
        assertEquals(List.of("Yellow Moon", "Blue River"), members(mRoad));
        assertEquals(List.of("Yellow Moon", "Blue River"), shown(app));
        // Removing the song from the playlist must leave its file on the volume.
        assertTrue(new java.io.File(com.gartalin.util.WmtSetting.getVolumePath(0) + "/Music/12 Steps.mp3").exists());
    }

    @Test
    public void selectAllThenUnselectAll()
    {
        App app = playlistTab();
        row(app, 2);
        app.longPress(550, 66);
        app.menu("action_select_all");
        assertEquals(List.of(0, 1, 2), view(app).mSongAdapter.mSelectListItem);
        // Once everything is selected, the same item reads "Unselect all" and clears the
        // selection.
        assertEquals("Unselect all", app.selectAllLabel());
        app.menu("action_select_all");
        assertEquals(List.of(), view(app).mSongAdapter.mSelectListItem);
    }

    @Test
    public void addTheSelectionToAnotherPlaylist()
    {
        App app = playlistTab();
        row(app, 2);
        app.longPress(550, 66);
        songRow(app, 1);
        app.menu("action_add_to");
        assertEquals("Add to playlist", app.dialogTitle());
        // Row 0 of the dialog creates a new playlist, so row 1 is Calm. The selected songs are
        // appended after its own song, in the order they were chosen.
        app.dialogRow(1);
        assertEquals(List.of("Quiet Harbor", "Yellow Moon", "Blue River"), members(mCalm));
        assertEquals(0, scene(app).mGridSceneMode);
        row(app, 1);
        assertEquals(List.of("Quiet Harbor", "Yellow Moon", "Blue River"), shown(app));
    }

    @Test
    public void addTheSelectionToANewPlaylist()
    {
        App app = playlistTab();
        row(app, 1);
        app.longPress(550, 66);
        app.menu("action_add_to");
        // Row 0 asks for a name, then returns to the chooser with Mix listed, which sorts after
        // Calm to row 2.
        app.dialogRow(0);
        app.dialogText("Mix");
        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Add to playlist", app.dialogTitle());
        assertEquals(4, view(app).mPlaylistAdapter.getCount());
        app.dialogRow(2);
        assertEquals(List.of("Quiet Harbor"), members(App.playlists("Mix")[0]));
    }

    @Test
    public void removeSongsFromTheNowPlayingQueue() throws Exception
    {
        App app = playlistTab();
        // Playing Road from Yellow Moon fills the queue with Road's three songs before the queue
        // row is opened.
        row(app, 2);
        songRow(app, 0);
        app.tab(1);
        row(app, 0);
        app.longPress(550, 66 + 53);
        // Add-to is hidden for the queue, and delete removes only the queue entry.
        assertFalse(app.menuHas(R.id.action_add_to));
        app.menu("action_delete");
        app.waitMs(300);
        assertArrayEquals(new long[] {App.song("Yellow Moon"), App.song("12 Steps")}, MusicUtils.getQueue());
        assertEquals(List.of("Yellow Moon", "12 Steps"), shown(app));
    }

    @Test
    public void shareTheSelectedSongs()
    {
        App app = playlistTab();
        row(app, 2);
        app.longPress(550, 66 + 53);
        // Row 0 of the option dialog shares; the stream is the content Uri for the song's id, not
        // a file Uri.
        app.menu("action_option");
        app.dialogRow(0);
        Intent sent = shadowOf(app.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, App.song("Blue River")),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editAndDeleteOnlyForAUsersPlaylistWithSongs()
    {
        App.playlist("favorites", "Morning Glass");
        App app = playlistTab();
        // On the queue row, edit and delete open nothing.
        button(app, EDIT);
        button(app, DELETE);
        assertNull(app.dialog());
        // favorites is row 3, after Calm and Road; it shows its song, but edit still opens
        // nothing.
        row(app, 3);
        assertEquals(List.of("Morning Glass"), shown(app));
        button(app, EDIT);
        assertNull(app.dialog());

        row(app, 1);
        app.longPress(550, 66);
        app.menu("action_delete");
        app.waitMs(300);
        // Once Calm is emptied, edit and delete open nothing for it either.
        assertEquals(List.of(), members(mCalm));
        button(app, EDIT);
        button(app, DELETE);
        assertNull(app.dialog());
    }

    @Test
    public void refreshShowsPlaylistsMadeElsewhere()
    {
        App app = playlistTab();
        App.playlist("Later", "Morning Glass");
        // A playlist created after launch shows only after refresh. Later sorts after Calm, so it
        // is row 2.
        app.menu("action_refresh");
        assertEquals(4, view(app).mPlaylistAdapter.getCount());
        row(app, 2);
        assertEquals(List.of("Morning Glass"), shown(app));
    }

    @Test
    public void switchingDeviceShowsItsPlaylists()
    {
        App app = playlistTab();
        row(app, 2);
        // Switching device resets the selection to the queue and lists only that device's
        // playlists.
        app.device(1);
        assertEquals(0, MusicPlaylistScene.mPlaylistSelectedIndex);
        assertEquals(2, view(app).mPlaylistAdapter.getCount());
        row(app, 1);
        assertEquals(List.of("Daybreak"), shown(app));

        app.device(2);
        assertEquals(1, view(app).mPlaylistAdapter.getCount());
        // Device 2 has only the queue row, and add opens nothing there.
        button(app, ADD);
        assertNull(app.dialog());
    }

    @Test
    public void editAndDeleteAfterTheCardWentAndARefreshShowNothing()
    {
        App app = playlistTab();
        app.device(1);
        row(app, 1);
        // The card is removed after Sd mix is selected, so the refresh leaves nothing that edit or
        // delete could act on.
        App.removeSdCard();
        app.menu("action_refresh");
        button(app, EDIT);
        button(app, DELETE);
        assertNull(app.dialog());
    }

    @Test
    public void backLeavesSelectMode()
    {
        App app = playlistTab();
        row(app, 2);
        app.longPress(550, 66);
        assertFalse(app.menuHas(R.id.action_refresh));
        // Back in select mode must leave the mode, clear the selection and keep the activity, and
        // it restores the refresh item and the custom action bar view.
        app.back();
        assertEquals(0, scene(app).mGridSceneMode);
        assertEquals(List.of(), view(app).mSongAdapter.mSelectListItem);
        assertFalse(app.mActivity.isFinishing());
        assertTrue(app.menuHas(R.id.action_refresh));
        assertTrue((app.mActivity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
    }

    @Test
    public void playlistRowsStayHiddenAtTheFadesZeroAlpha()
    {
        App app = playlistTab();
        GridDrawArgs row = new GridDrawArgs();
        row.canvas = app.mActivity.mWorkContext.mGlContext.glCanvas();
        row.gl = row.canvas.getGL();
        row.tm = row.canvas.getTextureManager();
        row.itemIndex = 1;
        // 93 is the top of row 1: the 40 px bar plus one 53 px row.
        row.itemTop = 93;
        row.itemWidth = 300;
        row.itemHeight = 53;
        row.canvas.setAlpha(0);
        view(app).mPlaylistAdapter.drawItem(row);
        // drawItem must not raise the canvas alpha, so a row drawn during a fade at zero stays
        // hidden.
        assertEquals(0f, row.canvas.getAlpha(), 0f);
    }
}
