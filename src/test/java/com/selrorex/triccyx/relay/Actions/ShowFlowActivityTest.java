/*
 * Picks each of the flow screen's three statistics periods in turn and waits for the chart to hold
 * that period's number of points. It checks the first value of each chart and the live counter.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowFlowActivityTest extends ActionScreens {

	@Test
	public void ShowsLiveFlowAndHourlyOrDailyChartPerPeriod() {
		ShowFlowActivity s = OpenAction("Flow", ShowFlowActivity.class);
		final LineChart chart = (LineChart) s.findViewById(R.id.linechart);
		// DAY by hour, WEEK and MONTH by day
		final int[] min = { 24, 7, 30 }, max = { 25, 8, 31 };
		for (int p = 0; p < 3; p++) {
			final int period = p;
			((Spinner) s.findViewById(R.id.statisticschooserperiod)).setSelection(period);
			WaitFor("the points of period " + period, new Callable<Boolean>() {
				public Boolean call() {
					// A chart not yet built counts as 0 points. Each period accepts its minimum
					// count or one more.
					int n = chart.getData() == null ? 0 : chart.getData().getXVals().size();
					return n >= min[period] && n <= max[period];
				}
			});
			float v = Values(chart).get(0).getVal();
			// The first point of every period must lie strictly between 845 and 861.
			assertTrue(v + "", v > 845 && v < 861);
		}
		WaitText(s, R.id.textViewCounter, "850.5");
	}
}
