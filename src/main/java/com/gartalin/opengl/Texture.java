/*
 * Holds the fields TextureManager reads and writes across threads: the state, the GL name and the
 * generation that tells which manager's GL context the state and name belong to.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A GL texture whose bitmap a subclass makes in load(Context). TextureManager loads it on its
 * loader thread (or at once on the GL thread), uploads it and then calls recycleAfterLoaded().
 * Making a texture touches neither GL nor a Context.
 */
public abstract class Texture
{
    /** Its load gave no bitmap; it is not loaded again on this GL context. */
    public static final int STATE_FAILED = -1;
    /** No bitmap and no GL name. */
    public static final int STATE_UNLOADED = 0;
    /** Waiting for the loader or being loaded. */
    public static final int STATE_LOADING = 1;
    /** The bitmap is loaded and waits for its upload. */
    public static final int STATE_LOADED = 2;
    /** Uploaded: bind() binds it. */
    public static final int STATE_UPLOADED = 3;

    /**
     * Zero or less means unknown. After a successful load TextureManager fills in the bitmap's
     * size.
     */
    public int mWidth;
    public int mHeight;
    protected Bitmap mLoadedBitmap;

    /**
     * Volatile because the loader thread writes it while the GL thread reads it.
     */
    volatile int mState = STATE_UNLOADED;
    int mId;
    /**
     * State and mId count only when this matches the manager's current generation; otherwise the
     * texture is treated as not loaded.
     */
    int mGeneration;

    protected Texture()
    {
    }

    protected abstract Bitmap load(Context context);

    public void recycleAfterLoaded()
    {
        if (mLoadedBitmap != null) {
            mLoadedBitmap.recycle();
            mLoadedBitmap = null;
        }
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getState()
    {
        return mState;
    }
}
