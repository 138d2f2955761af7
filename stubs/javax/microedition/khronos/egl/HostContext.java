// Stands in for a device's EGL context: the context the EGL stand-in (com.gartalin.host.EglStub)
// hands out, whose GL is the GPU stand-in's. It lives here, beside EGLContext, because Robolectric
// gives its sandbox a GL interface of its own, and only a class loaded with EGLContext from the
// class path can return a GL the way EGLContext.getGL() is declared.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public class HostContext extends EGLContext
{
    private final Object mGl;

    public HostContext(Object gl)
    {
        mGl = gl;
    }

    @Override
    public GL getGL()
    {
        return (GL) mGl;
    }
}
