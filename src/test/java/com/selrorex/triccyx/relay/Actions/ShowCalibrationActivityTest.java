/*
 * Opens the calibration screen from the pH screen and sends each buffer point. The pH screen shows
 * the reading the unit reports after each point, and Reset brings back the uncalibrated 8.1. With
 * the connection dropped a point brings an alert, and Cancel closes the screen.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.selrorex.triccyx.relay.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShowCalibrationActivityTest extends ActionScreens {

	@Test
	public void EachPointCalibratesTheProbeAndCancelCloses() throws Exception {
		ShowPhActivity ph = OpenAction("Ph", ShowPhActivity.class);
		WaitText(ph, R.id.textViewCounterPh, "8.1");
		ph.findViewById(R.id.calibrationbutton).performClick();
		// The calibration screen is built from the intent the pH screen's button started.
		ShowCalibrationActivity screen = Robolectric.buildActivity(ShowCalibrationActivity.class, shadowOf(ph).getNextStartedActivity()).setup().get();
		// the probe sits in the buffer: the pH screen shows what the unit reads after each point
		Click(screen, "pH 4.01");
		WaitText(ph, R.id.textViewCounterPh, "4");
		Click(screen, "pH 7.00");
		WaitText(ph, R.id.textViewCounterPh, "7");
		Click(screen, "Reset");
		WaitText(ph, R.id.textViewCounterPh, "8.1");
		// Once its connection is dropped, the screen shows the no-connection alert for the next
		// point instead of sending it.
		Drop(screen);
		Click(screen, "pH 7.00");
		assertEquals("No connection to control unit", Alert());
		Click(screen, "Cancel");
		assertTrue(screen.isFinishing());
	}
}
