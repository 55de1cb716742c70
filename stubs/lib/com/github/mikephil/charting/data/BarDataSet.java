/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    protected float barSpacePercent_ = 15f;
    protected int barShadowColor_;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setBarSpacePercent(float percent) { barSpacePercent_ = percent; }
    public void setBarShadowColor(int color) { barShadowColor_ = color; }
}
