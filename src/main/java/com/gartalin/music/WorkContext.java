/*
 * Holds the state shared across the music scenes: worker threads, the progress dialog, the
 * now-playing data, many keyed caches of media-item lists and textures, seven vertex drawers and
 * the per-scene grid media sets. Every field is public and read or replaced directly by callers.
 * cleanCache(type) is the single method, and it resets groups of these fields by scene type. The
 * grid media-set fields come in pairs with a matching Dev value, and both are reset together.
 */
package com.gartalin.music;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.music.dialog.WmtProgressDialog;
import com.gartalin.music.texture.AlbumCoverTexture;
import com.gartalin.music.texture.AllSongTexture;
import com.gartalin.music.texture.AllSongTimeTexture;
import com.gartalin.music.texture.MicroIconTexture;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.StringTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.LruCache;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;
import java.util.HashMap;

public final class WorkContext
{
    /**
     * Static, so every WorkContext shares one flag. cleanCache sets it back to true whenever type
     * 0 is not the one kept.
     */
    public static boolean mPlayEnterAnim = true;
    
	public GLView mBackgroundView = null;
	
	/**
	 * Two separate WorkThread instances, one general and one kept in its own field for delete
	 * work, so the two kinds of job are queued apart.
	 */
	public WorkThread mWorkThread;
	public WorkThread mDeleteWorkTread;
	public WmtProgressDialog mProgressDialog;
    
    // Clears the caches of every scene type except the given one
	public void cleanCache(int type)
	{
	    // Each check runs on its own, so a type matching none of 0 to 3 clears all four groups.
	    // For example, cleanCache(2) clears groups 0, 1 and 3 and keeps the album caches.
	    if (type != 0)
	    {
	        mMediaItemAllSongsCache.clear();
	        mAllSongsTimeTextureCache.clear();
	        mPlayEnterAnim = true;
	    }
	    if (type != 1)
        {
            mPlaylistGridMediaSetCache = null;
            mPlaylistGridMediaSetCacheDev = -1;
            mMediaItemPlaylistSongsCache.clear();
        }
        if (type != 2)
        {
            mAlbumGridMediaSetCache = null;
            mAlbumGridMediaSetCacheDev = -1;
            mMediaItemAlbumSongsCache.clear();
            mMediaItemAlbumListCache.clear();
            mAddReqHashMap.clear();
        }
        if (type != 3)
        {
            mArtistGridMediaSetCache = null;
            mArtistGridMediaSetCacheDev = -1;
            mMediaItemArtistsSongsCache.clear();
            mArtistSeledTextureCache.clear();
        }
	}
    /**
     * The now-playing list, the queue of ids and a Dev value, set and read by scene code. Nothing
     * in this class keeps them consistent with each other.
     */
    public ArrayList<MediaItem> mNowPlayList;
    public long[] mNowPlayQueue;
    public int mNowPlayDev;
    public Toast mToast;
    
    public  ResourceTexture mPlayingIndicator = new ResourceTexture(R.drawable.indicator_playing, false);
    
    /**
     * Bitmaps keyed by string. cleanCache never touches this cache, so its contents survive scene
     * switches.
     */
    public  LruCache<String, Bitmap>   mThumbCache               = new LruCache<String, Bitmap>(128);
    
    /**
     * Four lists of MediaItem, one per scene kind: all songs, playlists, albums and artists.
     * cleanCache clears each one with its scene group.
     */
    public  LruCache<String, ArrayList<MediaItem> >  mMediaItemAllSongsCache        = new LruCache<String, ArrayList<MediaItem>>(1);
    public  LruCache<String, ArrayList<MediaItem> >  mMediaItemPlaylistSongsCache   = new LruCache<String, ArrayList<MediaItem>>(3);
    public  LruCache<String, ArrayList<MediaItem> >  mMediaItemAlbumSongsCache      = new LruCache<String, ArrayList<MediaItem>>(1);
    public  LruCache<String, ArrayList<MediaItem> >  mMediaItemArtistsSongsCache    = new LruCache<String, ArrayList<MediaItem>>(3);

    public  LruCache<String, MediaItem> mMediaItemAlbumListCache       = new LruCache<String, MediaItem>(80);    
    
    /**
     * Texture caches keyed by string. cleanCache clears only mAllSongsTimeTextureCache and
     * mArtistSeledTextureCache. The others keep their entries until evicted or cleared elsewhere.
     */
    public  LruCache<String, AllSongTexture>     mAllSongsTextureCache     = new LruCache<String, AllSongTexture>(128);
    public  LruCache<String, AllSongTimeTexture> mAllSongsTimeTextureCache = new LruCache<String, AllSongTimeTexture>(128);
    public  LruCache<String, MicroIconTexture>   mMicroIconTexCache        = new LruCache<String, MicroIconTexture>(128);
    public  LruCache<String, Texture>            mPlaylistTextureCache     = new LruCache<String, Texture>(32);
    public  LruCache<String, Texture>            mPlaylistSongTextureCache = new LruCache<String, Texture>(128);
    public  LruCache<String, Texture>            mArtistsTextureCache      = new LruCache<String, Texture>(128);
    public  LruCache<String, Texture>            mArtistSongTextureCache   = new LruCache<String, Texture>(32);
    public  LruCache<String, Texture>            mAlbumListTextureCache    = new LruCache<String, Texture>(80);
    public  LruCache<String, Texture>            mAlbumListStringTextureCache = new LruCache<String, Texture>(64);
    public  LruCache<String, Texture>            mAlbumSongTextureCache    = new LruCache<String, Texture>(32);
    public  LruCache<Integer, Texture>           mPlayingTextureCache    = new LruCache<Integer, Texture>(16);
    public  LruCache<String, Texture>            mArtistSeledTextureCache  = new LruCache<String, Texture>(16);
    public  LruCache<String, Texture>            mAlbumCoverCache          = new LruCache<String, Texture>(5);
    /**
     * A single shared default cover texture, built once with (-1, -1, false), rather than a cached
     * entry.
     */
    public  Texture               mAlbumCoverDefault                      = new AlbumCoverTexture(-1, -1, false);

    /**
     * Keyed by Integer, unlike most caches here, which use strings. mLrcBuffer starts null and
     * must be assigned before use.
     */
    public  LruCache<Integer, StringTexture>     mLrcCache            = new LruCache<Integer, StringTexture>(200);   
    public  LrcBuffer                           mLrcBuffer                        = null;    
        
    public  MediaSyncManager                      mMediaSyncManager;
    public  MusicActionBar                      mMusicActionBar;   
    public  DataManager                      mDataManager;
    public  Handler							mHandler;    
    public  SceneManager                   mSceneManager;
    public  GLContext                       mGlContext;    
    public  MusicMainActivity                       mActivity;    
    public  float                          mHorScale;    

    /* drawers */
    public  VertexDrawer mDrawer031  = new VertexDrawer(-2.0F, null);   
    /**
     * mDrawer031 through mDrawer037 are all constructed with the same arguments, (-2.0F, null).
     */
    public  VertexDrawer mDrawer032  = new VertexDrawer(-2.0F, null);
    public  VertexDrawer mDrawer033  = new VertexDrawer(-2.0F, null);  
    public  VertexDrawer mDrawer034  = new VertexDrawer(-2.0F, null);   
    public  VertexDrawer mDrawer035  = new VertexDrawer(-2.0F, null);
    public  VertexDrawer mDrawer036  = new VertexDrawer(-2.0F, null); 
    public  VertexDrawer mDrawer037  = new VertexDrawer(-2.0F, null);
    
    public  MicroIconTexture defaultIconTex = new MicroIconTexture(null, 53);
    /**
     * Integer-to-Float map with no bound. Nothing here clears it, so entries persist for the life
     * of the context.
     */
    public  HashMap<Integer, Float> mSavePosMap = new HashMap<Integer, Float>();
    
    /**
     * Each cached grid MediaSet is paired with a Dev int. cleanCache resets both together, to null
     * and -1.
     */
    public MediaSet mPlaylistGridMediaSetCache;
    public int mPlaylistGridMediaSetCacheDev;
    public MediaSet mAlbumGridMediaSetCache;
    public int mAlbumGridMediaSetCacheDev;
    public MediaSet mArtistGridMediaSetCache;
    public int mArtistGridMediaSetCacheDev;
    /**
     * Cleared together with the album group in cleanCache.
     */
    public HashMap<String, Boolean> mAddReqHashMap = new HashMap<String, Boolean>();
}
