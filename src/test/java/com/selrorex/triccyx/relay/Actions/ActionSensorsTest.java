package com.selrorex.triccyx.relay.Actions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionSensorsTest {

	@Test
	public void OpensOnItsOwnIntentShowingItsLayout() {
		ShowIndicatorsTest.OpensOnItsOwnIntent(ActionSensors.class);
	}
}
