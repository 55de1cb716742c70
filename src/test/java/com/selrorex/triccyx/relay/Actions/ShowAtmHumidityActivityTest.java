package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

public class ShowAtmHumidityActivityTest extends AppTestBase {

	@Test
	public void ShowsStoredReadingAndChart() {
		ShowAtmHumidityActivity s = OpenAction("AtmHumidity", ShowAtmHumidityActivity.class);
		assertEquals("55.0 %", ((TextView) s.findViewById(R.id.textViewCounter)).getText().toString());
		float v = ShowFlowActivityTest.Chart(s, null);
		assertTrue(v + "", v >= 54.2f && v <= 57.1f);
	}
}
