/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** A labelled list of entries, with the colour and value labels it is drawn with. */
public abstract class DataSet<T extends Entry> {
    protected final List<T> yVals_;
    protected final String label_;
    protected int color_ = Color.BLUE;
    protected boolean drawValues_ = true;

    public DataSet(List<T> yVals, String label) {
        yVals_ = yVals;
        label_ = label;
    }

    public List<T> getYVals() { return yVals_; }
    public String getLabel() { return label_; }
    public void setColor(int color) { color_ = color; }
    public void setDrawValues(boolean enabled) { drawValues_ = enabled; }
}
