/*
 * Builds a text texture from the music service's current title and artist and draws it when the
 * view renders. setWidth and UpdateTitle both rebuild the texture through getMusicTitle. The
 * stored width decides whether the artist is included. onRender draws only while the drawer holds
 * a texture, so a null result from getMusicTitle leads to nothing being drawn.
 */
package com.gartalin.music;

import android.content.Context;
import android.graphics.Paint;
import android.os.RemoteException;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.StringTexture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.util.StringBitmap;

final class GLTileView extends GLView {
    VertexDrawer mTitleDrawer = new VertexDrawer(-0.3F, null);
    private Context mContext;
    int mWidth;

    public GLTileView(GLContext context, Context cont) {
        super(context, 7);
        mContext = cont;
        setFocusable(false);
    }

    /**
     * Store the width before building, because getMusicTitle compares against it; while mWidth is
     * still 0 no measurement is below it, so only the title is used.
     */
    public void setWidth(int width) {
        mWidth = width;
        // With no bound service the build is skipped and the drawer keeps whatever texture it
        // already had.
        if (MusicUtils.sService != null) {
            mTitleDrawer.setTexture(getMusicTitle());
        }
    }

    // getMusicTitle return the music title and artist name texture.
    private StringTexture getMusicTitle() {
        String musictitle = null;
        String artistName = null;
        Paint p = new Paint();

        StringBitmap.Config config = new StringBitmap.Config(20, 2);
        // The paint uses the same 20 that the config receives, so the measurement below matches
        // the drawn text size.
        p.setTextSize(20.0F);

        try {
            // Both values come from remote calls; a RemoteException abandons the build and returns
            // null instead of a partial texture.
            musictitle = MusicUtils.sService.getTitle();
            artistName = MusicUtils.sService.getArtistName();

            // for the unknown title or artist name
            if (musictitle.equals("<unknown>")) {
                musictitle = mContext.getResources().getString(
                        R.string.unknown_song_name);
            }
            if (artistName.equals("<unknown>")) {
                artistName = mContext.getResources().getString(
                        R.string.unknown_artist_name);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }

        // Title and artist are measured together at 20px, with the " - " separator. If that is
        // narrower than mWidth, both are drawn; otherwise only the title.
        float titleLenCount = p.measureText(musictitle + " - " + artistName);
        StringTexture tex;
        // With mWidth 300, a combined width of 250 gives "title - artist", while 320 gives the
        // title alone; either way the texture is mWidth wide and 40 high.
        if (titleLenCount < mWidth) {
            tex = new StringTexture(musictitle + " - " + artistName, config,
                    mWidth, 40);
        } else {
            tex = new StringTexture(musictitle, config, mWidth, 40);
        }
        return tex;
    }

    /**
     * Rebuilds with the current mWidth, for use when the playing track changes.
     */
    public void UpdateTitle() {
        if (MusicUtils.sService != null) {
            mTitleDrawer.setTexture(getMusicTitle());
        }
    }

    protected void onRender(GLCanvas gl, int left, int top) {
        if (null != mTitleDrawer.getTexture()) {
            mTitleDrawer.draw(gl, left, top, 0);
        }
    }

}
