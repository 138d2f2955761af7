/*
 * Pins down the callback order of SceneManager.switchScene. The outgoing scene must be paused with
 * goingToBeDeleted true and then destroyed, before the incoming scene is created and resumed.
 * First and Second log their lifecycle calls into the shared sLog under their simple class names.
 * setUp clears that log, then starts and resumes First on a manager built over a fresh activity
 * and a GLContext proxy.
 */
package com.gartalin.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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

/** The order of a tab switch, which the scenes' view removal and adapters rest on. */
@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    /**
     * Static so that scenes, which the manager is given only as classes, can log without holding a
     * reference to the test. It outlives each test, so setUp clears it.
     */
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

    /**
     * Inherits all of First's logging. getSimpleName makes its entries read "Second.", so a single
     * log tells the two scenes apart.
     */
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
        // One state on the stack means the switch replaced First instead of pushing Second on top
        // of it. The new scene must also carry the manager's activity.
        assertEquals(1, mManager.getStateCount());
        assertSame(mActivity, mManager.getTopScene().mActivity);
    }

    private static GLContext glContext() {
        // Every proxy method with a boolean return gives false, and every other method gives null,
        // so the manager can call GLContext without a GL surface. A method returning another
        // primitive, such as int, would throw on the null.
        return (GLContext) Proxy.newProxyInstance(GLContext.class.getClassLoader(),
                new Class<?>[] { GLContext.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }
}
