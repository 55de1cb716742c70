/*
 * Adds nothing of its own: the constructor only passes the ViewPortHandler on to Transformer.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.renderer.ViewPortHandler;

public class HorizontalBarChartTransformer extends Transformer {
    public HorizontalBarChartTransformer(ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
    }
}
