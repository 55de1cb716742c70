package com.selrorex.triccyx.relay.Configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.MainMenuActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import standin.StandIns;

/** Opens the system screens from the main menu, clicks by label and reads what they show. */
public abstract class SystemTestBase extends AppTestBase {

	public static WifiManager Wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The networks the phone's next scans find. */
	public static void Scan(String... ssids) {
		ArrayList<ScanResult> list = new ArrayList<ScanResult>();
		for (String ssid : ssids)
			list.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "", -50, 2412));
		shadowOf(Wifi()).setScanResults(list);
	}

	/** Clicks the main menu button with this label and builds the screen from the Intent it starts. */
	public static <T extends Activity> T Open(int label, Class<T> screen) {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		Click(menu, label);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static void Click(Activity a, int label) {
		Click(a, a.getString(label));
	}

	public static void Type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void Shows(Activity a, int message) {
		assertEquals(a.getString(message), Alert());
	}

	/** The cloud API's answer to this action for the sample unit. */
	public static String Rest(String action) throws Exception {
		try (InputStream in = new URL("http://localhost/api/RestApi.php?action=" + action + "&serial=" + StandIns.Unit().Serial()
				+ "&code=" + StandIns.Unit().Code()).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
