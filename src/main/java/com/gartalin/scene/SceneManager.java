/*
 * Creates scenes by reflection and keeps each in an ordered list with its creation data. Lifecycle
 * calls are forwarded so that a scene is paused before it is covered or removed, and destroyed
 * right after removal. mResumed mirrors the manager's own state, and a stack change resumes the
 * new top only while it is set. Every change ends by asking for the options menu to be rebuilt.
 */
package com.gartalin.scene;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gartalin.opengl.GLContext;
import com.gartalin.util.Utils;

/**
 * The activity's stack of scenes. Only the top scene is resumed, paused and given input. The stack
 * (each scene's class and data) is kept in the activity's saved state.
 */
public class SceneManager {
    private static final String KEY_CLASSES = "com.gartalin.scene.classes";
    /**
     * This is a prefix: the bundle of the scene at index i goes under this key plus i, so the
     * bottom scene's key ends in ".data.0".
     */
    private static final String KEY_DATA = "com.gartalin.scene.data.";

    private final Activity mActivity;
    private final GLContext mGlContext;
    private final ArrayList<Entry> mStack = new ArrayList<Entry>();
    /**
     * Set by resume and cleared by pause; both return early when the state already matches, so
     * repeated calls never resume or pause the top twice.
     */
    private boolean mResumed = false;

    private static class Entry {
        final Scene mScene;
        final Bundle mData;

        Entry(Scene scene, Bundle data) {
            mScene = scene;
            mData = data;
        }
    }

    public SceneManager(Activity activity, GLContext glContext) {
        mActivity = activity;
        mGlContext = glContext;
    }

    /** Called on the UI thread without the render lock, so it takes the lock itself. */
    public void startScene(Class<? extends Scene> klass, Bundle data) {
        mGlContext.lockRenderThread();
        try {
            Scene top = getTopSceneNotAssert();
            // While the manager is paused the top was never resumed, so it is not paused again.
            if (top != null && mResumed) {
                top.onPause(false);
            }
            push(klass, data, null);
            if (mResumed) {
                getTopScene().onResume();
            }
        } finally {
            mGlContext.unlockRenderThread();
        }
        // Outside the try, so it runs only if push succeeded; a failing newInstance or onCreate
        // propagates after the finally unlocks.
        invalidateMenu();
    }

    /**
     * Replaces old, the top scene, by a new scene of class klass: old is paused with
     * goingToBeDeleted true and destroyed before the new one is created. Switching to the class
     * the top already has does nothing.
     */
    public void switchScene(Scene old, Class<? extends Scene> klass, Bundle data) {
        // Compares exact classes, not instanceof, so a subclass of the current scene's class is
        // still switched to.
        if (old.getClass() == klass) {
            return;
        }
        old.onPause(true);
        old.onDestroy();
        // Removing before pushing means the new scene is created while the scene below old is on
        // top.
        remove(old);
        push(klass, data, null);
        if (mResumed) {
            getTopScene().onResume();
        }
        invalidateMenu();
    }

    /** Ends scene s; the last scene ends the activity instead. */
    public void finishScene(Scene s) {
        // With one scene or none, the activity is finished and s stays on the stack, neither
        // paused nor destroyed here.
        if (mStack.size() <= 1) {
            mActivity.finish();
            return;
        }
        s.onPause(true);
        s.onDestroy();
        remove(s);
        if (mResumed) {
            getTopScene().onResume();
        }
        invalidateMenu();
    }

    public Scene getTopScene() {
        Utils.assertTrue(!mStack.isEmpty());
        return mStack.get(mStack.size() - 1).mScene;
    }

    public Scene getTopSceneNotAssert() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).mScene;
    }

    public int getStateCount() {
        return mStack.size();
    }

    public void resume() {
        if (mResumed) {
            return;
        }
        mResumed = true;
        Scene top = getTopSceneNotAssert();
        if (top != null) {
            top.onResume();
        }
    }

    public void pause() {
        if (!mResumed) {
            return;
        }
        mResumed = false;
        Scene top = getTopSceneNotAssert();
        if (top != null) {
            top.onPause(false);
        }
    }

    /** Destroys every scene, top first. */
    public void destroy() {
        // Scenes get onDestroy only, with no onPause; the top has been paused only if pause() ran
        // earlier.
        while (!mStack.isEmpty()) {
            mStack.remove(mStack.size() - 1).mScene.onDestroy();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Scene top = getTopSceneNotAssert();
        return top != null && top.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Scene top = getTopSceneNotAssert();
        return top != null && top.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        Scene top = getTopSceneNotAssert();
        if (top != null) {
            top.onBackPressed(this);
        }
    }

    public void onFling(int flingType) {
        Scene top = getTopSceneNotAssert();
        if (top != null) {
            top.onFling(flingType);
        }
    }

    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        Scene top = getTopSceneNotAssert();
        if (top != null) {
            top.onSceneResult(requestCode, resultCode, data);
        }
    }

    /** Stores the class and data of each scene, bottom first. */
    public void saveToState(Bundle out) {
        ArrayList<String> classes = new ArrayList<String>();
        for (int i = 0; i < mStack.size(); i++) {
            Entry e = mStack.get(i);
            classes.add(e.mScene.getClass().getName());
            out.putBundle(KEY_DATA + i, e.mData);
        }
        out.putStringArrayList(KEY_CLASSES, classes);
    }

    /** Rebuilds the saved stack; the scenes are created, not resumed. */
    public void restoreFromState(Bundle in) {
        // Entries are pushed from index 0 upward, so the last saved scene is on top again. Each
        // receives the whole saved Bundle as storedState, which is why storedState is not null on
        // restore.
        ArrayList<String> classes = in.getStringArrayList(KEY_CLASSES);
        for (int i = 0; i < classes.size(); i++) {
            try {
                push(Class.forName(classes.get(i)).asSubclass(Scene.class),
                        in.getBundle(KEY_DATA + i), in);
            } catch (ClassNotFoundException e) {
                // A stored class name that no longer resolves aborts the restore; scenes already
                // pushed stay on the stack.
                throw new RuntimeException(e);
            }
        }
    }

    private void push(Class<? extends Scene> klass, Bundle data, Bundle storedState) {
        Scene scene;
        try {
            // Needs an accessible no-argument constructor; any reflection failure is rethrown
            // unchecked.
            scene = klass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        scene.mActivity = mActivity;
        scene.onCreate(mGlContext, data, storedState);
        // Added only after onCreate returns, so an onCreate that throws leaves the stack
        // unchanged, and getTopScene inside onCreate still returns the previous top.
        mStack.add(new Entry(scene, data));
    }

    private void remove(Scene s) {
        // Finds the scene by identity, searching from the top; a scene not on the stack is
        // ignored.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).mScene == s) {
                mStack.remove(i);
                return;
            }
        }
    }

    /** Each scene has its own menu; the activity rebuilds it on the UI thread. */
    private void invalidateMenu() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.invalidateOptionsMenu();
            }
        });
    }
}
