/*
 * Declares the calls the app makes on its playback service: opening a queue or a single file, play
 * controls, the sleep timer, repeat and shuffle modes, and reading the queue and the current and
 * next track. MediaPlaybackService implements it and MusicUtils reaches it through sService, so
 * each call runs in the caller's thread under the service's lock, apart from the few getters that
 * read volatile fields.
 */
package com.gartalin.MusicPlayer;

import android.os.RemoteException;

/**
 * The playback service as MusicUtils.sService shows it. The service runs in the app's process, so
 * every call is a plain method call; RemoteException is declared as for any service interface.
 * Repeat modes: 0 off, 1 the current track, 2 all. Shuffle modes: 0 off, 1 on.
 */
public interface IMediaPlaybackService
{
    /** Replaces the queue with audio ids of device dev and plays the track at position. */
    void open(long[] list, int position, int dev) throws RemoteException;

    /** Plays one file path or URI string outside the queue (play once). */
    void openFile(String path) throws RemoteException;

    /** Opens the track at the queue position and plays it. */
    void openCurrent() throws RemoteException;

    /** Stops playback; leaving play once brings back the queue that played before it. */
    void stopBeforePlayOnce() throws RemoteException;

    /**
     * True once MediaPlayer has prepared the current track; play, seek and duration act only then.
     */
    boolean isInitialized() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void next() throws RemoteException;

    void prev() throws RemoteException;

    /**
     * Clamps pos, in milliseconds, to 0 through the duration and returns the value used; returns 0
     * when nothing is prepared.
     */
    long seek(long pos) throws RemoteException;

    /**
     * Milliseconds into the track; with nothing prepared, the point where a restored queue will
     * resume.
     */
    long position() throws RemoteException;

    long duration() throws RemoteException;

    /** Pauses after the time of R.array.regular_stop's item choice; 0 turns the timer off. */
    void pauseMusicWithDelay(int choice) throws RemoteException;

    int getMusicPauseDelay() throws RemoteException;

    void setRepeatMode(int mode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    /** The queue; never null. */
    long[] getQueue() throws RemoteException;

    /** Removes these audio ids from the queue and returns how many entries went. */
    int removeNowPlayTracks(long[] ids) throws RemoteException;

    /** The current track's audio id, or -1. */
    long getAudioId() throws RemoteException;

    /** The device (0 internal, 1 SD card, 2 USB) of the queue, or -1. */
    int getDeviceId() throws RemoteException;

    /** The current track as it was opened (file path or URI), or null. */
    String getPath() throws RemoteException;

    /** The current track's file path, or null. */
    String getFilePath() throws RemoteException;

    /** The track that plays when the current one ends, or -1 / null. */
    long getNextAudioId() throws RemoteException;

    /**
     * Path of the track that plays next, or null when playback ends after the current one.
     */
    String getNextPath() throws RemoteException;

    /** Never null: "&lt;unknown&gt;" when not known. */
    String getTitle() throws RemoteException;

    String getArtistName() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    /** Reads the current track's title and artist again. */
    void invalidateCursor() throws RemoteException;
}
