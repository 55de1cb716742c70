/*
 * Loads the control unit's camera page into the layout's web view. The host is read from the
 * "server" entry of the private "Settings" preferences each time the screen is created. The page
 * is then requested over plain HTTP at the /videostream path of that host.
 */
package com.selrorex.triccyx.relay.Video;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.selrorex.triccyx.relay.Actions.MyActivity;
import com.selrorex.triccyx.relay.R;

/**
 * Shows the control unit's camera stream page, served by the "server" setting's host.
 */
public class ViewCam extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videostream);

		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		String server = settings.getString("server", "");
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("http://" + server + "/videostream");
	}
}
