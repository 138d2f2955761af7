/*
 * Mutable static sizes, positions and indices shared across the player; the SCREEN_* fields start
 * at -1 as "no value yet".
 */
package com.gartalin.music;

public class Config {
	public static int MUSICS_INDICATOR_WIDTH = 82;
	public static int MUSICS_INDICATOR_HEIGHT = 75;
	public static int MUSICS_INDICATOR_TRIANGE_WIDTH = 18;
	public static int MUSICS_TIMER_INDICATOR_WIDTH = 101;
	public static int MUSICS_TIMER_INDICATOR_HEIGHT = 26;
	public static int MUSICS_ITEM_WIDTH = 800;
	public static int MUSICS_ITEM_TIME_WIDTH = 94;
    public static int SECTION_WIDTH = 30;
    public static int DEFAULT_ITEM_COUNT = 1;
    public static int NOW_PLAYING_INDEX = 0;
    public static int PLAYLIST_ITEM_WIDTH = 300;
    /**
     * Row width reported by the artist song grid, and the width of its row frame texture.
     */
    public static int PLAYLIST_SONGS_ITEM_WIDTH = 500;
    public static int BUTTON_ADDLIST_PADDING_LEFT = 30;
    public static int BUTTON_DELETELIST_PADDING_RIGHT = 30;
	public static int ALBUMS_SONG_ITEM_WIDTH = 460;
	public static int ALBUMS_COVER_X = 30;
	public static int ALBUMS_COVER_Y = 82;
	public static int ALBUMS_COVER_STRING_X = 30;
	public static int ALBUMS_COVER_STRING_Y = 379;
	public static int SCREEN_WIDTH = -1;
	public static int SCREEN_HEIGHT = -1;
	public static int SCREEN_ORIENTATION = -1;
	
	
	/**
	 * Tab index 4, which FlingScene treats as the last tab.
	 */
	public static int PLAYING_SCENE_INDEX = 4;
}
