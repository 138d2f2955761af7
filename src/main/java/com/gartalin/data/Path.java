/*
 * Pairs a path string with an audio id; only a song's Path has an id of 0 or more, which
 * DataManager reads to build URIs and operations.
 */
package com.gartalin.data;

/**
 * Identity of a set or of a song. A set's string is the one DataManager.getMediaSet accepts; a
 * song's string is its file path, the key its textures are cached under.
 */
public class Path
{
    private final String mString;
    /** The song's Audio.Media._ID, or -1 for a set. */
    final long mAudioId;

    Path(String string, long audioId)
    {
        mString = string;
        mAudioId = audioId;
    }

    @Override
    public String toString()
    {
        return mString;
    }
}
