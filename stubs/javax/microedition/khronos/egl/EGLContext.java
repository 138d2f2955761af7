// Stands in for the device's javax.microedition.khronos.egl.EGLContext, on the test class path
// only. Robolectric loads javax.* classes unchanged, so it cannot shadow getEGL, and the
// framework's getEGL makes a native EGL that fails off a device. This getEGL answers with the
// EGL stand-in of the calling thread's Robolectric sandbox (com.gartalin.host.EglStub.egl()).
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
    public static EGL getEGL()
    {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (EGL) Class.forName("com.gartalin.host.EglStub", true, loader)
                    .getMethod("egl").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Unlike the framework's getEGL, which just returns a shared EGL, this one throws
            // IllegalStateException when EglStub or its egl() cannot be reached.
            throw new IllegalStateException(e);
        }
    }

    public abstract GL getGL();
}
