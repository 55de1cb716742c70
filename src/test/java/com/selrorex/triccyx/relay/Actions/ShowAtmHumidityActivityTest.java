/*
 * Opens the AtmHumidity screen and checks that it shows the stored reading with a percent sign and
 * charts hourly values.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowAtmHumidityActivityTest extends ActionScreens {

	@Test
	public void ShowsStoredReadingAndChart() {
		ShowAtmHumidityActivity s = OpenAction("AtmHumidity", ShowAtmHumidityActivity.class);
		assertEquals("55.0 %", Text(s, R.id.textViewCounter));
		// The first chart point must lie between 54.2 and 57.1. The value itself is the assertion
		// message.
		float v = Values((LineChart) s.findViewById(R.id.linechart)).get(0).getVal();
		assertTrue(v + "", v >= 54.2f && v <= 57.1f);
	}
}
