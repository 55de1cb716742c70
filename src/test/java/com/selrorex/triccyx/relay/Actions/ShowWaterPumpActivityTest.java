/*
 * Opens the water pump screen from the action list, checks that the flow line chart and counter
 * show the sample flow, then changes the socket and waits for the unit to store the matching
 * actuator.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowWaterPumpActivityTest extends ActionScreens {

	@Test
	public void ShowsLiveFlowChartAndSavesSocket() {
		final ShowWaterPumpActivity s = OpenAction("WaterPump", ShowWaterPumpActivity.class);
		final Spinner socket = (Spinner) s.findViewById(R.id.socketspinner);
		float v = Values((LineChart) s.findViewById(R.id.linechart)).get(0).getVal();
		// Accepts the first plotted value from 1195.5 to 1210, a band around the 1200.0 that the
		// counter shows.
		assertTrue(v + "", v >= 1195.5f && v <= 1210f);
		WaitFor("flow and sockets", new Callable<Boolean>() {
			public Boolean call() {
				return Text(s, R.id.textViewCounter).equals("1200.0") && socket.getAdapter() != null;
			}
		});
		assertEquals("Socket 16", socket.getSelectedItem());
		// Chooses by adapter position so the test does not depend on where Socket 8 sits in the
		// list.
		socket.setSelection(((ArrayAdapter<String>) socket.getAdapter()).getPosition("Socket 8"));
		Click(s, "Save");
		WaitUnit("WaterPump", "pcf8574actuator", "Actuator8");
	}
}
