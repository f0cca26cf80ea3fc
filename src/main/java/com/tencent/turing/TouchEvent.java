/*
 * A field-only touch point. eventTime is a long and all coordinates are floats, with NaN a valid
 * value for rawX and rawY.
 */
package com.tencent.turing;

/**
 * One touch point. source: 1 down, 2 move, 3 up, 4 cancel. rawX and rawY are NaN when positions
 * are not wanted; x and y carry the pointer's pressure and size. trackId tells the pointers of a
 * gesture apart.
 */
public class TouchEvent extends ResponseBase {
    public int source;
    public float rawX;
    public float rawY;
    public long eventTime;
    public float x;
    public float y;
    public int trackId;
}
