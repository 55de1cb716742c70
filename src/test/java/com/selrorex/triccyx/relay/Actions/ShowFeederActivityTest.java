/*
 * Opens the feeder screen, checks the two stored feed hours and their disable boxes, then moves
 * the second time to 19:30 and saves. After the connection is dropped, saving brings the
 * no-connection alert.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.TimePicker;

import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowFeederActivityTest extends ActionScreens {

	@Test
	public void ShowsAndSavesTheTwoFeedTimes() throws Exception {
		ShowFeederActivity s = OpenAction("Feeder", ShowFeederActivity.class);
		TimePicker first = (TimePicker) s.findViewById(R.id.timeActivationFeeder1), second = (TimePicker) s.findViewById(R.id.timeActivationFeeder2);
		// Both times start at hours 8 and 18, with both disable boxes checked.
		assertEquals("8 18 true true", first.getCurrentHour() + " " + second.getCurrentHour() + " "
				+ ((CheckBox) s.findViewById(R.id.disableFeeder1)).isChecked() + " " + ((CheckBox) s.findViewById(R.id.disableFeeder2)).isChecked());
		second.setCurrentHour(19);
		second.setCurrentMinute(30);
		s.Save(null);
		// The unit stores both times as HH:mm:ss joined by a dash. The untouched first time stays
		// 08:00:00.
		WaitUnit("Feeder", "utctimes", "08:00:00-19:30:00");
		Drop(s);
		s.Save(null);
		assertEquals("No connection to control unit", Alert());
	}
}
