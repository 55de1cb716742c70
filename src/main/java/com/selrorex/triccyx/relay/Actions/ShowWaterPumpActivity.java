/*
 * Shows the live flow for one action passed in the intent under "action", and lets the user choose
 * which actuator socket it drives. On create, it can fill a period spinner that loads history
 * charts. It then registers an MQTT listener on the inherited connection_ and connects,
 * subscribing to the action's counter topics and the controller's actuator configuration topic,
 * both built from the serial stored in "Settings". Incoming messages are handed to the UI thread:
 * configuration messages fill the socket spinner and counter messages update the flow text. Save
 * publishes the chosen socket as an XML update command, and onDestroy unsubscribes the counter
 * topic and disconnects.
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

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class ShowWaterPumpActivity extends ActionActivity {
    /**
     * Holds the three period labels; the spinner listener compares the selected item against these
     * exact strings, so a label changed here must also be changed there.
     */
    private String [] spinnerstatentryperiod_ = new String[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waterpump);

        action_ =(MyAction) getIntent().getSerializableExtra("action");

        final TextView textField = (TextView)findViewById(R.id.textViewTitle);
        textField.setText(action_.id_.toUpperCase());

        final TextView unit = (TextView)findViewById(R.id.textViewCounterUnit);
        unit.setText("Liters per hour");
        final TextView textFlow = (TextView)findViewById(R.id.textViewCounter);

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);

        // The period chooser is filled and wired only when "disablechart" is false; otherwise the
        // spinner stays empty and no chart data is ever requested.
        if(!settings.getBoolean("disablechart", false)) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";

            //create a list of items for the spinner.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            //set the spinners adapter to the previously created one.
            Spinner spinnerperiod = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinnerperiod.setAdapter(adapter);

            AddListenerOnSpinnerPeriod();
        }


        // The same serial goes into both subscription topics and into the topic rebuilt in
        // onDestroy.
        final String serial =  settings.getString("serial", "");

        final Promise<Object> result = new Promise<Object>();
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
            public void onPublish(final UTF8Buffer topic, final Buffer payload, final Runnable onComplete) {
                // onComplete runs before the UI work is posted, so the client is released from
                // this message right away rather than after the screen updates.
                result.onSuccess(payload);
                onComplete.run();
                final String message = payload.toString();
                // MQTT callbacks do not arrive on the main thread; posting to the content view
                // moves the TextView and Spinner updates onto it.
                ShowWaterPumpActivity.this.findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {
                        // A fixed seven-character prefix is dropped from every payload; a payload
                        // shorter than seven characters makes substring throw
                        // StringIndexOutOfBoundsException.
                        String substr = message.substring(7);
                        // Actuator configuration preselects action_.pcf8574actuator_ in the socket
                        // spinner, and the return keeps that text from also being shown as a flow
                        // value.
                        if(topic.toString().endsWith("/actuators")) {
                            GenericSpinner(R.id.socketspinner, substr, action_.pcf8574actuator_, 0, true);
                            return;
                        }
                        // Truncates to one decimal without rounding: "12.3456" has its dot at 2,
                        // so substring(0,4) gives "12.3". A value with no dot is shown unchanged,
                        // and a trailing dot with no digit after it makes substring throw.
                        if(substr.indexOf(".") > 0)
                            substr = substr.substring(0,substr.indexOf(".")+2);
                        textFlow.setText(substr);
                    }
                });

            }

            @Override
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });

        // Subscribing waits until connect succeeds. The "+" wildcard matches any single topic
        // level below the action id, and at-least-once delivery means a value can arrive more than
        // once.
        connection_.connect(new Callback<Void>() {
            // Once we connect..
            @Override
            public void onSuccess(Void value) {
                // Subscribe to a topic
                Topic[] topics = {new Topic("notifyDB/counter/"+serial+"/"+action_.id_+"/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/"+serial+"/actuators", QoS.AT_LEAST_ONCE)};
                // The granted QoS levels are ignored, and a refused subscription disconnects the
                // client.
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
            @Override
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
        });

    }

    /**
     * Every selection reloads the chart. DAY requests hourly buckets from Yesterday() to Now(),
     * while WEEK and MONTH request daily buckets starting at WeekAgo() or MonthAgo().
     */
    public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner)findViewById(R.id.statisticschooserperiod);
        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String stattype  = spinnerperiodstat.getSelectedItem().toString();
                // lineChart_ is looked up on every selection, before the request, so the inherited
                // field refers to this layout's chart.
                lineChart_ = (LineChart)findViewById(R.id.linechart);
                if(stattype.equals("DAY")) {
                    String start = Yesterday();
                    String end = Now();
                    GetDataFromDb(start,end,action_.id_,"","HOUR","counter","line",  "DAY","Flow last");
                }
                else if(stattype.equals("WEEK")) {
                    String start = WeekAgo();
                    String end = Now();
                    GetDataFromDb(start,end,action_.id_,"","DAY","counter","line", "WEEK","Flow last");
                }
                else if(stattype.equals("MONTH")) {
                    String start = MonthAgo();
                    String end = Now();
                    GetDataFromDb(start,end,action_.id_,"","DAY","counter","line", "MONTH","Flow last");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void ResponseFromTcp(String response, int state) {

    }

    /**
     * Sends the socket chosen in the spinner to the controller's "all" command topic. The publish
     * result is only printed, so the screen shows nothing on failure and stays open.
     */
    public void Save(View view) {
        String socket = GetSpinner(R.id.socketspinner);
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String controlunit =  settings.getString("serial", "");
        //<update id='32' name='pcf8574actuator' value='30'/>
        String my_message = "<update id='" + action_.id_ + "' name='pcf8574actuator' value='"+socket+"'/>";
        String my_topic = "command/controlunit/" + controlunit + "/all";
        connection_.publish(my_topic, my_message.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                System.out.println("success");
            }

            @Override
            public void onFailure(Throwable value) {
                System.out.println("failure");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String controlunit = settings.getString("serial", "");
        // Rebuilds the exact counter topic string used when subscribing, because unsubscribe
        // matches on that text. The actuators topic is left to the disconnect.
        String topic = "notifyDB/counter/" + controlunit + "/" + action_.id_ + "/+";
        UTF8Buffer[] topics = {new UTF8Buffer(topic)};
        connection_.unsubscribe(topics, new Promise<Void>());
        connection_.disconnect(null);
    }

    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(this,ActionListActivity.class);
        // REORDER_TO_FRONT brings an existing ActionListActivity forward instead of stacking a new
        // one, and finish() then removes this screen.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(homeIntent, 0);
        finish();
    }
}
