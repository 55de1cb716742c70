/*
 * Opens the movement screen and checks its total and last detection time, then checks that the
 * first chart point is one of the hourly sums.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowMovementActivityTest extends ActionScreens {

	@Test
	public void ShowsTotalLastTimeAndChart() {
		ShowMovementActivity s = OpenAction("Movement", ShowMovementActivity.class);
		assertEquals("12 2025-06-01 08:15:00", Text(s, R.id.textViewCounter, R.id.lasttime));
		// hourly sums of one reading an hour out of 3 0 1 5 2 0
		float v = Values((LineChart) s.findViewById(R.id.linechart)).get(0).getVal();
		// Contains on the string accepts any listed hourly sum as the first point's value.
		assertTrue(v + "", "0.0 1.0 2.0 3.0 5.0".contains("" + v));
	}
}
