package com.gartalin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartalin.host.MediaProviderStub;
import com.gartalin.host.Songs;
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

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest
{
    private static final int FILTER = 50 * 1024;
    private Context mContext;
    private ContentResolver mResolver;
    private DataManager mManager;

    @Before
    public void setUp() throws Exception
    {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Songs.scan(mContext);
        // A 10 KB song on internal storage, alone in its album, under the filter size.
        String small = WmtSetting.getVolumePath(0) + "/Music/Tiny.mp3";
        RandomAccessFile f = new RandomAccessFile(small, "rw");
        f.setLength(10 * 1024);
        f.close();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, small);
        v.put(MediaStore.Audio.Media.SIZE, 10 * 1024);
        v.put(MediaStore.Audio.Media.TITLE, "Tiny");
        v.put(MediaStore.Audio.Media.ARTIST, "Kira Vale");
        v.put(MediaStore.Audio.Media.ALBUM, "Tiny Album");
        v.put(MediaStore.Audio.Media.DATE_ADDED, 1690000000L);
        mResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        mManager = new DataManager(mContext);
        mManager.initializeSourceMap();
    }

    /** As MusicHelper requests a set: resolve the path, apply the filter. */
    private MediaSet request(String path)
    {
        MediaSet set = mManager.getMediaSet(path);
        set.setFilterSize(FILTER);
        return set;
    }

    private static List<String> titles(MediaSet set)
    {
        ArrayList<String> titles = new ArrayList<String>();
        for (MediaItem item : set.getMediaItem(0, set.getMediaItemCount())) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static List<String> names(MediaSet set)
    {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < set.getSubMediaSetCount(); i++) {
            names.add(set.getSubMediaSet(i).getName());
        }
        return names;
    }

    private MediaItem song(int dev, String title)
    {
        for (MediaItem item : request(mManager.getAudioPath(dev, 0)).getMediaItem(0, 100)) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    private long playlist(String name, MediaItem... members)
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        long id = ContentUris.parseId(mResolver.insert(MediaStore.Audio.Playlists.getContentUri("external"), v));
        for (int i = 0; i < members.length; i++) {
            v = new ContentValues();
            v.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, members[i].getID());
            v.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            mResolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), v);
        }
        return id;
    }

    @Test
    public void songsOfOneDeviceSortedByTitleOrDateAddedAboveTheFilterSize()
    {
        MediaSet byTitle = request(mManager.getAudioPath(0, 0));
        assertEquals(Arrays.asList("12 Steps", "apple orchard", "Blue River", "Morning Glass", "Quiet Harbor",
                "Yellow Moon"), titles(byTitle));
        // Section keys: digits fall in "#", "apple" in A, "Blue" in B.
        ArrayList<MediaItem> items = byTitle.getMediaItem(0, 3);
        assertEquals(Arrays.asList("13", "27", "29"), Arrays.asList(items.get(0).getTitleKey().substring(0, 2),
                items.get(1).getTitleKey().substring(0, 2), items.get(2).getTitleKey().substring(0, 2)));
        assertEquals(Arrays.asList("12 Steps", "apple orchard", "Yellow Moon", "Blue River", "Morning Glass",
                "Quiet Harbor"), titles(request(mManager.getAudioPath(0, 1))));
        assertEquals(Arrays.asList("Echo Hill", "Daybreak"), titles(request(mManager.getAudioPath(1, 1))));
        assertEquals(0, request(mManager.getAudioPath(2, 0)).getMediaItemCount());
    }

    @Test
    public void albumsAndArtistsGroupedWithTheirSongs()
    {
        MediaSet albums = request(mManager.getTopSetPath(8 | 64 << 0));
        assertEquals(Arrays.asList("Glass Hours", "Harbor Lights", "Night Roads"), names(albums));
        assertEquals(Arrays.asList("12 Steps", "Morning Glass"), titles(albums.getSubMediaSet(0)));
        assertNull(albums.getSubMediaSet(3));
        assertEquals(Arrays.asList("Echo Hill"), titles(request(mManager.getTopSetPath(8 | 64 << 1)).getSubMediaSet(0)));

        MediaSet artists = request(mManager.getTopSetPath(16 | 64 << 0));
        assertEquals(Arrays.asList("Kira Vale", "Lena Park", "Tomas Reed"), names(artists));
        assertEquals(Arrays.asList("apple orchard", "Blue River", "Yellow Moon"), titles(artists.getSubMediaSet(0)));
    }

    @Test
    public void playlistMembersInPlayOrderOnTheirDevice()
    {
        long mixed = playlist("mix", song(0, "Yellow Moon"), song(0, "12 Steps"), song(0, "Blue River"));
        playlist("empty");
        MediaSet playlists = request(mManager.getTopSetPath(32 | 64 << 0));
        assertEquals(Arrays.asList("empty", "mix"), names(playlists));
        MediaSet mix = playlists.getSubMediaSet(1);
        assertEquals(Arrays.asList("Yellow Moon", "12 Steps", "Blue River"), titles(mix));
        assertEquals(Arrays.asList("empty"), names(request(mManager.getTopSetPath(32 | 64 << 1))));

        // Removing a member and deleting a playlist write to MediaStore.
        mix.deleteMediaItems(new ArrayList<MediaItem>(mix.getMediaItem(1, 1)));
        assertEquals(Arrays.asList("Yellow Moon", "Blue River"), titles(request(mManager.getTopSetPath(96)).getSubMediaSet(1)));
        playlists.delete(Long.valueOf(mixed));
        assertEquals(Arrays.asList("empty"), names(playlists));
        assertEquals(Arrays.asList("empty"), names(request(mManager.getTopSetPath(96))));
    }

    @Test
    public void nowPlayingListFollowsTheQueue()
    {
        MediaItem harbor = song(0, "Quiet Harbor");
        MediaItem blue = song(0, "Blue River");
        MediaItem daybreak = song(1, "Daybreak");
        MediaItem[] list = mManager.getAudioPlayingList(0,
                new long[] { harbor.getID(), 9999, blue.getID(), daybreak.getID() });
        assertEquals(4, list.length);
        assertEquals("Quiet Harbor", list[0].getTitle());
        assertNull(list[1]);
        assertEquals("Blue River", list[2].getTitle());
        assertNull(list[3]);
    }

    @Test
    public void deletedItemsLeaveEverySet()
    {
        MediaItem harbor = song(0, "Quiet Harbor");
        playlist("mix", harbor, song(0, "Blue River"));
        MediaSet songs = request(mManager.getAudioPath(0, 0));
        MediaSet albums = request(mManager.getTopSetPath(72));
        MediaSet artists = request(mManager.getTopSetPath(80));
        MediaSet playlists = request(mManager.getTopSetPath(96));

        // The caller (MusicUtils.deleteTracks) deletes the row, then tells the data manager.
        mResolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, harbor.getID()),
                null, null);
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.add(harbor);
        mManager.deleteMediaItems(items);

        assertEquals(5, songs.getMediaItemCount());
        assertEquals(Arrays.asList("Glass Hours", "Night Roads"), names(albums));
        assertEquals(Arrays.asList("Kira Vale", "Tomas Reed"), names(artists));
        assertEquals(Arrays.asList("Blue River"), titles(playlists.getSubMediaSet(0)));
        assertEquals(Arrays.asList("Blue River"), titles(request(mManager.getTopSetPath(96)).getSubMediaSet(0)));
    }

    @Test
    public void songsAreSharedByTheirMediaStoreUri()
    {
        MediaItem blue = song(0, "Blue River");
        assertEquals(4, mManager.getSupportedOperations(blue.getPath()));
        Uri uri = mManager.getContentUri(blue.getPath());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, blue.getID()), uri);
    }
}
