/*
 * Drives the now-playing screen of an OpenGL music player. onCreate builds the GL views (play
 * controls, progress bar, time displays, lyric view and title tile) and installs a message handler
 * on the activity's shared handler, and menu actions, lyric fetches and timers route their work
 * through that handler. onResume registers a broadcast receiver for playback-service actions and a
 * headset callback, and onDestroy removes them along with the handler. onPause plays the hide
 * animation and can detach the controls. UpdateUI resets views and reloads lyrics when a track
 * starts, and writeLrc saves fetched lyric text next to the audio file.
 */
package com.gartalin.music;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.music.musicvis.AudioVisualizerView;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.music.util.HeadsetCtrlDetector;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A fling scene that reports tab index 4 and also listens for headset changes so it can refresh
 * the volume view.
 */
public class MusicPlayingScene extends FlingScene implements
        HeadsetCtrlDetector.HeadsetChangeCallback {
    /**
     * Bytes written at the start of every lyric file by writeLrc, before the lyric text.
     */
    public static final byte[] UTF_8_HEAD = {
            (byte) 0xEF, (byte) 0xBB, (byte) 0xBF
    };
    /**
     * Created in onCreate with sHandler; case 4 of the installed handler reads its
     * GetWebLrc.LyricData results, and the selection dialog hands the chosen index back through
     * SetDownLoadId.
     */
    private GetWebLrc mGetWebLrc;
    public GLLrcView mGlLrcView = null;
    public GLVolumeView mGlVolumeView = null;
    public GLTimeView mGLCurTimeView = null;
    public GLTimeView mGLTotalTimeView = null;
    public GLTileView mTileView = null;

    public GLArtWorkView mArtWorkView;
    public AudioVisualizerView mVisualizer;
    public GLPlayControlView mMusicPlayView;
    public HorizontalProgressBar mProgressBar;
    public GLContext mGlContext;
    private WorkContext mWorkContext;

    /**
     * The activity's shared handler. onCreate installs this scene's message handler on it and
     * onDestroy uninstalls it, and every menu action and refresh timer in this scene is sent
     * through it.
     */
    public MusicMainActivity.MyHandler sHandler = null;
    /**
     * Index picked in the lyric selection dialog. It is reset to 0 whenever a new list is shown,
     * so confirming without a pick downloads the first entry.
     */
    public int whichButtonindex = 0;
    /**
     * The dialog most recently built by the handler. Each new dialog replaces the reference, and
     * case 40 dismisses the previous one first.
     */
    public AlertDialog alertDialog;
    private Toast mToast;
    /**
     * Candidate lyric entries carried by the last message 1 or 2 and shown in the selection
     * dialog.
     */
    public CharSequence[] lrcListItem;
    // 2: visualizer shown, 1: artwork shown
    public int mAudioMode = 2;
    /**
     * While true, message 9876 reposts itself every 500 ms. Clearing it ends the progress refresh
     * after the next tick.
     */
    public boolean mUpdateUI = true;

    /**
     * Loaded from the music_preference file in onCreateOptionsMenu and toggled by the auto_update
     * item. Message 6 starts a web fetch only when it is set.
     */
    public boolean mIsAutoDownload = false;

    /**
     * Stays true until a lyric load scheduled in onCreate has run, about 500 or 1000 ms later.
     * While it is true, UpdateUI skips its own lyric reload and a metachanged broadcast does not
     * stop the lyric view.
     */
    public boolean mFirstLoadLrc = true;

    /**
     * Keeps message 6 from starting overlapping web fetches. It is cleared when a fetch starts and
     * set again by messages 4, 7 and 10, or when starting the fetch throws a RemoteException.
     */
    private boolean mCanGetWebLrc = true;

    /**
     * GL root view that receives the play controls in onCreate and from which onPause removes them
     * when the scene is deleted.
     */
    private GLView mRootView;

    /**
     * Installs the handler before building the views, so the GetWebLrc and GLLrcView created below
     * are given a handler that already dispatches this scene's messages.
     */
    protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
        mRootView = glContext.glRootView();
        mGlContext = glContext;
        mToast = ((MusicMainActivity) mActivity).getWorkContext().mToast;
        sHandler = (MusicMainActivity.MyHandler) ((MusicMainActivity) mActivity).getWorkContext().mHandler;
        sHandler.installHandler(new MusicMainActivity.IMsgHandler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive before the lyric view exists are dropped.
                if (mGlLrcView == null)
                    return;
                switch (msg.what) {
                    // Without auto-download, message 6 only puts the lyric view into state 22.
                    // With auto-download it starts a web fetch, unless one is already running.
                    case 6:
                        if (!mIsAutoDownload) {
                            mGlLrcView.setState(22);
                        } else {
                            if(mCanGetWebLrc){
                                try {
                                    // The guard is cleared before the remote calls, so another
                                    // message 6 arriving meanwhile does not start a second fetch.
                                    mCanGetWebLrc = false;
                                    String title = "";
                                    String path = null;
                                    if (MusicUtils.sService != null) {
                                        title = MusicUtils.sService.getTitle();
                                        path = MusicUtils.sService.getFilePath();
                                    }
                                    if (title == null) {
                                        // When the service gives no title, it is cut from the file
                                        // name between the last '/' and the last '.'. For
                                        // "/sdcard/a/song.mp3", namestart is 9 and nameend is 14,
                                        // so the title is "song". With no '/', the start clamps to
                                        // 0 and the first character is dropped. With no '.' in the
                                        // file name, the title runs to the end of the path.
                                        int namestart = path.lastIndexOf('/');
                                        int nameend = path.lastIndexOf('.');
                                        if (namestart < 0 || namestart >= path.length())
                                            namestart = 0;
                                        if (nameend <= namestart || nameend >= path.length())
                                            nameend = path.length();
                                        title = path.substring(namestart + 1, nameend);
                                    }
                                    // This automatic request passes true, false, false. The manual
                                    // request in message 8 passes false, false and the lyric-shown
                                    // state.
                                    mGetWebLrc.SetGetWebLrc(MusicUtils.sService.getArtistName(), title,
                                            path, true, false, false);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    // The fetch never started, so the next message 6 is allowed to
                                    // try again.
                                    mCanGetWebLrc = true;
                                }
                            }
                        }
                        break;
                    case 2981:
                        mGlLrcView.onLrcBufferReadDone();
                        break;
                    // Message 50 redraws the lyric view and reposts itself 40 ms later, which is
                    // about 25 redraws a second; this class never removes it.
                    case 50:
                        mGlLrcView.invalidate();
                        sHandler.sendEmptyMessageDelayed(50, 40);
                        break;
                    case 4:
                        // The text is saved as path plus .lrc, the view is set to state 100,
                        // loadLrc is called and the fetch guard is released.
                        GetWebLrc.LyricData lyricData = (GetWebLrc.LyricData) msg.obj;
                        writeLrc(lyricData.lyric, lyricData.path);
                        mGlLrcView.setState(100);
                        mGlLrcView.loadLrc();
                        mCanGetWebLrc = true;
                        break;
                    // Message 7 sets the lyric view to state 50 and releases the fetch guard,
                    // without writing anything.
                    case 7:
                        mGlLrcView.setState(50);
                        mCanGetWebLrc = true;
                        break;
                    // Messages 1 and 2 both carry a CharSequence array and open the same
                    // single-choice dialog. Confirm passes the picked index to SetDownLoadId, and
                    // cancel does nothing.
                    case 1:
                    case 2:
                        lrcListItem = (CharSequence[]) msg.obj;
                        whichButtonindex = 0;
                        alertDialog = new AlertDialog.Builder(mWorkContext.mActivity)
                                .setTitle(R.string.select_lrc)
                                .setSingleChoiceItems(lrcListItem, 0,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Only records the pick; nothing is downloaded until
                                                // the confirm button is pressed.
                                                whichButtonindex = whichButton;
                                            }
                                        })
                                .setPositiveButton(R.string.confirm_button_text,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                mGetWebLrc.SetDownLoadId(whichButtonindex,true);
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        alertDialog.show();
                        break;
                    // Message 10 shows the lyric error toast, puts the lyric view into state 2 and
                    // releases the fetch guard.
                    case 10:
                        mToast.setText(R.string.lrcerr);
                        mToast.show();
                        mGlLrcView.setState(2);
                        mCanGetWebLrc = true;
                        break;
                    // Messages 21 to 25 each show only a repeat or shuffle notice toast.
                    case 22:
                        mToast.setText(R.string.repeat_all_notif);
                        mToast.show();
                        break;
                    case 21:
                        mToast.setText(R.string.repeat_current_notif);
                        mToast.show();
                        break;
                    case 23:
                        mToast.setText(R.string.repeat_off_notif);
                        mToast.show();
                        break;
                    case 24:
                        mToast.setText(R.string.shuffle_on_notif);
                        mToast.show();
                        break;
                    case 25:
                        mToast.setText(R.string.shuffle_off_notif);
                        mToast.show();
                        break;
                    case 30:
                    case 31:
                        // getOffset() is divided by 1000, so an offset of 1500 is formatted as
                        // 1.5.
                        mToast.setText(String.format(mActivity.getString(R.string.lrcoffect), mGlLrcView
                                .getOffset() / 1000.0f));
                        mToast.show();
                        break;
                    // Message 9876 is the progress tick. It reads position and duration, updates
                    // the progress bar and current-time view when they exist, and reposts itself
                    // 500 ms later while mUpdateUI is true.
                    case 9876:
                        long position = MusicUtils.getPosition();
                        long duration = MusicUtils.getDuration();
                        if(mProgressBar != null) {
                            mProgressBar.changeProgress(position, duration);
                            mProgressBar.invalidate();
                        }
                        if (mGLCurTimeView != null)
                            mGLCurTimeView.setCurrentTime((int) position);
                        if (mUpdateUI) {
                            sHandler.sendEmptyMessageDelayed(9876, 500);
                        }
                        break;
                    case 40:
                        if(null != alertDialog){
                            alertDialog.dismiss();
                        }
                        // The service's current delay choice preselects an item. If the service is
                        // unbound or the call fails, the first item (index 0) is preselected.
                        int choice = 0;
                        if(MusicUtils.sService != null){
                            try {
                                choice = MusicUtils.sService.getMusicPauseDelay();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        alertDialog = new AlertDialog.Builder(mWorkContext.mActivity)
                                .setTitle(R.string.app_name)
                                .setSingleChoiceItems(R.array.regular_stop, choice,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (MusicUtils.sService != null) {
                                                    try {
                                                        // The picked item index is passed unchanged to the
                                                        // service as the delay choice.
                                                        MusicUtils.sService.pauseMusicWithDelay(which);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // The dialog has no confirm button and closes on the
                                                // first pick.
                                                alertDialog.dismiss();
                                            }
                                        }).create();
                        alertDialog.show();
                        break;
                    // Message 41 opens an editor for the current track's artist and title.
                    case 41:
                        try {
                            // These checks leave the switch without showing the editor when there
                            // is no current track, the device check fails or an exception is
                            // thrown (the service is not bound or has died).
                            if(MusicUtils.sService.getAudioId() == -1)
                                break;
                            if (!MusicUtils.getDeviceState(MusicUtils.sService.getDeviceId()))
                                break;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            break;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        LayoutInflater factory = LayoutInflater.from(mActivity);
                        final View textEntryView = factory.inflate(
                                R.layout.alert_dialog_text_entry, null);
                        final EditText Edit_artist = textEntryView
                                .findViewById(R.id.Edit_artist);
                        final EditText Edit_title = textEntryView
                                .findViewById(R.id.Edit_title);
                        // Both fields are prefilled from the service. If that call fails, the
                        // dialog still opens with empty fields.
                        if(textEntryView != null){
                            try {
                                Edit_artist.setText(MusicUtils.sService.getArtistName());
                                Edit_title.setText(MusicUtils.sService.getTitle());
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // The id is read again and captured as editId, so confirm edits the track
                        // that was current when the dialog opened, even if playback has moved on
                        // since.
                        long id = -1;
                        try {
                            id = MusicUtils.sService.getAudioId();
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                        final long editId = id;
                        alertDialog = new AlertDialog.Builder(mWorkContext.mActivity)
                                .setTitle(R.string.app_name)
                                .setView(textEntryView)
                                .setPositiveButton(R.string.confirm_button_text,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                try {
                                                    // Writes the new tags, makes the service refresh its
                                                    // cursor, and redraws the title tile so the edit
                                                    // shows at once.
                                                    MusicUtils.modifyID3(mActivity, editId,
                                                            MusicUtils.sService.getDeviceId(),
                                                            Edit_title.getText().toString(), Edit_artist
                                                            .getText().toString());
                                                    MusicUtils.sService.invalidateCursor();
                                                    mTileView.UpdateTitle();
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        alertDialog.show();
                        break;
                    // Message 8 is the manual request from the download_lrc menu item. Unlike
                    // message 6, it ignores both mCanGetWebLrc and the auto-download setting.
                    case 8:
                        String title = "";
                        String path = null;
                        try {
                            if (MusicUtils.sService != null) {
                                title = MusicUtils.sService.getTitle();
                                path = MusicUtils.sService.getFilePath();
                            }
                            if (title == null) {
                                int namestart = path.lastIndexOf('/');
                                int nameend = path.lastIndexOf('.');
                                if (namestart < 0 || namestart >= path.length())
                                    namestart = 0;
                                if (nameend <= namestart || nameend >= path.length())
                                    nameend = path.length();
                                title = path.substring(namestart + 1, nameend);
                            }
                            // Whether the lyric view shows lyrics is passed along with this
                            // manual request. Unlike message 6, the second flag here is false.
                            boolean lyricShown = (mGlLrcView.getState() == 1);
                            if (MusicUtils.sService != null)
                                mGetWebLrc.SetGetWebLrc(MusicUtils.sService.getArtistName(), title,
                                        path, false, false, lyricShown);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        mProgressBar = new HorizontalProgressBar(glContext,mActivity);
        mProgressBar.setFocusable(false);
        // mWorkContext is assigned only here, after the handler is installed. The handler's dialog
        // cases read mWorkContext.mActivity.
        mWorkContext = ((MusicMainActivity) mActivity).getWorkContext();
        mMusicPlayView = new GLPlayControlView(mWorkContext, this);

        mRootView.addView(mMusicPlayView);

        mGlVolumeView = new GLVolumeView(glContext, mActivity);

        mGLCurTimeView = new GLTimeView(glContext);
        // Current and total time use different colours at the same size 16. The colour and size
        // are set before CreateTimeTexture is called.
        mGLCurTimeView.setRGB(0x02, 0xdd, 0xfd);
        mGLCurTimeView.setSize(16);
        mGLCurTimeView.CreateTimeTexture();
        mGLTotalTimeView = new GLTimeView(glContext);
        mGLTotalTimeView.setRGB(255, 255, 255);
        mGLTotalTimeView.setSize(16);
        mGLTotalTimeView.CreateTimeTexture();

        mGetWebLrc = new GetWebLrc(sHandler);
        // Records whether the work context already holds lyric data before the new lyric view is
        // built.
        boolean hasBuffer = true;
        if (mWorkContext.mLrcBuffer == null)
            hasBuffer = false;
        mGlLrcView = new GLLrcView(glContext, mWorkContext, sHandler, false);
        mGlLrcView.setHandler(sHandler);

        // With the service bound, the total time and progress are filled in now and the 9876 tick
        // is started.
        if (MusicUtils.sService != null) {
            mGLTotalTimeView.setCurrentTime((int) MusicUtils.getDuration());
            mProgressBar.changeProgress(MusicUtils.getPosition(), MusicUtils.getDuration());
            sHandler.sendEmptyMessageDelayed(9876, 500);
            String path = null;
            try {
                path = MusicUtils.sService.getFilePath();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // When the track matches GLLrcView.mLastPath and a buffer exists, the lyrics are
            // reloaded at once and only the flag is cleared a second later. The else belongs to
            // the inner if, so a different path or a missing buffer sets state 100 and loads after
            // 1000 ms. A null path takes neither branch and leaves mFirstLoadLrc true.
            if (path != null)
                if (path.equals(GLLrcView.mLastPath) && hasBuffer)
                {
                    mGlLrcView.reLoadLrc();
                    sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFirstLoadLrc = false;
                        }
                    },1000);
                }
                else{
                    mGlLrcView.setState(100);
                    sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mGlLrcView.loadLrc();
                            mFirstLoadLrc = false;
                        }
                    },1000);
                }
        } else {
            // With no service yet, the total time shows 0. After 500 ms the first-load flag is
            // cleared, and UpdateUI runs if the service has appeared by then.
            mGLTotalTimeView.setCurrentTime(0);
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFirstLoadLrc = false;
                    if (MusicUtils.sService != null) {
                        UpdateUI(false);
                    }
                }
            }, 500);
        }

        int width = glContext.glCanvas().getSurfaceWidth();
        int height = glContext.glCanvas().getSurfaceHeight();

        mTileView = new GLTileView(glContext, mWorkContext.mActivity);
        // The controls start 56 units above the bottom of the surface and span its full width.
        int y = mGlContext.glCanvas().getSurfaceHeight() - 56;
        mMusicPlayView.layoutWH(0, y, width, height + 36);
        mMusicPlayView.createSubViews();
        initAnimations(mWorkContext);
        // The action bar gets its progress bar through postUIThreadRunnable with no delay.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            @Override
            public void run() {
                mWorkContext.mMusicActionBar.addProgressBar();
            }
        }, 0);
    }

    /**
     * Shows the controls, with a 250 ms show-up animation when one exists, and restores the
     * action-bar cluster menu. It also registers for service broadcasts and headset changes; those
     * registrations are undone in onDestroy, not in onPause.
     */
    protected void onResume() {
        mMusicPlayView.setVisibility(true);
        if (mShowUpAnimation != null) {
            mShowUpAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250);
            mMusicPlayView.startAnimation(mShowUpAnimation, null);
        }
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            @Override
            public void run() {
                mWorkContext.mMusicActionBar.showClusterMenu();
                if (mWorkContext.mMediaSyncManager != null) {
                    mWorkContext.mMediaSyncManager
                            .setCurrentProgress(mWorkContext.mMusicActionBar.mCurrentDevIndex);
                }
            }
        }, 0);
        IntentFilter f = new IntentFilter();
        f.addAction("com.gartalin.music.playstatechanged");
        f.addAction("com.gartalin.music.queuechanged");
        f.addAction("com.gartalin.music.metachanged");
        f.addAction("com.gartalin.music.preparecompletenewsongstartplaying");
        f.addAction("com.gartalin.music.playbackcomplete");
        f.addAction("com.gartalin.music.sServiceBind");
        mActivity.registerReceiver(mStatusListener, f);
        // receive headset state change callback
        HeadsetCtrlDetector.registerCallback(mActivity, this);
        // The visualizer runs only in mode 2 and is stopped again in onPause.
        if(mAudioMode == 2 && mVisualizer != null) {
            mVisualizer.start();
        }
    }

    /**
     * Hides the controls, animated over 250 ms when a hide animation exists. With beDeleted, a
     * runnable posted to the GL context removes them from the root view, after the animation
     * finishes when there is one.
     */
    protected void onPause(final boolean beDeleted) {

        if (mHideOutAnimation == null) {
            mMusicPlayView.setVisibility(false);
            if (beDeleted) {
                mMusicPlayView.glContext().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mRootView.removeView(mMusicPlayView);
                    }
                }, 0);

            }
        } else {
            mHideOutAnimation.resetAnimation(SystemClock.elapsedRealtime(), 250);
            mMusicPlayView.startAnimation(mHideOutAnimation, new MusicAnimateView.AnimationCallBack() {

                @Override
                public void animationFinished(final GLContext glContext) {
                    Log.v("MusicPlayingScene", "animation finished set " + this + "false");
                    mMusicPlayView.setVisibility(false);
                    if (beDeleted) {
                        glContext.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mRootView.removeView(mMusicPlayView);
                            }
                        }, 0);

                    }
                }
            });
        }
        if(mAudioMode == 2 && mVisualizer != null) {
            mVisualizer.stop();
        }
    }

    @Override
    protected int getTabIndex() {
        return 4;
    }

    /**
     * Maps playback-service broadcasts to UI refreshes. Every branch is skipped while
     * MusicUtils.sService is null.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("MusicPlayingScene", "update UI action = " + action);
            if (MusicUtils.sService != null) {
                if (action.equals("com.gartalin.music.preparecompletenewsongstartplaying")) {
                    UpdateUI(false);
                } else if (intent.getAction().equals("com.gartalin.music.playstatechanged")) {
                    mMusicPlayView.UpdatePlayBtnState();
                } else if (action.equals("com.gartalin.music.metachanged")) {
                    // During the first lyric load from onCreate, a metachanged broadcast only
                    // refreshes the play button.
                    if (!mFirstLoadLrc)
                        mGlLrcView.stopUpdateUI();

                    mMusicPlayView.UpdatePlayBtnState();
                } else if (action.endsWith("com.gartalin.music.sServiceBind")) {
                    // On service bind, the play button and the whole UI are refreshed, and in mode
                    // 2 the visualizer is restarted by stopping and then starting it.
                    mMusicPlayView.UpdatePlayBtnState();
                    UpdateUI(false);
                    if(mAudioMode == 2) {
                        if(mVisualizer != null){
                            mVisualizer.stop();
                            mVisualizer.start();
                        }

                    }
                } else if (intent.getAction().equals("com.gartalin.music.playbackcomplete")) {
                    mMusicPlayView.UpdatePlayBtnState();
                    // UpdateUI(true) hides the title tile and the lyric view once playback
                    // completes.
                    UpdateUI(true);
                }
            }

        }
    };

    @Override
    protected void dontDoInScreenAnimation() {
    }

    @Override
    protected boolean canFling() {
        // Flinging to another scene is refused while the play controls are animating.
        return !mMusicPlayView.isAnimating();
    }

    /**
     * Undoes the handler installed in onCreate and the receiver and headset registrations made in
     * onResume, and also unregisters the volume view's receiver.
     */
    protected void onDestroy() {

        sHandler.uninstallHandler();
        mActivity.unregisterReceiver(mStatusListener);
        mGlVolumeView.unregisterReceiver();
        // stop receiving headset state change callback
        HeadsetCtrlDetector.unregisterCallback(mActivity, this);
    }

    protected boolean onCreateOptionsMenu(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.playing_menu, menu);
        final MenuItem item = menu.findItem(R.id.auto_update);
        SharedPreferences sp = mActivity.getSharedPreferences("music_preference", Context.MODE_PRIVATE);
        // The preference is read each time the menu is built, so mIsAutoDownload and the check
        // mark follow the stored value.
        mIsAutoDownload = sp.getBoolean("auto_download",false);
        item.setChecked(mIsAutoDownload);
        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        mWorkContext.mMusicActionBar.setShowCustomView(true);
        return true;
    }

    /**
     * Items that open dialogs or make remote calls post handler messages with a 10 ms delay, so
     * the work runs in the installed handler. Handled items return false; only home returns true.
     */
    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download_lrc:
                sHandler.sendEmptyMessageDelayed(8, 10);
                break;
            case R.id.modified_id3:
                sHandler.sendEmptyMessageDelayed(41, 10);
                break;
            case R.id.auto_update:
                SharedPreferences sp = mActivity.getSharedPreferences("music_preference",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The setting is toggled in memory, persisted with commit, and then shown as the
                // new check state.
                mIsAutoDownload = ! mIsAutoDownload;
                editor.putBoolean("auto_download",mIsAutoDownload);
                editor.commit();
                item.setChecked(mIsAutoDownload);
                break;
            case R.id.regular_stop:
                sHandler.sendEmptyMessageDelayed(40,
                        10);
                break;
            case R.id.action_send_musics:
            {
                // Shares the current track's file. A null or empty path breaks out of the switch
                // without sending, while a RemoteException still passes the empty list to
                // sendFilesThruUri.
                ArrayList<Uri> uris = new ArrayList<Uri>();
                try {
                    String path = MusicUtils.sService.getFilePath();
                    if (path == null || path.equals("")) {
                        break;
                    }
                    uris.add(Uri.fromFile(new File(path)));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                MusicHelper.sendFilesThruUri(mWorkContext, uris);
            }
                break;
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Saves lyric text next to the audio file as filePath plus .lrc, replacing any existing file.
     * The header bytes are written first, then the text in the platform default charset. Null
     * content or a null path does nothing, and IO errors are only printed.
     */
    public void writeLrc(String content, String filePath) {
        if (null == content || null == filePath) {
            return;
        }
        String lrcPath = filePath + ".lrc";
        File file = new File(lrcPath);

        if (file != null) {
            try {
                File dir = new File(filePath);
                Log.v("MusicPlayingScene", "dir = " + dir.getPath() + " exist: " + dir.exists());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(UTF_8_HEAD);
                    out.write(content.getBytes());
                } finally {
                    // Closed in finally, so a failed write does not leave the stream open.
                    out.close();
                }
                Log.v("MusicPlayingScene", "Create File OK: " + lrcPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 2 shows the visualizer and starts it. Any other value shows the artwork and is stored
     * as 1, so setAudioMode(0) saves 1. The result is saved under audio_mode, and both views must
     * already be set, as asserted.
     */
    public void setAudioMode(int mode) {
        Utils.assertTrue(mVisualizer != null && mArtWorkView != null);
        if(mode == 2) {
            mVisualizer.start();
            mArtWorkView.setVisibility(false);
            mVisualizer.setVisibility(true);
            mAudioMode = 2;
        }
        else{
            mVisualizer.stop();
            mArtWorkView.setVisibility(true);
            mVisualizer.setVisibility(false);
            mAudioMode = 1;
        }
        Music3DSetting.save(mWorkContext.mActivity, "audio_mode", mAudioMode);
    }

    /**
     * Refreshes the screen for the current track. Prev and next are hidden in play-once mode, the
     * title is updated, and the title tile and lyrics are hidden when all songs completed or the
     * queue is empty, with a toast for the empty queue. The 9876 tick is then restarted, and after
     * the first load the lyrics reload and the artwork advances.
     */
    private void UpdateUI(boolean isAllSongCompleted) {
        // Returns early until onCreate has built these three views.
        if (mGlLrcView == null || mTileView == null || mGLTotalTimeView == null)
            return;
        if (MusicUtils.mPlayOnce) {
            mMusicPlayView.mPrevBtn.setVisibility(false);
            mMusicPlayView.mNextBtn.setVisibility(false);
        } else {
            mMusicPlayView.mPrevBtn.setVisibility(true);
            mMusicPlayView.mNextBtn.setVisibility(true);
        }
        mTileView.UpdateTitle();
        // A null queue counts as length 0.
        int len = MusicUtils.getQueue() == null ? 0 : MusicUtils.getQueue().length;
        if(isAllSongCompleted) {
            mTileView.setVisibility(false);
            mGlLrcView.setVisibility(false);
        }
        else if (len == 0) {
            mTileView.setVisibility(false);
            mGlLrcView.setVisibility(false);
            final String message = mActivity.getResources().getString(R.string.no_song_playing);
            // The no-song toast is posted to sHandler rather than shown directly.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mTileView.setVisibility(true);
            // Only the view for the current mode is made visible; the other view is left as it is.
            if(mAudioMode == 2) {
                mVisualizer.setVisibility(true);
            }
            else{
                mArtWorkView.setVisibility(true);
            }
            mGlLrcView.setVisibility(true);
        }
        // Pending ticks are removed first, so repeated UpdateUI calls keep a single 500 ms refresh
        // chain instead of stacking them.
        sHandler.removeMessages(9876);
        sHandler.sendEmptyMessageDelayed(9876, 500);
        mGLTotalTimeView.setCurrentTime((int) MusicUtils.getDuration());
        // Skipped until the first load from onCreate has run, so the two loads do not overlap.
        if (!mFirstLoadLrc) {
            mGlLrcView.setState(100);
            // loadLrc is posted with zero delay, so it runs in a later message after
            // setState(100).
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGlLrcView.loadLrc();
                }
            }, 0);
            mArtWorkView.nextTexture();
        }
    }

    @Override
    public void onHeadsetChange(boolean state) {
        // A headset change only refreshes the volume view.
        mGlVolumeView.updateVolume();
    }
}
