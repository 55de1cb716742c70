/* Stand-in for the chart library (com.github.mikephil.charting, 2.x API), which no registry here
 * serves: it keeps what the app gives it, and draws nothing. */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.renderer.ViewPortHandler;

/** Maps values to pixels on a chart's drawing area; nothing is drawn here, so it keeps the area only. */
public class Transformer {
    protected final ViewPortHandler viewPortHandler_;

    public Transformer(ViewPortHandler viewPortHandler) {
        viewPortHandler_ = viewPortHandler;
    }
}
