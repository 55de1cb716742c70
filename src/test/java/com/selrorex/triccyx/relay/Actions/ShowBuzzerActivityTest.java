/*
 * Turns the buzzer on with a timeout of 90 and confirms the save. It then checks that both values
 * reach the unit and that a newly opened screen reads them back from the unit.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowBuzzerActivityTest extends ActionScreens {

	@Test
	public void SavesTheTimeoutAndTheToggleFollowsTheUnit() {
		ShowBuzzerActivity s = OpenAction("Buzzer", ShowBuzzerActivity.class);
		assertEquals("60", Text(s, R.id.buzzertimeout));
		s.findViewById(R.id.activateToggle).performClick();
		((TextView) s.findViewById(R.id.buzzertimeout)).setText("90");
		s.Save(null);
		// Save opens a confirmation, and Yes accepts it before the unit is checked.
		Yes();
		WaitUnit("Buzzer", "active", "1");
		WaitUnit("Buzzer", "buzzertimeout", "90");
		// The second screen gets its toggle state from the unit after it opens, so the checked
		// state is polled.
		final ShowBuzzerActivity again = OpenAction("Buzzer", ShowBuzzerActivity.class);
		WaitFor("the toggle on, as the unit is", new Callable<Boolean>() {
			public Boolean call() {
				return ((ToggleButton) again.findViewById(R.id.activateToggle)).isChecked();
			}
		});
		assertEquals("90", Text(again, R.id.buzzertimeout));
	}
}
