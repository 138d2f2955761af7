/*
 * Robolectric tests of MusicUtils against a stubbed media provider and a scanned song set. Each
 * test binds the playback service and works with the three lowest song ids, checking playback
 * state, broadcasts, playlist rows and deletions. The main looper only advances when idle or
 * idleFor is called, so asynchronous service work and timed track ends happen at those points.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.host.App;
import com.gartalin.host.MediaProviderStub;
import com.gartalin.host.Songs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicUtilsTest
{
    private Application mApp;
    private MusicUtils.ServiceToken mToken;
    /** The first three songs of internal storage. */
    private long[] mQueue;

    @Before
    public void setUp()
    {
        mApp = RuntimeEnvironment.getApplication();
        // Registers the stub under the authority "media" so MediaStore URIs resolve to it before
        // the songs are scanned.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Songs.scan(mApp);
        mToken = MusicUtils.bindToService(mApp, null);
        // Runs pending main-looper tasks so the binding is delivered before the tests use
        // MusicUtils.sService.
        idle();
        Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, null, null, MediaStore.Audio.Media._ID);
        mQueue = new long[3];
        for (int i = 0; i < 3; i++) {
            c.moveToNext();
            mQueue[i] = c.getLong(0);
        }
        c.close();
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindFromService(mToken);
    }

    @Test
    public void playAllFromTheSecondPlaysTheSecondAndAnnouncesIt()
    {
        // Position 1 starts the second id; the last argument 0 matches the getDevId of 0 checked
        // below.
        MusicUtils.playAll(mApp, mQueue, 1, 0);

        assertEquals(mQueue[1], MusicUtils.getCurrentAudioId());
        assertTrue(MusicUtils.isPlaying());
        assertEquals(185000, MusicUtils.getDuration());
        assertEquals(0, MusicUtils.getDevId());
        assertArrayEquals(mQueue, MusicUtils.getQueue());
        assertTrue(sent("com.gartalin.music.metachanged"));
        assertTrue(sent("com.gartalin.music.preparecompletenewsongstartplaying"));
    }

    @Test
    public void nextAndPrevFollowRepeatAndShuffle() throws Exception
    {
        IMediaPlaybackService s = MusicUtils.sService;
        MusicUtils.playAll(mApp, mQueue, 0, 0);
        s.prev();
        assertEquals(mQueue[0], s.getAudioId());
        s.setRepeatMode(2);
        // Repeat mode 2 wraps: prev from the first entry goes to the last, and next from the last
        // goes back to the first.
        s.prev();
        assertEquals(mQueue[2], s.getAudioId());
        s.next();
        assertEquals(mQueue[0], s.getAudioId());

        s.setRepeatMode(0);
        s.setShuffleMode(1);
        // With shuffle over three songs, two nexts must reach the other two in some order. Nothing
        // is then left to play (next id -1), and prev steps back through the played history.
        s.next();
        long first = s.getAudioId();
        s.next();
        long second = s.getAudioId();
        assertNotEquals(mQueue[0], first);
        assertNotEquals(mQueue[0], second);
        assertNotEquals(first, second);
        assertEquals(-1, s.getNextAudioId());
        s.prev();
        assertEquals(first, s.getAudioId());
    }

    @Test
    public void theEndOfTheQueueRepeatsTheTrackOrStops() throws Exception
    {
        MusicUtils.playAll(mApp, mQueue, 2, 0);
        MusicUtils.sService.setRepeatMode(1);
        // Repeat mode 1 keeps the last entry playing across 241000 ms of looper time and sends no
        // completion broadcast.
        idleFor(241000);
        assertEquals(mQueue[2], MusicUtils.getCurrentAudioId());
        assertTrue(MusicUtils.isPlaying());
        assertFalse(sent("com.gartalin.music.playbackcomplete"));

        MusicUtils.sService.setRepeatMode(0);
        // With repeat off, the same stretch runs past the end of the queue, so playback stops and
        // the completion intent is sent.
        idleFor(241000);
        assertFalse(MusicUtils.isPlaying());
        assertTrue(sent("com.gartalin.music.playbackcomplete"));
    }

    @Test
    public void seekToMovesThePositionWithinTheTrack()
    {
        MusicUtils.playAll(mApp, mQueue, 0, 0);
        MusicUtils.seekTo(60000);
        idle();
        assertEquals(60000, MusicUtils.getPosition());
        // 60000 - 100000 = -40000, which is clamped to 0.
        MusicUtils.seekTo(MusicUtils.getPosition() - 100000);
        idle();
        assertEquals(0, MusicUtils.getPosition());
    }

    @Test
    public void playlistsAreListedFilledAndClearedInMediaStore()
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, "Road");
        Uri playlist = mApp.getContentResolver().insert(
                MediaStore.Audio.Playlists.getContentUri(MusicUtils.getDeviceString(0)), v);
        long id = Long.parseLong(playlist.getLastPathSegment());
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String> names = new ArrayList<String>();
        MusicUtils.makePlaylistArray(mApp, ids, names, 0);
        // makePlaylistArray puts a "New playlist" entry first with no id, so names has one more
        // element than ids.
        assertEquals(Arrays.asList("New playlist", "Road"), names);
        assertEquals(Arrays.asList(id), ids);

        MusicUtils.addToPlaylist(mApp, new long[] { mQueue[2], mQueue[0] }, id, 0);
        MusicUtils.addToPlaylist(mApp, new long[] { mQueue[1] }, id, 0);
        assertArrayEquals(new long[] { mQueue[2], mQueue[0], mQueue[1] }, App.members(id));
        // The same lists come back holding only device 1's entries, so they are refilled, not
        // appended to.
        MusicUtils.makePlaylistArray(mApp, ids, names, 1);
        assertEquals(Arrays.asList("New playlist"), names);
        assertTrue(ids.isEmpty());

        MusicUtils.clearPlaylist(mApp, id, 0);
        assertEquals(0, App.members(id).length);
    }

    @Test
    public void deleteTracksRemovesRowsFilesAndQueueEntries()
    {
        MusicUtils.playAll(mApp, mQueue, 1, 0);
        MediaItem[] items = new DataManager(mApp).getAudioPlayingList(0, new long[] { mQueue[1] });

        // Deletes the playing track: its row and file go, the queue closes the gap, and playback
        // moves on to the next entry.
        MusicUtils.deleteTracks(mApp, new ArrayList<MediaItem>(Arrays.asList(items)), 0, null);

        assertEquals(0, App.songs(MediaStore.Audio.Media._ID, Long.toString(mQueue[1])).length);
        assertFalse(new File(items[0].getFilePath()).exists());
        assertArrayEquals(new long[] { mQueue[0], mQueue[2] }, MusicUtils.getQueue());
        assertEquals(mQueue[2], MusicUtils.getCurrentAudioId());
        assertTrue(MusicUtils.isPlaying());
    }

    private boolean sent(String action)
    {
        // Searches every broadcast the shadow application recorded, so it reports whether the
        // action was sent at any point so far.
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms)
    {
        // Advances the paused main looper's clock by ms and runs every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
