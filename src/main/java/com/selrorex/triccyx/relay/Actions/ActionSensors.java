/*
 * Shows the sensors layout and does nothing beyond what MyActivity already sets up.
 */
package com.selrorex.triccyx.relay.Actions;

import android.os.Bundle;

import com.selrorex.triccyx.relay.R;

public class ActionSensors extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sensors);
	}
}
