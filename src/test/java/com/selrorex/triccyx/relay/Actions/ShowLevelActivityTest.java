package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.selrorex.triccyx.relay.Alarm.AlarmActivity;
import com.selrorex.triccyx.relay.R;

import org.junit.Test;

import standin.StandIns;

public class ShowLevelActivityTest extends ActionScreens {

	@Test
	public void ImageFollowsStateRedOnAlarmSideAndAlarmsOpen() throws Exception {
		// sample: state 0 (down), alarmon 1, so the alarm side is up
		ShowLevelActivity s = OpenAction("Level", ShowLevelActivity.class);
		WaitImage(s.findViewById(R.id.level), R.drawable.leveldown_blue);
		Publish("notifyDB/state/" + StandIns.Unit().Serial() + "/Level", "1", true);
		WaitImage(s.findViewById(R.id.level), R.drawable.levelup_red);
		s.findViewById(R.id.alarmbutton).performClick();
		assertEquals(AlarmActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
