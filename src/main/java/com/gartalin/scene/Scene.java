/*
 * Defines the callbacks a screen receives from the scene manager: creation with its start data,
 * resume and pause, destruction, menus, Back, flings, forwarded activity results and a media
 * refresh hook. Every method but onCreate has an empty or default body, so subclasses override
 * only what they need.
 */
package com.gartalin.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gartalin.opengl.GLContext;

/**
 * One screen of the activity, kept on the SceneManager's stack. The manager sets mActivity before
 * onCreate and forwards the activity's lifecycle, menus, Back, flings and results to the top scene.
 */
public abstract class Scene {
    /**
     * Set by SceneManager.push right after construction, so it can be used in onCreate but not in
     * a constructor.
     */
    protected Activity mActivity;

    /**
     * data is the Bundle given to startScene or switchScene; storedState is not null only when the
     * scene is rebuilt by SceneManager.restoreFromState.
     */
    protected abstract void onCreate(GLContext glContext, Bundle data, Bundle storedState);

    protected void onResume() {
    }

    /**
     * goingToBeDeleted is true only when onDestroy follows; otherwise the scene may be resumed again.
     */
    protected void onPause(boolean goingToBeDeleted) {
    }

    protected void onDestroy() {
    }

    protected boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /** By default the scene is finished; the last scene finishes the activity. */
    protected void onBackPressed(SceneManager manager) {
        manager.finishScene(this);
    }

    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onFling(int flingType) {
    }

    public void refreshMediaSet(boolean isStorageEject) {
    }
}
