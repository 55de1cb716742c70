/*
 * Opens the circulation pump screen and waits for both pump states and the socket lists. It checks
 * the stored sockets, mode and timer, then changes the second socket, the mode and the timer and
 * checks what the unit receives.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShowMovimentPumpTest extends ActionScreens {

	@Test
	public void ShowsPumpStatesAndSavesSocketsModeAndTimer() {
		final ShowMovimentPump s = OpenAction("MovimentPump", ShowMovimentPump.class);
		final Spinner pump1 = (Spinner) s.findViewById(R.id.movimentpump1spinner), pump2 = (Spinner) s.findViewById(R.id.movimentpump2spinner);
		Spinner mode = (Spinner) s.findViewById(R.id.movimentpumpmodespinner);
		EditText timer = (EditText) s.findViewById(R.id.movimentpumpimer);
		// sample: Pump1 "0" (green), Pump2 "1" (red, also the image before any state)
		WaitFor("pump states and sockets", new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for pump2's adapter and pump1's green icon ensures that both the socket
				// lists and the states have arrived.
				return pump2.getAdapter() != null && Icon(s, R.id.pump1) == R.drawable.green_m;
			}
		});
		assertEquals(R.drawable.red_m, Icon(s, R.id.pump2));
		assertEquals("Socket 14 Socket 15 alternate 60", pump1.getSelectedItem() + " " + pump2.getSelectedItem() + " " + mode.getSelectedItem() + " " + timer.getText());
		pump2.setSelection(((ArrayAdapter<String>) pump2.getAdapter()).getPosition("Socket 16"));
		mode.setSelection(2);
		timer.setText("30");
		Click(s, "Save");
		// Sockets reach the unit as Actuator numbers joined by a dash, so Socket 14 and Socket 16
		// give Actuator14-Actuator16.
		WaitUnit("MovimentPump", "pcf8574actuator", "Actuator14-Actuator16");
		// Mode index 2 is sent as alwayson.
		WaitUnit("MovimentPump", "mode", "alwayson");
		// The timer entry of 30 reaches the unit as sleeptime 30000, a thousand times the entry.
		WaitUnit("MovimentPump", "sleeptime", "30000");
	}
}
