/*
 * Drives the all-songs scene, the first scene on launch, and the dialogs it shares with other
 * scenes. Each test scans the media store, launches the app and checks the scene's adapter, the
 * player state, the store, the files, the preferences and any intents that are sent. rowY(i) turns
 * a row index into the y of that row's middle, measured from the action bar's actual height.
 * Several tests first add songs with addSongs and send a refresh, so there are enough rows to
 * scroll. dateBubble reads a private indicator by reflection, because no public member exposes the
 * date bubble.
 */
package com.gartalin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.widget.EditText;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.host.App;
import com.gartalin.music.texture.IndexTimeIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The all-songs scene's jobs and the shared dialogs, each from the start as the runner does it. */
@RunWith(RobolectricTestRunner.class)
public class MusicListSceneJobsTest
{
    /**
     * Replaced in start() before each test; the helpers all read the scene through it.
     */
    private App mApp;

    @Before
    public void start()
    {
        // The scan comes before the launch, so the first load already lists the scanned songs.
        App.scan();
        mApp = App.launch(null);
    }

    /**
     * Looks the scene up again each time rather than keeping it, so the helpers follow whatever
     * scene is on top.
     */
    private MusicListScene scene()
    {
        return (MusicListScene) mApp.topScene();
    }

    private AllSongsGridAdapter adapter()
    {
        return scene().mGLContentView.mAllSongsGridAdapter;
    }

    private List<String> titles()
    {
        return App.titles(adapter().mList);
    }

    /** The middle of row i of the list (the action bar overlays the top). */
    private float rowY(int i)
    {
        // Row i spans 53 px under the bar, and +26 lands at its middle: with a 40 px bar, row 2 is
        // at 40 + 106 + 26 = 172.
        return mApp.mActivity.mWorkContext.mMusicActionBar.getHeight() + 53 * i + 26;
    }

    @Test
    public void browseListsTheDeviceSongsByTitle()
    {
        // Titles are sorted without regard to case, with the digit-led title first: "apple
        // orchard" falls between "12 Steps" and "Blue River".
        assertEquals(Arrays.asList("12 Steps", "apple orchard", "Blue River", "Morning Glass",
                "Quiet Harbor", "Yellow Moon"), titles());
    }

    @Test
    public void tapPlaysTheSongWithTheWholeListQueued()
    {
        // The ids are read before the tap, so the queue can be compared with the list order as it
        // was shown.
        long[] ids = new long[6];
        for (int i = 0; i < 6; i++) {
            ids[i] = adapter().mList.get(i).getID();
        }
        mApp.tap(300, rowY(2));
        assertTrue(MusicUtils.isPlaying());
        assertEquals(ids[2], MusicUtils.getCurrentAudioId());
        assertArrayEquals(ids, MusicUtils.getQueue());
        // Playing switches the action bar to tab 4, the playing scene.
        assertEquals(4, mApp.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
        assertTrue(mApp.topScene() instanceof MusicPlayingScene);

        // the playing song tapped again: it plays on and the list stays
        mApp.tab(0);
        // Tapping the playing song again from the list keeps playback going and leaves tab 0
        // selected.
        mApp.tap(300, rowY(2));
        assertEquals(0, mApp.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
        assertTrue(MusicUtils.isPlaying());
        assertEquals(ids[2], MusicUtils.getCurrentAudioId());
    }

    @Test
    public void longPressTapAndBackDriveSelectMode()
    {
        // The long press enters mode 1 and selects the row it hit.
        mApp.longPress(300, rowY(1));
        MusicListScene scene = (MusicListScene) mApp.topScene();
        assertEquals(1, scene.mGridSceneMode);
        assertEquals(Arrays.asList(1), adapter().mSelectListItem);
        assertNotNull(mApp.optionsMenu().findItem(R.id.action_select_all));
        assertEquals("Select songs", mApp.mActivity.getActionBar().getTitle().toString());
        // The custom action bar view is hidden while selecting and comes back when back is
        // pressed.
        assertEquals(0, mApp.mActivity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        assertFalse(MusicUtils.isPlaying());

        // Taps now toggle rows: row 3 is added and row 1 is removed.
        mApp.tap(300, rowY(3));
        mApp.tap(300, rowY(1));
        assertEquals(Arrays.asList(3), adapter().mSelectListItem);

        mApp.back();
        assertEquals(0, scene.mGridSceneMode);
        assertTrue(adapter().mSelectListItem.isEmpty());
        assertNotNull(mApp.optionsMenu().findItem(R.id.action_refresh));
        assertTrue((mApp.mActivity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertTrue(mApp.topScene() == scene);
    }

    @Test
    public void selectAllThenUnselectAll()
    {
        // Select mode has to be entered before the select-all item is in the menu.
        mApp.longPress(300, rowY(0));
        mApp.menu("action_select_all");
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), adapter().mSelectListItem);
        // The item's label flips with the selection, showing what the next press will do.
        assertEquals("Unselect all", mApp.selectAllLabel());
        mApp.menu("action_select_all");
        assertTrue(adapter().mSelectListItem.isEmpty());
        assertEquals("Select all", mApp.selectAllLabel());
    }

    @Test
    public void deviceChoiceShowsItsSongsAndAMissingDeviceNone()
    {
        // Device 1 holds two songs; device 2 is absent, so the list is empty.
        mApp.device(1);
        assertEquals(Arrays.asList("Daybreak", "Echo Hill"), titles());
        mApp.device(2);
        assertEquals(0, adapter().getCount());
    }

    @Test
    public void addToANewPlaylistThenToItAgain()
    {
        // Ids of rows 0 and 2 are taken now, because the list is not re-read between the two
        // additions.
        long first = adapter().mList.get(0).getID();
        long third = adapter().mList.get(2).getID();
        mApp.longPress(300, rowY(0));
        mApp.menu("action_add_to");
        assertEquals("Add to playlist", mApp.dialogTitle());
        // Row 0 of the chooser opens the create dialog, whose text field already holds a name.
        mApp.dialogRow(0);
        // the create dialog offers the lowest unused name
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Playlist created", mApp.toast());
        // the chooser is back with the new playlist in row 1
        mApp.dialogRow(1);
        long[] ids = App.playlists("Playlist 1");
        assertEquals(1, ids.length);
        assertArrayEquals(new long[] { first }, App.members(ids[0]));
        assertEquals(0, scene().mGridSceneMode);

        mApp.longPress(300, rowY(2));
        mApp.menu("action_add_to");
        // The second addition appends: the members are first then third, in the order they were
        // added.
        mApp.dialogRow(1);
        assertArrayEquals(new long[] { first, third }, App.members(ids[0]));
    }

    @Test
    public void createPlaylistCancelsAndOffersTheNextName()
    {
        mApp.longPress(300, rowY(0));
        mApp.menu("action_add_to");
        mApp.dialogRow(0);
        // BUTTON_NEUTRAL closes the create dialog without making a playlist, so no dialog remains.
        mApp.dialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertNull(mApp.dialog());
        assertEquals(0, App.playlists("Playlist 1").length);
        // Select mode survives the cancel, so the add item is still in the menu and "Playlist 1"
        // is still offered.
        mApp.menu("action_add_to");
        mApp.dialogRow(0);
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        mApp.dialogRow(1);

        mApp.longPress(300, rowY(1));
        mApp.menu("action_add_to");
        mApp.dialogRow(0);
        // Once "Playlist 1" exists, the field of the next create dialog offers "Playlist 2".
        assertEquals("Playlist 2", App.views(mApp.dialog(), EditText.class).get(0).getText().toString());
    }

    @Test
    public void deleteRemovesTheSelectedSongsBehindAProgressDialog()
    {
        // The item is kept so its file and store row can be checked after the list has changed.
        MediaItem song = adapter().mList.get(1);
        mApp.longPress(300, rowY(1));
        mApp.menu("action_delete");
        assertEquals("Delete", mApp.dialogTitle());
        mApp.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // the delete runs on its own thread behind a progress dialog
        ProgressDialog progress = null;
        // Polls up to 50 idle rounds until a progress dialog has been seen and has closed; the cap
        // stops the loop when none appears, and a null result then fails the message check below.
        for (int i = 0; i < 50 && (progress == null || progress.isShowing()); i++) {
            mApp.idle();
            // Scans every dialog shown so far and keeps the last progress dialog found, whether or
            // not it is still showing.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
            }
        }
        assertEquals("Deleting songs\u2026", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertEquals(0, scene().mGridSceneMode);
        assertEquals(Arrays.asList("12 Steps", "Blue River", "Morning Glass", "Quiet Harbor", "Yellow Moon"),
                titles());
        // The file and the store row are both gone, so the delete reaches beyond the adapter.
        assertFalse(new File(song.getFilePath()).exists());
        assertEquals(0, App.songs(MediaStore.Audio.Media._ID, "" + song.getID()).length);
    }

    @Test
    public void deleteCancelKeepsTheSongs()
    {
        mApp.longPress(300, rowY(1));
        mApp.menu("action_delete");
        // Cancelling leaves all six songs and keeps select mode.
        mApp.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(6, adapter().getCount());
        assertEquals(1, scene().mGridSceneMode);
    }

    @Test
    public void sendSharesTheSelectedSongs()
    {
        mApp.longPress(300, rowY(0));
        mApp.menu("action_option");
        assertEquals("Options", mApp.dialogTitle());
        // Row 0 shares; a single selection is sent as ACTION_SEND with one stream, and the dialog
        // closes.
        mApp.dialogRow(0);
        assertNull(mApp.dialog());
        Intent send = shadowOf(mApp.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Select mode is still on after sharing, so this tap adds row 1, and two rows go out as
        // ACTION_SEND_MULTIPLE.
        mApp.tap(300, rowY(1));
        mApp.menu("action_option");
        mApp.dialogRow(0);
        send = shadowOf(mApp.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // nothing selected: nothing is sent
        mApp.tap(300, rowY(0));
        mApp.tap(300, rowY(1));
        mApp.menu("action_option");
        mApp.dialogRow(0);
        assertNull(shadowOf(mApp.mActivity).getNextStartedActivity());
    }

    /** Puts n songs "Zulu 1".. on internal storage as the media scanner would. */
    private static void addSongs(int n)
    {
        // Each song's date value is one higher than the last, so sorting by date added puts them
        // in the order they were added.
        for (int i = 1; i <= n; i++) {
            App.addSong("Zulu " + i, "Kira Vale", "Night Roads", 1690000000L + i);
        }
    }

    @Test
    public void refreshShowsNewSongs()
    {
        addSongs(1);
        // Songs added to the store do not show until a refresh.
        assertEquals(6, adapter().getCount());
        mApp.menu("action_refresh");
        // "Zulu 1" sorts after "Yellow Moon", so it lands at index 6, the end.
        assertEquals("Zulu 1", titles().get(6));
    }

    @Test
    public void sortByDateAddedThenByTitleIsKept()
    {
        // The date sort hides the letter strip, shows the date view, and stores mode 1 under
        // "Media_SortMode".
        mApp.menu("action_sort_by_date_added");
        MusicListScene.GLContentView view = scene().mGLContentView;
        assertEquals(Arrays.asList("12 Steps", "apple orchard", "Yellow Moon", "Blue River", "Morning Glass",
                "Quiet Harbor"), titles());
        assertFalse(view.mSectionView.isVisibility());
        assertTrue(view.mDataAddedView.isVisibility());
        SharedPreferences prefs = mApp.mActivity.getSharedPreferences("com.gartalin.music3d.preferences", 0);
        assertEquals(1, prefs.getInt("Media_SortMode", -1));
        assertTrue(mApp.optionsMenu().findItem(R.id.action_sort_by_date_added).isChecked());

        // Sorting by title again stores mode 0 and brings the letter strip back.
        mApp.menu("action_sort_by_title");
        assertEquals("12 Steps", titles().get(0));
        assertEquals("apple orchard", titles().get(1));
        assertEquals("Yellow Moon", titles().get(5));
        assertTrue(view.mSectionView.isVisibility());
        assertEquals(0, prefs.getInt("Media_SortMode", -1));
    }

    @Test
    public void letterStripJumpsToPresentLettersOnly()
    {
        // Sixteen rows of 53 px (848 px) are taller than the surface, so the list can scroll as
        // far as row 4.
        addSongs(10);
        mApp.menu("action_refresh");
        MusicListScene.GLContentView view = scene().mGLContentView;
        float top = mApp.mActivity.mWorkContext.mMusicActionBar.getHeight();
        // The strip splits the height below the bar into 27 equal cells; x 785 lies on the strip.
        float letter = (480 - top) / 27;
        // Q (index 17): "Quiet Harbor" is row 4
        mApp.tap(785, top + letter * 17.5f);
        assertEquals(4 * 53, view.mAllSongsGridView.getScrollY(), 0.1f);
        // no title starts with C
        mApp.tap(785, top + letter * 3.5f);
        assertEquals(4 * 53, view.mAllSongsGridView.getScrollY(), 0.1f);
    }

    /** How visible the date bubble is (0 gone, 1 shown); nothing public shows it. */
    private float dateBubble(GLDataAddedView view)
    {
        // A null indicator counts as hidden, since there is nothing to draw yet.
        IndexTimeIndicator bubble = (IndexTimeIndicator) App.field(view, "mIndexIndicator");
        return bubble == null ? 0 : bubble.getShowAnim().getCurValue();
    }

    @Test
    public void scrollingByDateShowsTheDateBubbleAWhile() throws Exception
    {
        addSongs(10);
        mApp.menu("action_sort_by_date_added");
        GLDataAddedView view = scene().mGLContentView.mDataAddedView;
        // Dragging 250 px up from y 400 scrolls the list, so the first visible row is past 0.
        mApp.drag(300, 400, -250);
        assertTrue(scene().mGLContentView.mAllSongsGridView.getStartIndex() > 0);
        assertEquals(1, dateBubble(view), 0.01f);
        // Waits long enough for the bubble to fade out after the scroll stops.
        mApp.waitMs(1200);
        assertEquals(0, dateBubble(view), 0.01f);
    }

    @Test
    public void theListComesBackWhereItWasLeft()
    {
        addSongs(10);
        mApp.menu("action_refresh");
        // Scrolls part way so there is a nonzero position to restore.
        mApp.drag(300, 400, -150);
        float scroll = scene().mGLContentView.mAllSongsGridView.getScrollY();
        assertTrue(scroll > 0);
        // A trip to tab 1 and back keeps both the sixteen songs and the scroll offset.
        mApp.tab(1);
        mApp.tab(0);
        assertEquals(16, adapter().getCount());
        assertEquals(scroll, scene().mGLContentView.mAllSongsGridView.getScrollY(), 0.1f);
    }
}
