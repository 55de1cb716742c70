/*
 * Opens the pH screen, checks the reading and chart, saves the second sensor after confirming, and
 * checks that the calibration button starts the calibration screen.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowPhActivityTest extends ActionScreens {

	@Test
	public void ShowsTheChosenSensorSavesItOnceConfirmedAndOpensCalibration() {
		ShowPhActivity screen = OpenAction("Ph", ShowPhActivity.class);
		WaitText(screen, R.id.textViewCounterPh, "8.1");
		assertFalse(Values((LineChart) screen.findViewById(R.id.linechart)).isEmpty());

		((Spinner) screen.findViewById(R.id.phspinner)).setSelection(1);
		Click(screen, "Save");
		Yes();
		WaitUnit("Ph", "mcp3221phsensor", "Ph2");
		screen.findViewById(R.id.calibrationbutton).performClick();
		assertEquals(ShowCalibrationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// opened again it follows Ph2, whose reading the unit cannot compute (-nan)
		WaitText(OpenAction("Ph", ShowPhActivity.class), R.id.textViewCounterPh, "Error");
	}
}
