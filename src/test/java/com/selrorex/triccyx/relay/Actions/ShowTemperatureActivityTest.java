/*
 * Opens the temperature screen and checks its three thermometer choices, the reading and the day
 * chart. It switches the chart to a month, saves the second thermometer and shows the error text
 * for a reading the unit cannot compute.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.*;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowTemperatureActivityTest extends ActionScreens {

	@Test
	public void ShowsItsThermometerChartsItAndSavesTheChoice() throws Exception {
		ShowTemperatureActivity screen = OpenAction("Temperature", ShowTemperatureActivity.class);
		// The thermometer spinner must hold 3 entries before the stored choice is read.
		Count((Spinner) screen.findViewById(R.id.thermomiterspinner), 3);
		assertEquals("Thermomiter1", screen.GetSpinner(R.id.thermomiterspinner));
		WaitText(screen, R.id.textViewCounter, "25.4");

		final LineChart chart = (LineChart) screen.findViewById(R.id.linechart);
		// The first day point must lie within 25.25 ± 0.35, so between 24.9 and 25.6. A day has at
		// most 25 hourly points.
		assertEquals(25.25f, Values(chart).get(0).getVal(), 0.35f);
		assertTrue(chart.getData().getXVals().size() <= 25);
		((Spinner) screen.findViewById(R.id.statisticschooserperiod)).setSelection(2);
		WaitFor("a month by day", new Callable<Boolean>() {
			public Boolean call() {
				return chart.getData().getXVals().size() >= 30;
			}
		});

		((Spinner) screen.findViewById(R.id.thermomiterspinner)).setSelection(1);
		Click(screen, "Save");
		WaitUnit("Temperature", "mcp3221temperaturesensor", "Thermomiter2");

		// a reading the unit cannot compute
		Publish("notifyDB/counter/" + StandIns.Unit().Serial() + "/Temperature/Thermomiter2", "-nan", false);
		WaitText(screen, R.id.textViewCounter, screen.getString(R.string.error));
	}
}
