/*
 * Opens the WaterPresence action on the humidity screen and checks the stored reading, shown with
 * one decimal and a v suffix, and the first chart point.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowHumidityActivityTest extends ActionScreens {

	@Test
	public void ShowsStoredReadingCutToOneDecimalAndChart() {
		ShowHumidityActivity s = OpenAction("WaterPresence", ShowHumidityActivity.class);
		// One decimal with a v suffix: the stored reading shows as 0.1 v.
		assertEquals("0.1 v", Text(s, R.id.textViewCounter));
		// hourly readings 0.11..0.13, rounded
		assertEquals(0.1f, Values((LineChart) s.findViewById(R.id.linechart)).get(0).getVal(), 0.001f);
	}
}
