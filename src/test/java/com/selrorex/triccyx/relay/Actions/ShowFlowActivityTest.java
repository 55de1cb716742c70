package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowFlowActivityTest extends AppTestBase {

	/** Waits for the screen's line chart to get other data than before; gives the first value. */
	static float Chart(Activity s, final Object before) {
		final LineChart chart = (LineChart) s.findViewById(R.id.linechart);
		WaitFor("chart", new Callable<Boolean>() {
			public Boolean call() {
				return chart.getData() != before;
			}
		});
		return ((LineData) chart.getData()).getDataSets().get(0).getYVals().get(0).getVal();
	}

	@Test
	public void ShowsLiveFlowAndHourlyOrDailyChartPerPeriod() {
		ShowFlowActivity s = OpenAction("Flow", ShowFlowActivity.class);
		LineChart chart = (LineChart) s.findViewById(R.id.linechart);
		// DAY by hour, WEEK and MONTH by day
		int[] min = { 24, 7, 30 }, max = { 25, 8, 31 };
		for (int period = 0; period < 3; period++) {
			Object before = period == 0 ? null : chart.getData();
			((Spinner) s.findViewById(R.id.statisticschooserperiod)).setSelection(period);
			float v = Chart(s, before);
			int n = ((LineData) chart.getData()).getXVals().size();
			assertTrue(n + " points of " + v, n >= min[period] && n <= max[period] && v > 845 && v < 861);
		}
		assertEquals("850.5", ((TextView) s.findViewById(R.id.textViewCounter)).getText().toString());
	}
}
