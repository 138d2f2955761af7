/*
 * Stands in for the system's media provider (MediaStore, authority "media"), which Robolectric
 * does not run. An in-memory SQLite database holds what is inserted and answers queries, inserts,
 * updates and deletes on the audio media, albums, artists, playlists and playlist members URIs of
 * any volume name. Albums and artists are views over the audio rows; album_id and artist_id are
 * given out per album and artist name on insert and update. Deleting a song or a playlist deletes
 * its playlist members, as MediaStore does. No rows are built in.
 * Register it with Robolectric.setupContentProvider(MediaProviderStub.class, "media").
 */
package com.gartalin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaProviderStub extends ContentProvider
{
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUMS_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTISTS_ID = 6;
    private static final int PLAYLISTS = 7;
    private static final int PLAYLISTS_ID = 8;
    private static final int MEMBERS = 9;
    private static final int MEMBERS_ID = 10;

    /** Audio columns other than _id, also shown by playlist members. */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, title_key,"
            + " artist, artist_id, artist_key, album, album_id, album_key, album_artist, duration,"
            + " date_added, date_modified, track, year, composer, is_music, is_podcast, is_ringtone,"
            + " is_alarm, is_notification, bookmark";

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI("media", "*/audio/media", AUDIO);
        sMatcher.addURI("media", "*/audio/media/#", AUDIO_ID);
        sMatcher.addURI("media", "*/audio/albums", ALBUMS);
        sMatcher.addURI("media", "*/audio/albums/#", ALBUMS_ID);
        sMatcher.addURI("media", "*/audio/artists", ARTISTS);
        sMatcher.addURI("media", "*/audio/artists/#", ARTISTS_ID);
        sMatcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        sMatcher.addURI("media", "*/audio/playlists/#", PLAYLISTS_ID);
        sMatcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        sMatcher.addURI("media", "*/audio/playlists/#/members/#", MEMBERS_ID);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate()
    {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                        + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                        + " album_key TEXT, album_artist TEXT, duration INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, track INTEGER, year INTEGER, composer TEXT,"
                        + " is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, bookmark INTEGER)");
                db.execSQL("CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, MIN(album_key) AS album_key,"
                        + " MIN(artist) AS artist, MIN(artist_id) AS artist_id, COUNT(*) AS numsongs,"
                        + " MIN(year) AS minyear, MAX(year) AS maxyear, NULL AS album_art"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, MIN(artist_key) AS artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, audio_id,"
                        + " playlist_id, play_order, " + AUDIO_COLUMNS
                        + " FROM audio_playlists_map JOIN audio ON audio._id = audio_id");
                db.execSQL("CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        int match = match(uri);
        String table;
        switch (match) {
        case AUDIO:
        case AUDIO_ID:
            table = "audio";
            break;
        case ALBUMS:
        case ALBUMS_ID:
            table = "albums";
            break;
        case ARTISTS:
        case ARTISTS_ID:
            table = "artists";
            break;
        case PLAYLISTS:
        case PLAYLISTS_ID:
            table = "playlists";
            break;
        default:
            table = "playlist_members";
        }
        ArrayList<String> args = new ArrayList<String>();
        String where = where(uri, match, selection, selectionArgs, args);
        Cursor c = mDb.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        String table;
        if (match == AUDIO) {
            table = "audio";
            nameIds(row);
        } else if (match == PLAYLISTS) {
            table = "playlists";
            if (!row.containsKey("date_added")) {
                row.put("date_added", System.currentTimeMillis() / 1000);
            }
        } else if (match == MEMBERS) {
            table = "audio_playlists_map";
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mDb.insert(table, null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match == AUDIO || match == AUDIO_ID) {
            nameIds(row);
        }
        ArrayList<String> args = new ArrayList<String>();
        String where = where(uri, match, selection, selectionArgs, args);
        int count = mDb.update(table(uri, match), row, where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        ArrayList<String> args = new ArrayList<String>();
        String where = where(uri, match, selection, selectionArgs, args);
        int count = mDb.delete(table(uri, match), where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    private static int match(Uri uri)
    {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The table that writes go to. */
    private static String table(Uri uri, int match)
    {
        if (match == AUDIO || match == AUDIO_ID) {
            return "audio";
        }
        if (match == PLAYLISTS || match == PLAYLISTS_ID) {
            return "playlists";
        }
        if (match == MEMBERS || match == MEMBERS_ID) {
            return "audio_playlists_map";
        }
        throw new IllegalArgumentException("Cannot write " + uri);
    }

    /** The caller's selection joined with the ids the URI names; args receives all values. */
    private static String where(Uri uri, int match, String selection, String[] selectionArgs,
            ArrayList<String> args)
    {
        java.util.List<String> segments = uri.getPathSegments();
        String where = null;
        if (match == MEMBERS || match == MEMBERS_ID) {
            where = "playlist_id = ?";
            args.add(segments.get(3));
        }
        if (match == AUDIO_ID || match == ALBUMS_ID || match == ARTISTS_ID || match == PLAYLISTS_ID
                || match == MEMBERS_ID) {
            where = (where == null ? "" : where + " AND ") + "_id = ?";
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && selection.length() > 0) {
            where = (where == null ? "" : where + " AND ") + "(" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where;
    }

    /** Sets album_id and artist_id for the album and artist names in row. */
    private void nameIds(ContentValues row)
    {
        if (row.containsKey("album")) {
            row.put("album_id", nameId("album_names", row.getAsString("album")));
        }
        if (row.containsKey("artist")) {
            row.put("artist_id", nameId("artist_names", row.getAsString("artist")));
        }
    }

    private long nameId(String table, String name)
    {
        String key = name == null ? "" : name;
        Cursor c = mDb.query(table, new String[] { "_id" }, "name = ?", new String[] { key }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("name", key);
        return mDb.insert(table, null, v);
    }
}
