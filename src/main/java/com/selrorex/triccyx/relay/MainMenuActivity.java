/*
 * Main menu screen. On creation it warns when the location service is off and offers to open the
 * system location settings. It then shows the stored network type and shows or hides the feature
 * buttons, depending on whether a serial is stored in the "Settings" preferences. The click
 * handlers each start another activity. VisibilityCheck runs again on every resume.
 * ResponseFromHttp checks an HTTP reply and, if it passes, opens the activity held in cls_.
 */
package com.selrorex.triccyx.relay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrorex.triccyx.relay.Actions.ActionListActivity;
import com.selrorex.triccyx.relay.Actions.MyActivity;
import com.selrorex.triccyx.relay.Configuration.ConfigureNetworkActivity;
import com.selrorex.triccyx.relay.Configuration.Info;
import com.selrorex.triccyx.relay.Configuration.Settings;
import com.selrorex.triccyx.relay.Energy.Energy;
import com.selrorex.triccyx.relay.Video.ViewCam;


public class MainMenuActivity extends MyActivity {
	/**
	 * Activity class that ResponseFromHttp starts once a reply passes all its checks.
	 */
	Class<?>  cls_;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmenu);
	    
	    // Whether or not the user answers the dialog, the rest of onCreate runs and the menu is
	    // built.
	    if(!this.isLocationServiceEnabled()) {
	    	
	    	new AlertDialog.Builder(this)
            .setTitle(getString(R.string.warningmessage))
            .setMessage(getString(R.string.locationservice))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {	 
                	// Opens the system location-source settings screen rather than changing
                	// anything here.
                	Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	MainMenuActivity.this.startActivity(i);         
                }
            })
            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel only dismisses the dialog.
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            })
            .setIcon(android.R.drawable.ic_dialog_info)
            .show();
	    }
	    
		// The preferences file is shared with VisibilityCheck under the name "Settings".
		SharedPreferences settings = this.getSharedPreferences("Settings", MODE_PRIVATE);
		String networkuse = settings.getString("networkuse","");
		TextView networktype = (TextView) findViewById(R.id.networktype);
		networktype.setText(networkuse);
	
		// Replaces the text just set with its upper-case form and sets the visibility of the
		// buttons.
		this.VisibilityCheck();

	}
	
	/**
	 * A serial that is missing (the default "") or equal to "error" counts as not registered. For
	 * example, serial "error" makes all five feature buttons INVISIBLE, which keeps their space in
	 * the layout, while any other value makes them VISIBLE.
	 */
	private void VisibilityCheck(){
		SharedPreferences settings = this.getSharedPreferences("Settings", MODE_PRIVATE);
		String networkuse = settings.getString("networkuse","");
		TextView networktype = (TextView) findViewById(R.id.networktype);
		networktype.setText(networkuse.toUpperCase());
		Button showsystem = (Button) findViewById(R.id.showsystem);
		Button video = (Button) findViewById(R.id.video);
		Button netconfig = (Button) findViewById(R.id.netconfig);
		Button info = (Button) findViewById(R.id.info);
		Button energy = (Button) findViewById(R.id.energy);
		

		String serial = settings.getString("serial", "");
		
		if(serial.equals("") || serial.equals("error")){
			showsystem.setVisibility(Button.INVISIBLE);
			video.setVisibility(Button.INVISIBLE);
			netconfig.setVisibility(Button.INVISIBLE);
			info.setVisibility(Button.INVISIBLE);
			energy.setVisibility(Button.INVISIBLE);
			
		} else {
			
			showsystem.setVisibility(Button.VISIBLE);
			video.setVisibility(Button.VISIBLE);
			netconfig.setVisibility(Button.VISIBLE);
			info.setVisibility(Button.VISIBLE);
			energy.setVisibility(Button.VISIBLE);

		}
		
	}
	

	/**
	 * Each handler takes a View so it fits a click callback, and starts its screen without extras.
	 */
	public void ShowSystem(View view) {
	    Intent intent = new Intent(this, ActionListActivity.class);
	    startActivity(intent);
	}
		
	public void Settings(View view) {
	    Intent intent = new Intent(this, Settings.class);
	    startActivity(intent);
	}
	
	public void ShowVideo(View view) {
	    Intent intent = new Intent(this, ViewCam.class);
	    startActivity(intent);
	}
	
	public void Network(View view) {
	    Intent intent = new Intent(this, ConfigureNetworkActivity.class);
	    startActivity(intent);
	}
	
	public void Info(View view) {
	    Intent intent = new Intent(this, Info.class);
	    startActivity(intent);
	}
	
	public void Energy(View view) {
		Intent intent = new Intent (this, Energy.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every return to this screen, so that a serial or network type changed in
		// another activity updates the buttons and label.
		this.VisibilityCheck();
		
	}
	
	/**
	 * Only response is used here. A null or empty reply fails, and so does any error code other
	 * than "0000". Unparsable XML makes GetErrorCode return "", so it also shows the no-connection
	 * alert. A root without an error attribute yields "0000" and passes.
	 */
	@Override
	public void ResponseFromHttp(String response, String[] additionalData,
			String valueName, String chartType, String intervalLength) {
		if (response == null){
			this.ShowMyAlert(getString(R.string.noconnection));
			return;
		}
		if (response.isEmpty()){
			this.ShowMyAlert(getString(R.string.noconnection));
			return;
		}
		
		MyXmlAquaParser msg = new MyXmlAquaParser (response);
		if (!msg.GetErrorCode().equals("0000")) {
			this.ShowMyAlert(getString(R.string.noconnection));
			return;
		}
		
		Intent intent = new Intent(this, cls_);
		startActivity(intent);
	}

}
