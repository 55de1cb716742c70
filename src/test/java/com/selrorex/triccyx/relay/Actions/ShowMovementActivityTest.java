package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowMovementActivityTest extends AppTestBase {

	@Test
	public void ShowsTotalLastTimeChartAndTogglesReachTheUnit() {
		ShowMovementActivity s = OpenAction("Movement", ShowMovementActivity.class);
		assertEquals("12", ((TextView) s.findViewById(R.id.textViewCounter)).getText().toString());
		assertEquals("2025-06-01 08:15:00", ((TextView) s.findViewById(R.id.lasttime)).getText().toString());
		// hourly sums of one reading an hour out of 3 0 1 5 2 0
		float v = ShowFlowActivityTest.Chart(s, null);
		assertTrue(v + "", "0.0 1.0 2.0 3.0 5.0".contains("" + v));
		s.findViewById(R.id.autoToggle).performClick();
		s.findViewById(R.id.activateToggle).performClick();
		WaitFor("disable and activate", new Callable<Boolean>() {
			public Boolean call() {
				Map<String, String> a = StandIns.Unit().Action("Movement");
				return a.get("disable").equals("1") && a.get("active").equals("1");
			}
		});
	}
}
