/*
 * Shows the live reading of one temperature sensor action, with sensor choice and a history chart,
 * over an MQTT session started in onCreate. onCreate sets up the views from the MyAction extra and
 * registers a listener that posts counter, sensor-list and box-info updates to the UI thread. It
 * then connects and subscribes. Save publishes the chosen sensor directly as an update command and
 * alerts the user if the publish fails. onDestroy unsubscribes, disconnects and clears mqtt_, so
 * the session lasts from creation to destruction.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.text.DecimalFormat;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowTemperatureActivity extends ActionActivity {
    /**
     * Chart period labels; the period listener compares against these exact strings.
     */
    private String[] spinnerstatentryperiod_ = new String[3];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_spinner);
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        // This layout's two toggles and calibration button are not used for temperature.
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);
        action_ = (MyAction) getIntent().getSerializableExtra("action"); //Obtaining data
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setText(action_.id_.toUpperCase());
        // Starts the sensor spinner from an empty source and the action's stored sensor; the
        // temperaturesensors message later calls it again with the payload.
        GenericSpinner(R.id.thermomiterspinner, "", action_.mcp3221temperaturesensor_, 0, false);
        // Final so that the runnable posted from the listener below can write the reading into it.
        final TextView textTemperature = (TextView) findViewById(R.id.textViewCounter);
        TextView textViewUnit = (TextView) findViewById(R.id.textViewCounterUnit);
        textViewUnit.setText("Degree Celtius");
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);

        //Set spinner statistics period
        if(! settings.getBoolean("disablechart", false)) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";

            ArrayAdapter<String> adapterperiod = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinnerperiodstat.setAdapter(adapterperiod);
            AddListenerOnSpinnerPeriod();
        }
        // Read once here and captured by the subscribe callback; a later change in Settings only
        // applies when the screen is created again.
        final String serial = settings.getString("serial", "");

        final Promise<Buffer> result = new Promise<Buffer>();
        // Registered before connect so that it is in place when the subscriptions start
        // delivering.
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                result.onSuccess(body);
                // Acknowledges the QoS 1 delivery before the payload is processed.
                ack.run();
                // The selected sensor is read on the client callback thread when the message
                // arrives, not later when the posted runnable runs.
                final String actualthermomiter = GetSpinner(R.id.thermomiterspinner);
                final String message = body.toString();
                final View view = findViewById(android.R.id.content);
                final String[] topicsplitted = SplitTopic(topic);

                // View updates are posted so that they run on the UI thread.
                view.post(new Runnable() {
                    public void run() {
                        // Drops the first seven characters of the payload; a shorter payload
                        // throws here.
                        String value = message.substring(7);
                        if(topicsplitted[1].equals("counter")) {
                            // Readings for other sensors under the subscription's + level are
                            // skipped; element 4 of the topic must equal the selected sensor.
                            if(! actualthermomiter.equals(topicsplitted[4])) {
                                return;
                            }
                            // At most one decimal with trailing zeros dropped: 21.46 shows as
                            // 21.5, 21.0 as 21.
                            DecimalFormat df2 = new DecimalFormat("#.#");
                            // A reading the device cannot compute comes as "nan" or "inf", which
                            // Float.parseFloat does not accept; it shows as the error text.
                            if(value.matches("-?(nan|inf)")) {
                                textTemperature.setText(getString(R.string.error));
                                return;
                            }
                            Float fvalue = Float.parseFloat(value);
                            textTemperature.setText(df2.format(fvalue));
                        } else if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("temperaturesensors")) {
                            // Passes the raw payload and the action's stored sensor again,
                            // rebuilding the spinner from the received list.
                            GenericSpinner(R.id.thermomiterspinner, value, action_.mcp3221temperaturesensor_, 0, false);
                        } else if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("boxinfo")) {
                            try {
                                // The payload must be a JSON object with a starttime string; a
                                // parse failure or a missing key skips both the last-seen text and
                                // the bus check.
                                JSONObject jobj = new JSONObject(value);
                                String starttime = jobj.getString("starttime");
                                SetLastSeenText(starttime);
                                CheckBusError(jobj);
                            } catch (JSONException e) {
                            }

                        }
                    }
                });
            }

            // A connection failure seen by the listener also ends the connection.
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            } });

        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }

            public void onSuccess(Void v) {
                // QoS 1 subscriptions to the temperature sensor list, this action's counter
                // readings one level deeper, and the box info, all scoped to the serial read
                // above.
                Topic[] topics = { new Topic("notifyDB/configuration/"+serial+"/"+"temperaturesensors", QoS.AT_LEAST_ONCE),
                    new Topic("notifyDB/counter/"+serial+"/"+action_.id_+"/+", QoS.AT_LEAST_ONCE),
                    new Topic("notifyDB/configuration/"+serial+"/"+"boxinfo", QoS.AT_LEAST_ONCE)

                };
                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {
                        //  subscribe succeeded
                    }

                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }
        });
    }

	/**
	 * Each selection queries this action's counter history from Yesterday(), WeekAgo() or
	 * MonthAgo() up to Now(). It passes HOUR as the step for DAY and DAY for WEEK and MONTH, with
	 * Temperature last as the final argument. The initial selection Android reports after layout
	 * loads the DAY chart when the screen opens.
	 */
	public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedperiod = spinnerperiodstat.getSelectedItem().toString();
                lineChart_ = (LineChart) findViewById(R.id.linechart);
                if(selectedperiod.equals("DAY")) {
                    GetDataFromDb(Yesterday(), Now(), action_.id_, "", "HOUR", "counter", "line", "DAY",
                            "Temperature last");
                } else if(selectedperiod.equals("WEEK")) {
                    GetDataFromDb(WeekAgo(), Now(), action_.id_, "", "DAY", "counter", "line", "WEEK",
                            "Temperature last");
                } else if(selectedperiod.equals("MONTH")) {
                    GetDataFromDb(MonthAgo(), Now(), action_.id_, "", "DAY", "counter", "line", "MONTH",
                            "Temperature last");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Publishes the selected sensor to the control unit's all command topic at QoS 1, not
     * retained; for action id t1 and sensor s3 the payload is <update id='t1'
     * name='mcp3221temperaturesensor' value='s3'/>. A failed publish also raises an alert, and
     * runOnUiThread is needed because the callback runs on the client thread.
     */
    public void Save(View view) {
        String name = "mcp3221temperaturesensor";
        String actualthermomiter = GetSpinner(R.id.thermomiterspinner);
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");
        String data = "<update id='" + action_.id_ + "' name='" + name + "' value='" + actualthermomiter + "'/>";
        connection_.publish("command/controlunit/" + serial + "/all", data.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                System.out.println("success");
            }

            @Override
            public void onFailure(Throwable value) {
                System.out.println("failure");
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowMyAlert("No connection to control unit");
                    }
                });
            }
        });
    }

    /**
     * Nothing arrives over TCP on this screen; its updates come through MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state)
    {
    }

    /**
     * Unsubscribes the counter and boxinfo topics, with the outcome dropped by
     * CallBackForUnsubscribe, then disconnects and clears mqtt_. The serial is read from
     * preferences again for both topic names.
     */
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String topicname = "notifyDB/counter/"+settings.getString("serial", "")+
                "/"+action_.id_+"/+";
        UTF8Buffer topic = new UTF8Buffer(topicname);
        UTF8Buffer topics[] = {
                topic,
                new UTF8Buffer("notifyDB/configuration/"+settings.getString("serial", "")+"/boxinfo"),
        };
        connection_.unsubscribe(topics, new CallBackForUnsubscribe());
        connection_.disconnect(null);
        mqtt_ = null;
    }

    /**
     * Reorders an existing ActionListActivity to the front instead of creating one and finishes;
     * the disconnect happens in onDestroy.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        finish();
    }

	/**
	 * Both unsubscribe outcomes are discarded, so nothing here depends on the broker confirming
	 * it.
	 */
	private class CallBackForUnsubscribe implements Callback<Void> {
    public void onSuccess(Void v) {
    }

    public void onFailure(Throwable value) {
    }
}
};
