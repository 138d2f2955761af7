/*
 * Checks what the data layer hands back for MusicHelper requests: songs by device and sort, albums
 * and artists with their songs, playlists with their members, and the now-playing queue. Each test
 * drives a request through load, which captures the set and list the request delivers and turns
 * them into names. setUp runs before every test. It registers a stub MediaStore provider, scans
 * the library, adds one 10 KB song and builds a WorkContext whose DataManager has its source map
 * ready. Later tests also check that deleting items reaches every set already loaded and that
 * songs map to MediaStore URIs.
 */
package com.gartalin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.gartalin.host.App;
import com.gartalin.host.MediaProviderStub;
import com.gartalin.host.Songs;
import com.gartalin.music.MusicHelper;
import com.gartalin.music.WorkContext;
import com.gartalin.util.WmtSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library as MusicHelper's requests read it, with the default 50 KB filter. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest
{
    /**
     * Fields written by the load callback and read right after execute returns, so each test
     * relies on the callback having run by then.
     */
    private ContentResolver mResolver;
    private WorkContext mWork;
    private MediaSet mSet;
    private ArrayList<MediaItem> mList;
    private MediaItem[] mNowPlaying;

    @Before
    public void setUp() throws Exception
    {
        // The provider stub must be registered under the "media" authority before the scan and
        // insert, since both go through the resolver to it.
        Context context = RuntimeEnvironment.getApplication();
        mResolver = context.getContentResolver();
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Songs.scan(context);
        // A 10 KB song on internal storage, alone in its album, under the filter size.
        String small = WmtSetting.getVolumePath(0) + "/Music/Tiny.mp3";
        // A real file of the inserted length is created next to the row, so the 10 KB size is
        // backed by the file on disk as well as by the SIZE column.
        RandomAccessFile f = new RandomAccessFile(small, "rw");
        f.setLength(10 * 1024);
        f.close();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, small);
        v.put(MediaStore.Audio.Media.SIZE, 10 * 1024);
        v.put(MediaStore.Audio.Media.TITLE, "Tiny");
        v.put(MediaStore.Audio.Media.ARTIST, "Kira Vale");
        v.put(MediaStore.Audio.Media.ALBUM, "Tiny Album");
        // Tiny appears in no expected list in any test below, so the request drops it for being
        // under the filter size.
        v.put(MediaStore.Audio.Media.DATE_ADDED, 1690000000L);
        mResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        mWork = new WorkContext();
        mWork.mDataManager = new DataManager(context);
        // The source map is built before any request runs, and every test shares this one
        // DataManager through mWork.
        mWork.mDataManager.initializeSourceMap();
    }

    /** Runs a request of this cache type; index is the sort, album or playlist index it needs. */
    private List<String> load(int cacheType, int dev, int type, int index)
    {
        // One value fills all three indexes because a request reads only the index its cache type
        // uses; an index of -1 is passed where a list of groups is wanted.
        MusicHelper.MusicMediaItemReq req = new MusicHelper.MusicMediaItemReq(mWork, cacheType, dev, type);
        req.setSortType(index);
        req.setAlbumIndex(index);
        req.setPlaylistIndex(index);
        req.setCallMediaItemDone(new MusicHelper.IOnMediaItemDoneListener() {
            public void onMediaItemLoadDone(MusicHelper.MusicMediaItemReq r, MediaSet set, int count, int viewType,
                    ArrayList<MediaItem> list)
            {
                mSet = set;
                mList = list;
            }
        });
        req.execute();
        ArrayList<String> names = new ArrayList<String>();
        // A null list means the request delivered groups, such as albums, artists or playlists, so
        // their names are taken from the set's sub-sets; otherwise song titles are taken from the
        // list.
        if (mList == null) {
            for (int i = 0; i < mSet.getSubMediaSetCount(); i++) {
                names.add(mSet.getSubMediaSet(i).getName());
            }
        } else {
            for (MediaItem item : mList) {
                names.add(item.getTitle());
            }
        }
        // Cleared so a later call whose callback delivers no list is not handed this call's
        // titles.
        mList = null;
        return names;
    }

    private MediaItem song(int dev, String title)
    {
        // Loads every song of the device sorted by title, which also leaves mSet as that song set
        // for callers to keep.
        load(1, dev, 4, 0);
        for (MediaItem item : mSet.getMediaItem(0, mSet.getMediaItemCount())) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        // Null when no title matches exactly, for example a song of another device.
        return null;
    }

    @Test
    public void songsOfOneDeviceSortedByTitleOrDateAddedAboveTheFilterSize()
    {
        // Sort index 0 is title order without regard to case: "apple orchard" falls between "12
        // Steps" and "Blue River".
        assertEquals(Arrays.asList("12 Steps", "apple orchard", "Blue River", "Morning Glass", "Quiet Harbor",
                "Yellow Moon"), load(1, 0, 4, 0));
        // Section keys: digits fall in "#", "apple" in A, "Blue" in B.
        ArrayList<MediaItem> items = mSet.getMediaItem(0, 3);
        // The keys are compared as strings, so the prefixes 13 < 27 < 29 match the first three
        // titles' order.
        assertEquals(Arrays.asList("13", "27", "29"), Arrays.asList(items.get(0).getTitleKey().substring(0, 2),
                items.get(1).getTitleKey().substring(0, 2), items.get(2).getTitleKey().substring(0, 2)));
        // Sort index 1 gives a different order over the same six songs; device 1 has two songs and
        // device 2 has none, giving an empty list rather than null.
        assertEquals(Arrays.asList("12 Steps", "apple orchard", "Yellow Moon", "Blue River", "Morning Glass",
                "Quiet Harbor"), load(1, 0, 4, 1));
        assertEquals(Arrays.asList("Echo Hill", "Daybreak"), load(1, 1, 4, 1));
        assertEquals(Arrays.asList(), load(1, 2, 4, 0));
    }

    @Test
    public void albumsAndArtistsGroupedWithTheirSongs()
    {
        // Cache type 4 with type 8 lists albums by name.
        assertEquals(Arrays.asList("Glass Hours", "Harbor Lights", "Night Roads"), load(4, 0, 8, -1));
        // Asking past the last album returns null instead of throwing.
        assertNull(mSet.getSubMediaSet(3));
        // Cache type 6 opens the album at the index: album 0 is Glass Hours on device 0 and holds
        // Echo Hill on device 1.
        assertEquals(Arrays.asList("12 Steps", "Morning Glass"), load(6, 0, 8, 0));
        assertEquals(Arrays.asList("Echo Hill"), load(6, 1, 8, 0));

        // Cache type 8 with type 16 lists artists; cache type 7 with index 0 lists the songs of
        // the first artist in title order.
        assertEquals(Arrays.asList("Kira Vale", "Lena Park", "Tomas Reed"), load(8, 0, 16, -1));
        assertEquals(Arrays.asList("apple orchard", "Blue River", "Yellow Moon"), load(7, 0, 16, 0));
    }

    @Test
    public void playlistMembersInPlayOrderOnTheirDevice()
    {
        // App.playlist returns the new playlist's MediaStore id, which delete takes below.
        long mix = App.playlist("mix", "Yellow Moon", "12 Steps", "Blue River");
        App.playlist("empty");
        // Playlists come back sorted by name, not in the order they were made.
        assertEquals(Arrays.asList("empty", "mix"), load(3, 0, 32, -1));
        // Kept so the later delete calls act on the set that was already loaded, not on a fresh
        // one.
        MediaSet playlists = mSet;
        // Grid row 0 is now playing, so row 2 is the second playlist.
        assertEquals(Arrays.asList("Yellow Moon", "12 Steps", "Blue River"), load(2, 0, 32, 2));
        // Position 1 of the playlist is "12 Steps".
        ArrayList<MediaItem> steps = mSet.getMediaItem(1, 1);
        // On device 1 only the empty playlist shows, since all of mix's songs are on device 0.
        assertEquals(Arrays.asList("empty"), load(3, 1, 32, -1));

        // Removing a member and deleting a playlist write to MediaStore.
        playlists.getSubMediaSet(1).deleteMediaItems(steps);
        assertEquals(Arrays.asList("Yellow Moon", "Blue River"), load(2, 0, 32, 2));
        // The playlist count drops on the held set itself, and a fresh load agrees with it.
        playlists.delete(Long.valueOf(mix));
        assertEquals(1, playlists.getSubMediaSetCount());
        assertEquals(Arrays.asList("empty"), load(3, 0, 32, -1));
    }

    @Test
    public void nowPlayingListFollowsTheQueue()
    {
        // The queue mixes a song of device 0, an id of no song, another song of device 0 and a
        // song of device 1.
        long[] queue = { song(0, "Quiet Harbor").getID(), 9999, song(0, "Blue River").getID(),
            song(1, "Daybreak").getID() };
        // This constructor takes the queue of ids in place of a sort type; cache type 9 asks for
        // now playing on device 0.
        MusicHelper.MusicMediaItemReq req = new MusicHelper.MusicMediaItemReq(mWork, 9, 0, queue);
        req.setCallNowPlayItemDone(new MusicHelper.IOnNowPlayItemDoneListener() {
            public void onNowPlayLoadDone(MusicHelper.MusicMediaItemReq r, MediaItem[] items)
            {
                mNowPlaying = items;
            }
        });
        req.execute();
        // The result keeps one slot per queue entry in queue order; an unknown id and a song of
        // another device each leave a null slot.
        assertEquals(4, mNowPlaying.length);
        assertEquals("Quiet Harbor", mNowPlaying[0].getTitle());
        assertNull(mNowPlaying[1]);
        assertEquals("Blue River", mNowPlaying[2].getTitle());
        assertNull(mNowPlaying[3]);
    }

    @Test
    public void deletedItemsLeaveEverySet()
    {
        // song() leaves mSet as the song set, which is kept before later loads replace mSet.
        MediaItem harbor = song(0, "Quiet Harbor");
        MediaSet songs = mSet;
        App.playlist("mix", "Quiet Harbor", "Blue River");
        load(4, 0, 8, -1);
        MediaSet albums = mSet;
        load(8, 0, 16, -1);
        MediaSet artists = mSet;
        load(3, 0, 32, -1);
        MediaSet playlists = mSet;

        // The caller (MusicUtils.deleteTracks) deletes the row, then tells the data manager.
        mResolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, harbor.getID()),
                null, null);
        mWork.mDataManager.deleteMediaItems(new ArrayList<MediaItem>(Arrays.asList(harbor)));

        // Six songs become five, and Harbor Lights leaves the albums because Quiet Harbor was its
        // only song, so Night Roads moves to index 1.
        assertEquals(5, songs.getMediaItemCount());
        assertEquals(2, albums.getSubMediaSetCount());
        assertEquals("Night Roads", albums.getSubMediaSet(1).getName());
        // The song's artist leaves the artist set in the same way, shifting the next artist to
        // index 1.
        assertEquals("Tomas Reed", artists.getSubMediaSet(1).getName());
        assertEquals(1, playlists.getSubMediaSet(0).getMediaItemCount());
        // Index 1 because row 0 is now playing; the only playlist keeps just Blue River.
        assertEquals(Arrays.asList("Blue River"), load(2, 0, 32, 1));
    }

    @Test
    public void songsAreSharedByTheirMediaStoreUri()
    {
        Path path = song(0, "Blue River").getPath();
        // The song's path reports operations value 4.
        assertEquals(4, mWork.mDataManager.getSupportedOperations(path));
        // Removing the id from the content URI leaves the external audio URI, so a song's URI is
        // that table's URI plus its id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentUris.removeId(mWork.mDataManager.getContentUri(path)));
    }
}
