/*
 * Opens the IR screen and waits until it shows the live value and a chart labelled for the day
 * period.
 */
package com.selrorex.triccyx.relay.Actions;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowIrActivityTest extends ActionScreens {

	@Test
	public void ShowsLiveIrAndTheDayChart() {
		final ShowIrActivity s = OpenAction("Ir", ShowIrActivity.class);
		final LineChart chart = (LineChart) s.findViewById(R.id.linechart);
		WaitFor("IR value and chart", new Callable<Boolean>() {
			public Boolean call() {
				// The value and the chart label are checked in one poll because both arrive
				// asynchronously.
				return Text(s, R.id.textViewCounterIr).equals("120") && chart.getData() != null
						&& chart.getData().getDataSets().get(0).getLabel().equals("IR lux every DAY");
			}
		});
	}
}
