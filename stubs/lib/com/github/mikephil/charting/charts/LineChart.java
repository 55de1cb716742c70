/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends Chart<LineData> {
    protected boolean highlightEnabled_ = true;
    protected boolean highlightIndicatorEnabled_ = true;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled_ = enabled; }
    public void setHighlightIndicatorEnabled(boolean enabled) { highlightIndicatorEnabled_ = enabled; }
}
