/*
 * Builds the action list screen from two sources: a REST call for per-action alarm counts and an
 * MQTT subscription that delivers the system configuration. onCreate sends the alarms request;
 * ResponseFromHttp stores the counts in alarms_ and then calls CreateList, which binds the
 * adapter, connects connection_ and subscribes to this serial's configuration topics. Each "all"
 * message is parsed by GetSystemReceived into MyAction objects tagged with their alarm counts.
 * Each "boxinfo" message updates the last-seen text and the bus error check. The static maps
 * alarms_ and pcf8574actuator_ are rebuilt on each response, and CheckPcf8574Actuator exposes the
 * actuator counts to the package.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.selrorex.triccyx.relay.DB.RestDataRetriever;
import com.selrorex.triccyx.relay.MainMenuActivity;
import com.selrorex.triccyx.relay.MyXmlAquaParser;
import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionListActivity extends ActionActivity {

	ActionAdapter adapter_;

	/**
	 * Because this list is static, every instance and the adapter see the same list; onCreate
	 * replaces it with a new empty one.
	 */
	public static ArrayList<MyAction> actions_;
	public final static int ARRIVED = 3;
	public final static int CONNECTING = 4;
	public final static int SENT = 5;
	public final static int ERROR = 6;
	public final static int SOCKETCLOSED = 7;
	public final static int RECEIVED = 8;

	/**
	 * Holds the alarm count per action id. ResponseFromHttp fills it, and GetSystemReceived reads
	 * it when parsing actions.
	 */
	public static Map<String, Integer> alarms_ = new HashMap<String, Integer>();

	/**
	 * Counts how many parsed actions reference each PCF8574 actuator key, rebuilt on each
	 * configuration message.
	 */
	public static Map<String, Pcf8574ActuatorInfo> pcf8574actuator_ = new HashMap<String, Pcf8574ActuatorInfo>();

	/**
	 * Counter for one actuator key. It starts at 1 because it is created on the first reference,
	 * and Add counts every later one.
	 */
	private class Pcf8574ActuatorInfo {
		private int counter_ = 1;
		private String name_;

		public Pcf8574ActuatorInfo(String name) {
			super();
			name_ = name;
		}

		public void Add() {
			counter_++;
		}

		public int Conter() {
			return counter_;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("onCreate", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_actionlist);
		actions_ = new ArrayList<MyAction>();
		adapter_ = new ActionAdapter(this, actions_);

		SharedPreferences preferences = getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		final String serial = preferences.getString("serial", "");
		String code = preferences.getString("code", "");

		// The alarms request is built from the server, serial and code saved in the "Settings"
		// preferences.
		String Url = "http://" + preferences.getString("server", "")
				+ "/api/RestApi.php?action=hasalarms&serial=" + serial
				+ "&code=" + code;
		String[] items = new String[10];
		RestDataRetriever alarmsTask = new RestDataRetriever(this, items, Url,
				"", "none", "");
		// Only the request starts here; the list itself is built later, from ResponseFromHttp,
		// once the counts are in.
		alarmsTask.execute();

		Log.e("onCreateEnd", "onCreateEnd");
	}

	private void CreateList() {
		ListView listview = (ListView) findViewById(R.id.actionlist);
		listview.setAdapter(null);
		listview.setAdapter(adapter_);

		SharedPreferences preferences = getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		final String serial = preferences.getString("serial", "");

		// result records each message body and each failure reported below.
		final Promise<Buffer> result = new Promise<Buffer>();
		// The listener is installed before connect, so messages on the subscriptions made after
		// connecting reach it.
		connection_.listener(new Listener() {
			@Override
			public void onConnected() {
				System.out.println("connected");
			}

			@Override
			public void onDisconnected() {
				System.out.println("disconnected");
			}

			@Override
			public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
				result.onSuccess(body);
				// Acknowledges the QoS 1 delivery once the body has been taken.
				ack.run();
				final String mytxt = body.toString();
				final View upView = findViewById(android.R.id.content);
				final String[] topicsplitted = SplitTopic(topic);

				// View.post moves the handling to the UI thread, because GetSystemReceived and the
				// box-info code touch the adapter and views.
				upView.post(new Runnable() {
					@Override
					public void run() {
						// skip the 7-character header of the message
						final String xml = mytxt.substring(7);

						// The subscribed topics have "configuration" as their second segment and
						// "all" or "boxinfo" as their fourth; messages on any other topic are
						// dropped.
						if (topicsplitted[1].equals("configuration")) {
							if (topicsplitted[3].equals("all")) {
								GetSystemReceived(xml);
							}
							else if(topicsplitted[3].equals("boxinfo"))
							{
							    // A box-info payload that is not valid JSON or lacks starttime
							    // throws JSONException and is ignored, so neither the last-seen
							    // text nor the bus check is updated.
							    try {
								JSONObject object = new JSONObject(xml);
								String starttime = object.getString("starttime");
								SetLastSeenText(starttime);
								CheckBusError(object);
								
							    } catch (JSONException e) {
							    }	
								
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Throwable value) {
				result.onFailure(value);
				// A connection failure also drops the connection.
				connection_.disconnect(null);
			}
		});
		connection_.connect(new Callback<Void>() {
			@Override
			public void onSuccess(Void value) {
				// Both topics are scoped to the device serial at QoS 1, so each message arrives at
				// least once and may arrive again.
				Topic[] topics = {
						new Topic("notifyDB/configuration/" + serial + "/all", QoS.AT_LEAST_ONCE),
						new Topic("notifyDB/configuration/" + serial + "/boxinfo", QoS.AT_LEAST_ONCE) 
					  };
				connection_.subscribe(topics, new Callback<byte[]>() {
					public void onSuccess(byte[] qoses) {
					}

					public void onFailure(Throwable value) {
						result.onFailure(value);
						connection_.disconnect(null);
					}
				});
			}

			@Override
			public void onFailure(Throwable value) {
				result.onFailure(value);
			}
		});

	}

	/**
	 * Rebuilds actions_ from the XML configuration by reading the action at index i until its name
	 * attribute comes back empty. Hidden actions are kept out of the list but still counted in
	 * pcf8574actuator_.
	 */
	public void GetSystemReceived(String xml) {
		// The list is cleared first, so an empty payload leaves it empty and only shows the alert.
		actions_.clear();

		if (xml.isEmpty()) {
			ShowMyAlert("No network connection to server");
			return;
		}

		MyXmlAquaParser parser = new MyXmlAquaParser(xml);
		int i = 0;
		int pos = 0;

		pcf8574actuator_.clear();

		while (true) {
			String name = parser.GetActionAttribute(i, "name");
			if (name == "")
				break;
			MyAction action = new MyAction(name);
			action.id_ = parser.GetActionAttribute(i, "id");
			action.disable_ = parser.GetActionAttribute(i, "disable");
			action.active_ = parser.GetActionAttribute(i, "active");
			action.temperature_ = parser.GetActionAttribute(i, "temperature");
			action.movement_ = parser.GetActionAttribute(i, "moviment");
			action.lasttime_ = parser.GetActionAttribute(i, "lasttime");
			action.utctimes_ = parser.GetActionAttribute(i, "utctimes");
			action.activateTemp_ = parser
					.GetActionAttribute(i, "activatetemperature");
			action.deactivateTemp_ = parser.GetActionAttribute(i,
					"deactivatetemperature");
			action.lastactivationtime_ = parser.GetActionAttribute(i,
					"lastactivationtime");
			action.secondary_ = parser.GetActionAttribute(i, "secondary");
			action.flow_ = parser.GetActionAttribute(i, "flow");
			action.humidity_ = parser.GetActionAttribute(i, "humidity");
			action.level_ = parser.GetActionAttribute(i, "level");
			action.alarmon_ = parser.GetActionAttribute(i, "alarmon");
			action.lux_ = parser.GetActionAttribute(i, "lux");
			action.ir_ = parser.GetActionAttribute(i, "ir");
			action.ph_ = parser.GetActionAttribute(i, "ph");
			action.actuator_ = parser.GetActionAttribute(i, "actuator");
			action.mode_ = parser.GetActionAttribute(i, "mode");
			// hidden decides only whether the action is listed.
			String hidden = parser.GetActionAttribute(i, "hidden");
			action.tempRange_ = parser.GetActionAttribute(i, "temprange");
			action.margin_ = parser.GetActionAttribute(i, "margin");
			action.cooledMargin_ = parser
					.GetActionAttribute(i, "coolermargin");
			action.currentActive_ = parser.GetActionAttribute(i,
					"currentactive");
			action.minPh_ = parser.GetActionAttribute(i, "minph");
			action.maxPh_ = parser.GetActionAttribute(i, "maxph");
			action.wiresensor_ = parser.GetActionAttribute(i, "wiresensor");
			action.sensorinterrupt_ = parser.GetActionAttribute(i,
					"sensorinterrupt");
			action.sleeptime_ = parser.GetActionAttribute(i, "sleeptime");
			action.mcp3221phsensor_ = parser.GetActionAttribute(i,
					"mcp3221phsensor");
			action.pcf8574actuator_ = parser.GetActionAttribute(i,
					"pcf8574actuator");
			action.pcf8574sensor_ = parser
					.GetActionAttribute(i, "pcf8574sensor");
			action.secforliter_ = parser.GetActionAttribute(i, "secforliter");
			action.topOffTankSize_ = parser.GetActionAttribute(i, "tanksize");
			action.pumpsafetyinterval_ = parser.GetActionAttribute(i,
					"pumpsafetyinterval");
			action.mcp3221temperaturesensor_ = parser.GetActionAttribute( i, "mcp3221temperaturesensor");
			action.pcf8574floatsensor_ = parser.GetActionAttribute( i, "pcf8574floatsensor");
			action.fanRange_ = parser.GetActionAttribute(i, "fanrange");
			action.coolerRange_ = parser.GetActionAttribute(i, "coolerrange");
			// hysteresis_ and hysteresiscooler_ read the same margin and coolermargin attributes
			// as margin_ and cooledMargin_.
			action.hysteresis_ = parser.GetActionAttribute(i,"margin");
			action.hysteresisfan_ = parser.GetActionAttribute(i,"fanmargin");
			action.hysteresiscooler_ = parser.GetActionAttribute(i, "coolermargin");
			action.offset_ = parser.GetActionAttribute(i, "offset");
			action.alwaysactive_ = parser.GetActionAttribute(i, "alwaysactive");
			action.waitonstart_ = parser.GetActionAttribute(i, "waitonstart");
			action.display_ = parser.GetActionAttribute(i, "display");
			action.mismatchtemperature_ = parser.GetActionAttribute(i, "mismatchtemperature");
			action.floatsensibility_ = parser.GetActionAttribute(i, "floatsensibility");
			action.openingday_ = parser.GetActionAttribute(i, "openingday");
			action.buzzertimeout_ = parser.GetActionAttribute(i, "buzzertimeout");

			// An id with no alarm entry gets 0, which makes the adapter hide the alarm button.
			Integer found = alarms_.get(action.id_);
			if (found != null) {
				action.alarmed_ = found;
			} else
				action.alarmed_ = 0;

			if (!hidden.equals("1")) {
				// pos equals the number of visible actions so far, so this appends them in
				// configuration order.
				actions_.add(pos, action);
				pos++;
			}
			// Alarm settings are stored per channel key (mail, web and db) for active, justonce
			// and justonceexpire.
			String activemail = parser.GetAlarmAttribute(i, "mail", "active");
			action.activeByType_.put("mail", activemail);
			String activeweb = parser.GetAlarmAttribute(i, "web", "active");
			action.activeByType_.put("web", activeweb);
			String activedb = parser.GetAlarmAttribute(i, "db", "active");
			action.activeByType_.put("db", activedb);
			String justoncemail = parser.GetAlarmAttribute(i, "mail",
					"justonce");
			action.justonceByType_.put("mail", justoncemail);
			String justonceweb = parser.GetAlarmAttribute(i, "web", "justonce");
			action.justonceByType_.put("web", justonceweb);
			String justoncedb = parser.GetAlarmAttribute(i, "db", "justonce");
			action.justonceByType_.put("db", justoncedb);

			String justonceexpiremail = parser.GetAlarmAttribute(i, "mail",
					"justonceexpire");
			action.justOnceExpireByType_.put("mail", justonceexpiremail);
			String justonceexpireweb = parser.GetAlarmAttribute(i, "web",
					"justonceexpire");
			action.justOnceExpireByType_.put("web", justonceexpireweb);
			String justonceexpiredb = parser.GetAlarmAttribute(i, "db",
					"justonceexpire");
			action.justOnceExpireByType_.put("db", justonceexpiredb);

			// pcf8574actuator_ is a dash-separated list of keys. For one action with "3-5" and
			// another with "5", key 3 ends at 1 and key 5 at 2.
			if (!action.pcf8574actuator_.isEmpty()) {
				String[] fields = action.pcf8574actuator_.split("-");
				for (String el : fields) {
					Pcf8574ActuatorInfo info = pcf8574actuator_.get(el);
					if (info != null)
						info.Add();
					else {
						Pcf8574ActuatorInfo info2 = new Pcf8574ActuatorInfo(
								el);
						pcf8574actuator_.put(el, info2);
					}

				}
			}

			i++;
		}

		// SetData keeps the same list; notifyDataSetChanged makes the ListView redraw the rows.
		adapter_.SetData(actions_);
		adapter_.notifyDataSetChanged();

	}

	/**
	 * Returns true for "disabled", for a key no action uses, or for a key used by exactly one
	 * action, and false once two or more actions share it. With key 5 counted 2,
	 * CheckPcf8574Actuator("5") is false.
	 */
	static boolean CheckPcf8574Actuator(String actuator) {
		if (actuator.equals("disabled"))
			return true;
		Pcf8574ActuatorInfo info = pcf8574actuator_.get(actuator);
		if (info == null)
			return true;
		else
			return !(info.Conter() > 1);
	}

	@Override
	protected void onResume() {
		Log.e("onResme", "onResme");
		super.onResume();
		Log.e("onResmeEnd", "onResumeEnd");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaving the screen for good ends the MQTT session.
		MqttDisconnect();
	}

	/**
	 * Unsubscribes the "all" topic of the saved serial and then disconnects.
	 */
	private void MqttDisconnect() {
		SharedPreferences preferences = getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		String serial = preferences.getString("serial", "");
		String topic = "notifyDB/configuration/" + serial + "/all";
		UTF8Buffer[] topictodisconnect = { new UTF8Buffer(topic) };
		connection_.unsubscribe(topictodisconnect, new Promise<Void>());
		connection_.disconnect(null);
	}

	@Override
	public void ResponseFromHttp(String result, String[] additionalData, String valueName,
			String chartType, String intervalLength) {
		// Old counts are cleared first. Entries parsed before a JSON error are kept, and
		// CreateList runs even when the reply fails to parse, so the list still appears.
		alarms_.clear();
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject alarm = array.getJSONObject(i);
				// Each element must carry a string id and a number given as text;
				// {"id":"7","number":"2"} maps id 7 to 2.
				alarms_.put(alarm.getString("id"),
						Integer.parseInt(alarm.getString("number")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		CreateList();
	}

	@Override
	public void ResponseFromTcp(String response, int state) {
	}

	@Override
	public void onBackPressed() {
		Log.e("onBackPressed", "onBackPressed");
		// super.onBackPressed is not called, so this activity is not finished. REORDER_TO_FRONT
		// brings an existing main menu to the top instead of starting a new one.
		Intent intent = new Intent(this, MainMenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		Log.e("onBackPressedEnd", "onBackPressedEnd");
	}

}
