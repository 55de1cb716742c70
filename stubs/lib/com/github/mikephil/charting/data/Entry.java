/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.data;

/** One value at one index of the x labels. */
public class Entry {
    protected final float val_;
    protected final int xIndex_;

    public Entry(float val, int xIndex) {
        val_ = val;
        xIndex_ = xIndex;
    }

    public float getVal() { return val_; }
    public int getXIndex() { return xIndex_; }
}
