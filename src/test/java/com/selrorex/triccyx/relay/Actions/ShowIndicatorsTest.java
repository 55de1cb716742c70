/*
 * Checks that ShowIndicators and ActionSensors can each be started by an explicit intent and that
 * each shows its layout.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowIndicatorsTest {

	@Test
	public void IndicatorsAndSensorsOpenOnTheirOwnIntentShowingTheirLayout() {
		for (Class<? extends Activity> screen : Arrays.asList(ShowIndicators.class, ActionSensors.class)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
			// A non-null result means the package manager finds the activity declared for this
			// intent.
			assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
			Activity a = Robolectric.buildActivity(screen, intent).setup().get();
			// The content root must hold exactly one child, the layout the activity set.
			assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
		}
	}
}
