package com.gartalin.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.gartalin.opengl.GLContext;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    static final List<String> sLog = new ArrayList<String>();

    public static class First extends Scene {
        @Override
        protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
            sLog.add(getClass().getSimpleName() + ".create");
        }

        @Override
        protected void onResume() {
            sLog.add(getClass().getSimpleName() + ".resume");
        }

        @Override
        protected void onPause(boolean goingToBeDeleted) {
            sLog.add(getClass().getSimpleName() + ".pause(" + goingToBeDeleted + ")");
        }

        @Override
        protected void onDestroy() {
            sLog.add(getClass().getSimpleName() + ".destroy");
        }
    }

    public static class Second extends First {
    }

    private Activity mActivity;
    private SceneManager mManager;

    @Before
    public void setUp() {
        sLog.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mManager = new SceneManager(mActivity, glContext());
        mManager.startScene(First.class, null);
        mManager.resume();
    }

    @Test
    public void switchDeletesTheOldSceneBeforeCreatingAndResumingTheNew() {
        mManager.switchScene(mManager.getTopScene(), Second.class, null);

        assertEquals("[First.create, First.resume, First.pause(true), First.destroy,"
                + " Second.create, Second.resume]", sLog.toString());
        assertEquals(1, mManager.getStateCount());
        assertSame(mActivity, mManager.getTopScene().mActivity);
    }

    @Test
    public void backOnTheLastSceneFinishesTheActivity() {
        mManager.onBackPressed();

        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void savedStateRestoresTheTopSceneWithoutResumingIt() {
        mManager.switchScene(mManager.getTopScene(), Second.class, null);
        Bundle state = new Bundle();
        mManager.saveToState(state);
        sLog.clear();

        SceneManager restored = new SceneManager(mActivity, glContext());
        restored.restoreFromState(state);

        assertEquals(Second.class, restored.getTopScene().getClass());
        assertEquals("[Second.create]", sLog.toString());
        assertFalse(restored.getTopScene() == mManager.getTopScene());
    }

    private static GLContext glContext() {
        return (GLContext) Proxy.newProxyInstance(GLContext.class.getClassLoader(),
                new Class<?>[] { GLContext.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }
}
