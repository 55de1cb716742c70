package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowHumidityActivityTest extends AppTestBase {

	@Test
	public void ShowsStoredReadingCutToOneDecimalAndChart() {
		ShowHumidityActivity s = OpenAction("WaterPresence", ShowHumidityActivity.class);
		assertEquals("0.1 v", ((TextView) s.findViewById(R.id.textViewCounter)).getText().toString());
		// hourly readings 0.11..0.13, rounded
		assertEquals(0.1f, ShowFlowActivityTest.Chart(s, null), 0.001f);
	}
}
