// Stands in for what the system's wallpaper host gives a live wallpaper engine when it attaches
// it: whether it runs in the chooser's preview and the size the launcher wants the wallpaper to
// have. Robolectric cannot attach an engine (its WallpaperManager does not load on SDK 35), so a
// runner that calls the engine's callbacks itself sets these first, on the shadow of its engine.
package com.gartalin.host;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine
{
    public boolean mPreview;
    public int mDesiredWidth;
    public int mDesiredHeight;

    @Implementation
    protected boolean isPreview()
    {
        return mPreview;
    }

    @Implementation
    protected int getDesiredMinimumWidth()
    {
        return mDesiredWidth;
    }

    @Implementation
    protected int getDesiredMinimumHeight()
    {
        return mDesiredHeight;
    }
}
