/*
 * Sets the heater power and energy price in preferences, then opens the climate screen. It checks
 * the live readings and status lights, and that the cost chart is derived from the heater minutes
 * chart. Invalid hysteresis input is refused with an alert. A valid set of settings is saved, and
 * the test checks how it reaches the unit and how a reopened screen shows it.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.selrorex.triccyx.relay.R;

import java.util.List;

import org.junit.Test;

import standin.StandIns;

public class ShowClimaActivityTest extends ActionScreens {

	@Test
	public void ShowsTheUnitSavesCheckedSettingsAndChartsTheServerData() throws Exception {
		Prefs().edit().putInt("heater", 300).putFloat("price", 0.18f).commit(); // as Info keeps them
		ShowClimaActivity screen = OpenAction("ClimaControl", ShowClimaActivity.class);
		// The socket spinner's 13 entries must load before selection 12 below can pick the
		// Disabled entry.
		Count((Spinner) screen.findViewById(R.id.socketcooler), 13);
		WaitText(screen, R.id.textViewCounterTank, "25.4");
		WaitText(screen, R.id.textViewCounterSump, "25.1");
		WaitText(screen, R.id.textViewAmbienceTemperature, "22.3");
		WaitText(screen, R.id.textViewAmbienceHumidity, "55");
		WaitImage(screen.findViewById(R.id.heaterstatus), R.drawable.green_m);
		WaitImage(screen.findViewById(R.id.fanstatus), R.drawable.red_m);

		// heater minutes by hour, and their cost at 300 W and 0.18 a kWh
		List<? extends Entry> minutes = Values((BarChart) screen.findViewById(R.id.barchart));
		List<? extends Entry> cost = Values((BarChart) screen.findViewById(R.id.barchartenergyconsumption));
		// The two charts must have equal bar counts, and each cost bar is minutes / 60 × 300 W ×
		// 0.18 / 1000. For example, 30 minutes give 0.5 × 300 × 0.18 / 1000 = 0.027.
		assertEquals(minutes.size(), cost.size());
		for (int i = 0; i < cost.size(); i++)
			assertEquals(minutes.get(i).getVal() / 60 * 300 * 0.18f / 1000, cost.get(i).getVal(), 0.0001);
		assertFalse(Values((LineChart) screen.findViewById(R.id.linechart)).isEmpty());

		((EditText) screen.findViewById(R.id.hysteresis)).setText("0.9");
		Click(screen, "Save");
		Yes();
		assertEquals(screen.getString(R.string.wronghysteresis), Alert());
		((EditText) screen.findViewById(R.id.hysteresis)).setText(".");
		Click(screen, "Save");
		Yes();
		assertEquals(screen.getString(R.string.wronghysteresis), Alert());
		((EditText) screen.findViewById(R.id.hysteresis)).setText("0.5");
		((EditText) screen.findViewById(R.id.offset1)).setText("-0.5");
		// The click unchecks faninterval, which reaches the unit as fanrange 0.0-0.0.
		screen.findViewById(R.id.faninterval).performClick();
		((Spinner) screen.findViewById(R.id.socketcooler)).setSelection(12); // Disabled
		Click(screen, "Save");
		Yes();
		// Paired values reach the unit joined by dashes. The two offsets give -0.5-0.0, and the
		// disabled cooler socket is sent as disabled after Actuator1 and Actuator2.
		WaitUnit("ClimaControl", "fanrange", "0.0-0.0");
		WaitUnit("ClimaControl", "margin", "0.5");
		WaitUnit("ClimaControl", "offset", "-0.5-0.0");
		WaitUnit("ClimaControl", "pcf8574actuator", "Actuator1-Actuator2-disabled");

		// the unit reports the cooler on, but its socket is disabled: its light stays red
		Publish("notifyDB/state/" + StandIns.Unit().Serial() + "/ClimaControl/Cooler", "0", true);
		// A new screen reads the saved settings back. coolerinterval was not touched and stays
		// checked.
		ShowClimaActivity again = OpenAction("ClimaControl", ShowClimaActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.faninterval)).isChecked());
		assertEquals("-0.5", Text(again, R.id.offset1));
		assertTrue(((CheckBox) again.findViewById(R.id.coolerinterval)).isChecked());
		Count((Spinner) again.findViewById(R.id.socketcooler), 13);
		assertEquals(R.drawable.red_m, Icon(again, R.id.coolerstatus));
	}
}
