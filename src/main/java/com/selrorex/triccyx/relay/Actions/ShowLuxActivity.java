/*
 * Shows one action's live lux reading and, unless charts are turned off in the "Settings"
 * preferences, a DAY/WEEK/MONTH history chart. onCreate hides the control buttons and reads the
 * action passed in the intent and the stored serial. Each onPostResume then installs an MQTT
 * listener, connects, and subscribes to that action's counter topics and the unit's boxinfo topic.
 * Incoming messages are handed to the UI thread: counter messages update the reading, and boxinfo
 * messages update the last-seen and bus-error state. onDestroy unsubscribes the same two filters
 * and disconnects.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowLuxActivity extends ActionActivity {
    /**
     * Holds the three period labels; they are filled only when the chart is enabled, otherwise all
     * three stay null.
     */
    private String[] spinnerstatentryperiod_ = new String[3];
    private TextView textLux_ = null;
    private String serial_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_lux);

        // The shared layout carries toggles and buttons this screen does not use, so all four are
        // hidden.
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);


        // The action must arrive as a serializable "action" extra; without it action_ is null and
        // the next line throws.
        action_ = (MyAction) getIntent().getSerializableExtra("action");
        ((TextView) findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());

        textLux_ = (TextView)findViewById(R.id.textViewCounterLux);
        ((TextView) findViewById(R.id.textViewCounterLuxUnit)).setText("Lux");

        SharedPreferences sharedPref = getSharedPreferences("Settings",Context.MODE_PRIVATE);
        Boolean disablechart = sharedPref.getBoolean("disablechart",false);
        // When disablechart is true the spinner gets no adapter and no listener, so no history is
        // ever requested.
        if (!disablechart) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter<String> adapterperiod = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,spinnerstatentryperiod_);
            Spinner spinner_period = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinner_period.setAdapter(adapterperiod);
            // Once the adapter is attached, the spinner selects its first item when laid out, so
            // the DAY chart loads without user input.
            AddListenerOnSpinnerPeriod();
        }
        // The serial is kept for MqttConnect, which runs from onPostResume and so always after
        // onCreate; with no stored serial the topics get an empty segment.
        serial_ = sharedPref.getString("serial","");

    }

    public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                final String period = spinnerperiodstat.getSelectedItem().toString();
                // The chart view is looked up again on each selection and stored in the inherited
                // lineChart_ before the request is made.
                lineChart_ = (LineChart) findViewById(R.id.linechart);
                // DAY passes "HOUR" as the fifth argument, while WEEK and MONTH pass "DAY"; any
                // other label requests nothing, yet the selected text is still recoloured.
                if (period.equals("DAY")) {
                    GetDataFromDb(Yesterday(), Now(),action_.id_,"","HOUR","counter","line","DAY",getString(R.string.luxlast));
                } else if (period.equals("WEEK")) {
                    GetDataFromDb(WeekAgo(), Now(), action_.id_,"","DAY","counter","line","WEEK",getString(R.string.luxlast));
                } else if (period.equals("MONTH")) {
                    GetDataFromDb(MonthAgo(), Now(), action_.id_,"","DAY","counter","line","MONTH",getString(R.string.luxlast));
                }
                ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Unsubscribe and disconnect both go through connection_, and the unsubscribe callback ignores
     * the outcome; mqtt_ is cleared last.
     */
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The filters subscribed in MqttConnect.
        String topic = "notifyDB/counter/"
                + sharedPref.getString("serial", "") + "/" + action_.id_ + "/+";
        UTF8Buffer[] topicunsub = {new UTF8Buffer(topic), new UTF8Buffer("notifyDB/configuration/" + sharedPref.getString("serial", "") + "/boxinfo")};

        connection_.unsubscribe(topicunsub, new CallBackForUnsubscribe());
        connection_.disconnect(null);
        mqtt_ = null;
    }

    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Brings an existing ActionListActivity forward instead of stacking a new one.
        this.startActivityIfNeeded(intent, 0);
        // Disconnects before finish(); onDestroy then disconnects connection_ again.
        connection_.disconnect(null);
        finish();
    }

    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Connects on every resume, so each return to this screen installs a new listener and
     * subscribes again.
     */
    protected void onPostResume() {
        MqttConnect();

        super.onPostResume();
    }

    private void MqttConnect() {
        final Promise<Buffer> result = new Promise<Buffer>();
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
            public void onPublish(UTF8Buffer utf8Buffer, Buffer buffer, Runnable runnable) {
                result.onSuccess(buffer);
                // Runs the client's completion runnable to acknowledge the message before the UI
                // work is queued.
                runnable.run();
                final String value = buffer.toString();
                View parentView = findViewById(android.R.id.content);
                final String [] topicsplitted = SplitTopic(utf8Buffer);
                // Listener callbacks arrive off the main thread, so all view changes are posted to
                // the content view.
                parentView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the first seven characters of the payload; for example, a
                        // ten-character payload leaves its last three. A payload shorter than
                        // seven characters throws here on the UI thread.
                        final String lux = value.substring(7);
                        // Element 1 of the split topic picks the branch; the configuration branch
                        // also requires element 3 to equal "boxinfo".
                        if (topicsplitted[1].equals("counter")) {
                            textLux_.setText(lux);
                        } else if (topicsplitted[1].equals("configuration") && topicsplitted[3].equals("boxinfo")) {
                            // A boxinfo payload that is not JSON or lacks starttime is ignored,
                            // and neither SetLastSeenText nor CheckBusError runs.
                            try {
                                JSONObject jObject = new JSONObject(lux);
                                String starttime = jObject.getString("starttime");
                                SetLastSeenText(starttime);
                                CheckBusError(jObject);
                            } catch (JSONException e) {  }
                        }

                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // A listener failure records the error and drops the connection; nothing
                // reconnects until the next resume.
                result.onFailure(e);
                connection_.disconnect(null);
            }
        });
        connection_.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                // Subscribes only after connect succeeds; the "+" wildcard matches any single
                // topic level below the action's counter topic.
                Topic[] topics = {new Topic("notifyDB/counter/" + serial_ +"/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial_ +"/boxinfo", QoS.AT_LEAST_ONCE)};
                connection_.subscribe(topics, new Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] qoses) {
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }

            // A failed connect only records the error; unlike a failed subscribe, it does not call
            // disconnect.
            @Override
            public void onFailure(Throwable e) {
                result.onFailure(e);
            }
        });
    }

    /**
     * Does nothing with TCP responses.
     */
    public void ResponseFromTcp(final String response,final int state) {

    }

    /**
     * Ignores the unsubscribe outcome on both success and failure.
     */
    private class CallBackForUnsubscribe implements Callback<Void> {
        @Override
        public void onFailure(Throwable arg0) {
        }
        @Override
        public void onSuccess(Void arg0) {
        }
    }
}
