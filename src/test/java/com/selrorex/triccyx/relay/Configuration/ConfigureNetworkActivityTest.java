/*
 * Exercises the network screen against a simulated Wi-Fi manager. Using the private network points
 * the server at the unit's private address and joins the unit's Wi-Fi. Using the internet checks
 * the stored home credentials, asks for the button press, waits on the phone's Wi-Fi state and
 * gives the unit the home Wi-Fi over SSH. Completed fakes the supplicant reaching COMPLETED. Scan
 * sets which networks later scans find. The last tests check that destroying the screen leaves no
 * Wi-Fi receiver and that DoneSwitchNetwork sends the credentials.
 */
package com.selrorex.triccyx.relay.Configuration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.selrorex.triccyx.relay.R;

import java.time.Duration;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandIns;

public class ConfigureNetworkActivityTest extends SystemTestBase {

	/**
	 * Broadcasts a supplicant state change to COMPLETED, then idles the main looper so registered
	 * receivers handle it before the next assertion.
	 */
	static void Completed() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void UsePrivateNetworkJoinsTheUnitWifi() {
		Scan("HomeNet", "selrorex");
		ConfigureNetworkActivity net = Open(R.string.network, ConfigureNetworkActivity.class);
		Click(net, R.string.useprivate);
		assertEquals("private 127.0.0.1 PRIVATE", Prefs().getString("networkuse", "") + " " + Prefs().getString("server", "") + " " + Text(net, R.id.networktype));
		// The SSID of the last enabled network is stored with quotes, as WifiConfiguration
		// expects.
		assertEquals("\"selrorex\"", shadowOf(Wifi()).getWifiConfiguration(shadowOf(Wifi()).getLastEnabledNetwork().first).SSID);
		Completed();
		assertEquals("Connected to local wifi.", Alert());
		// With Wi-Fi off the screen shows the missing-Wi-Fi message. With Wi-Fi on but the unit's
		// network absent from the scan, it shows the not-found message.
		Wifi().setWifiEnabled(false);
		Click(net, R.string.useprivate);
		Shows(net, R.string.connectionmisswifi);
		Wifi().setWifiEnabled(true);
		Scan("HomeNet");
		Click(net, R.string.useprivate);
		Shows(net, R.string.connectionaquanotfound);
	}

	@Test
	public void UseInternetGivesTheUnitTheHomeWifiOverSsh() throws Exception {
		Scan("HomeNet", "selrorex");
		ConfigureNetworkActivity net = Open(R.string.network, ConfigureNetworkActivity.class);
		Click(net, R.string.useinternet);
		// No ssid or wifipwd preference is stored yet, so the first click is refused.
		Shows(net, R.string.wificredentialsaremissing);
		Prefs().edit().putString("ssid", "Home Net").putString("wifipwd", "it's 42").commit();
		Click(net, R.string.useinternet);
		Shows(net, R.string.pushbutton);
		// Answering the push-button dialog starts the join. The idleFor then moves the main
		// looper's clock 80 seconds ahead so that posts delayed on it run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(80));
		// Makes the phone report a connection to the unit's network before the COMPLETED
		// broadcast.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("selrorex");
		shadowOf(Wifi()).setConnectionInfo(info);
		Completed();
		Thread.sleep(10000); // ExecuteCommand waits ten seconds before it connects
		WaitFor("the ssh command", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Home Net it's 42".equals(StandIns.Unit().HomeWifi());
			}
		});
		WaitFor("the executed message", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll moves the looper clock 15 seconds ahead, so delayed posts that show
				// the result can run.
				shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
				return Alert().equals(net.getString(R.string.connectionexecuted));
			}
		});
		// Waits until no thread named "Connect thread" remains, so the SSH session is closed
		// before the next test starts.
		WaitFor("the ssh session closed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().startsWith("Connect thread"))
						return false;
				return true;
			}
		});
	}

	@Test
	public void LeavingTheScreenStopsWatchingTheWifi() {
		Scan("HomeNet", "selrorex");
		// Built directly, not from the menu, so the controller can destroy it.
		ActivityController<ConfigureNetworkActivity> net = Robolectric.buildActivity(ConfigureNetworkActivity.class).setup();
		Click(net.get(), R.string.useprivate);
		// Once destroyed, no registered receiver may still listen for supplicant state changes.
		net.destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.intentFilter.hasAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}

	@Test
	public void DoneSwitchNetworkGivesTheUnitTheHomeWifiOverTcp() {
		Prefs().edit().putString("ssid", "HomeNet").putString("wifipwd", "s3cret").commit();
		// Calls the completion callback directly with Executed instead of going through the Wi-Fi
		// steps.
		Open(R.string.network, ConfigureNetworkActivity.class).DoneSwitchNetwork(MyStatus.Executed);
		WaitFor("the switchnetwork command", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "HomeNet s3cret".equals(StandIns.Unit().HomeWifi());
			}
		});
	}
}
