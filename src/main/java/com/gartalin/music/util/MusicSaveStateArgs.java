/*
 * Plain holder for saved playback state; cardId, deviceId and playPos start at -1.
 */
package com.gartalin.music.util;

public final class MusicSaveStateArgs {
    public String q;
    public long seekpos;
    public int cardId = -1;
    public int deviceId = -1;
    public int playPos = -1;
    public int shuffleMode;
    public int repeatMode;
}
