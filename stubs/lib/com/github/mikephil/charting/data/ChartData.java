/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.data;

import java.util.List;

/** The x labels of a chart and its data sets. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected final List<String> xVals_;
    protected final List<T> dataSets_;

    public ChartData(List<String> xVals, List<T> dataSets) {
        xVals_ = xVals;
        dataSets_ = dataSets;
    }

    public List<String> getXVals() { return xVals_; }
    public List<T> getDataSets() { return dataSets_; }
}
