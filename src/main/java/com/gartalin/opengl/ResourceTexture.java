/*
 * Decodes a drawable resource into a bitmap when loaded. Width and height stay zero, so
 * TextureManager takes the size from the decoded bitmap.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture decoded from a drawable at its own size.
 */
public class ResourceTexture extends Texture
{
    private final int mResId;

    /**
     * The callers' flag has no meaning that their use shows; it is kept only for the signature.
     */
    public ResourceTexture(int resId, boolean flag)
    {
        mResId = resId;
    }

    @Override
    protected Bitmap load(Context context)
    {
        // A null result counts as a failed load in TextureManager.
        return BitmapFactory.decodeResource(context.getResources(), mResId);
    }
}
