/*
 * Robolectric tests of the action list. They cover opening the list from the main menu and what
 * each row shows for the configuration of StandIns.Unit(). They check that every clickable part of
 * a row starts that action's screen, and that changes made on a screen reach both the unit and the
 * list. They also check that the list copes with an unknown kind and with a reformatted
 * configuration. list_ is a shared field read by the Row helper, so each test sets it before
 * looking up any row.
 */
package com.selrorex.triccyx.relay.Actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.selrorex.triccyx.relay.MainMenuActivity;
import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIns;

public class ActionListActivityTest extends ActionScreens {

	@Test
	public void SystemListsTheShownActionsAndEveryPartOfARowOpensItsScreen() {
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		menu.findViewById(R.id.showsystem).performClick();
		// The list is built from the intent the menu click started, so it receives the same extras
		// a real tap would give it.
		list_ = Robolectric.buildActivity(ActionListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		String all = StandIns.Unit().Topic("configuration/all");
		// Splitting on a marker gives one more piece than the marker occurs, so the two extra
		// pieces cancel and the result is the number of actions minus the hidden ones. For
		// example, 12 actions with 2 hidden give 13 − 3 = 10 rows.
		Count((ListView) list_.findViewById(R.id.actionlist), all.split("<action ").length - all.split("hidden='1'").length);
		// Row returns null when no adapter item has that id, so Spare must not be among the listed
		// rows.
		assertNull(Row("Spare"));
		View t = Row("Temperature");
		// The id column shows a label rather than the raw id. Timer1's row, for example, shows
		// MAIN LIGHT.
		assertEquals("TEMPERATURE", Text(t, R.id.id));
		assertEquals("MAIN LIGHT", Text(Row("Timer1"), R.id.id));
		assertEquals("4", Text(t, R.id.actionalarm));
		// A row with no alarm count hides its badge with INVISIBLE, so this check fails if it is
		// set to GONE.
		assertEquals(View.INVISIBLE, Row("Ph").findViewById(R.id.actionalarm).getVisibility());
		// Icons can be set after the row view is built, so they are polled with WaitImage rather
		// than read at once.
		WaitImage(t.findViewById(R.id.actionenable), R.drawable.enable_s);
		WaitImage(Row("Timer4").findViewById(R.id.actionenable), R.drawable.disable_s);
		WaitImage(Row("WaterPump").findViewById(R.id.actionsecondary), R.drawable.remote_s);
		// A running animation on the LED marks an active action, as the activation step in the
		// Movement test confirms.
		assertNull(t.findViewById(R.id.blinkled).getAnimation());
		assertNotNull(Row("Timer3").findViewById(R.id.blinkled).getAnimation());
		WaitText(list_, R.id.busstatus, "BUS\nOK");
		assertEquals("Serial\nAQ0001", Text(list_.findViewById(R.id.headerActivity), R.id.serial));

		// The intent from the last pass of the loop is reused below to build the screen that stays
		// open beside the list.
		Intent intent = null;
		// Each of these five views must start ShowTemperatureActivity carrying the Temperature
		// action as its serialized extra.
		for (int id : new int[] { R.id.id, R.id.blinkled, R.id.actionenable, R.id.actionsecondary, R.id.actionalarm }) {
			Row("Temperature").findViewById(id).performClick();
			intent = shadowOf(list_).getNextStartedActivity();
			assertEquals(ShowTemperatureActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("Temperature", ((MyAction) intent.getSerializableExtra("action")).id_);
		}

		// the list stays open behind the screen; each keeps its own last-seen time
		final Activity screen = Robolectric.buildActivity(ShowTemperatureActivity.class, intent).setup().get();
		// Both headers must begin with the lastseen text, which proves that list and screen each
		// receive the unit's updates while both are open.
		WaitFor("Last seen on both after the unit's next boxinfo", new Callable<Boolean>() {
			public Boolean call() {
				String seen = list_.getString(R.string.lastseen);
				return Text(list_.findViewById(R.id.headerActivity), R.id.connected).startsWith(seen)
						&& Text(screen.findViewById(R.id.headerActivity), R.id.connected).startsWith(seen);
			}
		});
	}

	@Test
	public void DisableAndActivateReachTheUnitAndTheList() {
		// The auto toggle starts checked for an enabled action. Each click flips the unit's
		// disable attribute, first to 1 and then back to 0.
		ShowMovementActivity screen = OpenAction("Movement", ShowMovementActivity.class);
		ToggleButton auto = (ToggleButton) screen.findViewById(R.id.autoToggle);
		assertTrue(auto.isChecked());
		auto.performClick();
		WaitUnit("Movement", "disable", "1");
		// The list row learns of the change from the unit, so its icon is polled until it switches
		// to disable_s.
		WaitFor("the disabled icon", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(((ImageView) Row("Movement").findViewById(R.id.actionenable)).getDrawable()).getCreatedFromResId() == R.drawable.disable_s;
			}
		});
		auto.performClick();
		WaitUnit("Movement", "disable", "0");

		// Activating sets active=1 on the unit, and the list row then starts its LED animation.
		screen.findViewById(R.id.activateToggle).performClick();
		WaitUnit("Movement", "active", "1");
		WaitFor("the blinking LED", new Callable<Boolean>() {
			public Boolean call() {
				return Row("Movement").findViewById(R.id.blinkled).getAnimation() != null;
			}
		});
	}

	@Test
	public void ARowOfAnUnknownActionOpensNothingAndNewDataSetsTheRowCount() {
		list_ = OpenList();
		ActionAdapter adapter = (ActionAdapter) ((ListView) list_.findViewById(R.id.actionlist)).getAdapter();
		// Renaming the first item's kind to one that no screen handles makes a click on its row
		// start nothing, instead of failing.
		adapter.getItem(0).name_ = "newkind";
		Row(adapter.getItem(0).id_).findViewById(R.id.id).performClick();
		assertNull(shadowOf(list_).getNextStartedActivity());

		ArrayList<MyAction> one = new ArrayList<MyAction>();
		one.add(adapter.getItem(1));
		// SetData replaces the adapter's items rather than appending to them, so one item gives a
		// count of 1.
		adapter.SetData(one);
		assertEquals(1, adapter.getCount());
	}

	@Test
	public void AConfigurationWithSpacesBetweenItsElementsKeepsTheAlarmSettings() throws Exception {
		list_ = OpenList();
		// The first action is kept by reference because the rebuilt list has the same content.
		// Only a new object shows that the list was built again.
		final MyAction before = ActionListActivity.actions_.get(0);
		// This is the same configuration with a space between each pair of adjacent tags,
		// published unretained on the unit's notifyDB configuration topic.
		Publish("notifyDB/configuration/" + StandIns.Unit().Serial() + "/all", StandIns.Unit().Topic("configuration/all").replace("><", "> <"), false);
		WaitFor("the list built again", new Callable<Boolean>() {
			public Boolean call() {
				return ActionListActivity.actions_.get(0) != before;
			}
		});
		MyAction t = null;
		for (MyAction a : ActionListActivity.actions_)
			if (a.id_.equals("Temperature"))
				t = a;
		// The mail alarm settings survive the spaces: active 1, just-once 0 and expiry 0.
		assertEquals("1 0 0", t.activeByType_.get("mail") + " " + t.justonceByType_.get("mail") + " " + t.justOnceExpireByType_.get("mail"));
	}
}
