/*
 * Shows a live flow reading for one action and, unless charts are turned off in the Settings
 * preferences, a history chart for a chosen period. onCreate reads the MyAction from the launching
 * Intent, fills the period spinner, then registers an MQTT listener on the inherited connection_
 * before connecting and subscribing to that action's counter topics. Each published message is
 * trimmed and posted to the UI thread to update the reading. Spinner selections call the inherited
 * GetDataFromDb to draw the chart. onDestroy unsubscribes the same topic and disconnects.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Context;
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

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class ShowFlowActivity extends ActionActivity {

    /**
     * Period labels for the chart spinner, filled only when charts are enabled; the selection
     * listener compares against these exact strings, so renaming one means changing both places.
     */
    private  String[] spinnerstatentryperiod_ = new String[3];

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_counter);

        // The shared counter layout carries controls this read-only screen has no use for, so they
        // are hidden.
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);

        Intent i = getIntent();
        // The activity must be started with a MyAction under the "action" extra, because its id_
        // feeds the title, the MQTT topic and every chart query.
        action_ = (MyAction)i.getSerializableExtra("action");

        TextView title = (TextView)findViewById(R.id.textViewTitle);
        title.setText(action_.id_.toUpperCase());

        final TextView textFlow = (TextView)findViewById(R.id.textViewCounter);

        TextView unit = (TextView)findViewById(R.id.textViewCounterUnit);
        unit.setText("Liters per hour");

        //Chart part
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Boolean disablechart = settings.getBoolean("disablechart", false);
        // When disablechart is true the spinner gets no adapter and no listener, so no chart data
        // is ever requested.
        if (!disablechart) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            // Raw ArrayAdapter over the label array; the unchecked warning is suppressed on
            // onCreate for this line.
            ArrayAdapter datacategAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinnerperiodstat.setAdapter(datacategAdapter);
            AddListenerOnSpinnerPeriod();
        }
        // End chart -------------

        final String serial = settings.getString("serial", "");

        final Promise<Object> result = new Promise<Object>();

        // The listener is installed before connect so that publishes arriving right after the
        // subscription reach it.
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, final Buffer body, Runnable ack) {
                result.onSuccess(body);
                // Acknowledges the message to the client, as the subscription uses QoS
                // AT_LEAST_ONCE.
                ack.run();
                final String message = body.toString();

                // onPublish is not guaranteed to run on the UI thread, and Android views may only
                // be changed there, so the update is posted to the content view.
                findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {

                        // Drops the first seven characters, then keeps one digit after a point
                        // found past index 0, e.g. a remainder "12.345" has its point at 2, so
                        // substring(0, 4) gives "12.3"; a remainder with no point is shown whole.
                        String substr = message.substring(7);
                        if (substr.indexOf(".")>0)
                            substr = substr.substring(0, substr.indexOf(".")+2);
                        textFlow.setText(substr);
                    }
                });
            }

            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });
        // The subscription is made only once the connection succeeds; the trailing + matches any
        // single topic level under the action id.
        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
            public void onSuccess(Void v) {
                Topic[] topics = {new Topic("notifyDB/counter/"+serial+"/"+ShowFlowActivity.this.action_.id_+"/+", QoS.AT_LEAST_ONCE)};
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


    /**
     * Attaches the handler that reloads the chart whenever a period is picked; Android normally
     * fires it once for the initial item, so the DAY chart loads on opening.
     */
    public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);

        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String period = spinnerperiodstat.getSelectedItem().toString();
                // The chart view is looked up on every selection and stored in the inherited
                // lineChart_ field before the data request.
                lineChart_ = (LineChart)findViewById(R.id.linechart);
                if (period.equals("DAY")) {
                    // DAY spans Yesterday() to Now() and passes HOUR as the interval; WEEK and
                    // MONTH below pass DAY instead.
                    GetDataFromDb(Yesterday(), Now(), action_.id_,"","HOUR","counter", "line", "DAY", "Flow last");
                } else if (period.equals("WEEK")) {
                    GetDataFromDb(WeekAgo(), Now(), action_.id_,"","DAY","counter","line", "WEEK", "Flow last");
                } else if (period.equals("MONTH")) {
                    GetDataFromDb(MonthAgo(), Now(), action_.id_,"","DAY","counter","line","MONTH", "Flow last");
                }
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
        // Rebuilds the topic from the same preference and id as the subscription, so the string
        // must stay identical to the one in onCreate or the unsubscribe will not match.
        String sub = "notifyDB/counter/" + settings.getString("serial", "") + "/" + action_.id_ + "/+";
        final UTF8Buffer[] topics = {new UTF8Buffer(sub)};
        // The outcome is handed to a fresh Promise that nothing here waits on, so the disconnect
        // below follows at once.
        connection_.unsubscribe(topics, new Promise<Void>());

        connection_.disconnect(null);

    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        // REORDER_TO_FRONT brings an existing ActionListActivity forward instead of stacking a new
        // one, and finish then removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        finish();
    }

    /**
     * This screen takes no TCP responses, so the callback is left empty.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {

    }
}
