/*
 * Picks each statistics period on the lux screen and waits for the chart labelled for it. It
 * checks the point count and the live value, then feeds a server answer with a null value straight
 * into ResponseFromHttp.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowLuxActivityTest extends ActionScreens {

	@Test
	public void ShowsLiveLuxAndTheChartOfEachPeriod() {
		final ShowLuxActivity s = OpenAction("Lux", ShowLuxActivity.class);
		final LineChart chart = (LineChart) s.findViewById(R.id.linechart);
		Spinner period = (Spinner) s.findViewById(R.id.statisticschooserperiod);
		for (int i = 0; i < 3; i++) {
			period.setSelection(i);
			// The label is built from the spinner's item text, so the wait ends only once the
			// chart for the selected period is shown.
			final String label = "Lux every " + period.getItemAtPosition(i);
			WaitFor(label, new Callable<Boolean>() {
				public Boolean call() {
					return chart.getData() != null && chart.getData().getDataSets().get(0).getLabel().equals(label);
				}
			});
			// hourly points for a day, daily ones for a week or a month
			assertEquals(new int[] { 24, 7, 30 }[i], chart.getData().getXVals().size(), 1);
		}
		WaitText(s, R.id.textViewCounterLux, "350");

		// an hour with no reading comes as null
		s.ResponseFromHttp("[{\"value\":\"20\",\"outtime\":\"2026-12-01 10\"},{\"value\":null,\"outtime\":\"2026-12-01 11\"}]",
				new String[] { "HOUR", "Lux" }, "value", "line", "DAY");
		// The hour with a null value still takes an x position, so two rows give two x values.
		assertEquals(2, chart.getData().getXVals().size());
	}
}
