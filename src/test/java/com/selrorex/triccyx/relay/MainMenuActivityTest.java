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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	private void SetPrefs(String serial, String networkuse) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
				.putString("serial", serial).putString("networkuse", networkuse)
				.putString("server", "localhost").commit();
	}

	@Test
	public void UnpairedShowsOnlySettings() {
		SetPrefs("", "internet");
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		for (int id : new int[] { R.id.showsystem, R.id.video, R.id.netconfig, R.id.info, R.id.energy })
			assertEquals(View.INVISIBLE, menu.findViewById(id).getVisibility());
	}

	@Test
	public void PairedShowsEveryButtonAndOpensItsScreen() {
		SetPrefs("AQ0001", "private");
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		assertEquals("PRIVATE", ((android.widget.TextView) menu.findViewById(R.id.networktype)).getText().toString());
		int[] ids = { R.id.showsystem, R.id.video, R.id.netconfig, R.id.info, R.id.energy };
		Class<?>[] screens = { ActionListActivity.class, ViewCam.class, ConfigureNetworkActivity.class, Info.class, Energy.class };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(View.VISIBLE, menu.findViewById(ids[i]).getVisibility());
			menu.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		menu.Settings(null);
		Intent video = new Intent(menu, ViewCam.class);
		assertEquals(Settings.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		ViewCam cam = Robolectric.buildActivity(ViewCam.class, video).setup().get();
		assertEquals("http://localhost/videostream", shadowOf((WebView) cam.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
