/*
 * Drives the Settings screen. Check pairs the phone with the entered serial and code, fills in the
 * user and saves every field; a wrong code clears the pairing. Add user validates its fields
 * before it registers the user on the unit. The Wi-Fi choice from a scan is saved with its
 * password, and each show-password box toggles its field between masked and plain. Saved joins
 * stored preferences so one assertion compares several of them.
 */
package com.selrorex.triccyx.relay.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrorex.triccyx.relay.MainMenuActivity;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends SystemTestBase {

	/**
	 * A missing key reads as empty, so two missing keys give a single space.
	 */
	static String Saved(String... keys) {
		String all = "";
		for (String key : keys)
			all += " " + Prefs().getString(key, "");
		return all.substring(1);
	}

	@Test
	public void CheckFillsTheUserAndSavesEverything() {
		// Clearing the preferences starts from an unpaired phone.
		Prefs().edit().clear().commit();
		Settings s = Open(R.string.settings, Settings.class);
		Type(s, R.id.serialsettings, "AQ0001");
		Type(s, R.id.codesettings, "c0de42");
		Type(s, R.id.serversettings, "localhost");
		Click(s, "Check");
		WaitFor("the user", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Prefs().contains("usr");
			}
		});
		assertEquals("AQ0001 AQ0001 c0de42 anna anna456 anna@example.com localhost localhost",
				Saved("serial", "serialstone", "code", "usr", "pwd", "mail", "server", "serverstone"));
		// After pairing, the main menu shows all five buttons.
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		for (int id : new int[] { R.id.showsystem, R.id.video, R.id.netconfig, R.id.info, R.id.energy })
			assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

		// A wrong code clears serial and serialstone to empty, so Saved returns one space, and the
		// four fields show Error.
		Type(s, R.id.codesettings, "wrong");
		Click(s, "Check");
		WaitFor("the pairing cleared", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Saved("serial", "serialstone").equals(" ");
			}
		});
		assertEquals("Error Error Error Error", Text(s, R.id.serialsettings, R.id.usrsettings, R.id.pwdsettings, R.id.mailsettings));
		Shows(s, R.string.wrongserial);
	}

	@Test
	public void AddUserRegistersTheUserForTheUnit() throws Exception {
		Settings s = Open(R.string.settings, Settings.class);
		Click(s, R.string.adduser);
		// Each refusal names the first thing missing: first the user, then, once the user fields
		// are filled, the empty serial.
		Shows(s, R.string.missingusr);
		Type(s, R.id.usrsettings, "luca");
		Type(s, R.id.pwdsettings, "luca&789");
		Type(s, R.id.mailsettings, "luca@example.com");
		Type(s, R.id.serialsettings, "");
		Click(s, R.string.adduser);
		Shows(s, R.string.missinginfo);
		Type(s, R.id.serialsettings, "AQ0001");
		Click(s, R.string.adduser);
		WaitFor("the user on the unit", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The unit's settings, read through the cloud API, must hold the new user and
				// password.
				return Rest("getsettings").contains("\"username\":\"luca\",\"password\":\"luca&789\"");
			}
		});
		WaitFor("the fields saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Saved("usr", "pwd", "mail").equals("luca luca&789 luca@example.com");
			}
		});
	}

	@Test
	public void SaveWifiKeepsTheNetworkPickedFromTheScan() {
		Scan("HomeNet", "Office");
		Settings s = Open(R.string.settings, Settings.class);
		Spinner list = (Spinner) s.findViewById(R.id.netspinner);
		// The spinner starts on Unknown. Picking position 1 and saving stores Office as the ssid.
		assertEquals("Unknown", list.getSelectedItem());
		list.setSelection(1);
		Click(s, R.string.savewifi);
		// The save is refused until a Wi-Fi password is typed.
		Shows(s, R.string.missingwifi);
		Type(s, R.id.wifipwd, "s3cret");
		Click(s, R.string.savewifi);
		assertEquals("Office s3cret", Saved("ssid", "wifipwd"));
	}

	@Test
	public void ShowPasswordBoxesUnmaskAndMaskTheirFields() {
		Settings s = Open(R.string.settings, Settings.class);
		// Pairs each show-password box with the field it controls.
		int[] boxes = { R.id.buttonshowpwd, R.id.codesettings, R.id.buttonshowpwd2, R.id.pwdsettings, R.id.buttonshowpwd3, R.id.wifipwd };
		for (int i = 0; i < boxes.length; i += 2) {
			TextView field = (TextView) s.findViewById(boxes[i + 1]);
			assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
			s.findViewById(boxes[i]).performClick();
			// While shown, the field has no transformation method. A second click masks it again.
			assertNull(field.getTransformationMethod());
			s.findViewById(boxes[i]).performClick();
			assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		}
	}
}
