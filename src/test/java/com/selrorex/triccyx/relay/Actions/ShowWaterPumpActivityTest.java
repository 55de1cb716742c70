package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowWaterPumpActivityTest extends AppTestBase {

	@Test
	public void ShowsLiveFlowChartAndSavesSocket() {
		final ShowWaterPumpActivity s = OpenAction("WaterPump", ShowWaterPumpActivity.class);
		final Spinner socket = (Spinner) s.findViewById(R.id.socketspinner);
		float v = ShowFlowActivityTest.Chart(s, null);
		assertTrue(v + "", v >= 1195.5f && v <= 1210f);
		WaitFor("flow and sockets", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) s.findViewById(R.id.textViewCounter)).getText().toString().equals("1200.0") && socket.getAdapter() != null;
			}
		});
		assertEquals("Socket 16", socket.getSelectedItem());
		socket.setSelection(((ArrayAdapter<String>) socket.getAdapter()).getPosition("Socket 8"));
		ShowMovimentPumpTest.Save(s);
		WaitFor("the unit keeps it", new Callable<Boolean>() {
			public Boolean call() {
				return StandIns.Unit().Action("WaterPump").get("pcf8574actuator").equals("Actuator8");
			}
		});
	}
}
