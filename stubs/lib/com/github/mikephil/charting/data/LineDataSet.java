/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    protected int circleColor_;
    protected float lineWidth_ = 1f;
    protected float circleSize_ = 4f;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setCircleColor(int color) { circleColor_ = color; }
    public void setLineWidth(float width) { lineWidth_ = width; }
    public void setCircleSize(float size) { circleSize_ = size; }
}
