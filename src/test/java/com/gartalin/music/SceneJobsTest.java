package com.gartalin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.host.App;
import com.gartalin.util.WmtSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scene stack as the app drives it, and the playlist-name field of the create dialog. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    @Before
    public void scan() {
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
        assertEquals(1, app.mActivity.mWorkContext.mSceneManager.getStateCount());
        Bundle state = new Bundle();
        app.mController.saveInstanceState(state).pause().stop().destroy();

        App restarted = App.start(new Intent(Intent.ACTION_MAIN), state);

        assertTrue(restarted.topScene() instanceof MusicPlaylistScene);
        assertEquals(1, restarted.mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
    }

    @Test
    public void createDialogNeedsANameAndOverwritesAPlaylistOfTheCurrentDevice() {
        App app = App.launch(null);
        ContentResolver resolver = app.mActivity.getContentResolver();
        playlist(resolver, "Mornings", WmtSetting.getVolumePath(0) + "/Music/Yellow Moon.mp3");
        playlist(resolver, "Harbor", WmtSetting.getVolumePath(1) + "/Daybreak.mp3");
        MusicHelper.showCreatePlaylistDialog(app.mActivity.mWorkContext, null);
        app.idle();
        Button ok = ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        app.dialogText("");
        assertFalse(ok.isEnabled());
        app.dialogText("Harbor");
        assertTrue(ok.isEnabled());
        assertEquals("Save", ok.getText().toString());
        app.dialogText("Mornings");
        assertEquals("Overwrite", ok.getText().toString());

        app.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + "=?",
                new String[] { "Mornings" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(0, count(resolver, MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0))));
        c.close();
    }

    private static int count(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void playlist(ContentResolver resolver, String name, String songPath) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
                new String[] { songPath }, null);
        c.moveToFirst();
        MusicUtils.addToPlaylist(RuntimeEnvironment.getApplication(), new long[] { c.getLong(0) }, id, 0);
        c.close();
    }
}
