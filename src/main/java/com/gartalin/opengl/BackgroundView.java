/*
 * Fills its parent with one texture. Each layout pass sizes the view to the parent through a
 * full-size layout param, and each frame draws the current texture at that size, passing
 * FLAG_NO_DEPTH.
 */
package com.gartalin.opengl;

/**
 * Draws a texture over its whole bounds, behind the other views (it is added at a low z order).
 * Setting the texture only stores it; it is uploaded when drawn.
 */
public class BackgroundView extends GLView
{
    private static final float Z = -2.0f;

    /**
     * Volatile, so a texture set on another thread is seen by the next frame's read on the GL
     * thread.
     */
    private volatile Texture mTexture;
    private final VertexDrawer mDrawer = new VertexDrawer(Z, null);

    public BackgroundView(GLContext context, Texture texture)
    {
        super(context, 7);
        mTexture = texture;
    }

    public void setBackgroundTexture(Texture texture)
    {
        mTexture = texture;
    }

    @Override
    protected void onGetLayoutParam(LayoutParam lp)
    {
        lp.setFullSize();
    }

    @Override
    protected void onRender(GLCanvas canvas, int left, int top)
    {
        mDrawer.setTexture(mTexture);
        mDrawer.setDrawSize(getWidth(), getHeight());
        mDrawer.draw(canvas, left, top, VertexDrawer.FLAG_NO_DEPTH);
    }
}
