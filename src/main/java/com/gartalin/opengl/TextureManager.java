/*
 * Moves each texture from unloaded through loading and loaded to uploaded, stamping it with the
 * manager's generation so that a state from a lost GL context or another manager is ignored. bind
 * and prime queue loads. The loader thread moves loaded textures to mLoadedQueue and asks for a
 * render, and checkLoadedQueue on the GL thread uploads a few per frame and deletes the names of
 * dropped textures. uploadTexture and bindForce skip the queues and do everything at once. The
 * lists are guarded by the manager's monitor, load() by the shared sLoadLock.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Owns the GL names of textures, loads their bitmaps on one loader thread that runs while loads
 * are queued (load() never runs on two threads at once) and uploads them with GLUtils.texImage2D on the GL thread. A texture the
 * callers drop has its GL name deleted on a later upload pass.
 */
public class TextureManager
{
    private static final String TAG = "TextureManager";

    private final GLPrivContext mContext;
    /**
     * Set for the length of a frame by bindGL. isUploaded and upload need it non-null, so uploads
     * happen only between bindGL(gl) and bindGL(null).
     */
    private GL11 mGL;
    /** Generations are unique over all managers, so a texture tells whose names it holds. */
    private static int sNextGeneration = 1;
    private int mGeneration = nextGeneration();

    /** Textures waiting for the loader, first served first. */
    private final LinkedList<Texture> mLoadQueue = new LinkedList<Texture>();
    /** Textures whose bitmaps are loaded and wait for their upload. */
    private final LinkedList<Texture> mLoadedQueue = new LinkedList<Texture>();
    /** Uploaded textures, weakly held, so that names of dropped ones can be deleted. */
    private final ArrayList<NameRef> mUploaded = new ArrayList<NameRef>();
    /**
     * The garbage collector puts a NameRef here once its texture is unreachable, and deleteDropped
     * drains it.
     */
    private final ReferenceQueue<Texture> mDropped = new ReferenceQueue<Texture>();
    /** Held while a texture's load() runs, by every manager: textures share static paints. */
    private static final Object sLoadLock = new Object();
    /**
     * Non-null while a loader thread runs. It is read and written only under the manager's
     * monitor, so at most one loader runs per manager.
     */
    private Thread mLoader;

    private static final class NameRef extends WeakReference<Texture>
    {
        /**
         * Copied at creation because the texture itself is gone by the time the reference is
         * polled.
         */
        final int mId;
        final int mGeneration;

        NameRef(Texture t, ReferenceQueue<Texture> q)
        {
            super(t, q);
            mId = t.mId;
            mGeneration = t.mGeneration;
        }
    }

    public TextureManager(GLPrivContext context)
    {
        mContext = context;
    }

    /** The GL of the frame being drawn, null between frames. */
    public void bindGL(GL11 gl)
    {
        mGL = gl;
        if (gl != null) {
            GLBuffer.setGL(gl);
        }
    }

    /**
     * Binds an uploaded texture and answers true; otherwise queues its load and answers false.
     */
    public boolean bind(Texture t)
    {
        if (t == null) {
            return false;
        }
        if (isUploaded(t)) {
            // mGL is non-null here because isUploaded checks it.
            mGL.glBindTexture(GL10.GL_TEXTURE_2D, t.mId);
            return true;
        }
        queueLoad(t, false);
        return false;
    }

    /** Binds the texture, loading and uploading it at once when it is not uploaded yet. */
    public boolean bindForce(Texture t)
    {
        if (t == null) {
            return false;
        }
        // An uploaded texture goes straight to the bind; otherwise a failed upload returns false
        // without binding.
        if (!isUploaded(t) && !uploadTexture(t)) {
            return false;
        }
        mGL.glBindTexture(GL10.GL_TEXTURE_2D, t.mId);
        return true;
    }

    /** Starts loading ahead of time; urgent loads go before the others. */
    public void prime(Texture t, boolean urgent)
    {
        if (t != null && !isUploaded(t)) {
            queueLoad(t, urgent);
        }
    }

    /** Loads (if needed) and uploads the texture now, on the GL thread. */
    public boolean uploadTexture(Texture t)
    {
        if (t == null) {
            return false;
        }
        if (isUploaded(t)) {
            return true;
        }
        // A load that failed in the current generation is not retried; the new generation from
        // resetTextures or clear lets it try again.
        if (t.mState == Texture.STATE_FAILED && t.mGeneration == mGeneration) {
            return false;
        }
        synchronized (this) {
            // Taking it off both queues keeps the loader and checkLoadedQueue from loading or
            // uploading it a second time.
            mLoadQueue.remove(t);
            mLoadedQueue.remove(t);
        }
        synchronized (sLoadLock) {
            // A texture already loaded for this generation keeps its bitmap. Any other state loads
            // now, under the lock, so it never runs while the loader is inside load().
            if (t.mState != Texture.STATE_LOADED || t.mGeneration != mGeneration) {
                loadNow(t);
            }
        }
        return upload(t);
    }

    /**
     * Uploads at most max loaded textures and answers whether more are waiting.
     */
    public boolean checkLoadedQueue(int max)
    {
        // Old names are deleted first, on the GL thread, before new ones are made.
        deleteDropped();
        for (int i = 0; i < max; i++) {
            Texture t;
            synchronized (this) {
                // The lock is held only for the poll, so the upload's GL work never blocks the
                // loader.
                t = mLoadedQueue.poll();
            }
            if (t == null) {
                break;
            }
            upload(t);
        }
        synchronized (this) {
            return !mLoadedQueue.isEmpty();
        }
    }

    /**
     * A new GL context: every name is gone, so every texture loads again on its next bind.
     */
    public void resetTextures()
    {
        synchronized (this) {
            // A new generation makes every stamped state stale. Entries still in mLoadQueue are
            // left to the loader, whose loadNow stamps them with the new generation.
            mGeneration = nextGeneration();
            for (NameRef ref : mUploaded) {
                Texture t = ref.get();
                if (t != null) {
                    t.mState = Texture.STATE_UNLOADED;
                    // The old names are not deleted, since they belonged to the lost context.
                    t.mId = 0;
                }
            }
            mUploaded.clear();
            for (Texture t : mLoadedQueue) {
                t.mState = Texture.STATE_UNLOADED;
            }
            mLoadedQueue.clear();
            // Pending drop notices refer to names in the lost context, so they are discarded.
            while (mDropped.poll() != null) {
            }
        }
    }

    /** Drops every queue and entry, without GL calls. */
    public void clear()
    {
        synchronized (this) {
            for (Texture t : mLoadQueue) {
                t.mState = Texture.STATE_UNLOADED;
            }
            for (Texture t : mLoadedQueue) {
                t.mState = Texture.STATE_UNLOADED;
            }
            mLoadQueue.clear();
            mLoadedQueue.clear();
            mUploaded.clear();
            // Uploaded textures are not touched; the new generation alone makes isUploaded false
            // for them.
            mGeneration = nextGeneration();
        }
    }

    /**
     * Static and synchronized, so no two managers ever get the same generation.
     */
    private static synchronized int nextGeneration()
    {
        return sNextGeneration++;
    }

    private boolean isUploaded(Texture t)
    {
        // A null mGL counts as not uploaded, so no GL call is made outside a frame.
        return t.mState == Texture.STATE_UPLOADED && t.mGeneration == mGeneration && mGL != null;
    }

    private synchronized void queueLoad(Texture t, boolean urgent)
    {
        // Already queued for this generation: an urgent request only moves it to the front, and a
        // normal one does nothing.
        if (t.mState == Texture.STATE_LOADING && t.mGeneration == mGeneration) {
            if (urgent && mLoadQueue.remove(t)) {
                mLoadQueue.addFirst(t);
            }
            return;
        }
        // Loaded and waiting for upload, or failed, in this generation: there is nothing to queue.
        if ((t.mState == Texture.STATE_LOADED || t.mState == Texture.STATE_FAILED)
                && t.mGeneration == mGeneration) {
            return;
        }
        t.mState = Texture.STATE_LOADING;
        t.mGeneration = mGeneration;
        if (urgent) {
            mLoadQueue.addFirst(t);
        } else {
            mLoadQueue.addLast(t);
        }
        // Checked under the monitor, and loaderLoop clears mLoader under the same monitor, so a
        // texture added after the loader found the queue empty always starts a new thread.
        if (mLoader == null) {
            mLoader = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    loaderLoop();
                }
            }, "TextureLoader");
            // A daemon thread, so a loader still working does not keep the process alive.
            mLoader.setDaemon(true);
            mLoader.start();
        }
    }

    private void loaderLoop()
    {
        while (true) {
            Texture t;
            synchronized (this) {
                t = mLoadQueue.poll();
                if (t == null) {
                    // Idle: the thread ends and the next queued load starts another.
                    mLoader = null;
                    return;
                }
            }
            synchronized (sLoadLock) {
                // Skips a texture that uploadTexture already loaded, that clear reset, or that was
                // queued twice. The check sits under sLoadLock, so uploadTexture's own load cannot
                // run between it and loadNow.
                if (t.mState != Texture.STATE_LOADING) {
                    continue;
                }
                loadNow(t);
            }
            boolean idle;
            synchronized (this) {
                // The contains check keeps a texture from waiting twice for upload.
                if (t.mState == Texture.STATE_LOADED && !mLoadedQueue.contains(t)) {
                    mLoadedQueue.add(t);
                }
                idle = mLoadQueue.isEmpty();
            }
            // A render is requested after every load so a frame soon uploads it; onLoadThreadIdle
            // is called only when the queue was found empty.
            mContext.requestRender();
            if (idle) {
                mContext.onLoadThreadIdle();
            }
        }
    }

    /** Runs the texture's load hook; called holding sLoadLock. */
    private void loadNow(Texture t)
    {
        Context ctx = mContext.uiContext();
        Bitmap bitmap = null;
        try {
            // An exception from load is logged and handled like a null bitmap.
            bitmap = t.load(ctx);
        } catch (RuntimeException e) {
            Log.w(TAG, "texture load failed", e);
        }
        if (bitmap == null) {
            // The failure is stamped with the current generation, so queueLoad and uploadTexture
            // skip it until the generation changes.
            t.mGeneration = mGeneration;
            t.mState = Texture.STATE_FAILED;
            return;
        }
        t.mLoadedBitmap = bitmap;
        // A ResourceTexture starts at 0 x 0 and takes, for example, 64 x 32 from its bitmap; a
        // StringTexture or NinePatchTexture keeps the size it was given.
        if (t.mWidth <= 0 || t.mHeight <= 0) {
            t.mWidth = bitmap.getWidth();
            t.mHeight = bitmap.getHeight();
        }
        t.mGeneration = mGeneration;
        t.mState = Texture.STATE_LOADED;
    }

    /** Uploads a loaded texture on the GL thread, then lets it recycle its bitmap. */
    private boolean upload(Texture t)
    {
        GL11 gl = mGL;
        Bitmap bitmap = t.mLoadedBitmap;
        // A texture that clear reset to unloaded after the loader queued it fails the state check
        // and is not uploaded here.
        if (gl == null || t.mState != Texture.STATE_LOADED || bitmap == null
                || bitmap.isRecycled()) {
            return false;
        }
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
        // Linear filtering without mipmaps, and clamping at the edges, so a stretched quad neither
        // repeats nor needs mip levels.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        t.mId = ids[0];
        t.mGeneration = mGeneration;
        // The state is set before the NameRef is made, because NameRef copies mId and mGeneration
        // from the texture.
        t.mState = Texture.STATE_UPLOADED;
        synchronized (this) {
            mUploaded.add(new NameRef(t, mDropped));
        }
        // The bitmap is given up once GL has its copy. mLoadedBitmap is set to null again even if
        // a subclass overrides recycleAfterLoaded.
        t.recycleAfterLoaded();
        t.mLoadedBitmap = null;
        return true;
    }

    /** Deletes the GL names of textures nobody holds any more. */
    private void deleteDropped()
    {
        GL11 gl = mGL;
        NameRef ref;
        while ((ref = (NameRef) mDropped.poll()) != null) {
            synchronized (this) {
                // A reference no longer in mUploaded was already dropped by resetTextures or
                // clear, so its name is not deleted.
                if (!mUploaded.remove(ref)) {
                    continue;
                }
            }
            // Only names of the current generation are deleted; older ones belong to a lost
            // context.
            if (gl != null && ref.mGeneration == mGeneration) {
                gl.glDeleteTextures(1, new int[] {ref.mId}, 0);
            }
        }
    }
}
