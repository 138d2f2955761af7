/*
 * Loads music media items off the UI thread through work requests, shares selected tracks with
 * other apps, and shows a dialog that creates or clears a playlist. MusicMediaItemReq chooses a
 * media set from a device and type, then stores the loaded items in a WorkContext cache keyed by
 * path and index, and reports through a listener. Cancelling sets a flag that execute checks
 * between steps. Shares go from selected positions to Paths, then to content URIs, then to a send
 * Intent. The playlist dialog keeps its context, dialog, text field and watcher in static fields
 * that the posted Runnable and its button listeners read.
 */
package com.gartalin.music;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.music.util.DialogTextWatcher;
import com.gartalin.opengl.Animation;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;

import java.util.ArrayList;

public final class MusicHelper {
	public interface IOnNowPlayItemDoneListener {
		public void onNowPlayLoadDone(MusicMediaItemReq req, MediaItem[] mediaItems);
	}
	
	public interface IOnMediaItemDoneListener {
		public void onMediaItemLoadDone(MusicMediaItemReq req, MediaSet set,int count,int cacheType,ArrayList<MediaItem> itemList);
	}

	public interface IOnMediaItemDeleteExcuteListener {
		public void onMediaItemDeleteExcute();
	}
	
	/**
	 * One loading job; mCacheType picks the branch execute takes, and a job can be dropped after
	 * it is queued because execute returns at once once cancel has run.
	 */
	public static class MusicMediaItemReq implements WorkReq, Match4Req {
		private WorkContext mWorkContext;
		private int mStart = 0;
		/**
		 * -1 means "all items"; execute replaces it with the set's item count the first time it
		 * runs.
		 */
		private int mCount = -1;
		private boolean mIsCancel = false;
		private int mTotalCounts = 0;
		private int mCacheType;
		private ArrayList<MediaItem> mList;
		private IOnMediaItemDoneListener mMediaItemDone;
		private IOnNowPlayItemDoneListener mNowPlayItemDone;
		private MediaSet mMediaSet;
		private int mType;
		private int mDev;
		private int mPlaylistIndex = -1;
		private int mAlbumIndex = -1;
		private int mSortType = -1;
		private long[] mQueue;
		
		/**
		 * Constructor for the branches that look a set up by device and type; the sort, playlist
		 * and album setters are read later by execute.
		 */
		public MusicMediaItemReq(WorkContext context, int cachetype, int devIndex, int type) {
			mWorkContext = context;
			mStart = 0;
			mCount = -1;
			mCacheType = cachetype;
			mDev = devIndex;
			mType = type;
		}
		 
		/**
		 * Constructor for the queue branch (cache type 9); mType keeps its default 0, so this
		 * request never goes through getPath.
		 */
		public MusicMediaItemReq(WorkContext context, int cachetype, int devIndex, long[] audioQueue) {
			mWorkContext = context;
			mStart = 0;
			mCount = -1;
			mCacheType = cachetype;
			mDev = devIndex;
			mQueue = audioQueue;
		}
		
		public void setPlaylistIndex(int playlistIndex) {
			mPlaylistIndex = playlistIndex;
		}
		
		public void setAlbumIndex(int albumIndex) {
			mAlbumIndex = albumIndex;
		}
		
		/**
		 * The cache type 5 branch needs both the album index and the set, since cancel and execute
		 * read its sub-set's path.
		 */
		public void setAlbumInfo(int albumIndex, MediaSet set) {
			mAlbumIndex = albumIndex;
			mMediaSet = set;	
		}
		
		public void setSortType(int sorttype) {
			mSortType = sorttype;
		}
		
		public void setCallMediaItemDone(IOnMediaItemDoneListener itemDone) {
			mMediaItemDone = itemDone;
		}
		
		public void setCallNowPlayItemDone(IOnNowPlayItemDoneListener itemDone) {
			mNowPlayItemDone = itemDone;
		}
		
		/**
		 * For cache type 5 the pending key is also removed from mAddReqHashMap under its lock, so
		 * that path can be queued again; mMediaSet must already be set or this throws.
		 */
		public void cancel() {
			mIsCancel = true;
			if (mCacheType == 5) {
				String path = mMediaSet.getSubMediaSet(mAlbumIndex).getPath().toString();
				synchronized (mWorkContext.mAddReqHashMap) {
					mWorkContext.mAddReqHashMap.remove(path);
				}
			}
		}
		
		public void execute() {
			if(mIsCancel) {
				return;
			}
			
			if (mCacheType == 5) {
				MediaItem item = null;
				// Only the first item of the album's sub-set is fetched and cached as its cover;
				// an empty album caches null.
				ArrayList<MediaItem> cover_items = mMediaSet.getSubMediaSet(mAlbumIndex).getMediaItem(0, 1);
				if (cover_items != null && cover_items.size()> 0) {
					item = cover_items.get(0);
				}
				
				String path = mMediaSet.getSubMediaSet(mAlbumIndex).getPath().toString();
				mWorkContext.mMediaItemAlbumListCache.put(path, item);
				synchronized (mWorkContext.mAddReqHashMap) {
					mWorkContext.mAddReqHashMap.remove(path);
				}
				
			} else if (mCacheType == 9) {
				MediaItem mediaItems[] = null;
				if (mDev != -1 && mQueue != null && mQueue.length > 0) {
					mediaItems = mWorkContext.mDataManager.getAudioPlayingList(mDev, mQueue);
				}
								
				// mediaItems stays null when the device is -1 or the queue is null or empty; the
				// listener must be set, or this throws.
				mNowPlayItemDone.onNowPlayLoadDone(this, mediaItems);
				
			} else {	
				String str_path = null;
				if (mType == 4) {
					// For type 4 the path comes from the device and sort type; any other type goes
					// through getPath, which can return null, and then nothing is loaded or
					// reported.
					str_path = mWorkContext.mDataManager.getAudioPath(mDev, mSortType);
				} else {
					str_path = MusicHelper.getPath(mDev, mWorkContext, mType);
				}
				
				if ((str_path != null) && !mIsCancel) {		
						mMediaSet = mWorkContext.mDataManager.getMediaSet(str_path);
						// The setting is scaled by 1024 and truncated, e.g. 1.5 becomes 1536.
						mMediaSet.setFilterSize((int)(Music3DSetting.mMusicFilterSize * 1024.0f));
						if (mCacheType == 2 
								|| mCacheType == 7) {
							if (mPlaylistIndex == -1) {
								Log.e("MusicMediaItemReq" ,"Please set the playlist index first");
								return;
							}
							//given a playlist index return a MediaSet
							if (mCacheType == 2) {
								// Cache type 2 treats the playlist index as one-based and cache
								// type 7 as zero-based, so index 3 picks sub-set 2 and 3
								// respectively.
								mMediaSet = mMediaSet.getSubMediaSet(mPlaylistIndex - 1);
							} else {
								mMediaSet = mMediaSet.getSubMediaSet(mPlaylistIndex);
							}
							// A missing sub-set is still reported, with a null set and a count of
							// 0, so the caller is not left waiting.
							if (mMediaSet == null) {
								mMediaItemDone.onMediaItemLoadDone(this,mMediaSet,0,mCacheType,mList);
								return;
							}
						} else if (mCacheType == 6) {
							//given a album index return a MediaSet
							mMediaSet = mMediaSet.getSubMediaSet(mAlbumIndex);
							if (mMediaSet == null) {
								mMediaItemDone.onMediaItemLoadDone(this,mMediaSet,0,mCacheType,mList);
								return;
							}
						}
						
						// The count is read only while it is negative, so a second execute reuses
						// the first count.
						if (mCount < 0) {
							mCount  = mMediaSet.getMediaItemCount();
						}
						// Each full page of 10 is appended and the growing list is reported; the
						// last call fetches the rest. With mCount 25: pages 0-9 and 10-19 are
						// reported, i ends at 30, and getMediaItem(20, 5) adds items 20-24. With
						// mCount 10 the loop does not run and getMediaItem(0, 10) loads them all.
						if (mCacheType == 2) {
							// load page by page, reporting progress after each page
							mList = new ArrayList<MediaItem>();
							int pageNum = 10;
							int i = pageNum;
							while (i < mCount) {
								if (mIsCancel) {
									return;
								}
								ArrayList<MediaItem> items = mMediaSet.getMediaItem(i - pageNum, pageNum);
								for (int j = 0; j < items.size(); j++) {
									mList.add(items.get(j));
								}
								if (mMediaItemDone != null) {
									if (mIsCancel) {
										return;
									}
									mMediaItemDone.onMediaItemLoadDone(this,mMediaSet,mCount,mCacheType,mList);
								}
								i += pageNum;
							}
							ArrayList<MediaItem> items = mMediaSet.getMediaItem(i - pageNum, mCount + pageNum - i);
							for (int j = 0; j < items.size(); j++) {
								mList.add(items.get(j));
							}
						} else if (mCacheType != 3 
								&& mCacheType != 4 
								&& mCacheType != 8){
							mList = mMediaSet.getMediaItem(mStart, mCount);
						} 

						// Cache keys join the set path with the index as text, so path "a" with
						// index 12 gives "a12"; cache type 1 keys by the set's own path.
						if (mCacheType == 1) {
							mWorkContext.mMediaItemAllSongsCache.put(mMediaSet.getPath().toString(), mList);
						} else if (mCacheType == 2) {
							mWorkContext.mMediaItemPlaylistSongsCache.put(str_path + mPlaylistIndex, mList);
						} else if (mCacheType == 6) {
							mWorkContext.mMediaItemAlbumSongsCache.put(str_path + mAlbumIndex, mList);
						} else if (mCacheType == 7) {
							mWorkContext.mMediaItemArtistsSongsCache.put(str_path + mPlaylistIndex, mList);
						} 
						
						if (mMediaItemDone != null && !mIsCancel) {
							mMediaItemDone.onMediaItemLoadDone(this,mMediaSet,mCount,mCacheType,mList);
						}			
				}
			}
		}

		/**
		 * Two requests match when they name the same device and album index; the cache type and
		 * set are ignored. A request of another class fails the cast and gives false, and a null
		 * request casts to null and also gives false.
		 */
		public boolean matchs(WorkReq req) {
			MusicMediaItemReq mreq = null;
			try {
				mreq = (MusicMediaItemReq)req;
			} catch (Exception e) {
				mreq = null;
			}
			
			if (mreq ==  null) {
				return false;
			}
			
			if (mDev == mreq.mDev && mAlbumIndex == mreq.mAlbumIndex) {
				return true;
			}
			return false;
		}
		

	}
	
	/**
	 * Defers a delete action to the work queue; execute calls the listener only if cancel has not
	 * run and a listener is set.
	 */
	public static class MusicMediaItemDeleteReq implements WorkReq{
		private boolean mIsCancel = false;
		private IOnMediaItemDeleteExcuteListener mMediaItemDeleteExecute;
		public void setCallMediaItemExcute(IOnMediaItemDeleteExcuteListener mediaItemExcute) {
			mMediaItemDeleteExecute = mediaItemExcute;
		}
		
		public void cancel() {
			mIsCancel = true;
		}
		
		public void execute() {
			if (mMediaItemDeleteExecute != null && !mIsCancel) {
				mMediaItemDeleteExecute.onMediaItemDeleteExcute();
			}
		}
	}
	
	/**
	 * Each selected value is a position in allItemList; an out-of-range position throws, and items
	 * with a null path are skipped.
	 */
	public static void sendSelectFiles(WorkContext workContext, ArrayList<Integer> selectList, ArrayList<MediaItem> allItemList) {
		ArrayList<Path> paths = new ArrayList<Path>();
		int selectSize = selectList.size();
		for (int i = 0; i < selectSize; i++) {
			int pos = selectList.get(i).intValue();
			Path path = allItemList.get(pos).getPath();
			if (path != null) {
				paths.add(path);
			}
		}
		sendFilesThruPath(workContext, paths);
	}
	
	public static void sendFilesThruPath(WorkContext workContext, ArrayList<Path> paths) {
		if (paths.size() == 0) {
			return;
		}
		// Paths whose supported-operation flags lack bit 4 are dropped without notice, so the URI
		// list can be shorter than paths, or empty.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		DataManager manager = workContext.mDataManager;
		for (Path path : paths) {
			int support = manager.getSupportedOperations(path);
			// only items that support sharing
			if ((support & 4) != 0) {
				uris.add(manager.getContentUri(path));
			}
		}
		sendFilesThruUri(workContext, uris);
	}
	
	public static void sendFilesThruUri(WorkContext workContext, ArrayList<Uri> uris) {
		int size = uris.size();
		if (size <= 0) {
			return;
		}
		Intent intent = new Intent();
		// One URI uses ACTION_SEND with a single stream extra; two or more use
		// ACTION_SEND_MULTIPLE with the list.
		if (size > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent.setAction(Intent.ACTION_SEND).setType("*/*");
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		intent.setType("*/*");
		// Any exception from startActivity, such as no activity handling the intent, is ignored,
		// so nothing tells the user.
		try {
			workContext.mActivity.startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Maps a type of 8, 16 or 32 and a device of 0, 1 or 2 to a top-level set path; any other pair
	 * returns null.
	 */
	public static String getPath(int device, WorkContext context, int type) {
		String path = null;
		switch (type) {
		case 8:
			if (device == 0) {
				path = context.mDataManager.getTopSetPath(72);	
			} else if (device == 1) {
				path = context.mDataManager.getTopSetPath(136);
			} else if (device == 2){
				path = context.mDataManager.getTopSetPath(264);
			}
			break;
		case 16:
			if (device == 0) {
				path = context.mDataManager.getTopSetPath(80);	
			} else if (device == 1) {
				path = context.mDataManager.getTopSetPath(144);
			} else if (device == 2) {
				path = context.mDataManager.getTopSetPath(272);
			}
			break;
		case 32:
			if (device == 0) {
				path = context.mDataManager.getTopSetPath(96);	
			} else if (device == 1) {
				path = context.mDataManager.getTopSetPath(160);
			} else if (device == 2) {
				path = context.mDataManager.getTopSetPath(288);
			}
			break;
		}
		return path;
	}
	
	/**
	 * Applies the press animation at the current wall-clock time and returns true while it is
	 * valid, so the caller knows to draw another frame.
	 */
	public static boolean translateItemAnim(GridDrawArgs args, Animation pressAnimation) {
		GLCanvas canvas = args.canvas;
		boolean draw_again = false;		
		if (pressAnimation != null && pressAnimation.isValid()) {
			draw_again = true;
			pressAnimation.updateApply(canvas, System.currentTimeMillis());
		} 
		return draw_again;
	}
		
	
	public interface IOnDialogPositiveBtnDone {
		public void onDialogPositiveBtnDone();
	}
	
	private static WorkContext mWorkContext = null;
	/**
	 * The context is stored statically before posting, because the Runnable and its listeners read
	 * mWorkContext when they run; a later call overwrites it. The dialog is built on the activity
	 * handler's thread.
	 */
	public static void showCreatePlaylistDialog(WorkContext workContext, final IOnDialogPositiveBtnDone dialogPositiveBtnDone) {
		mWorkContext = workContext;
		workContext.mActivity.mHandler.post(new Runnable(){
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mWorkContext.mActivity);
				// Runs a provider query while the dialog is built, and can return null, which
				// leaves the field empty.
				String name = makePlaylistName();
				builder.setTitle(R.string.create_playlist_create_text_prompt);
				mEditText = new EditText(mWorkContext.mActivity);
				mEditText.setEnabled(true);
				mEditText.setFocusable(true);
				mEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				mEditText.setText(name);
				builder.setView(mEditText);
				builder.setPositiveButton(R.string.create_playlist_create_text, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {  
						/* Create a new playlist with the name typed */
						String typedname = mEditText.getText().toString();
						if (typedname != null && typedname.length() > 0) {
							ContentResolver resolver = mWorkContext.mActivity.getContentResolver();
							// An existing name (id 0 or more) has its playlist cleared on the
							// current device instead of a second playlist of that name being
							// inserted.
							int id = mDialogTextWatcher.idForplaylist(typedname);
							if (id >= 0) {
								ContentUris.withAppendedId(MediaStore.Audio.Playlists.getContentUri(
										MusicUtils.getDeviceString(mWorkContext.mMusicActionBar.mCurrentDevIndex))
										, id);
								MusicUtils.clearPlaylist(mWorkContext.mActivity, id, mWorkContext.mMusicActionBar.mCurrentDevIndex);
							} else {
								ContentValues values = new ContentValues(1);
								values.put(MediaStore.Audio.Playlists.NAME, typedname);
								resolver.insert(MediaStore.Audio.Playlists.getContentUri(
										MusicUtils.getDeviceString(mWorkContext.mMusicActionBar.mCurrentDevIndex))
										, values);
							}
						}
						// The toast, the dismiss and the callback follow whichever branch ran, and
						// also an empty name.
						Toast.makeText(mWorkContext.mActivity, R.string.playlist_created_message, Toast.LENGTH_SHORT).show();
						mDialog.dismiss();
						if (dialogPositiveBtnDone != null){
							dialogPositiveBtnDone.onDialogPositiveBtnDone();
						}
					}  
				});  
	
				builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {  
						/* User clicked cancel. Do nothing */
						mDialog.dismiss();
					}  
				});  
				mDialog = builder.create();
				// The watcher gets the text field, the dialog and the context, and is created
				// after create() so that it has the dialog to work with.
				mDialogTextWatcher = new DialogTextWatcher(mEditText, mDialog, true, mWorkContext);
				mEditText.addTextChangedListener(mDialogTextWatcher);
				mDialog.show();
				mEditText.requestFocus();
			}
		}); // end of Runnable
	} 
	
    /**
     * Fills the template with 1, 2, ... until the result matches no existing playlist name,
     * ignoring case. Given "Mix 1" and "Mix 2" with a "Mix %d" template, the first pass moves from
     * 1 to 2 to 3, and a second pass finds no match and returns "Mix 3". Returns null when the
     * query gives no cursor.
     */
    private static String makePlaylistName() {
        String template = mWorkContext.mActivity.getString(R.string.new_playlist_name_template);
        int num = 1;
        String[] cols = new String[] {
                MediaStore.Audio.Playlists.NAME
        };
        ContentResolver resolver = mWorkContext.mActivity.getContentResolver();
        String whereclause = MediaStore.Audio.Playlists.NAME + " != ''";
        Cursor c = resolver.query(MediaStore.Audio.Playlists.getContentUri(
        		MusicUtils.getDeviceString(mWorkContext.mMusicActionBar.mCurrentDevIndex)), cols, whereclause, null, MediaStore.Audio.Playlists.NAME);

        if (c == null) {
            /* Nothing to query. There is nothing in the db. */
        } else {
            String suggestedname;
            suggestedname = String.format(template, num++);

            /* Need to loop until we've made 1 full pass through without finding a match.
             * Looping more than once shouldn't happen very often, but will happen with
             * some locales.
             */
            boolean done = false;
            // Each match moves to a new number and forces another full pass, since names already
            // checked might equal the new suggestion.
            while (!done) {
                done = true;
                c.moveToFirst();
                while (! c.isAfterLast()) {
                    String playlistname = c.getString(0);
                    if (playlistname.compareToIgnoreCase(suggestedname) == 0) {
                        suggestedname =  String.format(template, num++);
                        done = false;
                    }
                    c.moveToNext();
                }
            }
            c.close();
            return suggestedname;
        }
        return null;
    }
    
    
    /**
     * These are shared by the posted Runnable and its button listeners; each call to
     * showCreatePlaylistDialog replaces them.
     */
    private static AlertDialog  mDialog;
	private static EditText mEditText;
	private static DialogTextWatcher  mDialogTextWatcher;
}
