/*
 * Plays a queue of MediaStore audio ids, or a single file, with one MediaPlayer, and keeps the
 * queue across restarts in SharedPreferences. Opening goes through openCurrentAndPlay, which reads
 * the track's row, prepares the player, works out the following position with computeNext,
 * broadcasts the change and saves the queue; the end of a track feeds back into next. Playing a
 * file once puts the queue aside in mSavedQueue, and stopBeforePlayOnce restores it without
 * playing, leaving openCurrent to resume at mSeekOnOpen. All state is guarded by the service's
 * monitor; only mIsPlaying, mAudioId and mDevId are volatile, for the getters that take no lock.
 */
package com.gartalin.MusicPlayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.gartalin.music.R;
import com.gartalin.music.util.MusicSaveStateArgs;
import com.gartalin.util.WmtSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Plays a queue of MediaStore audio ids of one device, or one file opened from another app (play
 * once), with MediaPlayer. It is started as well as bound, so playback goes on while no activity
 * is bound. The binder carries the service itself: every call runs in the caller's thread.
 */
public class MediaPlaybackService extends Service implements IMediaPlaybackService
{
    /**
     * Broadcast actions that notifyChange sends, delivered only within this app's package.
     */
    public static final String META_CHANGED = "com.gartalin.music.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.gartalin.music.playstatechanged";
    public static final String QUEUE_CHANGED = "com.gartalin.music.queuechanged";
    public static final String PREPARE_COMPLETE = "com.gartalin.music.preparecompletenewsongstartplaying";
    public static final String PLAYBACK_COMPLETE = "com.gartalin.music.playbackcomplete";

    /** Minutes of the items of R.array.regular_stop; 0 is off. */
    private static final int[] PAUSE_DELAY_MINUTES = { 0, 15, 30, 60, 90, 120 };
    private static final String UNKNOWN = "<unknown>";
    private static final int NOTIFICATION_ID = 1;
    private static final String VOLUME = "external";

    /**
     * Hands bound clients the service object itself; MusicUtils casts the binder to this class to
     * reach it.
     */
    public class LocalBinder extends Binder
    {
        public MediaPlaybackService getService()
        {
            return MediaPlaybackService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Random mRandom = new Random();
    private Handler mHandler;
    /**
     * Prepared only while mInitialized is true; stopPlayer resets it and onDestroy releases it.
     */
    private MediaPlayer mPlayer;
    private SharedPreferences mPreferences;
    private boolean mInitialized = false;
    /**
     * Volatile so that isPlaying can read it without taking the lock.
     */
    private volatile boolean mIsPlaying = false;

    private long[] mPlayList = new long[0];
    /**
     * -1 when the queue is empty; otherwise an index into mPlayList.
     */
    private int mPlayPos = -1;
    private volatile int mDevId = -1;
    /** Queue positions played before the current one, for prev and shuffle. */
    private final ArrayList<Integer> mHistory = new ArrayList<Integer>();
    /** Position that next() goes to, -1 at the end of the queue. */
    private int mNextPlayPos = -1;
    /** Whether going to mNextPlayPos starts a new shuffle round. */
    private boolean mNextStartsRound = false;
    private int mRepeatMode = 0;
    private int mShuffleMode = 0;
    /**
     * The index into PAUSE_DELAY_MINUTES last chosen, not a number of minutes; it goes back to 0
     * when the timer fires.
     */
    private int mPauseDelay = 0;
    /** Where the next openCurrent starts, after a restored or put-aside queue. */
    private long mSeekOnOpen = 0;

    private volatile long mAudioId = -1;
    private String mPath;
    private String mFilePath;
    private String mTitle = UNKNOWN;
    private String mArtist = UNKNOWN;
    /**
     * Cache for getNextPath: the id whose path mNextPath holds, so MediaStore is queried only when
     * the next id changes.
     */
    private long mNextPathId = -1;
    private String mNextPath;

    /**
     * Set from openFile until stopBeforePlayOnce or open; while it is set, openCurrentAndPlay
     * keeps mPath as opened and saveQueue writes mSavedQueue.
     */
    private boolean mPlayingOnce = false;
    /** The queue put aside while a file plays once. */
    private MusicSaveStateArgs mSavedQueue;

    /**
     * Runs on the thread that created mHandler when the sleep timer ends, so it takes the
     * service's lock like any other caller; clearing mPauseDelay makes getMusicPauseDelay report
     * the timer as off.
     */
    private final Runnable mDelayedPause = new Runnable() {
        public void run()
        {
            synchronized (MediaPlaybackService.this) {
                mPauseDelay = 0;
                pause();
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        mHandler = new Handler();
        // One player serves the whole life of the service; each track resets it and reuses it.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp)
            {
                onTrackEnded();
            }
        });
        mPreferences = getSharedPreferences("MediaPlaybackService", MODE_PRIVATE);
        // Restores the saved queue without opening the player, so position() reports the saved
        // point until openCurrent plays it.
        reloadQueue();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY has the system recreate the service after killing it; onCreate then reloads
        // the saved queue.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public synchronized void onDestroy()
    {
        // Saves before release because stateArgs reads the position from the player, which a
        // released player no longer allows.
        saveQueue();
        mHandler.removeCallbacks(mDelayedPause);
        cancelNotification();
        mPlayer.release();
        mInitialized = false;
        mIsPlaying = false;
        super.onDestroy();
    }

    public synchronized void open(long[] list, int position, int dev)
    {
        mPlayingOnce = false;
        mSavedQueue = null;
        // Compared before the fields change, so QUEUE_CHANGED goes out only for a different list
        // or device.
        boolean changed = dev != mDevId || !Arrays.equals(list, mPlayList);
        // Cloned so that later changes to the caller's array do not reach the queue. position must
        // lie inside list, because openCurrentAndPlay indexes mPlayList with it; an empty list has
        // no valid position.
        mPlayList = list.clone();
        mDevId = dev;
        mPlayPos = position;
        mHistory.clear();
        // A new queue always starts at the beginning of its track; any resume point left from a
        // restored queue is dropped.
        mSeekOnOpen = 0;
        if (changed) {
            notifyChange(QUEUE_CHANGED);
        }
        openCurrentAndPlay();
    }

    public synchronized void openFile(String path)
    {
        // Only the first file in a run of play-once calls puts the queue aside, so a second file
        // does not overwrite the saved queue with the first file's state.
        if (!mPlayingOnce) {
            mSavedQueue = stateArgs();
            mPlayingOnce = true;
        }
        mAudioId = -1;
        mFilePath = path.startsWith("/") ? path : null;
        // null marks the title as not yet found; readRow replaces it when MediaStore has a row for
        // the path.
        mTitle = null;
        mArtist = UNKNOWN;
        readRow(path.startsWith("content://media/")
                ? query(Uri.parse(path), null, null)
                : query(MediaStore.Audio.Media.getContentUri(VOLUME), MediaStore.Audio.Media.DATA + " = ?",
                        new String[] { path }));
        if (mTitle == null) {
            // Falls back to the last path segment without its extension: /music/song.mp3 gives
            // song, while .hidden keeps its leading dot because dot is 0.
            String name = Uri.parse(path).getLastPathSegment();
            int dot = name == null ? -1 : name.lastIndexOf('.');
            mTitle = name == null ? UNKNOWN : dot > 0 ? name.substring(0, dot) : name;
        }
        mPath = path;
        // A queue of one entry, which is -1 when MediaStore had no row, so next, prev and
        // computeNext work on it as on any queue.
        mPlayList = new long[] { mAudioId };
        mPlayPos = 0;
        // The device is found from the file path MediaStore gave, if there is one, rather than
        // from the path as passed in.
        mDevId = playOnceDevice(mFilePath == null ? path : mFilePath);
        mHistory.clear();
        notifyChange(QUEUE_CHANGED);
        openCurrentAndPlay();
    }

    public synchronized void openCurrent()
    {
        if (mPlayPos < 0) {
            return;
        }
        // Taken and cleared before opening, so the seek is applied only once, and only after the
        // player is prepared. A saved position of 42000 ms resumes 42 seconds in.
        long seek = mSeekOnOpen;
        mSeekOnOpen = 0;
        openCurrentAndPlay();
        if (mInitialized && seek > 0) {
            mPlayer.seekTo((int) seek);
        }
    }

    public synchronized void stopBeforePlayOnce()
    {
        // Reads the position before stopPlayer resets the player, so a later openCurrent resumes
        // the same queue where it stopped.
        if (!mPlayingOnce && mInitialized) {
            mSeekOnOpen = mPlayer.getCurrentPosition();
        }
        stopPlayer();
        if (mPlayingOnce) {
            mPlayingOnce = false;
            // The modes chosen while the file played carry over to the restored queue, replacing
            // those saved when play once began.
            mSavedQueue.shuffleMode = mShuffleMode;
            mSavedQueue.repeatMode = mRepeatMode;
            // restore reads the track's row but leaves the player stopped; the caller plays it
            // with openCurrent.
            restore(mSavedQueue);
            mSavedQueue = null;
            notifyChange(QUEUE_CHANGED);
            notifyChange(META_CHANGED);
        }
    }

    public synchronized boolean isInitialized()
    {
        return mInitialized;
    }

    public boolean isPlaying()
    {
        return mIsPlaying;
    }

    public synchronized void play()
    {
        // Does nothing when no track is prepared or when it is already playing, so repeated calls
        // send no extra broadcasts.
        if (mInitialized && !mIsPlaying) {
            mPlayer.start();
            mIsPlaying = true;
            notifyChange(PLAYSTATE_CHANGED);
            showNotification();
        }
    }

    public synchronized void pause()
    {
        if (mIsPlaying) {
            mPlayer.pause();
            mIsPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            cancelNotification();
            // Saving here keeps the resume point current in case the process is killed while
            // paused.
            saveQueue();
        }
    }

    /** Goes on to the next track; "repeat current" moves on too, as "repeat all" does. */
    public synchronized void next()
    {
        if (mPlayList.length == 0) {
            return;
        }
        // At the end of the queue the player stops but mPlayPos stays, and PLAYBACK_COMPLETE tells
        // the app that playback has finished.
        if (mNextPlayPos < 0) {
            stopPlayer();
            notifyChange(PLAYBACK_COMPLETE);
            return;
        }
        // A new shuffle round forgets the order of the last round; after this, the track being
        // left is the only entry in the history.
        if (mNextStartsRound) {
            mHistory.clear();
        }
        // The position being left is pushed so that prev and the shuffle in computeNext can see
        // it.
        mHistory.add(mPlayPos);
        mPlayPos = mNextPlayPos;
        openCurrentAndPlay();
    }

    public synchronized void prev()
    {
        if (mPlayList.length == 0) {
            return;
        }
        // In shuffle, prev steps back through the history; with no history it plays the current
        // track again. prev never adds to the history.
        if (mShuffleMode == 1) {
            if (!mHistory.isEmpty()) {
                mPlayPos = mHistory.remove(mHistory.size() - 1);
            }
        } else if (mPlayPos > 0) {
            mPlayPos--;
        } else if (mRepeatMode != 0) {
            // At the first track with repeat on, prev wraps to the last: in a queue of 5 at
            // position 0 it goes to 4. Without repeat, the first track starts again.
            mPlayPos = mPlayList.length - 1;
        }
        openCurrentAndPlay();
    }

    public synchronized long seek(long pos)
    {
        if (!mInitialized) {
            return 0;
        }
        // Clamped to the track: with a duration of 180000, seek(200000) goes to 180000 and
        // seek(-5) goes to 0.
        pos = Math.max(0, Math.min(pos, mPlayer.getDuration()));
        mPlayer.seekTo((int) pos);
        return pos;
    }

    public synchronized long position()
    {
        // Until the track is prepared this reports mSeekOnOpen, the point where openCurrent will
        // resume.
        return mInitialized ? mPlayer.getCurrentPosition() : mSeekOnOpen;
    }

    public synchronized long duration()
    {
        return mInitialized ? mPlayer.getDuration() : 0;
    }

    public synchronized void pauseMusicWithDelay(int choice)
    {
        // Any timer already set is dropped first, so only the last choice counts and choice 0 just
        // cancels. choice must be an index of PAUSE_DELAY_MINUTES: 2 gives 30 minutes, which is
        // 1800000 ms.
        mHandler.removeCallbacks(mDelayedPause);
        mPauseDelay = choice;
        if (PAUSE_DELAY_MINUTES[choice] > 0) {
            mHandler.postDelayed(mDelayedPause, PAUSE_DELAY_MINUTES[choice] * 60000L);
        }
    }

    public synchronized int getMusicPauseDelay()
    {
        return mPauseDelay;
    }

    public synchronized void setRepeatMode(int mode)
    {
        mRepeatMode = mode;
        // The next position depends on repeat, because the end of the queue wraps only when repeat
        // is on.
        computeNext();
        saveQueue();
    }

    public synchronized int getRepeatMode()
    {
        return mRepeatMode;
    }

    public synchronized void setShuffleMode(int mode)
    {
        // The history is cleared only when the mode really changes, since it belongs to one
        // shuffle order.
        if (mode != mShuffleMode) {
            mShuffleMode = mode;
            mHistory.clear();
            computeNext();
            saveQueue();
        }
    }

    public synchronized int getShuffleMode()
    {
        return mShuffleMode;
    }

    public synchronized long[] getQueue()
    {
        return mPlayList.clone();
    }

    public synchronized int removeNowPlayTracks(long[] ids)
    {
        long[] kept = new long[mPlayList.length];
        int len = 0;
        int pos = 0;
        boolean currentGone = false;
        // Each entry is checked against every id, so every copy of a removed id goes. pos counts
        // the kept entries before mPlayPos and so becomes the current track's new index: removing
        // 20 from [10, 20, 30, 40] at position 2 leaves [10, 30, 40] at position 1.
        for (int i = 0; i < mPlayList.length; i++) {
            boolean gone = false;
            for (long id : ids) {
                gone |= id == mPlayList[i];
            }
            if (gone) {
                currentGone |= i == mPlayPos;
            } else {
                if (i < mPlayPos) {
                    pos++;
                }
                kept[len++] = mPlayList[i];
            }
        }
        int removed = mPlayList.length - len;
        if (removed == 0) {
            return 0;
        }
        mPlayList = Arrays.copyOf(kept, len);
        // Positions shift after a removal, so the history would no longer point at the right
        // entries.
        mHistory.clear();
        if (len == 0) {
            stopPlayer();
            mPlayPos = -1;
            setTrack(-1);
            notifyChange(META_CHANGED);
        } else if (currentGone) {
            // pos already points at the entry that followed the removed one; if nothing followed,
            // the queue starts over at 0. Removing 40 from [10, 20, 30, 40] at position 3 gives
            // position 0.
            mPlayPos = pos < len ? pos : 0;
            // A queue that is playing moves straight to the new current track; a paused one only
            // loads its title and artist.
            if (mIsPlaying) {
                openCurrentAndPlay();
            } else {
                stopPlayer();
                readTrack(mPlayList[mPlayPos]);
                notifyChange(META_CHANGED);
            }
        } else {
            mPlayPos = pos;
        }
        computeNext();
        notifyChange(QUEUE_CHANGED);
        saveQueue();
        return removed;
    }

    public long getAudioId()
    {
        return mAudioId;
    }

    public int getDeviceId()
    {
        return mDevId;
    }

    public synchronized String getPath()
    {
        return mPath;
    }

    public synchronized String getFilePath()
    {
        return mFilePath;
    }

    public synchronized long getNextAudioId()
    {
        // When the current track repeats it plays again, whatever computeNext chose.
        if (mRepeatMode == 1) {
            return mAudioId;
        }
        return mNextPlayPos < 0 ? -1 : mPlayList[mNextPlayPos];
    }

    public synchronized String getNextPath()
    {
        // The same track plays next when it repeats, and in play once the only entry is the file
        // as opened, so mPath is returned, or null when playback ends instead.
        if (mRepeatMode == 1 || mPlayingOnce) {
            return mNextPlayPos < 0 ? null : mPath;
        }
        long id = getNextAudioId();
        // Queries MediaStore only when the next id differs from the cached one; an id of -1 leaves
        // mNextPath null.
        if (id != mNextPathId) {
            mNextPathId = id;
            mNextPath = null;
            Cursor c = id < 0 ? null : query(trackUri(id), null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        mNextPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    }
                } finally {
                    c.close();
                }
            }
        }
        return mNextPath;
    }

    public synchronized String getTitle()
    {
        return mTitle;
    }

    public synchronized String getArtistName()
    {
        return mArtist;
    }

    public synchronized int getAudioSessionId()
    {
        return mPlayer.getAudioSessionId();
    }

    public synchronized void invalidateCursor()
    {
        if (mAudioId >= 0) {
            String path = mPath;
            readTrack(mAudioId);
            // readTrack sets mPath to the file path; in play once the path as opened is kept, so
            // getPath still returns what openFile was given.
            if (mPlayingOnce) {
                mPath = path;
            }
        }
    }

    /** The current track ended: repeat it, go on, or stop at the end of the queue. */
    private synchronized void onTrackEnded()
    {
        // Repeating the current track restarts the prepared player in place, without reopening it
        // and without sending any broadcast.
        if (mRepeatMode == 1) {
            mPlayer.seekTo(0);
            mPlayer.start();
        } else {
            next();
        }
    }

    /** Opens the track at mPlayPos and plays it. */
    private void openCurrentAndPlay()
    {
        // Requires mPlayPos to lie inside the queue. In play once the entry may be -1, so the
        // fields set by openFile are kept instead of being read again.
        if (!mPlayingOnce) {
            readTrack(mPlayList[mPlayPos]);
        }
        // The player must be reset before a new data source can be set; this also drops the
        // previous track.
        stopPlayer();
        // A track with no path, such as one missing from MediaStore, is not opened: the player
        // stays unprepared, but the change is still broadcast and saved.
        if (mPath != null) {
            try {
                // A leading slash marks a file path; anything else is parsed as a URI and opened
                // through this context.
                if (mPath.startsWith("/")) {
                    mPlayer.setDataSource(mPath);
                } else {
                    mPlayer.setDataSource(this, Uri.parse(mPath));
                }
                mPlayer.prepare();
                mInitialized = true;
            } catch (IOException e) {
                // A track that fails to prepare leaves the player reset and unprepared, so callers
                // get META_CHANGED but no PLAYSTATE_CHANGED.
                mPlayer.reset();
            }
        }
        // Worked out only after the position is final, whether or not the track opened.
        computeNext();
        notifyChange(META_CHANGED);
        if (mInitialized) {
            mPlayer.start();
            mIsPlaying = true;
            notifyChange(PLAYSTATE_CHANGED);
            notifyChange(PREPARE_COMPLETE);
            showNotification();
        }
        saveQueue();
    }

    /** Stops and resets the player; the queue and the current track stay. */
    private void stopPlayer()
    {
        // Only a prepared player is reset, and PLAYSTATE_CHANGED goes out only when playback
        // really stops.
        if (mInitialized) {
            mPlayer.reset();
            mInitialized = false;
        }
        if (mIsPlaying) {
            mIsPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            cancelNotification();
        }
    }

    /**
     * Sets mNextPlayPos for next(); -1 means that playback ends after the current track.
     */
    private void computeNext()
    {
        int len = mPlayList.length;
        mNextStartsRound = false;
        if (len == 0) {
            mNextPlayPos = -1;
        } else if (mShuffleMode == 1) {
            // Shuffle picks at random among the positions that are neither current nor in this
            // round's history.
            ArrayList<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < len; i++) {
                if (i != mPlayPos && !mHistory.contains(i)) {
                    left.add(i);
                }
            }
            if (!left.isEmpty()) {
                mNextPlayPos = left.get(mRandom.nextInt(left.size()));
            } else if (mRepeatMode != 0) {
                // Once every position has been played and repeat is on, a new round starts at any
                // position except the current one: nextInt gives 0 to len-2, and values from
                // mPlayPos up shift by one. With len 4 and mPlayPos 1, draws of 0, 1 and 2 map to
                // 0, 2 and 3. A queue of one repeats its only track.
                mNextStartsRound = true;
                int pos = len == 1 ? 0 : mRandom.nextInt(len - 1);
                mNextPlayPos = len > 1 && pos >= mPlayPos ? pos + 1 : pos;
            } else {
                mNextPlayPos = -1;
            }
        } else if (mPlayPos + 1 < len) {
            mNextPlayPos = mPlayPos + 1;
        } else {
            // In order, the last track wraps to 0 under either repeat mode; repeating a single
            // track is handled in onTrackEnded, not here.
            mNextPlayPos = mRepeatMode != 0 ? 0 : -1;
        }
    }

    /** Reads the title, artist and path of an audio id. */
    private void readTrack(long id)
    {
        setTrack(id);
        // mPath is set only when a row is found, so a track no longer in MediaStore has no path
        // and is not opened.
        if (readRow(query(trackUri(id), null, null))) {
            mPath = mFilePath;
        }
    }

    /** The current track's id, with nothing read of it yet. */
    private void setTrack(long id)
    {
        mAudioId = id;
        mPath = null;
        mFilePath = null;
        mTitle = UNKNOWN;
        mArtist = UNKNOWN;
    }

    /** Reads the id, path, title and artist of the cursor's first row, if any, and closes it. */
    private boolean readRow(Cursor c)
    {
        // Closes the cursor in every case, even when it has no rows; columns are found by name, so
        // the query must project all four.
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            mAudioId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            mFilePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            mTitle = title == null ? UNKNOWN : title;
            mArtist = artist == null ? UNKNOWN : artist;
            return true;
        } finally {
            c.close();
        }
    }

    private Cursor query(Uri uri, String selection, String[] args)
    {
        // The projection holds exactly the columns that readRow reads.
        return getContentResolver().query(uri, new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST
        }, selection, args, null);
    }

    private static Uri trackUri(long id)
    {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(VOLUME), id);
    }

    /** The device whose root the path contains, tested in the order internal, SD card, USB; else -1. */
    private static int playOnceDevice(String path)
    {
        // The first root found anywhere in the path wins, so the order decides the result when
        // more than one root matches.
        for (int dev = 0; dev <= 2; dev++) {
            if (path.contains(WmtSetting.getVolumePath(dev))) {
                return dev;
            }
        }
        return -1;
    }

    private void notifyChange(String what)
    {
        Intent i = new Intent(what);
        // Setting the package keeps the broadcast inside this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private void showNotification()
    {
        Intent intent = new Intent("MyMusic3DActivity_NOTIFY_ACTION");
        // Tapping the notification opens the main activity in a new task; the same NOTIFICATION_ID
        // and FLAG_UPDATE_CURRENT make each call replace the notification already shown rather
        // than add another.
        intent.setClassName(this, "com.gartalin.music.MusicMainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mTitle)
                .setContentText(mArtist)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private void cancelNotification()
    {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /** The queue, its position and the modes, as saved. */
    private MusicSaveStateArgs stateArgs()
    {
        MusicSaveStateArgs args = new MusicSaveStateArgs();
        StringBuilder q = new StringBuilder();
        for (long id : mPlayList) {
            // Ids are joined with commas, so [5, 9, 12] gives 5,9,12.
            q.append(q.length() == 0 ? "" : ",").append(id);
        }
        args.q = q.toString();
        // position() also covers a player that is not yet prepared, and then saves the pending
        // resume point.
        args.seekpos = position();
        args.deviceId = mDevId;
        args.playPos = mPlayPos;
        args.shuffleMode = mShuffleMode;
        args.repeatMode = mRepeatMode;
        return args;
    }

    /** Puts back a saved queue without opening the player; openCurrent plays it. */
    private void restore(MusicSaveStateArgs args)
    {
        // A missing or empty q gives no ids.
        String[] ids = args.q == null || args.q.isEmpty() ? new String[0] : args.q.split(",");
        mPlayList = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mPlayList[i] = Long.parseLong(ids[i]);
        }
        mDevId = args.deviceId;
        mPlayPos = args.playPos;
        mSeekOnOpen = args.seekpos;
        mShuffleMode = args.shuffleMode;
        mRepeatMode = args.repeatMode;
        mHistory.clear();
        // A saved position outside the queue, including the -1 of an empty one, leaves an empty
        // queue with no current track.
        if (mPlayPos >= 0 && mPlayPos < mPlayList.length) {
            readTrack(mPlayList[mPlayPos]);
        } else {
            mPlayList = new long[0];
            mPlayPos = -1;
            setTrack(-1);
        }
        computeNext();
    }

    /** Saves the queue (the put-aside one while a file plays once). */
    private void saveQueue()
    {
        // While a file plays once the put-aside queue is written, so after a restart the earlier
        // queue comes back rather than the single file.
        MusicSaveStateArgs args = mPlayingOnce ? mSavedQueue : stateArgs();
        mPreferences.edit()
                .putString("q", args.q)
                .putLong("seekpos", args.seekpos)
                .putInt("cardId", args.cardId)
                .putInt("deviceId", args.deviceId)
                .putInt("playPos", args.playPos)
                .putInt("shuffleMode", args.shuffleMode)
                .putInt("repeatMode", args.repeatMode)
                .apply();
    }

    private void reloadQueue()
    {
        MusicSaveStateArgs args = new MusicSaveStateArgs();
        // When nothing was saved, these defaults rebuild an empty queue with no position.
        args.q = mPreferences.getString("q", "");
        args.seekpos = mPreferences.getLong("seekpos", 0);
        args.cardId = mPreferences.getInt("cardId", -1);
        args.deviceId = mPreferences.getInt("deviceId", -1);
        args.playPos = mPreferences.getInt("playPos", -1);
        args.shuffleMode = mPreferences.getInt("shuffleMode", 0);
        args.repeatMode = mPreferences.getInt("repeatMode", 0);
        restore(args);
    }
}
