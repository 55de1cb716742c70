/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {
    protected Float axisMaxValue_ = null;
    protected Float axisMinValue_ = null;
    protected boolean startAtZero_ = true;
    protected int labelCount_ = 6;
    protected float spaceTop_ = 10f;
    protected final List<LimitLine> limitLines_ = new ArrayList<LimitLine>();

    public void setAxisMaxValue(float max) { axisMaxValue_ = max; }
    public void setAxisMinValue(float min) { axisMinValue_ = min; }
    public void setStartAtZero(boolean startAtZero) { startAtZero_ = startAtZero; }
    public void setLabelCount(int count) { labelCount_ = count; }
    public void setSpaceTop(float percent) { spaceTop_ = percent; }
    public void addLimitLine(LimitLine line) { limitLines_.add(line); }
    public void removeAllLimitLines() { limitLines_.clear(); }
    public List<LimitLine> getLimitLines() { return limitLines_; }
}
