/*
 * Helpers shared by the action screen tests. Row and Count read the list activity held in list_.
 * The Wait helpers poll through WaitFor until the UI or the unit reaches an expected state,
 * because MQTT and HTTP updates arrive asynchronously. Icon and Max read at once and expect the
 * view or chart data to be present already.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.selrorex.triccyx.relay.AppTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.fusesource.mqtt.client.CallbackConnection;


import standin.StandIns;

public abstract class ActionScreens extends AppTestBase {
	/**
	 * Builds a fresh row view for the first adapter item whose id_ matches, so the view reflects
	 * the data at the moment of the call. Returns null when no item matches. Needs list_ set
	 * first.
	 */
	protected static View Row(String id) {
		ListView rows = (ListView) list_.findViewById(R.id.actionlist);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((MyAction) rows.getAdapter().getItem(i)).id_.equals(id))
				return rows.getAdapter().getView(i, null, rows);
		return null;
	}

	/**
	 * Waits until the adapter view holds exactly n items. A count that stays above or below n
	 * never ends the wait.
	 */
	protected static void Count(final AdapterView<?> v, final int n) {
		WaitFor(n + " items", new Callable<Boolean>() {
			public Boolean call() {
				return v.getCount() == n;
			}
		});
	}

	protected static void WaitText(final Activity a, final int id, final String text) {
		WaitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return Text(a, id).equals(text);
			}
		});
	}

	/**
	 * Waits until the image view has a drawable created from the given resource. A null drawable
	 * counts as not yet set.
	 */
	protected static void WaitImage(final View v, final int res) {
		WaitFor("image", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res;
			}
		});
	}

	/**
	 * Polls the attributes that StandIns.Unit() recorded for the action until the named one holds
	 * value, compared as strings. A missing attribute keeps the wait going.
	 */
	protected static void WaitUnit(final String id, final String name, final String value) {
		WaitFor(id + " " + name + "=" + value, new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(StandIns.Unit().Action(id).get(name));
			}
		});
	}

	/**
	 * Waits only for the chart data to exist, then returns the entries of its first data set. The
	 * list may be empty.
	 */
	protected static List<? extends Entry> Values(final Chart<? extends ChartData<?>> chart) {
		WaitFor("chart data", new Callable<Boolean>() {
			public Boolean call() {
				return chart.getData() != null;
			}
		});
		return chart.getData().getDataSets().get(0).getYVals();
	}


	/** Drops the screen's MQTT connection, as a screen does after a connection failure. */
	static void Drop(MyActivity a) throws Exception {
		// The connection is killed on its own dispatch queue, and the latch blocks the test until
		// that has run. The next step therefore already sees the connection down.
		final CallbackConnection c = a.connection_;
		final CountDownLatch done = new CountDownLatch(1);
		c.getDispatchQueue().execute(new Runnable() {
			public void run() {
				c.kill(null);
				done.countDown();
			}
		});
		done.await();
	}

	/**
	 * Returns the resource id the image button's drawable was created from, without waiting.
	 */
	static int Icon(Activity a, int id) {
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The maximum starts at 0, so an empty set or one with only negative values gives 0. For
	 * example, values 0.3, 0.8 and 0.5 give 0.8.
	 */
	static float Max(Chart<? extends ChartData<?>> chart) {
		float max = 0;
		for (Entry e : chart.getData().getDataSets().get(0).getYVals())
			max = Math.max(max, e.getVal());
		return max;
	}
}
