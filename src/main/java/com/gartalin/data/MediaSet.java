/*
 * Holds either songs or sub-sets for one node of the library tree, while DataManager does the
 * reading and the MediaStore writes. Writers are synchronized and always build a new list and then
 * assign it to a volatile field. Readers copy the field to a local once, so each reader sees one
 * consistent list. reload and setFilterSize go through DataManager.load, which calls back
 * setContent, and removeItems walks down the tree after deletes.
 */
package com.gartalin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * A list of songs (all songs of a device, one album, one artist, one playlist) or a list of such
 * sets (the albums, artists or playlists of a device). Lists are replaced, never changed in place,
 * so the GL thread can read them while a worker reloads.
 */
public class MediaSet
{
    private final DataManager mManager;
    private final int mType;
    private final int mDev;
    private final int mSort;
    private final Path mPath;
    private final long mId;
    private volatile String mName;
    private volatile ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private volatile ArrayList<MediaSet> mSubSets = new ArrayList<MediaSet>();
    /**
     * -1 means the count is the size of mItems; setMediaItemCount overrides it until the next
     * setContent or deleteMediaItems.
     */
    private volatile int mCount = -1;
    private volatile boolean mIsDeleted = false;
    /**
     * Read and written only while holding this set's lock.
     */
    private int mFilterSize = 0;

    MediaSet(DataManager manager, int type, int dev, int sort, String path, long id, String name)
    {
        mManager = manager;
        mType = type;
        mDev = dev;
        mSort = sort;
        mPath = new Path(path, -1);
        mId = id;
        mName = name;
    }

    /** Re-reads a top set from MediaStore with the current filter. */
    synchronized void reload()
    {
        // Meaningful only on top sets: load reads by type and device, and mSort picks title or
        // date order for song sets.
        mManager.load(this, mType, mDev, mSort, mFilterSize);
    }

    synchronized void setContent(ArrayList<MediaItem> items, ArrayList<MediaSet> subSets)
    {
        mItems = items;
        mSubSets = subSets;
        // A fresh load drops any count set from outside.
        mCount = -1;
    }

    /** Drops songs with these ids, and the albums and artists left with none. */
    synchronized void removeItems(Set<Long> ids)
    {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (MediaItem item : mItems) {
            if (!ids.contains(item.mId)) {
                items.add(item);
            }
        }
        ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
        for (MediaSet sub : mSubSets) {
            sub.removeItems(ids);
            // Empty albums and artists vanish, but a playlist stays even with no songs left,
            // matching how empty playlists are listed on every device.
            if (mType == DataManager.TYPE_PLAYLISTS || !sub.mItems.isEmpty()) {
                subSets.add(sub);
            }
        }
        mItems = items;
        mSubSets = subSets;
    }

    public int getSubMediaSetCount()
    {
        return mSubSets.size();
    }

    /** The sub-set at index, or null out of range. */
    public MediaSet getSubMediaSet(int index)
    {
        // The field is read once, so the bounds check and the get use the same list even if a
        // reload swaps it meanwhile.
        ArrayList<MediaSet> subSets = mSubSets;
        if (index < 0 || index >= subSets.size()) {
            return null;
        }
        return subSets.get(index);
    }

    public int getMediaItemCount()
    {
        int count = mCount;
        return count >= 0 ? count : mItems.size();
    }

    public void setMediaItemCount(int count)
    {
        mCount = count;
    }

    /** A new list of the songs [start, start + count), cut at the end of the set. */
    public ArrayList<MediaItem> getMediaItem(int start, int count)
    {
        ArrayList<MediaItem> items = mItems;
        // Example: with 10 songs, start 8 and count 5 give songs 8 and 9, while start 12 gives an
        // empty list.
        int end = Math.min(items.size(), start + count);
        if (start >= end) {
            return new ArrayList<MediaItem>();
        }
        // Returns a copy rather than a view, so the result stays valid whatever later happens to
        // this set.
        return new ArrayList<MediaItem>(items.subList(start, end));
    }

    public Path getPath()
    {
        return mPath;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    /** The album, artist or playlist id. */
    public long getID()
    {
        return mId;
    }

    /** Minimum file size in bytes; a changed value re-reads the set. */
    public void setFilterSize(int minBytes)
    {
        // Only the compare and the store hold the lock; reload takes the lock again itself, and an
        // unchanged value skips the re-read.
        synchronized (this) {
            if (minBytes == mFilterSize) {
                return;
            }
            mFilterSize = minBytes;
        }
        reload();
    }

    /** Every getMediaSet re-reads MediaStore, so there is nothing to mark. */
    public void reloadRequest()
    {
    }

    /** Removes the sub-set at index from this set in memory. */
    public synchronized void delete(int index)
    {
        // Copying, removing and then assigning leaves readers of the old list unaffected; an index
        // out of range throws IndexOutOfBoundsException.
        ArrayList<MediaSet> subSets = new ArrayList<MediaSet>(mSubSets);
        subSets.remove(index);
        mSubSets = subSets;
    }

    /** Deletes the playlist with this id from MediaStore and from this set. */
    public synchronized void delete(Long playlistId)
    {
        // MediaStore is changed first, and then the sub-set with the matching id is dropped from
        // memory; if none matches, the list comes back unchanged.
        mManager.deletePlaylist(playlistId.longValue());
        ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
        for (MediaSet sub : mSubSets) {
            if (sub.mId != playlistId.longValue()) {
                subSets.add(sub);
            }
        }
        mSubSets = subSets;
    }

    /** Removes these songs from this playlist, in MediaStore and in memory. */
    public synchronized void deleteMediaItems(ArrayList<MediaItem> items)
    {
        // Matching on member ids removes only the chosen entries, so another copy of the same song
        // in this playlist remains.
        Set<Long> members = mManager.deleteMembers(mId, items);
        ArrayList<MediaItem> kept = new ArrayList<MediaItem>();
        for (MediaItem item : mItems) {
            if (!members.contains(item.mMemberId)) {
                kept.add(item);
            }
        }
        mItems = kept;
        mCount = -1;
    }

    public void setIsDeleted(boolean deleted)
    {
        mIsDeleted = deleted;
    }

    public boolean getIsDeleted()
    {
        return mIsDeleted;
    }

    static ArrayList<MediaSet> sorted(Collection<MediaSet> sets)
    {
        ArrayList<MediaSet> list = new ArrayList<MediaSet>(sets);
        // Names are compared by collation key, so case and accents do not affect the order, and a
        // null name sorts first.
        Collections.sort(list, (a, b) -> MediaItem.keyFor(a.mName).compareTo(MediaItem.keyFor(b.mName)));
        return list;
    }

    static MediaSet group(DataManager manager, int type, int dev, long id, String name,
            ArrayList<MediaItem> items)
    {
        // A sub-set's path is built from its type, device and id, and its list is assigned
        // directly because the set is not yet shared with another thread.
        MediaSet set = new MediaSet(manager, type, dev, 0, DataManager.subPath(type, dev, id), id, name);
        set.mItems = items;
        return set;
    }
}
