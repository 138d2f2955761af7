/*
 * Drives the music activity through the App host: a back press on the first scene, a restart of
 * the activity from its saved state after a tab switch, and the text checks of the create-playlist
 * dialog. Each test launches its own App after the @Before scan, so no activity, dialog or static
 * value carries over from an earlier test.
 */
package com.gartalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.gartalin.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scene stack as the app drives it, and the playlist-name field of the create dialog. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    @Before
    public void scan() {
        // Runs before every test to put the app's static fields back to their first values and
        // scan the songs again, so each launch starts like a new run of the app.
        App.scan();
    }

    @Test
    public void backOnTheLastSceneFinishesTheActivity() {
        App app = App.launch(null);
        app.back();

        assertTrue(app.mActivity.isFinishing());
    }

    @Test
    public void aRestartRestoresTheTabSceneThatWasOnTop() {
        App app = App.launch(null);
        app.tab(1);
        assertTrue(app.topScene() instanceof MusicPlaylistScene);
        // One state on the stack after switching to tab 1 shows that the tab switch replaced the
        // scene rather than pushing a second one.
        assertEquals(1, app.mActivity.mWorkContext.mSceneManager.getStateCount());
        Bundle state = new Bundle();
        // The bundle filled by saveInstanceState is the only thing handed to the restarted
        // activity. The old activity is fully destroyed before the new one is built.
        app.mController.saveInstanceState(state).pause().stop().destroy();

        App restarted = App.start(new Intent(Intent.ACTION_MAIN), state);

        assertTrue(restarted.topScene() instanceof MusicPlaylistScene);
        assertEquals(1, restarted.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
    }

    @Test
    public void createDialogNeedsANameAndOverwritesAPlaylistOfTheCurrentDevice() {
        App app = App.launch(null);
        App.playlist("Mornings", "Yellow Moon");
        App.playlist("Harbor", "Daybreak");
        MusicHelper.showCreatePlaylistDialog(app.mActivity.mWorkContext, null);
        app.idle();
        // The same Button object is checked after each text change, so the test expects the dialog
        // to update this button in place.
        Button ok = ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        // Worked case: an empty name disables OK. "Harbor" is a name with no playlist, so the
        // button reads Save. "Mornings" already names a playlist, so it reads Overwrite.
        app.dialogText("");
        assertFalse(ok.isEnabled());
        app.dialogText("Harbor");
        assertTrue(ok.isEnabled());
        assertEquals("Save", ok.getText().toString());
        app.dialogText("Mornings");
        assertEquals("Overwrite", ok.getText().toString());

        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Overwrite must leave exactly one playlist called Mornings, with no second row. That
        // playlist must also lose the Yellow Moon member that App.playlist gave it.
        long[] ids = App.playlists("Mornings");
        assertEquals(1, ids.length);
        assertEquals(0, App.members(ids[0]).length);
    }
}
