/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** What the x and y axes share: typeface, grid lines and text colour. */
public abstract class AxisBase {
    protected Typeface typeface_;
    protected boolean drawGridLines_ = true;
    protected int textColor_ = Color.BLACK;

    public void setTypeface(Typeface typeface) { typeface_ = typeface; }
    public void setDrawGridLines(boolean enabled) { drawGridLines_ = enabled; }
    public void setTextColor(int color) { textColor_ = color; }
}
