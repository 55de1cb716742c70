package com.selrorex.triccyx.relay.Actions;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class ShowLevelActivityTest extends AppTestBase {

	private static void WaitImage(final ImageView image, final int drawable) {
		WaitFor("level image", new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
			}
		});
	}

	@Test
	public void ImageFollowsStateRedOnAlarmSide() throws Exception {
		// sample: state 0 (down), alarmon 1, so the alarm side is up
		ImageView image = (ImageView) OpenAction("Level", ShowLevelActivity.class).findViewById(R.id.level);
		WaitImage(image, R.drawable.leveldown_blue);
		Publish("notifyDB/state/" + StandIns.Unit().Serial() + "/Level", "1", true);
		WaitImage(image, R.drawable.levelup_red);
	}
}
