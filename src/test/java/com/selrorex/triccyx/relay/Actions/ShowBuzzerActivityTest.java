package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowBuzzerActivityTest extends ActionScreens {

	@Test
	public void SavesTheTimeoutAndTheToggleFollowsTheUnit() {
		ShowBuzzerActivity s = OpenAction("Buzzer", ShowBuzzerActivity.class);
		assertEquals("60", Text(s, R.id.buzzertimeout));
		s.findViewById(R.id.activateToggle).performClick();
		((TextView) s.findViewById(R.id.buzzertimeout)).setText("90");
		s.Save(null);
		Yes();
		WaitFor("buzzer on, new timeout", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(StandIns.Unit().Topic("state/Buzzer")) && "90".equals(StandIns.Unit().Action("Buzzer").get("buzzertimeout"));
			}
		});
		final ShowBuzzerActivity again = OpenAction("Buzzer", ShowBuzzerActivity.class);
		WaitFor("the toggle on, as the unit is", new Callable<Boolean>() {
			public Boolean call() {
				return ((ToggleButton) again.findViewById(R.id.activateToggle)).isChecked();
			}
		});
		assertEquals("90", Text(again, R.id.buzzertimeout));
	}
}
