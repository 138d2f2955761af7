/*
 * Keeps the positive button of a playlist name dialog in step with the typed name after every
 * edit. afterTextChanged disables the button for an empty name. In a create dialog it also asks
 * idForplaylist whether the device selected in the action bar already has that name, and picks the
 * overwrite or create label from the answer. idForplaylist queries the device's media volume by
 * name and returns the first match that MusicUtils places on the device.
 */
package com.gartalin.music.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.R;
import com.gartalin.music.WorkContext;

/**
 * Watches the name field of the create and rename playlist dialogs. An empty name disables the
 * positive button; in the create dialog a name that a playlist of the current device already has
 * relabels it Overwrite, since creating then clears that playlist.
 */
public class DialogTextWatcher implements TextWatcher {
    private final EditText mEditText;
    private final AlertDialog mDialog;
    private final boolean mIsCreate;
    private final WorkContext mWorkContext;

    public DialogTextWatcher(EditText editText, AlertDialog dialog, boolean isCreate, WorkContext wc) {
        mEditText = editText;
        mDialog = dialog;
        mIsCreate = isCreate;
        mWorkContext = wc;
    }

    /**
     * Id of the playlist called name on the current device, or -1. A playlist is on the devices of
     * its songs, and an empty one on every device, as the add-to-playlist chooser lists them.
     */
    public int idForplaylist(String name) {
        int dev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
        String volume = MusicUtils.getDeviceString(dev);
        ContentResolver resolver = mWorkContext.mActivity.getContentResolver();
        Cursor c = resolver.query(MediaStore.Audio.Playlists.getContentUri(volume),
                new String[] { MediaStore.Audio.Playlists._ID },
                MediaStore.Audio.Playlists.NAME + "=?", new String[] { name }, null);
        // A null cursor counts as no such playlist.
        if (c == null) {
            return -1;
        }
        try {
            // Several playlists can share one name, so each is checked until one lies on the
            // device.
            while (c.moveToNext()) {
                int id = c.getInt(0);
                if (MusicUtils.isPlaylistOnDevice(resolver, id, dev)) {
                    return id;
                }
            }
        } finally {
            // The finally block closes the cursor even when a match returns early.
            c.close();
        }
        return -1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Button ok = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton gives null until the dialog is shown, so edits made before then change
        // nothing.
        if (ok == null) {
            return;
        }
        String name = mEditText.getText().toString();
        if (name.length() == 0) {
            ok.setEnabled(false);
            return;
        }
        ok.setEnabled(true);
        // The rename dialog keeps its label. The create dialog queries the provider again on every
        // edit.
        if (mIsCreate) {
            ok.setText(idForplaylist(name) >= 0 ? R.string.overwrite : R.string.create_playlist_create_text);
        }
    }
}
