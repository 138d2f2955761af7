package com.gartalin.music;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the add-to-playlist chooser: row 0 creates a new playlist, the others are the names of
 * the device's playlists. The caller refills names in place and then notifies the adapter.
 */
class PlaylistArrayAdapter extends ArrayAdapter<String> {

    PlaylistArrayAdapter(Context context, ArrayList<String> names) {
        super(context, R.layout.playlist_row, R.id.text, names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        if (position == 0) {
            ((TextView) row.findViewById(R.id.text)).setText(R.string.new_playlist);
        }
        return row;
    }
}
