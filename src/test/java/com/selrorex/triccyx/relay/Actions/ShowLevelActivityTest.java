/*
 * Checks that the level image follows the unit's state and turns red on the alarm side, and that
 * the alarm button opens AlarmActivity. It also checks that destroying a screen closes its own
 * MQTT connection.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selrorex.triccyx.relay.Alarm.AlarmActivity;
import com.selrorex.triccyx.relay.R;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.QoS;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

public class ShowLevelActivityTest extends ActionScreens {

	@Test
	public void ImageFollowsStateRedOnAlarmSideAndAlarmsOpen() throws Exception {
		// sample: state 0 (down), alarmon 1, so the alarm side is up
		ShowLevelActivity s = OpenAction("Level", ShowLevelActivity.class);
		WaitImage(s.findViewById(R.id.level), R.drawable.leveldown_blue);
		// Publishing state 1 as retained moves the level to the alarm side, shown up and red.
		Publish("notifyDB/state/" + StandIns.Unit().Serial() + "/Level", "1", true);
		WaitImage(s.findViewById(R.id.level), R.drawable.levelup_red);
		s.findViewById(R.id.alarmbutton).performClick();
		assertEquals(AlarmActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// leaving the screen closes its own connection
		Row("Level").findViewById(R.id.id).performClick();
		// A screen opened afterwards from the list row receives the retained state 1, so it starts
		// red.
		ActivityController<ShowLevelActivity> left = Robolectric.buildActivity(ShowLevelActivity.class, shadowOf(list_).getNextStartedActivity()).setup();
		WaitImage(left.get().findViewById(R.id.level), R.drawable.levelup_red);
		left.destroy();
		final boolean[] refused = { false };
		// A publish on the destroyed screen's connection must fail. The assertion runs straight
		// after the call, so the failure callback has to run before publish returns.
		left.get().connection_.publish("notifyDB/test", new byte[0], QoS.AT_MOST_ONCE, false, new Callback<Void>() {
			public void onSuccess(Void v) {
			}

			public void onFailure(Throwable e) {
				refused[0] = true;
			}
		});
		assertTrue(refused[0]);
	}
}
