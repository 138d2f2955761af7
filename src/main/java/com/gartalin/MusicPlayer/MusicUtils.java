/*
 * Gives the rest of the app its access to the playback service and to MediaStore. bindToService
 * starts and binds the service and stores it in sService; the static helpers read sService once,
 * call it, and fall back to a neutral value when it is unbound or the call fails. The other
 * helpers build and edit MediaStore playlists, delete and rename songs, format times and load
 * album art; device numbers decide which playlists and songs count, while every query goes to the
 * single external volume.
 */
package com.gartalin.MusicPlayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.music.R;
import com.gartalin.util.WmtSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's access to the playback service (sService, bound through bindToService) and to
 * MediaStore's playlists and songs. Every device (0 internal, 1 SD card, 2 USB) lives in the one
 * MediaStore volume "external". Every method may be called while the service is not bound.
 */
public final class MusicUtils
{
    /**
     * Base of MediaStore's album-art content; appending an album id gives that album's picture.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** The bound service, or null. */
    public static volatile IMediaPlaybackService sService = null;
    /** True while a file opened from another app plays once. */
    public static boolean mPlayOnce = false;

    /**
     * One entry per successful bind, keyed by the ContextWrapper made for that bind; sService is
     * cleared when the map becomes empty.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    /**
     * Returned by bindToService and handed back to unbindFromService, which uses it to find that
     * bind's connection.
     */
    public static final class ServiceToken
    {
        final ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context)
        {
            mWrappedContext = context;
        }
    }

    private static final class ServiceBinder implements ServiceConnection
    {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback)
        {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Set before the caller's callback runs, so the callback can already use sService.
            sService = ((MediaPlaybackService.LocalBinder) service).getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(name, service);
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // The callback runs while sService is still set, and only then is the reference
            // dropped.
            if (mCallback != null) {
                mCallback.onServiceDisconnected(name);
            }
            sService = null;
        }
    }

    private MusicUtils()
    {
    }

    /** Starts and binds the playback service; sService is set before cb hears of it. */
    public static ServiceToken bindToService(Context context, ServiceConnection cb)
    {
        // A fresh wrapper on each call gives each bind its own map key, even for the same context.
        ContextWrapper cw = new ContextWrapper(context);
        // The service is started as well as bound, so it and its playback outlive every binding.
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(cb);
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, Context.BIND_AUTO_CREATE)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        // A failed bind returns null and records nothing; the service has still been started.
        return null;
    }

    /** Unbinds; sService goes when the last binding goes. */
    public static void unbindFromService(ServiceToken token)
    {
        if (token == null) {
            return;
        }
        ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
        if (sb == null) {
            return;
        }
        token.mWrappedContext.unbindService(sb);
        // Other screens may still be bound, so sService is dropped only when no binding remains.
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    /** Plays the songs with these audio ids of device dev, from position. */
    public static void playAll(Context context, long[] list, int position, int dev)
    {
        IMediaPlaybackService service = sService;
        if (service == null || list.length == 0) {
            return;
        }
        try {
            // When the service already has this exact queue, in order, on this device, with the
            // requested track prepared, it only resumes, so the track does not restart from its
            // beginning. position must lie inside list.
            if (dev == service.getDeviceId() && list[position] == service.getAudioId()
                    && service.isInitialized() && Arrays.equals(list, service.getQueue())) {
                service.play();
                return;
            }
            service.open(list, position, dev);
        } catch (RemoteException ex) {
        }
    }

    public static long[] getQueue()
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                return service.getQueue();
            }
        } catch (RemoteException ex) {
        }
        // An empty array when unbound or when the call fails.
        return new long[0];
    }

    public static long getPosition()
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                return service.position();
            }
        } catch (RemoteException ex) {
        }
        return 0;
    }

    public static long getDuration()
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                return service.duration();
            }
        } catch (RemoteException ex) {
        }
        return 0;
    }

    public static boolean isPlaying()
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                return service.isPlaying();
            }
        } catch (RemoteException ex) {
        }
        return false;
    }

    /** Seeks within the current track; values outside it are clamped. */
    public static void seekTo(long ms)
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                service.seek(ms);
            }
        } catch (RemoteException ex) {
        }
    }

    /** The device of the queue, -1 when unbound or none. */
    public static int getDevId()
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                return service.getDeviceId();
            }
        } catch (RemoteException ex) {
        }
        return -1;
    }

    public static long getCurrentAudioId()
    {
        IMediaPlaybackService service = sService;
        try {
            if (service != null) {
                return service.getAudioId();
            }
        } catch (RemoteException ex) {
        }
        return -1;
    }

    /** Whether the root of device dev (WmtSetting.getVolumePath) is there. */
    public static boolean getDeviceState(int dev)
    {
        // Only 0 to 2 are devices; any other number counts as absent.
        return dev >= 0 && dev <= 2 && new File(WmtSetting.getVolumePath(dev)).isDirectory();
    }

    /** The MediaStore volume of device dev: every device is in "external". */
    public static String getDeviceString(int dev)
    {
        // dev is ignored, since all devices share one volume.
        return "external";
    }

    /**
     * Refills both lists: names gets the "new playlist" row first, then each playlist of device
     * dev adds its id and name. A playlist is on the devices of its songs; an empty one on all.
     */
    public static void makePlaylistArray(Context context, ArrayList<Long> ids, ArrayList<String> names, int dev)
    {
        ids.clear();
        names.clear();
        // This extra first row shifts names by one against ids: names.get(i + 1) is the name of
        // ids.get(i), so two playlists give three names and two ids. A null cursor leaves only
        // this row.
        names.add(context.getString(R.string.new_playlist));
        ContentResolver resolver = context.getContentResolver();
        String volume = getDeviceString(dev);
        Cursor c = resolver.query(MediaStore.Audio.Playlists.getContentUri(volume), new String[] {
            MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME
        }, null, null, MediaStore.Audio.Playlists.NAME);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                // Each playlist costs one more query, for its members.
                if (isPlaylistOnDevice(resolver, id, dev)) {
                    ids.add(id);
                    names.add(c.getString(1));
                }
            }
        } finally {
            c.close();
        }
    }

    /** Whether the playlist is on device dev: on the devices of its songs, an empty one on all. */
    public static boolean isPlaylistOnDevice(ContentResolver resolver, long playlistId, int dev)
    {
        Cursor m = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri(getDeviceString(dev), playlistId),
                new String[] { MediaStore.Audio.Playlists.Members.DATA }, null, null, null);
        // A null or empty member list counts as on every device; otherwise the loop stops at the
        // first member whose file DataManager.deviceOf places on dev.
        boolean onDev = m == null || m.getCount() == 0;
        if (m != null) {
            while (!onDev && m.moveToNext()) {
                onDev = DataManager.deviceOf(m.getString(0)) == dev;
            }
            m.close();
        }
        return onDev;
    }

    /** Appends the songs to the end of the playlist. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId, int dev)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(getDeviceString(dev), playlistId);
        Cursor c = resolver.query(uri, new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
        // New songs take PLAY_ORDER values after the current member count: with 3 members, adding
        // 2 songs gives them 3 and 4. A failed count query starts at 0. Songs already in the
        // playlist are added again.
        int base = 0;
        if (c != null) {
            base = c.getCount();
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues(2);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        resolver.bulkInsert(uri, values);
    }

    /** Removes every song from the playlist. */
    public static void clearPlaylist(Context context, long playlistId, int dev)
    {
        // Deletes the member rows only; the playlist itself remains.
        context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri(getDeviceString(dev), playlistId), null, null);
    }

    /**
     * Deletes the songs' MediaStore rows and files, and drops them from the queue when it is of
     * device dev.
     */
    public static void deleteTracks(Context context, ArrayList<MediaItem> items, int dev, Handler ui)
    {
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getID();
        }
        // The queue drops the songs first, so the player moves off a file that is about to be
        // deleted; a queue of another device is left alone.
        IMediaPlaybackService service = sService;
        try {
            if (service != null && service.getDeviceId() == dev) {
                service.removeNowPlayTracks(ids);
            }
        } catch (RemoteException ex) {
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.getContentUri(getDeviceString(dev));
        for (int i = 0; i < ids.length; i++) {
            resolver.delete(ContentUris.withAppendedId(uri, ids[i]), null, null);
            // Each song's MediaStore row is deleted before its file.
            new File(items.get(i).getFilePath()).delete();
        }
    }

    /** Stores a new title and artist for the song in MediaStore. */
    public static void modifyID3(Context context, long audioId, int dev, String title, String artist)
    {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // Only the MediaStore row changes; the service keeps its copy of the title and artist
        // until invalidateCursor reads them again.
        context.getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(getDeviceString(dev)), audioId),
                values, null, null);
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String makeTimeString(Context context, long secs)
    {
        // secs is in seconds: 3725 gives 1:02:05 and 125 gives 2:05.
        if (secs >= 3600) {
            return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
        }
        return String.format("%d:%02d", secs / 60, secs % 60);
    }

    /**
     * The album art of the song, scaled to w x h: MediaStore's art of its album, else the picture
     * in the file. A new bitmap each time, or null when there is none.
     */
    public static Bitmap getBitmapByAlbum(Context context, long audioId, int dev, int w, int h)
    {
        // A negative id, such as the -1 of no current track, has no art.
        if (audioId < 0) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(getDeviceString(dev)), audioId),
                new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA }, null, null, null);
        if (c == null) {
            return null;
        }
        long albumId;
        String path;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            albumId = c.getLong(0);
            path = c.getString(1);
        } finally {
            c.close();
        }
        byte[] art = null;
        try {
            // The whole stream is read into memory; if opening or reading fails with an
            // IOException, art stays null and the file's embedded picture is tried.
            InputStream in = resolver.openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                art = out.toByteArray();
            }
        } catch (IOException e) {
        }
        // The embedded picture is tried only when MediaStore gave nothing and the song has a path;
        // a failure here leaves art null.
        if (art == null && path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                art = retriever.getEmbeddedPicture();
            } catch (RuntimeException e) {
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                }
            }
        }
        Bitmap bitmap = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
        if (bitmap == null) {
            return null;
        }
        // createScaledBitmap can return the same bitmap when the size already matches, so the
        // original is recycled only when a new one was made.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
