/*
 * Opens the alarm screen from the temperature screen's alarm button. The test checks that three
 * recent alarms are listed and saves two firing modes. Each save is confirmed only once all three
 * alarm types on the unit agree. The test then replaces the adapter's data and resets the alarms
 * until the cloud API returns an empty list. Saved and OpenAlarms each rebuild or reuse a screen
 * through the same list-then-click path.
 */
package com.selrorex.triccyx.relay.Alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.selrorex.triccyx.relay.Actions.ActionScreens;
import com.selrorex.triccyx.relay.Actions.ShowTemperatureActivity;
import com.selrorex.triccyx.relay.DB.HttpRequest;
import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIns;

public class AlarmActivityTest extends ActionScreens {

	/**
	 * The Intent that the alarm button starts is used to build the alarm screen.
	 */
	static AlarmActivity OpenAlarms() {
		ShowTemperatureActivity screen = OpenAction("Temperature", ShowTemperatureActivity.class);
		screen.findViewById(R.id.alarmbutton).performClick();
		AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		Count((ListView) alarms.findViewById(R.id.alarmlist), 3); // the 4th is older than 30 days
		return alarms;
	}

	/**
	 * The three stored fields are joined with °. For example, active 1, justonce 0 and expire 1200
	 * give 1°0°1200. The wait ends only when mail, web and db all match.
	 */
	static void Saved(RadioButton choice, final String value) {
		choice.setChecked(true);
		Click((AlarmActivity) choice.getContext(), "Save");
		WaitFor(value, new Callable<Boolean>() {
			public Boolean call() {
				for (String type : new String[] { "mail", "web", "db" }) {
					Map<String, String> a = StandIns.Unit().Alarm("Temperature", type);
					if (!value.equals(a.get("active") + "°" + a.get("justonce") + "°" + a.get("justonceexpire")))
						return false;
				}
				return true;
			}
		});
	}

	@Test
	public void ListsTheAlarmsSavesTheSettingAndClearsThem() {
		AlarmActivity alarms = OpenAlarms();
		assertTrue(((RadioButton) alarms.findViewById(R.id.firealways)).isChecked());
		EditText seconds = (EditText) alarms.findViewById(R.id.alarmseconds);
		seconds.requestFocus();
		seconds.setText("");
		// Enters 1200 one digit at a time with append, the way typing would, instead of with a
		// single setText.
		for (char digit : "1200".toCharArray())
			seconds.append(String.valueOf(digit));
		// The minimum mode stores the 1200 typed above as justonceexpire.
		Saved((RadioButton) alarms.findViewById(R.id.firewithminimum), "1°0°1200");
		// Switching back to always stores an expire of 0.
		Saved((RadioButton) alarms.findViewById(R.id.firealways), "1°0°0");
		// A freshly opened screen reads the mode back from the unit.
		assertTrue(((RadioButton) OpenAlarms().findViewById(R.id.firealways)).isChecked());

		ArrayList<Alarm> one = new ArrayList<Alarm>();
		one.add(alarms.adapter_.getItem(0));
		// SetData replaces the adapter's whole list, so the count drops from three to one.
		alarms.adapter_.SetData(one);
		assertEquals(1, alarms.adapter_.getCount());

		// The reset is confirmed only by the cloud API's getalarmvalueby answer becoming an empty
		// JSON array.
		Click(alarms, "Reset");
		WaitFor("no alarms on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new HttpRequest("http://localhost/api/RestApi.php?action=getalarmvalueby&serial=AQ0001&code=c0de42&id=Temperature")
						.prepare(HttpRequest.Method.POST).sendAndReadString().equals("[]");
			}
		});
	}
}
