/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

/** What line and bar charts share: their description, touch settings, axes and data. */
public abstract class Chart<T> extends View {
    protected String description_ = "";
    protected boolean touchEnabled_ = true;
    protected boolean dragEnabled_ = true;
    protected boolean scaleEnabled_ = true;
    protected boolean pinchZoom_ = false;
    protected T data_;
    protected final XAxis xAxis_ = new XAxis();
    protected final YAxis axisLeft_ = new YAxis();
    protected final YAxis axisRight_ = new YAxis();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) { description_ = description; }
    public void setTouchEnabled(boolean enabled) { touchEnabled_ = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled_ = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled_ = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom_ = enabled; }
    public void setData(T data) { data_ = data; }
    public T getData() { return data_; }
    public XAxis getXAxis() { return xAxis_; }
    public YAxis getAxisLeft() { return axisLeft_; }
    public YAxis getAxisRight() { return axisRight_; }
}
