/*
 * Drives the timer screen opened from the action list. The first test checks the loaded hours,
 * name and charts, lets validation reject a bad interval, saves a single interval and reads it
 * back, then rebuilds the screen from an action whose stored times hold a cut-short second
 * interval. The second test checks the status icon of a solenoid and of a timersafe. WaitFor runs
 * before each dependent assertion because the spinner, charts and icons are filled only after
 * setup.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.BarChart;
import com.selrorex.triccyx.relay.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIns;

public class ShowTimerOpeningActivityTest extends ActionScreens {

	@Test
	public void ShowsChartsAndSavesOneIntervalAfterRejectingAWrongOne() {
		final ShowTimerOpeningActivity s = OpenAction("Timer2", ShowTimerOpeningActivity.class);
		// The first chart holds minutes on and the second holds the energy cost of those minutes.
		final BarChart work = (BarChart) s.findViewById(R.id.barchart), cost = (BarChart) s.findViewById(R.id.barchartenergyconsumption);
		// Both the socket spinner and the cost chart must be filled before the charts are read.
		WaitFor("socket and charts", new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) s.findViewById(R.id.socketspinner)).getSelectedItem().equals("Socket 7") && cost.getData() != null;
			}
		});
		TimePicker on1 = (TimePicker) s.findViewById(R.id.timeActivation1);
		// Joins activation hour 1, deactivation hour 2, the name and the always-active box into
		// one string, so a failure shows all four values at once.
		assertEquals("6 21 Moon light false", on1.getCurrentHour() + " " + ((TimePicker) s.findViewById(R.id.timeDeactivation2)).getCurrentHour()
				+ " " + Text(s, R.id.timername) + " " + ((CheckBox) s.findViewById(R.id.alwaysactive)).isChecked());
		assertEquals(60f, Max(work), 0.01f); // a whole hour on, in minutes
		// For example, 40 * 0.018 / 1000 = 0.00072, with a tolerance of 1e-7.
		assertEquals(40 * 0.018f / 1000, Max(cost), 1e-7f); // that hour at the default watts and price

		on1.setCurrentHour(13); // after its deactivation at 12
		// Save is called directly with no view. Yes answers its confirmation, and Alert then reads
		// the dialog that follows.
		s.Save(null);
		Yes();
		assertEquals("Wrong first time interval", Alert());
		on1.setCurrentHour(7);
		// Disabling timer 2 leaves one start–end pair to save. After the Sunday click, the saved
		// openingday starts with false and the other six entries stay true.
		s.findViewById(R.id.disableTimer2).performClick();
		s.findViewById(R.id.domenica).performClick();
		((TextView) s.findViewById(R.id.timername)).setText("Night");
		s.Save(null);
		Yes();
		// Waits until the unit stores only the first interval, starting at hour 7 and ending at
		// 12.
		WaitUnit("Timer2", "utctimes", "07:00:00-12:00:00");
		Map<String, String> a = StandIns.Unit().Action("Timer2");
		// Socket 7 on the screen is saved as Actuator7, and the typed name is saved as display.
		assertEquals("Actuator7 false false Night false-true-true-true-true-true-true", a.get("pcf8574actuator") + " " + a.get("alwaysactive") + " "
				+ a.get("waitonstart") + " " + a.get("display") + " " + a.get("openingday"));
		ShowTimerOpeningActivity again = OpenAction("Timer2", ShowTimerOpeningActivity.class); // reads the one interval back
		// Reading back one pair ticks the disable box again.
		assertEquals("7 true", ((TimePicker) again.findViewById(R.id.timeActivation1)).getCurrentHour() + " " + ((CheckBox) again.findViewById(R.id.disableTimer2)).isChecked());

		// a stored second interval that is cut short leaves timer 2 off
		Row("Timer2").findViewById(R.id.id).performClick();
		// list_ is the list that the last OpenAction used, so this is the Intent from clicking
		// Timer2's row again.
		Intent intent = shadowOf(list_).getNextStartedActivity();
		MyAction cut = (MyAction) intent.getSerializableExtra("action");
		// Adds a third time, which is a second start with no end.
		cut.utctimes_ = "07:00:00-12:00:00-14:00:00";
		// Puts the edited action back into the same Intent and builds a new screen from it.
		ShowTimerOpeningActivity third = Robolectric.buildActivity(ShowTimerOpeningActivity.class, intent.putExtra("action", cut)).setup().get();
		assertEquals("7 true", ((TimePicker) third.findViewById(R.id.timeActivation1)).getCurrentHour() + " " + ((CheckBox) third.findViewById(R.id.disableTimer2)).isChecked());
	}

	@Test
	public void SolenoidAndTimersafeStatusFollowsTheUnitsState() {
		// sample: Timer3, a solenoid, is switched on by hand; Timer4, a timersafe, is switched on here
		WaitImage(OpenAction("Timer3", ShowTimerOpeningActivity.class).findViewById(R.id.status), R.drawable.green_m);
		// Timer4 starts off and is switched on by its toggle, so both the icon and the toggle
		// state must change.
		final ShowTimerOpeningActivity s = OpenAction("Timer4", ShowTimerOpeningActivity.class);
		s.findViewById(R.id.activateToggle).performClick();
		WaitFor("switched on by hand", new Callable<Boolean>() {
			public Boolean call() {
				return Icon(s, R.id.status) == R.drawable.green_m && ((ToggleButton) s.findViewById(R.id.activateToggle)).isChecked();
			}
		});
	}
}
