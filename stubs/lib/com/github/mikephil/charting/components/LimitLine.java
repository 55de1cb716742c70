/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.components;

public class LimitLine {
    protected final float limit_;
    protected float[] dashedLine_ = null;

    public LimitLine(float limit) { limit_ = limit; }

    public float getLimit() { return limit_; }
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashedLine_ = new float[] { lineLength, spaceLength, phase };
    }
}
