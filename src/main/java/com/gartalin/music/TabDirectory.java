/*
 * Holds the music tabs as a static array built on first use, in the order all songs, playlist,
 * album, artist, now playing. Both getters build it if it is still null, so callers need not call
 * initializeDirectory first.
 */
package com.gartalin.music;

public class TabDirectory {
    private static TabDirectoryCategory[] mCategories;

    public static void initializeDirectory() {
        mCategories = new TabDirectoryCategory[5];
        mCategories[0] = new TabDirectoryCategory("allsongs",
                R.id.allsongs, R.drawable.ic_tab_allsongs);
        mCategories[1] = new TabDirectoryCategory("playlist",
                R.id.playlist, R.drawable.ic_tab_playlist);
        mCategories[2] = new TabDirectoryCategory("album",
                R.id.album, R.drawable.ic_tab_album);
        mCategories[3] = new TabDirectoryCategory("artist",
                R.id.artist, R.drawable.ic_tab_artist);
        mCategories[4] = new TabDirectoryCategory("nowplaying",
                R.id.nowplaying, R.drawable.ic_tab_nowplaying);
    }

    public static int getCategoryCount() {
        if (mCategories == null) {
            initializeDirectory();
        }
        return mCategories.length;
    }

    public static TabDirectoryCategory getCategory(int i) {
        if (mCategories == null) {
            initializeDirectory();
        }
        // i must be 0 to 4, or the array access throws.
        return mCategories[i];
    }

}
