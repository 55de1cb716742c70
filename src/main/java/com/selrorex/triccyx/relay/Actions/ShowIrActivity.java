/*
 * Shows a live light reading in lux for one action, the box's last-seen time and bus state, plus
 * an optional history chart. onCreate sets up the view and the chart spinner and keeps the serial
 * in a field. The MQTT work happens in MqttConnect, run from onPostResume. It subscribes to the
 * action's counter topic and the box's boxinfo configuration topic. It sends each message to the
 * reading text or to the boxinfo handlers according to the topic's second level. onDestroy
 * unsubscribes both topics, disconnects and clears mqtt_.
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

public class ShowIrActivity extends ActionActivity {

    /**
     * Period labels for the spinner; the selection handler compares against these exact strings.
     */
    private  String[] spinnerstatentryperiod_ = new String[3];
    /**
     * Set in onCreate and written from posted UI-thread runnables when counter messages arrive.
     */
    private TextView textIr_  = null;
    /**
     * Kept as a field because the topics are built later, in MqttConnect, rather than inside
     * onCreate.
     */
    private String serial_;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the IR variant of the counter layout, so the reading and unit views have their own
        // ids.
        setContentView(R.layout.activity_counter_ir);

        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);

        Intent i = getIntent();
        // Requires a MyAction under the "action" extra; its id_ is used for the title, the topics
        // and the chart queries.
        action_ = (MyAction)i.getSerializableExtra("action");

        TextView title = (TextView)findViewById(R.id.textViewTitle);
        title.setText(action_.id_.toUpperCase());

        textIr_ = (TextView)findViewById(R.id.textViewCounterIr);

        TextView unit = (TextView)findViewById(R.id.textViewCounterIrUnit);
        unit.setText("Lux");

        //Chart part
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Boolean disablechart = settings.getBoolean("disablechart", false);
        // When disablechart is true the spinner gets no adapter or listener, so no chart request
        // is ever made.
        if (!disablechart) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter datacategAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinnerperiodstat.setAdapter(datacategAdapter);
            AddListenerOnSpinnerPeriod();
        }
        // End chart -------------

        serial_ = settings.getString("serial", "");

    }

    /**
     * Installs the period handler; the selected item's text is recoloured after every choice,
     * because the spinner's item layout does not carry that colour.
     */
    public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);

        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String period = spinnerperiodstat.getSelectedItem().toString();
                // The chart view is fetched again on each selection and stored in the inherited
                // lineChart_ before the request.
                lineChart_ = (LineChart)findViewById(R.id.linechart);
                if (period.equals("DAY")) {
                    // DAY covers Yesterday() to Now() with HOUR as the interval; WEEK and MONTH
                    // below use DAY, and all three take their label from the irluxlast string
                    // resource.
                    GetDataFromDb(Yesterday(), Now(), action_.id_,"","HOUR","counter", "line", "DAY", getString(R.string.irluxlast));
                } else if (period.equals("WEEK")) {
                    GetDataFromDb(WeekAgo(), Now(), action_.id_,"","DAY","counter","line", "WEEK", getString(R.string.irluxlast));
                } else if (period.equals("MONTH")) {
                    GetDataFromDb(MonthAgo(), Now(), action_.id_,"","DAY","counter","line", "MONTH", getString(R.string.irluxlast));
                }
                ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String sub = "notifyDB/counter/" + settings.getString("serial", "") + "/" + action_.id_ + "/+";
        // Both strings must match the two topics subscribed in MqttConnect, built from the same
        // serial preference and action id.
        final UTF8Buffer[] topics = {new UTF8Buffer(sub), new UTF8Buffer("notifyDB/configuration/" + settings.getString("serial", "") + "/boxinfo")};

        connection_.unsubscribe(topics, new CallBackForUnsubscribe());
        connection_.disconnect(null);
        // Clearing mqtt_ after the disconnect means nothing later in this activity can reuse that
        // client.
        mqtt_ = null;

    }


    /**
     * Callback for the unsubscribe in onDestroy; it ignores both outcomes, since the activity is
     * already closing.
     */
    private class CallBackForUnsubscribe implements Callback<Void> {

        @Override
        public void onSuccess(Void value) {

            }

        @Override
        public void onFailure(Throwable value) {

        }
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        // The connection is closed here before finish, and onDestroy will call disconnect again
        // afterwards.
        connection_.disconnect(null);
        finish();
    }

    /**
     * This screen takes no TCP responses.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * onPostResume runs after every resume, so the listener is registered and connect is called
     * each time the screen comes back to the foreground, not only on first start.
     */
    @Override
    protected void onPostResume() {
        MqttConnect();
        super.onPostResume();
    }


    /**
     * Installs the listener before connecting, then subscribes to both topics only once the
     * connection succeeds.
     */
    private void MqttConnect() {

        final Promise<Object> result = new Promise<Object>();

        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, final Buffer body, Runnable ack) {
                // The message is acknowledged at once, to satisfy the AT_LEAST_ONCE subscriptions,
                // before the UI update is posted.
                result.onSuccess(body);
                ack.run();
                final String value = body.toString();
                final View view = findViewById(android.R.id.content);
                // The branch below expects SplitTopic to put the topic's second level at index 1
                // and its fourth at index 3, e.g. counter in notifyDB/counter/..., or
                // configuration and boxinfo in notifyDB/configuration/serial/boxinfo.
                final String[] topicsplitted = SplitTopic(topic);
                // Views may only be changed on the UI thread, so the update is posted to the
                // content view.
                view.post(new Runnable() {
                    @Override
                    public void run() {

                        // The first seven characters of the payload are dropped before either use;
                        // unlike the flow screen, the counter value is not cut to one decimal.
                        String substr = value.substring(7);
                        if (topicsplitted[1].equals("counter")) {
                            textIr_.setText(substr);
                        }
                        else if (topicsplitted[1].equals("configuration") &&
                                topicsplitted[3].equals("boxinfo")) {

                            try {
                                // A payload that is not valid JSON, or one without starttime,
                                // throws JSONException; it is swallowed, so the last-seen text and
                                // bus state simply stay as they were.
                                JSONObject boxinfo = new JSONObject(substr);
                                String starttime = boxinfo.getString("starttime");
                                SetLastSeenText(starttime);
                                // Runs only after starttime was read, so a boxinfo without it
                                // never reaches the bus check.
                                CheckBusError(boxinfo);


                            } catch (JSONException ex) {
                            }
                        }
                    }
                });
            }

            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });
        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
            public void onSuccess(Void v) {
                // The + matches any single level under the action id; boxinfo is subscribed by
                // exact topic.
                Topic[] topics = {new Topic("notifyDB/counter/"+serial_+"/"+ShowIrActivity.this.action_.id_+"/+", QoS.AT_LEAST_ONCE)
                        ,new Topic("notifyDB/configuration/"+serial_+"/boxinfo", QoS.AT_LEAST_ONCE)
                };
                    connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] value) {
                    }

                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }
        });
    }
}
