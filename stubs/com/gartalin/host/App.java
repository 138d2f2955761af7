/*
 * Stands in for the Android host around the app: it starts MusicMainActivity the way Android does
 * (the songs scanned into the media provider stand-in, the activity created, started, resumed and
 * made visible through Robolectric's ActivityController, frames run through the GPU stand-in) and
 * delivers a user's actions as Android would: touches, key presses, menu items, tabs, the storage
 * chooser and dialog buttons. The runner and the job tests both drive the app through it; the
 * tests also set up and read the device's storage and MediaStore through it.
 */
package com.gartalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.MediaItem;
import com.gartalin.music.MusicMainActivity;
import com.gartalin.music.R;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.scene.Scene;
import com.gartalin.util.WmtSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.ArrayList;

public class App
{
    public ActivityController<MusicMainActivity> mController;
    public MusicMainActivity mActivity;

    private static File sStorage;

    private static void clear(File dir)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            clear(files[i]);
            files[i].delete();
        }
    }

    private static final HashMap<Field, Object> sInitialStatics = new HashMap<Field, Object>();

    /**
     * Each test is a new run of the app, so the app's static fields go back to the values a new
     * process starts with (Robolectric keeps one class loader for all tests).
     */
    private static void freshProcess()
    {
        if (!sInitialStatics.isEmpty()) {
            for (Map.Entry<Field, Object> e : sInitialStatics.entrySet()) {
                try {
                    e.getKey().set(null, e.getValue());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return;
        }
        Path root = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(root.resolve("com/gartalin"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = root.relativize(f).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                Class<?> c = Class.forName(name.replace(".class", "").replace('/', '.'), true, App.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                        field.setAccessible(true);
                        sInitialStatics.put(field, field.get(null));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system tells every connection to the playback service that its process died. */
    public static void serviceLost()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(new ComponentName(app, "com.gartalin.MusicPlayer.MediaPlaybackService"));
        }
    }

    /** A new run of the app: fresh statics, and the songs scanned into the media provider stand-in. */
    public static void scan()
    {
        // The device's storage roots stay the same from run to run, and hold only the songs.
        try {
            if (sStorage == null) {
                sStorage = Files.createTempDirectory("storage").toFile();
            }
            clear(sStorage);
            String sd = System.getProperty("gartalin.sdcard.root");
            if (sd != null) {
                clear(new File(sd));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sStorage.toPath());
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Songs.scan(RuntimeEnvironment.getApplication());
        freshProcess();
    }

    /** Launches the app as the launcher does, or with a VIEW intent for a path when one is given. */
    public static App launch(String path)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (path != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new java.io.File(path)));
        }
        return start(intent, null);
    }

    public static App start(Intent intent, android.os.Bundle state)
    {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
        App app = new App();
        app.mController = Robolectric.buildActivity(MusicMainActivity.class, intent);
        app.mActivity = app.mController.get();
        app.mController.create(state).start().postCreate(state).resume().visible();
        app.idle();
        return app;
    }

    /** Runs the main looper, the work threads and frames until the app settles. */
    public void idle()
    {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GpuStub.frames(1);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the host's clock, running what falls due on the way. */
    public void waitMs(long ms)
    {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            GpuStub.frames(1);
        }
        idle();
    }

    private void touch(int action, long down, float x, float y)
    {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mActivity.dispatchTouchEvent(ev);
        ev.recycle();
    }

    public void tap(float x, float y)
    {
        press(x, y, false);
    }

    public void longPress(float x, float y)
    {
        press(x, y, true);
    }

    /** A tap (50 ms down), or a long press (1 s down). */
    public void press(float x, float y, boolean longPress)
    {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        waitMs(longPress ? 1000 : 50);
        touch(MotionEvent.ACTION_UP, down, x, y);
        idle();
    }

    /** A horizontal fling of 400 px in 200 ms across the middle of the screen. */
    public void fling(boolean toLeft)
    {
        float from = toLeft ? 600 : 200;
        float step = toLeft ? -100 : 100;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, from, 300);
        for (int i = 1; i <= 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touch(i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down, from + step * i, 300);
        }
        idle();
    }

    /** A vertical drag of dy pixels starting at (x, y). */
    public void drag(float x, float y, float dy)
    {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            touch(i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down, x, y + dy * i / 5);
        }
        idle();
    }

    public void key(int code)
    {
        key(mActivity, code);
    }

    /** A key pressed and released in a window: the activity's or a dialog's. */
    private void key(Window.Callback window, int code)
    {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Back goes to the window in front: a dialog when one is showing, else the activity. */
    public void back()
    {
        Dialog d = dialog();
        key(d != null ? d : mActivity, KeyEvent.KEYCODE_BACK);
    }

    private boolean mStopped;

    /** Home: the user leaves, the activity is paused and stopped. */
    public void home()
    {
        mController.userLeaving().pause().stop();
        mStopped = true;
        idle();
    }

    /** A finished activity is taken on through pause and stop to its destruction, as Android does. */
    public void destroyFinished()
    {
        if (!mStopped) {
            mController.pause().stop();
            mStopped = true;
        }
        mController.destroy();
        idle();
    }

    /** Picks an options item by its id's name; an item with an action view gets its button clicked. */
    public void menu(String name)
    {
        int id;
        try {
            id = R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no menu item " + name);
        }
        Menu menu = optionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        if (item != null && item.getActionView() != null) {
            clickFirstButton(item.getActionView());
        } else {
            shadowOf(mActivity).clickMenuItem(id);
        }
        idle();
    }

    /** The options menu as the action bar shows it now. */
    public Menu optionsMenu()
    {
        mActivity.invalidateOptionsMenu();
        idle();
        return shadowOf(mActivity).getOptionsMenu();
    }

    public boolean menuHas(int id)
    {
        return optionsMenu().findItem(id) != null;
    }

    /** The label of the select-all item's button. */
    public String selectAllLabel()
    {
        return ((TextView) optionsMenu().findItem(R.id.action_select_all).getActionView()
                .findViewById(R.id.menu_sel_label)).getText().toString();
    }

    private static boolean clickFirstButton(View v)
    {
        if (v instanceof android.widget.ImageButton || v instanceof Button) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickFirstButton(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps tab n; Robolectric's TabHost keeps no indicator views, so the tap's own call is made. */
    public void tab(int n)
    {
        // Robolectric's TabHost keeps no indicator views: a tap on tab n is its setCurrentTab(n).
        mActivity.mWorkContext.mMusicActionBar.mTabHost.setCurrentTab(n);
        idle();
        waitMs(600);
    }

    /** Picks an entry of the storage chooser (its position in the spinner). */
    public void device(int position)
    {
        android.widget.Spinner s = mActivity.getActionBar().getCustomView().findViewById(R.id.spinner1);
        s.setSelection(position);
        idle();
        waitMs(1600);
    }

    public Dialog dialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public String dialogTitle()
    {
        Dialog d = dialog();
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
    }

    public void dialogButton(int which)
    {
        AlertDialog d = (AlertDialog) dialog();
        Button b = d.getButton(which);
        if (which == AlertDialog.BUTTON_NEGATIVE && (b == null || b.getVisibility() != View.VISIBLE)) {
            // dialogs that put their Cancel on the neutral button
            b = d.getButton(AlertDialog.BUTTON_NEUTRAL);
        }
        if (b != null && b.getVisibility() == View.VISIBLE) {
            b.performClick();
        } else {
            // dialogs built with their own buttons in the layout
            b = d.findViewById(which == AlertDialog.BUTTON_POSITIVE ? R.id.ok_button : R.id.cancel_button);
            b.performClick();
        }
        idle();
    }

    /**
     * OK in the delete dialog while a frame is drawn: the delete thread waits for the render lock
     * until the tap's handler has left select mode, so the two never race. The progress dialog
     * stays up until the delete is done.
     */
    public void confirmDelete()
    {
        mActivity.mWorkContext.mGlContext.lockRenderThread();
        try {
            dialogButton(AlertDialog.BUTTON_POSITIVE);
        } finally {
            mActivity.mWorkContext.mGlContext.unlockRenderThread();
        }
        for (int i = 0; i < 100 && dialog() instanceof ProgressDialog; i++) {
            waitMs(50);
        }
    }

    public void dialogRow(int n)
    {
        ListView list = null;
        for (ListView l : views(dialog(), ListView.class)) {
            if (list == null && l.getVisibility() == View.VISIBLE) {
                list = l;
            }
        }
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        idle();
    }

    /** Types words into the dialog's text fields; " | " separates the words of each field. */
    public void dialogText(String words)
    {
        ArrayList<EditText> fields = views(dialog(), EditText.class);
        String[] parts = words.split(" \\| ");
        for (int i = 0; i < parts.length && i < fields.size(); i++) {
            fields.get(i).setText(parts[i]);
        }
        idle();
    }

    /** The views of a type in the dialog, in layout order. */
    public static <T extends View> ArrayList<T> views(Dialog d, Class<T> type)
    {
        ArrayList<T> out = new ArrayList<T>();
        collect(d.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, ArrayList<T> out)
    {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /**
     * A field the app keeps to itself: of o, or static of the class o, looked for in the class and
     * then its superclasses.
     */
    public static Object field(Object o, String name)
    {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    public Scene topScene()
    {
        return mActivity.mWorkContext.mSceneManager.getTopSceneNotAssert();
    }

    public String toast()
    {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ShadowToast.getTextOfLatestToast();
    }

    /** One line of what the screen shows. */
    public String screen()
    {
        StringBuilder b = new StringBuilder();
        Scene top = topScene();
        b.append("scene=").append(top == null ? "none" : top.getClass().getSimpleName());
        b.append(" tab=").append(mActivity.mWorkContext.mMusicActionBar.getCurrentTab());
        b.append(" device=").append(mActivity.mWorkContext.mMusicActionBar.mCurrentDevIndex);
        if (dialog() != null) {
            b.append(" dialog=\"").append(dialogTitle()).append('"');
        }
        String toast = toast();
        if (toast != null) {
            b.append(" toast=\"").append(toast).append('"');
        }
        try {
            // a file opened once has no MediaStore id, only its path
            if (MusicUtils.sService != null && MusicUtils.sService.getPath() != null) {
                b.append(" song=\"").append(MusicUtils.sService.getTitle()).append('"');
                b.append(MusicUtils.isPlaying() ? " playing" : " paused");
                b.append(" at ").append(MusicUtils.getPosition()).append('/').append(MusicUtils.getDuration());
            }
        } catch (android.os.RemoteException e) {
            b.append(" song=?");
        }
        if (mActivity.isFinishing()) {
            b.append(" finished");
        }
        return b.toString();
    }

    // The device's storage and MediaStore, as the tests set and read them.

    /** The storage chooser's saved choice, as the app reads it at start. */
    public static void selectDevice(int dev)
    {
        Music3DSetting.mStgDeviceType = dev;
        Music3DSetting.save(RuntimeEnvironment.getApplication());
    }

    /** Takes the SD card out: its folder and files are gone. Returns its root. */
    public static File removeSdCard()
    {
        File root = new File(WmtSetting.getVolumePath(1));
        for (File f : root.listFiles()) {
            f.delete();
        }
        root.delete();
        return root;
    }

    /** Puts a song of 100 s on internal storage as the media scanner would. */
    public static void addSong(String title, String artist, String album, long dateAdded)
    {
        try {
            Songs.add(RuntimeEnvironment.getApplication(), WmtSetting.getVolumePath(0) + "/Music/" + title + ".mp3",
                    title, artist, album, 100000, dateAdded);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentResolver resolver()
    {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The first column's ids of the rows, closing the cursor. */
    private static long[] ids(Cursor c)
    {
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    /** The ids of the songs with the value in the column. */
    public static long[] songs(String column, String value)
    {
        return ids(resolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, column + "=?", new String[] { value }, null));
    }

    /** The id of the song with the title. */
    public static long song(String title)
    {
        return songs(MediaStore.Audio.Media.TITLE, title)[0];
    }

    /** The titles of the songs in order; none when there is no list. */
    public static ArrayList<String> titles(List<MediaItem> songs)
    {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; songs != null && i < songs.size(); i++) {
            titles.add(songs.get(i).getTitle());
        }
        return titles;
    }

    /** A playlist made by the user before, holding the songs with the titles. Returns its id. */
    public static long playlist(String name, String... titles)
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        long id = ContentUris.parseId(resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = song(titles[i]);
        }
        MusicUtils.addToPlaylist(RuntimeEnvironment.getApplication(), ids, id, 0);
        return id;
    }

    /** The ids of the playlists with the name. */
    public static long[] playlists(String name)
    {
        return ids(resolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + "=?",
                new String[] { name }, null));
    }

    /** The audio ids of the playlist's members in play order. */
    public static long[] members(long playlistId)
    {
        return ids(resolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER));
    }
}
