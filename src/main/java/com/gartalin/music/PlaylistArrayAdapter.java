/*
 * Backs the playlist chooser with an ArrayAdapter that puts each name into the text view of the
 * playlist_row layout. The given list is the adapter's own, so edits to it show after
 * notifyDataSetChanged.
 */
package com.gartalin.music;

import java.util.ArrayList;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the add-to-playlist chooser, one TextView each: row 0 is the new-playlist entry and the
 * others name the device's playlists. The caller refills names in place and then notifies the
 * adapter.
 */
class PlaylistArrayAdapter extends ArrayAdapter<String> {

    PlaylistArrayAdapter(Context context, ArrayList<String> names) {
        super(context, R.layout.playlist_row, R.id.text, names);
    }
}
