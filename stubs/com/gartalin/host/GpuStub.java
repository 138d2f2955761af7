// Stands in for the GPU and the display: GL10/GL11 and EGL10 calls are answered (texture and
// buffer ids handed out, getters answer zeros, nothing drawn), and renderers are given a surface
// and frames when a test or the runner asks for them.
package com.gartalin.host;

import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.egl.HostContext;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GPU and display stand-in. frames(n) gives every kept renderer its surface once
 * (onSurfaceCreated, then onSurfaceChanged(width, height)) and then n frames (onDrawFrame),
 * running events queued for the GL thread before each frame, after pending texture loads.
 */
public final class GpuStub
{
    private static final GL11 GL_PROXY = (GL11) Proxy.newProxyInstance(
            GpuStub.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
            new GLHandler());

    /** Made on first use. */
    private static final class EGLHolder
    {
        static final EGL10 EGL_PROXY = (EGL10) Proxy.newProxyInstance(
                GpuStub.class.getClassLoader(), new Class<?>[] {EGL10.class, EGL11.class},
                new EGLHandler());
    }

    private static final List<Target> sTargets = new ArrayList<Target>();
    private static final List<Runnable> sEvents = new ArrayList<Runnable>();
    private static int sWidth = 800;
    private static int sHeight = 480;
    private static int sNextName = 1;
    /** Render requests made since the last frame began. */
    static volatile int sRenderRequests;
    private static Object sApp;

    private static final class Target
    {
        final GLSurfaceView.Renderer mRenderer;
        boolean mCreated;
        int mWidth = -1;
        int mHeight = -1;

        Target(GLSurfaceView.Renderer renderer)
        {
            mRenderer = renderer;
        }
    }

    private GpuStub()
    {
    }

    /** The GL every renderer is given. */
    public static GL10 gl()
    {
        return GL_PROXY;
    }

    /** An EGL whose calls succeed with working objects; its contexts hand out gl(). */
    public static EGL10 egl()
    {
        return EGLHolder.EGL_PROXY;
    }

    /** The surface size given to renderers; a change reaches them on the next frames(). */
    public static void setSurfaceSize(int width, int height)
    {
        checkTest();
        sWidth = width;
        sHeight = height;
    }

    /** Whether a view asked for a frame since the last one began (a runner may draw until not). */
    public static boolean renderRequested()
    {
        return sRenderRequests > 0;
    }

    /** Keeps a renderer to be driven by frames() (GLSurfaceView.setRenderer does this). */
    public static synchronized void addRenderer(GLSurfaceView.Renderer renderer)
    {
        checkTest();
        sTargets.add(new Target(renderer));
    }

    public static synchronized void removeRenderer(GLSurfaceView.Renderer renderer)
    {
        for (int i = 0; i < sTargets.size(); i++) {
            if (sTargets.get(i).mRenderer == renderer) {
                sTargets.remove(i);
                return;
            }
        }
    }

    static synchronized void queueEvent(Runnable r)
    {
        checkTest();
        sEvents.add(r);
    }

    /** Gives each renderer its surface if it has none yet, then draws n frames. */
    public static void frames(int n)
    {
        Target[] targets;
        synchronized (GpuStub.class) {
            checkTest();
            targets = sTargets.toArray(new Target[sTargets.size()]);
        }
        for (Target t : targets) {
            if (!t.mCreated) {
                // The EGLConfig is null here, unlike GLSurfaceView, which passes the config it
                // chose.
                t.mRenderer.onSurfaceCreated(GL_PROXY, null);
                t.mCreated = true;
            }
            if (t.mWidth != sWidth || t.mHeight != sHeight) {
                t.mWidth = sWidth;
                t.mHeight = sHeight;
                t.mRenderer.onSurfaceChanged(GL_PROXY, sWidth, sHeight);
            }
        }
        for (int i = 0; i < n; i++) {
            waitForTextureLoads();
            runEvents();
            sRenderRequests = 0;
            for (Target t : targets) {
                t.mRenderer.onDrawFrame(GL_PROXY);
            }
        }
    }

    /**
     * A device loads textures between frames; here the frame waits until the toolkit's texture
     * loader threads (named "TextureLoader", ending when their queue is empty) are done, so runs
     * are repeatable.
     */
    private static void waitForTextureLoads()
    {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("TextureLoader".equals(t.getName()) && t != Thread.currentThread()) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void runEvents()
    {
        Runnable[] events;
        synchronized (GpuStub.class) {
            events = sEvents.toArray(new Runnable[sEvents.size()]);
            sEvents.clear();
        }
        for (Runnable r : events) {
            r.run();
        }
    }

    /** A new test (a new Application) starts with no renderers and the default size. */
    private static synchronized void checkTest()
    {
        Object app = RuntimeEnvironment.getApplication();
        if (app == sApp) {
            return;
        }
        sApp = app;
        sTargets.clear();
        sEvents.clear();
        sWidth = 800;
        sHeight = 480;
        sRenderRequests = 0;
    }

    private static synchronized int nextName()
    {
        return sNextName++;
    }

    private static Object defaultValue(Class<?> type)
    {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == long.class) {
            return 0L;
        } else if (type == String.class) {
            return "";
        }
        return null;
    }

    /** GL: names handed out, every other call answered with zero and nothing drawn. */
    private static final class GLHandler implements InvocationHandler
    {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args)
        {
            String name = m.getName();
            if (m.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, m, args);
            }
            if ((name.equals("glGenTextures") || name.equals("glGenBuffers"))
                    && args.length == 3 && args[1] instanceof int[]) {
                int n = (Integer) args[0];
                int[] ids = (int[]) args[1];
                int offset = (Integer) args[2];
                for (int i = 0; i < n; i++) {
                    ids[offset + i] = nextName();
                }
                return null;
            }
            if ((name.equals("glGenTextures") || name.equals("glGenBuffers"))
                    && args.length == 2 && args[1] instanceof java.nio.IntBuffer) {
                java.nio.IntBuffer ids = (java.nio.IntBuffer) args[1];
                int n = (Integer) args[0];
                for (int i = 0; i < n; i++) {
                    ids.put(ids.position() + i, nextName());
                }
                return null;
            }
            if (name.equals("glGetError")) {
                return GL10.GL_NO_ERROR;
            }
            // glGetString answers an empty string here, and getters that fill an array or buffer
            // leave it untouched, unlike GL, which writes the queried values.
            return defaultValue(m.getReturnType());
        }
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args)
    {
        switch (m.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        default:
            return "GpuStub proxy";
        }
    }

    private static final class StubDisplay extends EGLDisplay
    {
    }

    private static final class StubSurface extends EGLSurface
    {
    }

    /** A config that has exactly the attributes it was chosen with (others 0). */
    private static final class StubConfig extends EGLConfig
    {
        final Map<Integer, Integer> mAttribs;

        StubConfig(Map<Integer, Integer> attribs)
        {
            mAttribs = attribs;
        }
    }

    /** EGL: every call succeeds with working objects. */
    private static final class EGLHandler implements InvocationHandler
    {
        private final EGLDisplay mDisplay = new StubDisplay();
        private EGLContext mContext = EGL10.EGL_NO_CONTEXT;
        private EGLSurface mSurface = EGL10.EGL_NO_SURFACE;

        @Override
        public Object invoke(Object proxy, Method m, Object[] args)
        {
            if (m.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, m, args);
            }
            switch (m.getName()) {
            case "eglGetDisplay":
            case "eglGetCurrentDisplay":
                return mDisplay;
            case "eglInitialize":
                if (args[1] instanceof int[] && ((int[]) args[1]).length >= 2) {
                    ((int[]) args[1])[0] = 1;
                    ((int[]) args[1])[1] = 4;
                }
                return true;
            case "eglChooseConfig":
                return chooseConfig(args);
            case "eglGetConfigAttrib": {
                // An attribute not named in the chooser's spec reads as 0 here, unlike EGL, where
                // every config has its own sizes and surface types.
                Integer v = ((StubConfig) args[1]).mAttribs.get((Integer) args[2]);
                ((int[]) args[3])[0] = v == null ? 0 : v;
                return true;
            }
            case "eglCreateContext":
                return new HostContext(GL_PROXY);
            case "eglCreateWindowSurface":
            case "eglCreatePbufferSurface":
            case "eglCreatePixmapSurface":
                return new StubSurface();
            case "eglMakeCurrent":
                // The current surface and context are one state shared by every thread here,
                // unlike EGL, where they are per thread. eglGetCurrentSurface returns the draw
                // surface even for EGL_READ.
                mSurface = (EGLSurface) args[1];
                mContext = (EGLContext) args[3];
                return true;
            case "eglGetCurrentContext":
                return mContext;
            case "eglGetCurrentSurface":
                return mSurface;
            case "eglGetError":
                return EGL10.EGL_SUCCESS;
            // EGL answers vendor, version and extension strings, not an empty one.
            case "eglQueryString":
                return "";
            default:
                // Any other boolean call reports success here, even on unknown objects, where EGL
                // returns false with an error.
                return m.getReturnType() == boolean.class ? Boolean.TRUE
                        : defaultValue(m.getReturnType());
            }
        }

        private Object chooseConfig(Object[] args)
        {
            int[] spec = (int[]) args[1];
            EGLConfig[] configs = (EGLConfig[]) args[2];
            int size = (Integer) args[3];
            int[] num = (int[]) args[4];
            Map<Integer, Integer> attribs = new HashMap<Integer, Integer>();
            for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL10.EGL_NONE; i += 2) {
                attribs.put(spec[i], spec[i + 1]);
            }
            // Exactly one config is always reported, whatever the spec asks for, unlike EGL, which
            // reports 0 when nothing matches.
            if (configs != null && size > 0) {
                configs[0] = new StubConfig(attribs);
            }
            if (num != null) {
                num[0] = 1;
            }
            return true;
        }
    }
}
