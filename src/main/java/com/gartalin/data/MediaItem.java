/*
 * Holds one audio row as fields read by position in DataManager.query, and derives from them the
 * title collation key, the device number and the song's Path. The key from keyFor orders both
 * songs and set names. getThumbData reads album art through the same ContentResolver on demand.
 * Only the deleted flag changes after construction.
 */
package com.gartalin.data;

import android.content.ContentUris;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Locale;

/**
 * One song of MediaStore's audio table, as read when its set was loaded.
 */
public class MediaItem
{
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private final DataManager mManager;
    /**
     * Audio.Media._ID, or the audio id of a playlist member; deletes in DataManager match on it.
     */
    final long mId;
    /** Playlists.Members._ID when the song was read as a playlist member, or -1. */
    final long mMemberId;
    final String mTitle;
    final String mTitleKey;
    final String mArtist;
    final long mArtistId;
    final String mAlbum;
    final long mAlbumId;
    final int mTrack;
    final int mDuration;
    final long mDateAdded;
    final long mSize;
    final String mFilePath;
    /**
     * Computed once, at construction, from mFilePath by DataManager.deviceOf.
     */
    final int mDev;
    private final Path mPath;
    /**
     * Volatile, so a flag set on one thread is seen by others.
     */
    private volatile boolean mIsDeleted = false;

    MediaItem(DataManager manager, long id, long memberId, String title, String artist, long artistId,
            String album, long albumId, int track, int duration, long dateAdded, long size, String filePath)
    {
        mManager = manager;
        mId = id;
        mMemberId = memberId;
        mTitle = title;
        mTitleKey = keyFor(title);
        mArtist = artist;
        mArtistId = artistId;
        mAlbum = album;
        mAlbumId = albumId;
        mTrack = track;
        mDuration = duration;
        mDateAdded = dateAdded;
        mSize = size;
        mFilePath = filePath;
        mDev = DataManager.deviceOf(filePath);
        // A song's Path carries the file path as its string plus the audio id, which getContentUri
        // and getSupportedOperations read.
        mPath = new Path(filePath, id);
    }

    /**
     * Hex collation key in the form the section indexes read (two hex digits per unit, first unit
     * "27" for A up to "59" for Z): letters ignore case and accents, digits (0x11-0x23) come before
     * letters, other characters are "05" (before digits) or "7b" (after letters) followed by their
     * code, and "01" ends the key, so "A" sorts before "AB".
     */
    static String keyFor(String name)
    {
        // A null title yields an empty key, which sorts before every real key, since a real key
        // always contains at least "01".
        if (name == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter and combining marks, which the loop
        // skips; upper-casing with the root locale gives the same result whatever the device
        // language.
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).toUpperCase(Locale.ROOT);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            if (c >= 'A' && c <= 'Z') {
                // Letters step by two: A is 0x27 "27", B is 0x29 "29", Z is 0x59 "59". So "Ab"
                // becomes "2729" plus "01", giving "272901", while "A" gives "2701", which sorts
                // first because "0" is below "2".
                hex(key, 0x27 + 2 * (c - 'A'), 2);
            } else if (c >= '0' && c <= '9') {
                // Digits 0 to 9 map to 0x11 to 0x23, all below "27", so they sort before letters.
                hex(key, 0x11 + 2 * (c - '0'), 2);
            } else {
                // Other letters get "7b" and other symbols "05", followed by four hex digits of
                // the char; a space becomes "050020".
                key.append(Character.isLetter(c) ? "7b" : "05");
                hex(key, c, 4);
            }
        }
        return key.append("01").toString();
    }

    private static void hex(StringBuilder key, int value, int digits)
    {
        // Writes the most significant digit first, in lower-case hex; 2 digits cover one byte and
        // 4 cover one UTF-16 char.
        for (int shift = 4 * (digits - 1); shift >= 0; shift -= 4) {
            key.append(Character.forDigit((value >> shift) & 15, 16));
        }
    }

    /** The audio id (Audio.Media._ID, or AUDIO_ID of a playlist member). */
    public int getID()
    {
        return (int) mId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getTitleKey()
    {
        return mTitleKey;
    }

    public String getArtist()
    {
        return mArtist;
    }

    public String getAlbum()
    {
        return mAlbum;
    }

    /** The duration in milliseconds, as MediaStore stores it. */
    public int getDuration()
    {
        return mDuration;
    }

    /** DATE_ADDED in seconds, moved back to the start of its local day. */
    public long getDateAddedDay()
    {
        // Uses the default time zone. Example: in UTC, a DATE_ADDED of 90000 s is 01:00 on the
        // second day, so the result is 86400.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(mDateAdded * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    public String getFilePath()
    {
        return mFilePath;
    }

    public Path getPath()
    {
        return mPath;
    }

    /** The album art MediaStore holds for the song's album, or null when it has none. */
    public byte[] getThumbData()
    {
        try {
            // A song with no art makes openInputStream throw FileNotFoundException, an
            // IOException, which the catch turns into null.
            InputStream in = mManager.mContext.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(ALBUM_ART_URI, mAlbumId));
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Gathers the whole image into one array in 8 KB reads.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                // The stream is closed even when a read fails.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The same art; the caller scales it to its icon. */
    public byte[] getMicroThumbData()
    {
        return getThumbData();
    }

    public void setIsDeleted(boolean deleted)
    {
        mIsDeleted = deleted;
    }

    public boolean getIsDeleted()
    {
        return mIsDeleted;
    }
}
