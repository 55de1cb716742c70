/*
 * Opens the top-off pump screen and waits for its counters, last opening time, float choice and
 * chart. It checks the status, float, level and leak icons and the chart's maximum in liters. A
 * reset and a confirmed save must zero the counter, send the new seconds per liter and leave the
 * unit's other settings as they were.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.selrorex.triccyx.relay.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowOsmoPumpActivityTest extends ActionScreens {

	@Test
	public void ShowsStatesCountersAndLitersResetsAndSaves() {
		final ShowOsmoPumpActivity s = OpenAction("OsmoPump", ShowOsmoPumpActivity.class);
		final BarChart chart = (BarChart) s.findViewById(R.id.barchart);
		WaitFor("unit values and chart", new Callable<Boolean>() {
			public Boolean call() {
				// A single poll covers the counter, the last opening, the float spinner and the
				// chart, which arrive separately.
				return Text(s, R.id.textViewTopOffCounter).equals("12.5") && Text(s, R.id.lasttime).startsWith("Last opening 20")
						&& ((Spinner) s.findViewById(R.id.floattankspinner)).getSelectedItem().equals("Float 2") && chart.getData() != null;
			}
		});
		assertEquals("0.75", Text(s, R.id.textViewCounter));
		assertEquals(R.drawable.red_m, Icon(s, R.id.status));
		assertEquals(R.drawable.red_m, Icon(s, R.id.floatsumpstatus));
		assertEquals(R.drawable.lowlevel_m, Icon(s, R.id.floattankstatus));
		assertEquals(R.drawable.red_m, Icon(s, R.id.leakdetection));
		assertEquals(0.8f, Max(chart), 0.001f); // liters, as the unit counted them

		// Reset followed by a confirmed Save zeroes the top-off counter and sends secforliter 42.
		s.Reset(null);
		((TextView) s.findViewById(R.id.secondsforliters)).setText("42");
		s.Save(null);
		Yes();
		WaitText(s, R.id.textViewTopOffCounter, "0");
		WaitUnit("OsmoPump", "secforliter", "42");
		// Fields that were not edited keep their values on the unit: actuator, float sensor pair
		// and safety interval.
		Map<String, String> a = StandIns.Unit().Action("OsmoPump");
		assertEquals("Actuator5 Float1-Float2 600", a.get("pcf8574actuator") + " " + a.get("pcf8574floatsensor") + " " + a.get("pumpsafetyinterval"));
	}
}
