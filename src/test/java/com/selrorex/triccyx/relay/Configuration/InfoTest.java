/*
 * Checks the Info screen: it loads the unit's settings and energy watts from the unit and the
 * cloud API, and edits to them go back out. Box changes, the time-zone sync and the reboot are
 * saved as one settings document plus commands on the unit. Focus moves between fields precede
 * each wait, because the test waits for a save only after focus leaves the edited field. The
 * energy part also checks that a field left empty keeps the stored preference and that a decimal
 * from the server is shown as is.
 */
package com.selrorex.triccyx.relay.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.selrorex.triccyx.relay.R;
import com.selrorex.triccyx.relay.Secondary.Secondary;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class InfoTest extends SystemTestBase {

	static CheckBox Box(Info info, int id) {
		return (CheckBox) info.findViewById(id);
	}

	@Test
	public void ControlUnitSettingsShowAndChange() {
		// Presets the chart preference so the disableChart box starts checked.
		Prefs().edit().putBoolean("disablechart", true).commit();
		Info info = Open(R.string.info, Info.class);
		WaitFor("the unit's settings", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Text(info, R.id.timezone, R.id.name, R.id.size).equals("Europe/Rome MyTank 300");
			}
		});
		// Each box is checked against its loaded state, then flipped before the save.
		int[] boxes = { R.id.autoupdate, R.id.configautoupdate, R.id.rebootafter, R.id.log, R.id.disableChart };
		boolean[] checked = { true, false, false, true, true };
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(checked[i], Box(info, boxes[i]).isChecked());
			Box(info, boxes[i]).setChecked(!checked[i]);
		}
		Click(info, R.string.save);
		Type(info, R.id.timezone, "UTC");
		Click(info, R.string.synchphonetimezone);
		Click(info, R.string.controlunitreboot);
		info.findViewById(R.id.name).requestFocus();
		// Focus then moves from name to size, and the wait is for the unit to record an update of
		// size with its unchanged 300.
		Type(info, R.id.name, "Reef");
		info.findViewById(R.id.size).requestFocus();
		WaitFor("the commands", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return StandIns.Unit().Commands().contains("<updatesetting  section='info' name='size' value='300'/>");
			}
		});
		// Holds the whole settings document after the save, the time-zone change and the name
		// change.
		assertEquals("<settings><update enable='yes' enabledownloadbin='no' enabledownloadconfig='yes' reboot='yes'/><log enablelog='0'/>"
				+ "<timezone zone='UTC'/><info name='Reef' size='300'/></settings>", StandIns.Unit().Settings());
		assertTrue(StandIns.Unit().Commands().contains("<reboot  type='hard'/>"));
		// The disableChart box is also written to the local preferences, so unchecking it stores
		// false.
		assertFalse(Prefs().getBoolean("disablechart", true));

		ArrayList<Secondary> one = new ArrayList<Secondary>();
		one.add(new Secondary("1", "10.10.0.2", "5", "1"));
		// SetData replaces the secondary list, so the count becomes one.
		info.adapter_.SetData(one);
		assertEquals(1, info.adapter_.getCount());
	}

	@Test
	public void EnergySettingsLoadAndSave() {
		Info info = Open(R.string.info, Info.class);
		WaitFor("the energy settings", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The loaded watts and price are joined by spaces in the order of these ids.
				return Text(info, R.id.heaterenergy, R.id.fanenenergy, R.id.coolerenergy, R.id.timer1, R.id.timer2,
						R.id.timer3, R.id.timer4, R.id.energyprice).equals("300 40 400 54 36 24 12 0.18");
			}
		});
		// The loaded watts are also kept in the preferences.
		assertEquals(400, Prefs().getInt("cooler", 0));
		info.findViewById(R.id.heaterenergy).requestFocus();
		// Leaving the field by focusing the price sends the new value, and the wait ends when the
		// cloud API's getenergy shows it.
		Type(info, R.id.heaterenergy, "250");
		info.findViewById(R.id.energyprice).requestFocus();
		WaitFor("the heater watts on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Rest("getenergy").contains("\"heater\":250");
			}
		});
		assertEquals(250, Prefs().getInt("heater", 0));

		// a field left empty, and a decimal value from the server
		info.findViewById(R.id.heaterenergy).requestFocus();
		Type(info, R.id.heaterenergy, "");
		info.findViewById(R.id.energyprice).requestFocus();
		// Feeds the screen a getenergy answer by hand. The fan shows 40.5 unchanged, and the empty
		// heater field leaves the stored 250.
		info.ResponseFromHttp("{\"fan\":40.5}", new String[10], "getenergy", "none", "");
		assertEquals("40.5", Text(info, R.id.fanenenergy));
		assertEquals(250, Prefs().getInt("heater", 0));
	}
}
