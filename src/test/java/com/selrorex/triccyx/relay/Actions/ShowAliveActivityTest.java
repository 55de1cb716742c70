/*
 * Opens the Alive screen and checks that it shows the unit's boxinfo: wifi, address, memory, bus,
 * error counts and versions, the hub's module list, the wifi level icon and a formatted start
 * time.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowAliveActivityTest extends ActionScreens {

	@Test
	public void ShowsTheBoxinfo() {
		final ShowAliveActivity s = OpenAction("Alive", ShowAliveActivity.class);
		// The wifi name is the field polled for; the other fields are read only once it has
		// appeared.
		WaitFor("boxinfo", new Callable<Boolean>() {
			public Boolean call() {
				return Text(s, R.id.wifiname).equals("HomeNet");
			}
		});
		String v = "";
		// Joining every field with a bar after it lets one assertion cover all of them. The Hub
		// field lists one module per line.
		for (int id : new int[] { R.id.wifilevel, R.id.ipaddress, R.id.memory, R.id.residentset, R.id.busaddress, R.id.error, R.id.critical, R.id.version, R.id.versionnext, R.id.versionapp, R.id.Hub })
			v += Text(s, id) + "|";
		assertEquals("-55 db|192.168.1.50|41%|12 MB|32 36 39 57 64 76 77 78 79|0|0|2.4.1|2.4.2|1.0|Float sensor\nFeeder\nPower unit\nLight\nAtmosphere\npH 1\npH 2\nThermometer 1\nThermometer 2|", v);
		assertEquals(R.drawable.lv05, Icon(s, R.id.wifilevelico));
		// The start time must take the form yyyy-MM-dd HH:mm:ss with a year from 2000 to 2099.
		assertTrue(Text(s, R.id.starttime).matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
