package com.selrorex.triccyx.relay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorex.triccyx.relay.Actions.ActionListActivity;
import com.selrorex.triccyx.relay.Actions.MyAction;
import com.selrorex.triccyx.relay.Actions.MyActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

/**
 * Starts the broker and the stand-ins once, puts them back to their sample state before each
 * test, and points the "Settings" preferences at them as a paired phone has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	// the screens a test opened: their MQTT connections would go on receiving in the next tests
	private final List<Activity> opened_ = new ArrayList<Activity>();

	@Before
	public void StartStandIns() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
				opened_.add(a);
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
		StandIns.Start();
		StandIns.Reset();
		Prefs().edit()
				.putString("serial", StandIns.Unit().Serial()).putString("serialstone", StandIns.Unit().Serial())
				.putString("code", StandIns.Unit().Code())
				.putString("server", "localhost").putString("serverstone", "localhost")
				.putString("privateaddress", "127.0.0.1")
				.putString("networkuse", "internet").commit();
	}

	/**
	 * Drops the MQTT connections of the screens this test opened. They are killed, not disconnected:
	 * a message that reaches a client after its DISCONNECT gets a PUBACK, and moquette 0.17, having
	 * freed the session, frees that message again and loses one of its session threads for good.
	 */
	@After
	public void CloseConnections() throws Exception {
		Field connection = MyActivity.class.getDeclaredField("connection_");
		connection.setAccessible(true);
		for (Activity a : opened_) {
			final CallbackConnection c = a instanceof MyActivity ? (CallbackConnection) connection.get(a) : null;
			if (c != null)
				c.getDispatchQueue().execute(new Runnable() {
					public void run() {
						c.kill(null);
					}
				});
		}
	}

	protected static android.content.SharedPreferences Prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void WaitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the action list as the main menu does and waits for the unit's actions. */
	protected static ActionListActivity OpenList() {
		final ActionListActivity list = Robolectric.setupActivity(ActionListActivity.class);
		WaitFor("the action list", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) list.findViewById(R.id.actionlist)).getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	/** The list that OpenAction opened the last screen from. */
	protected static ActionListActivity list_;

	/** Opens the screen of the action with this id the way the program does: a click on its row. */
	protected static <T extends Activity> T OpenAction(String id, Class<T> screen) {
		ActionListActivity list = list_ = OpenList();
		ListView view = (ListView) list.findViewById(R.id.actionlist);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (((MyAction) view.getAdapter().getItem(i)).id_.equals(id)) {
				view.getAdapter().getView(i, null, view).findViewById(R.id.id).performClick();
				Intent intent = shadowOf(list).getNextStartedActivity();
				assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
				return Robolectric.buildActivity(screen, intent).setup().get();
			}
		}
		throw new AssertionError("no row for " + id);
	}

	/** Clicks the first view that shows this text. */
	protected static void Click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The texts of these views, in an activity or a view, joined by spaces. */
	protected static String Text(Object in, int... ids) {
		String all = "";
		for (int id : ids)
			all += " " + ((TextView) (in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id))).getText();
		return all.substring(1);
	}

	/** Answers yes in the latest dialog. */
	protected static void Yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the latest dialog. */
	protected static String Alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Publishes as another MQTT client on the broker: the unit, or a second phone. */
	protected static void Publish(String topic, String payload, boolean retain) throws Exception {
		MQTT mqtt = new MQTT();
		mqtt.setHost("127.0.0.1", 1883);
		BlockingConnection client = mqtt.blockingConnection();
		client.connect();
		client.publish(topic, payload.getBytes("UTF-8"), QoS.AT_LEAST_ONCE, retain);
		client.disconnect();
	}
}
