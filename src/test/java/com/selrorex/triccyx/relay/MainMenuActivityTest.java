/*
 * Checks the main menu in both pairing states. With an empty serial, all five unit buttons are
 * invisible. When paired, each button is visible and starts its own screen, the settings entry
 * starts Settings, and the video screen is built from its captured Intent to check the stream
 * address it loads.
 */
package com.selrorex.triccyx.relay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.selrorex.triccyx.relay.Actions.ActionListActivity;
import com.selrorex.triccyx.relay.Configuration.ConfigureNetworkActivity;
import com.selrorex.triccyx.relay.Configuration.Info;
import com.selrorex.triccyx.relay.Configuration.Settings;
import com.selrorex.triccyx.relay.Energy.Energy;
import com.selrorex.triccyx.relay.Video.ViewCam;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuActivityTest extends AppTestBase {

	@Test
	public void UnpairedShowsOnlySettings() {
		// An empty serial makes the phone unpaired.
		Prefs().edit().putString("serial", "").commit();
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		for (int id : new int[] { R.id.showsystem, R.id.video, R.id.netconfig, R.id.info, R.id.energy })
			assertEquals(View.INVISIBLE, menu.findViewById(id).getVisibility());
	}

	@Test
	public void PairedShowsEveryButtonAndOpensItsScreen() {
		// The private network use is shown as PRIVATE in the menu.
		Prefs().edit().putString("networkuse", "private").commit();
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		assertEquals("PRIVATE", Text(menu, R.id.networktype));
		int[] ids = { R.id.showsystem, R.id.video, R.id.netconfig, R.id.info, R.id.energy };
		// Runs in parallel with ids: the button at index i must start the screen at index i.
		Class<?>[] screens = { ActionListActivity.class, ViewCam.class, ConfigureNetworkActivity.class, Info.class, Energy.class };
		Intent video = null;
		for (int i = 0; i < ids.length; i++) {
			assertEquals(View.VISIBLE, menu.findViewById(ids[i]).getVisibility());
			menu.findViewById(ids[i]).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// The video Intent is kept so the camera screen can be built from it after the loop.
			if (ids[i] == R.id.video)
				video = intent;
		}
		Click(menu, menu.getString(R.string.settings));
		assertEquals(Settings.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		ViewCam cam = Robolectric.buildActivity(ViewCam.class, video).setup().get();
		// The stream address uses the server preference, localhost, which is set before each test.
		assertEquals("http://localhost/videostream", shadowOf((WebView) cam.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
