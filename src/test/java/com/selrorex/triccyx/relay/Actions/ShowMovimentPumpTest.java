package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowMovimentPumpTest extends AppTestBase {

	/** Clicks the layout's last view, its Save button. */
	static void Save(Activity s) {
		ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(root.getChildCount() - 1).performClick();
	}

	@Test
	public void ShowsPumpStatesAndSavesSocketsModeAndTimer() {
		final ShowMovimentPump s = OpenAction("MovimentPump", ShowMovimentPump.class);
		final Spinner pump1 = (Spinner) s.findViewById(R.id.movimentpump1spinner), pump2 = (Spinner) s.findViewById(R.id.movimentpump2spinner);
		Spinner mode = (Spinner) s.findViewById(R.id.movimentpumpmodespinner);
		EditText timer = (EditText) s.findViewById(R.id.movimentpumpimer);
		// sample: Pump1 "0" (green), Pump2 "1" (red, also the image before any state)
		WaitFor("pump states and sockets", new Callable<Boolean>() {
			public Boolean call() {
				return pump2.getAdapter() != null && shadowOf(((ImageButton) s.findViewById(R.id.pump1)).getDrawable()).getCreatedFromResId() == R.drawable.green_m;
			}
		});
		assertEquals(R.drawable.red_m, shadowOf(((ImageButton) s.findViewById(R.id.pump2)).getDrawable()).getCreatedFromResId());
		assertEquals("Socket 14 Socket 15 alternate 60", pump1.getSelectedItem() + " " + pump2.getSelectedItem() + " " + mode.getSelectedItem() + " " + timer.getText());
		pump2.setSelection(((ArrayAdapter<String>) pump2.getAdapter()).getPosition("Socket 16"));
		mode.setSelection(2);
		timer.setText("30");
		Save(s);
		WaitFor("the unit keeps them", new Callable<Boolean>() {
			public Boolean call() {
				Map<String, String> a = StandIns.Unit().Action("MovimentPump");
				return (a.get("pcf8574actuator") + " " + a.get("mode") + " " + a.get("sleeptime")).equals("Actuator14-Actuator16 alwayson 30000");
			}
		});
	}
}
