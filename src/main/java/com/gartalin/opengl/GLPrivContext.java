/*
 * Extends the view-facing context with what the toolkit needs. GLView uses requestRootLayout when
 * its context offers it and otherwise falls back to a plain render request.
 */
package com.gartalin.opengl;

/**
 * The toolkit's side of a surface (GLMainView in the app, the wallpaper engine): its texture
 * manager, projection, layout and render requests.
 */
public interface GLPrivContext extends GLContext
{
    void removeRunnable(Runnable r);

    /** Lays the root view out to the surface on the next frame. */
    void requestRootLayout();

    void requestRender();

    boolean runInGLThread();

    boolean isInTouchMode();

    void boradcastEvent(GLView.Event event);

    GLToast getToast();

    TextureManager getTextureManager();

    Perspective getPerspective();

    /** Called by the texture loader when its queue runs empty. */
    void onLoadThreadIdle();
}
