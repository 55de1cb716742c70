/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    protected boolean drawBarShadow_ = false;
    protected boolean drawValueAboveBar_ = true;
    protected int maxVisibleValueCount_ = 100;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) { drawBarShadow_ = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar_ = enabled; }
    public void setMaxVisibleValueCount(int count) { maxVisibleValueCount_ = count; }
}
