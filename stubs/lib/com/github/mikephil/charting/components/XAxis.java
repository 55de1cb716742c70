/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    protected XAxisPosition position_ = XAxisPosition.TOP;
    protected int spaceBetweenLabels_ = 4;

    public void setPosition(XAxisPosition position) { position_ = position; }
    public void setSpaceBetweenLabels(int characters) { spaceBetweenLabels_ = characters; }
}
