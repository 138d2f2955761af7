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
import com.gartalin.util.WmtSetting;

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
     * Id of the playlist called name on the current device, or -1. A playlist belongs to the
     * device its first member lives on; an empty playlist matches by name alone.
     */
    public int idForplaylist(String name) {
        int dev = mWorkContext.mMusicActionBar.mCurrentDevIndex;
        String volume = MusicUtils.getDeviceString(dev);
        ContentResolver resolver = mWorkContext.mActivity.getContentResolver();
        Cursor c = resolver.query(MediaStore.Audio.Playlists.getContentUri(volume),
                new String[] { MediaStore.Audio.Playlists._ID },
                MediaStore.Audio.Playlists.NAME + "=?", new String[] { name }, null);
        if (c == null) {
            return -1;
        }
        try {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                int memberDev = deviceOfFirstMember(resolver, volume, id);
                if (memberDev < 0 || memberDev == dev) {
                    return id;
                }
            }
        } finally {
            c.close();
        }
        return -1;
    }

    /** Device of the playlist's first member, or -1 for an empty playlist. */
    private static int deviceOfFirstMember(ContentResolver resolver, String volume, long playlistId) {
        Cursor m = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri(volume, playlistId),
                new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        long audioId;
        try {
            if (m == null || !m.moveToFirst()) {
                return -1;
            }
            audioId = m.getLong(0);
        } finally {
            if (m != null) {
                m.close();
            }
        }
        Cursor a = resolver.query(MediaStore.Audio.Media.getContentUri(volume),
                new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + "=?",
                new String[] { String.valueOf(audioId) }, null);
        try {
            if (a == null || !a.moveToFirst()) {
                return -1;
            }
            String path = a.getString(0);
            for (int dev = 1; dev <= 2; dev++) {
                if (path.startsWith(WmtSetting.getVolumePath(dev))) {
                    return dev;
                }
            }
            return 0;
        } finally {
            if (a != null) {
                a.close();
            }
        }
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
        if (ok == null) {
            return;
        }
        String name = mEditText.getText().toString();
        if (name.length() == 0) {
            ok.setEnabled(false);
            return;
        }
        ok.setEnabled(true);
        if (mIsCreate) {
            ok.setText(idForplaylist(name) >= 0 ? R.string.overwrite : R.string.create_playlist_create_text);
        }
    }
}
