/*
 * Opens the calcium reactor screen and waits for its 13 sockets, its pH value and its status icon,
 * then reads the stored sensor and socket choices. It checks that a minimum pH not below the
 * maximum is refused with an alert, and that a valid pair is sent to the unit.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.*;

import android.widget.NumberPicker;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowCalciumReactorActivityTest extends ActionScreens {

	@Test
	public void ShowsTheReactorSavesValidPhAndChartsTheValve() {
		ShowCalciumReactorActivity screen = OpenAction("CalciumReactor", ShowCalciumReactorActivity.class);
		// Spinner selections are read only after all 13 socket entries have loaded.
		Count((Spinner) screen.findViewById(R.id.socketspinner), 13);
		WaitText(screen, R.id.textViewCounterPh, "6.7");
		WaitImage(screen.findViewById(R.id.status), R.drawable.red_m);
		assertEquals("Ph2", screen.GetSpinner(R.id.phspinner));
		assertEquals("Actuator4", screen.GetSpinner(R.id.socketspinner));
		assertFalse(Values((BarChart) screen.findViewById(R.id.barchart)).isEmpty());

		NumberPicker min = (NumberPicker) screen.findViewById(R.id.numberPickerMin);
		// predefined_ turns a picker index into a pH string. The stored limits show as 6.6 and
		// 6.9.
		assertEquals("6.6", screen.predefined_[min.getValue()]);
		assertEquals("6.9", screen.predefined_[((NumberPicker) screen.findViewById(R.id.numberPickerMax)).getValue()]);
		// Index 65 saves 6.5, so index 69 stands for 6.9. That makes activation equal to
		// deactivation, which the screen refuses.
		min.setValue(69);
		Click(screen, "Save");
		assertEquals("Wrong Ph setting. Activation shoud be less than deactivation", Alert());
		min.setValue(65);
		Click(screen, "Save");
		WaitUnit("CalciumReactor", "minph", "6.5");
		WaitUnit("CalciumReactor", "maxph", "6.9");
	}
}
