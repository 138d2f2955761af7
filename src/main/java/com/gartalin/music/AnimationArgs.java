package com.gartalin.music;

/**
 * Holds an item's origin and size. The fields are public and mutable.
 */
final class AnimationArgs {
    public float x;  // item origin
    public float y;  //      upper corner on screen
    public int width; // item width
    public int height;

    public AnimationArgs(float newx, float newy, int neww, int newh) {
        this.x = newx;
        this.y = newy;
        this.width = neww;
        this.height = newh;
    }
}
