/*
 * Reads MediaStore's audio and playlist tables into MediaSet trees and keeps one top set per
 * device and view, keyed by its path string. initializeSourceMap builds the empty top sets.
 * getMediaSet hands one out after reload, which calls back into load to run the query, filter rows
 * by device and size, sort them and group them into album, artist or playlist sub-sets. Every row
 * passes through query, which turns cursor columns into MediaItem objects by position.
 * deleteMediaItems prunes the sets in memory, while deletePlaylist and deleteMembers change
 * MediaStore on behalf of MediaSet.
 */
package com.gartalin.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartalin.util.WmtSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The music library over MediaStore's one volume "external". Devices (0 internal storage, 1 SD
 * card, 2 USB disk) are told apart by the root (WmtSetting.getVolumePath) a song's path starts
 * with; a playlist shows on each device its members live on, and an empty one on every device.
 * Set paths: "/songs/dev/sort", "/albums/dev", "/artists/dev", "/playlists/dev", and a sub-set
 * adds "/id"; a song's path is its file path.
 */
public class DataManager
{
    /**
     * The set types are single bits, so getTopSetPath can combine one with a device bit above bit
     * 5, and initializeSourceMap can step through albums, artists and playlists by shifting left.
     */
    static final int TYPE_SONGS = 4;
    static final int TYPE_ALBUMS = 8;
    static final int TYPE_ARTISTS = 16;
    static final int TYPE_PLAYLISTS = 32;
    private static final String VOLUME = "external";
    /** Most values one statement takes. */
    private static final int MAX_ARGS = 500;
    /**
     * query reads these by position: 0 id, 1 file path, 2 title, 3 artist, 4 artist id, 5 album, 6
     * album id, 7 track, 8 duration, 9 date added, 10 size.
     */
    private static final String[] AUDIO_COLUMNS = {
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE
    };
    /**
     * Same positions as AUDIO_COLUMNS, with the member's audio id at 0, plus the member row's own
     * id at 11; query reads index 11 only when a column list is longer than 11, which marks a
     * playlist read.
     */
    private static final String[] MEMBER_COLUMNS = {
        MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Playlists.Members._ID
    };

    /**
     * Compares the collation key from MediaItem.keyFor rather than the raw title, so case and
     * accents do not split the order; BY_DATE and BY_TRACK fall back to it on ties.
     */
    private static final Comparator<MediaItem> BY_TITLE = new Comparator<MediaItem>() {
        public int compare(MediaItem a, MediaItem b)
        {
            return a.mTitleKey.compareTo(b.mTitleKey);
        }
    };
    private static final Comparator<MediaItem> BY_DATE = new Comparator<MediaItem>() {
        public int compare(MediaItem a, MediaItem b)
        {
            // Equal DATE_ADDED values are ordered by title, so songs added in the same second
            // still come out in a fixed order.
            int order = Long.compare(a.mDateAdded, b.mDateAdded);
            return order != 0 ? order : BY_TITLE.compare(a, b);
        }
    };
    private static final Comparator<MediaItem> BY_TRACK = new Comparator<MediaItem>() {
        public int compare(MediaItem a, MediaItem b)
        {
            // Equal track numbers fall back to title order.
            int order = Integer.compare(a.mTrack, b.mTrack);
            return order != 0 ? order : BY_TITLE.compare(a, b);
        }
    };

    final Context mContext;
    /**
     * Maps a path string to its top set; it is null until initializeSourceMap runs, so getMediaSet
     * and deleteMediaItems must be called after it.
     */
    private HashMap<String, MediaSet> mSets;

    public DataManager(Context context)
    {
        mContext = context;
    }

    /** Creates the top sets of every device; each reads MediaStore when it is requested. */
    public void initializeSourceMap()
    {
        // Each device gets two song sets (sort 0 and 1) plus albums, artists and playlists, 15
        // sets in all; each starts with empty lists and id -1 until reload fills it.
        HashMap<String, MediaSet> sets = new HashMap<String, MediaSet>();
        for (int dev = 0; dev < 3; dev++) {
            for (int sort = 0; sort < 2; sort++) {
                String path = getAudioPath(dev, sort);
                sets.put(path, new MediaSet(this, TYPE_SONGS, dev, sort, path, -1, "songs"));
            }
            // TYPE_ALBUMS 8 shifts to 16 and then 32, and the loop stops after TYPE_PLAYLISTS, so
            // it runs exactly three times.
            for (int type = TYPE_ALBUMS; type <= TYPE_PLAYLISTS; type <<= 1) {
                String path = topPath(type, dev);
                sets.put(path, new MediaSet(this, type, dev, 0, path, -1, typeName(type)));
            }
        }
        // The map is built aside and published in one assignment.
        mSets = sets;
    }

    /** typeAndDevBits is type | 64 << dev. */
    public String getTopSetPath(int typeAndDevBits)
    {
        // Example: albums on device 1 is 8 | 64 << 1 = 136; 136 & 63 = 8, 136 >> 6 = 2, whose
        // trailing zeros give 1, so the result is "/albums/1".
        return topPath(typeAndDevBits & 63, Integer.numberOfTrailingZeros(typeAndDevBits >> 6));
    }

    /** sortType 0 sorts by title, 1 by date added (oldest first). */
    public String getAudioPath(int dev, int sortType)
    {
        return "/songs/" + dev + "/" + sortType;
    }

    /** The set of that path, re-read from MediaStore. */
    public MediaSet getMediaSet(String path)
    {
        // Every request re-queries MediaStore on the caller's thread before the set is returned.
        MediaSet set = mSets.get(path);
        set.reload();
        return set;
    }

    /** The queue's songs on dev in queue order, null where an id is not found there. */
    public MediaItem[] getAudioPlayingList(int dev, long[] audioIds)
    {
        HashMap<Long, MediaItem> found = new HashMap<Long, MediaItem>();
        // Ids go to MediaStore in batches of at most MAX_ARGS placeholders; 1200 ids run three
        // queries of 500, 500 and 200.
        for (int start = 0; start < audioIds.length; start += MAX_ARGS) {
            long[] ids = Arrays.copyOfRange(audioIds, start, Math.min(audioIds.length, start + MAX_ARGS));
            String[] args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                args[i] = Long.toString(ids[i]);
            }
            for (MediaItem item : query(MediaStore.Audio.Media.getContentUri(VOLUME), AUDIO_COLUMNS,
                    inClause(MediaStore.Audio.Media._ID, ids.length), args, null)) {
                // Rows on other devices are left out, so their slots stay null in the result.
                if (item.mDev == dev) {
                    found.put(item.mId, item);
                }
            }
        }
        // The result is laid out again in the caller's order from the map, so a repeated id fills
        // each of its slots and MediaStore's row order does not matter.
        MediaItem[] result = new MediaItem[audioIds.length];
        for (int i = 0; i < audioIds.length; i++) {
            result[i] = found.get(audioIds[i]);
        }
        return result;
    }

    /** 4 (can be shared) for a song, 0 for a set. */
    public int getSupportedOperations(Path path)
    {
        // Only a song's Path carries an audio id of 0 or more; sets are built with -1.
        return path.mAudioId >= 0 ? 4 : 0;
    }

    public Uri getContentUri(Path path)
    {
        // Builds the song's content URI from its audio id; for a set's Path the id would be -1.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(VOLUME), path.mAudioId);
    }

    /** Drops deleted songs from every set handed out; the rows are deleted by the caller. */
    public void deleteMediaItems(ArrayList<MediaItem> items)
    {
        // Matching is by audio id, so every copy of a song goes, including playlist entries that
        // were read under different member ids.
        Set<Long> ids = new HashSet<Long>();
        for (MediaItem item : items) {
            ids.add(item.mId);
        }
        for (MediaSet set : mSets.values()) {
            // removeItems recurses into sub-sets, so one pass over the top sets also prunes the
            // albums, artists and playlists under them.
            set.removeItems(ids);
        }
    }

    /** The device whose root the path starts with; internal storage holds the rest. */
    public static int deviceOf(String path)
    {
        for (int dev = 1; dev <= 2; dev++) {
            // The trailing slash keeps a root from matching a sibling folder whose name only
            // begins with it; a null path, or one under neither root, counts as device 0.
            if (path != null && path.startsWith(WmtSetting.getVolumePath(dev) + "/")) {
                return dev;
            }
        }
        return 0;
    }

    /**
     * Example: subPath(TYPE_ARTISTS, 2, 57) is "/artists/2/57".
     */
    static String subPath(int type, int dev, long id)
    {
        return topPath(type, dev) + "/" + id;
    }

    private static String topPath(int type, int dev)
    {
        return "/" + typeName(type) + "/" + dev;
    }

    private static String typeName(int type)
    {
        switch (type) {
        case TYPE_ALBUMS:
            return "albums";
        case TYPE_ARTISTS:
            return "artists";
        case TYPE_PLAYLISTS:
            return "playlists";
        }
        // Any value other than the three set types, TYPE_SONGS included, names "songs".
        return "songs";
    }

    private static String inClause(String column, int count)
    {
        // Example: count 3 gives "column IN (?,?,?)"; callers always pass at least one value,
        // because their batch loops do not run on empty input.
        StringBuilder where = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        return where.append(")").toString();
    }

    /** Reads a top set: its songs on dev of at least filterSize bytes, grouped as its type asks. */
    void load(MediaSet set, int type, int dev, int sort, int filterSize)
    {
        // Playlists come from their own tables and hold only sub-sets, never songs at the top
        // level.
        if (type == TYPE_PLAYLISTS) {
            set.setContent(new ArrayList<MediaItem>(), loadPlaylists(dev, filterSize));
            return;
        }
        ArrayList<MediaItem> songs = new ArrayList<MediaItem>();
        // Only rows flagged as music are read; the device and size filters are applied in memory
        // because the device depends on the file path.
        for (MediaItem item : query(MediaStore.Audio.Media.getContentUri(VOLUME), AUDIO_COLUMNS,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)) {
            if (item.mDev == dev && item.mSize >= filterSize) {
                songs.add(item);
            }
        }
        if (type == TYPE_SONGS) {
            // Sort 1 orders oldest first, with title for ties; any other sort value falls back to
            // title order.
            Collections.sort(songs, sort == 1 ? BY_DATE : BY_TITLE);
            set.setContent(songs, new ArrayList<MediaSet>());
            return;
        }
        // Grouping keeps the relative order of items, so sorting first leaves each album's songs
        // in track order and each artist's songs in title order.
        Collections.sort(songs, type == TYPE_ALBUMS ? BY_TRACK : BY_TITLE);
        // A LinkedHashMap keeps groups in first-seen order, though the sub-sets are sorted again
        // by name below.
        LinkedHashMap<Long, ArrayList<MediaItem>> groups = new LinkedHashMap<Long, ArrayList<MediaItem>>();
        for (MediaItem item : songs) {
            Long key = type == TYPE_ALBUMS ? item.mAlbumId : item.mArtistId;
            ArrayList<MediaItem> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<MediaItem>();
                groups.put(key, group);
            }
            group.add(item);
        }
        ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
        for (ArrayList<MediaItem> group : groups.values()) {
            // Every group holds at least one song, and its first song supplies the album or artist
            // name shown for the group.
            MediaItem first = group.get(0);
            subSets.add(type == TYPE_ALBUMS
                    ? MediaSet.group(this, type, dev, first.mAlbumId, first.mAlbum, group)
                    : MediaSet.group(this, type, dev, first.mArtistId, first.mArtist, group));
        }
        // Sub-sets are ordered by the collation key of their names, not by id.
        set.setContent(new ArrayList<MediaItem>(), MediaSet.sorted(subSets));
    }

    private ArrayList<MediaSet> loadPlaylists(int dev, int filterSize)
    {
        ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
        // Playlists are read in name order, so their sub-sets need no further sort.
        Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Playlists.getContentUri(VOLUME),
                new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
                null, null, MediaStore.Audio.Playlists.NAME);
        if (c == null) {
            return subSets;
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                // Runs one members query per playlist, in play order; MEMBER_COLUMNS makes query
                // fill in each item's member id.
                ArrayList<MediaItem> members = query(MediaStore.Audio.Playlists.Members.getContentUri(VOLUME, id),
                        MEMBER_COLUMNS, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                // An empty playlist counts as being on every device; one with members counts only
                // where at least one of them lives, even if the size filter then drops them all.
                boolean onDev = members.isEmpty();
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                for (MediaItem item : members) {
                    if (item.mDev == dev) {
                        onDev = true;
                        if (item.mSize >= filterSize) {
                            items.add(item);
                        }
                    }
                }
                if (onDev) {
                    subSets.add(MediaSet.group(this, TYPE_PLAYLISTS, dev, id, c.getString(1), items));
                }
            }
        } finally {
            // The cursor is closed even when a members query throws.
            c.close();
        }
        return subSets;
    }

    void deletePlaylist(long playlistId)
    {
        // Deletes the playlist row only; MediaSet.delete prunes the in-memory set after this
        // returns.
        mContext.getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Audio.Playlists.getContentUri(VOLUME), playlistId), null, null);
    }

    /** Deletes these members of the playlist and returns their member ids. */
    Set<Long> deleteMembers(long playlistId, ArrayList<MediaItem> items)
    {
        ArrayList<String> args = new ArrayList<String>();
        Set<Long> members = new HashSet<Long>();
        for (MediaItem item : items) {
            members.add(item.mMemberId);
            args.add(Long.toString(item.mMemberId));
        }
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(VOLUME, playlistId);
        // Deletes by member id in batches of MAX_ARGS, so only the chosen entries go, even when
        // the same song appears in the playlist more than once.
        for (int start = 0; start < args.size(); start += MAX_ARGS) {
            String[] part = args.subList(start, Math.min(args.size(), start + MAX_ARGS)).toArray(new String[0]);
            resolver.delete(uri, inClause(MediaStore.Audio.Playlists.Members._ID, part.length), part);
        }
        // The caller drops its items by these member ids.
        return members;
    }

    private ArrayList<MediaItem> query(Uri uri, String[] columns, String selection, String[] args, String order)
    {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        Cursor c = mContext.getContentResolver().query(uri, columns, selection, args, order);
        if (c == null) {
            return items;
        }
        try {
            while (c.moveToNext()) {
                // Column positions are fixed; the member id is read only for the 12-column member
                // list, and -1 marks a song read from the audio table.
                items.add(new MediaItem(this, c.getLong(0), columns.length > 11 ? c.getLong(11) : -1,
                        c.getString(2), c.getString(3), c.getLong(4), c.getString(5), c.getLong(6),
                        c.getInt(7), c.getInt(8), c.getLong(9), c.getLong(10), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return items;
    }
}
