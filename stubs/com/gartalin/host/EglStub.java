// Stands in for the device's EGL and display as the live wallpaper's GL thread reaches them
// (through javax.microedition.khronos.egl.EGLContext.getEGL(), see stubs/javax/): the GPU
// stand-in's EGL (GpuStub.egl()), except that a buffer swap waits for the next 60 Hz refresh, as a
// display does, and is counted, so a runner can tell whether the wallpaper keeps drawing.
package com.gartalin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;

public class EglStub
{
    private static final AtomicInteger sSwaps = new AtomicInteger();
    private static final EGL10 sEgl = (EGL10) Proxy.newProxyInstance(
            EglStub.class.getClassLoader(), new Class<?>[] { EGL10.class },
            (proxy, method, args) -> {
                // Every swap succeeds here, even on EGL_NO_SURFACE, unlike EGL, which returns
                // false with EGL_BAD_SURFACE.
                if (method.getName().equals("eglSwapBuffers")) {
                    Thread.sleep(16);
                    sSwaps.incrementAndGet();
                    return true;
                }
                try {
                    return method.invoke(GpuStub.egl(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });

    public static EGL10 egl()
    {
        return sEgl;
    }

    /** How many frames the wallpaper has shown so far. */
    public static int swaps()
    {
        return sSwaps.get();
    }
}
