/*
 * Shows the live reading of one pH sensor action, lets the user choose which sensor feeds it, and
 * charts its history. onCreate fills the views from the MyAction passed in the intent and reads
 * the serial. Each onPostResume then runs MqttConnect, whose listener receives counter,
 * sensor-list and box-info messages and posts view updates to the UI thread. The period spinner,
 * when charts are enabled, loads history through GetDataFromDb. SaveInternal publishes the chosen
 * sensor as an update command to the control unit. onDestroy unsubscribes from the counter topic
 * and disconnects connection_.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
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

public class ShowPhActivity extends ActionActivity {
    /**
     * Labels for the chart period spinner, filled only when charts are enabled; the selection
     * listener matches on these exact strings.
     */
    private String[] spinnerstatentryperiod_ = new String[3];
    /**
     * Control unit serial from the Settings preferences. It is set at the end of onCreate, which
     * runs before the first onPostResume, and it builds every topic MqttConnect subscribes to.
     */
    String serial_ = "";

    /**
     * Kept as a field so the runnable posted from the MQTT listener can write the reading into it.
     */
    TextView textPh_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_ph);
        // The shared layout carries two toggles and an alarm button that this screen does not use.
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);

        // The action must arrive as a Serializable extra named action; the next lines and every
        // topic read action_.id_, so the screen cannot work without it.
        action_ = (MyAction) getIntent().getSerializableExtra("action"); //Obtaining data
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setText(action_.id_.toUpperCase());
        textPh_ = (TextView) findViewById(R.id.textViewCounterPh);
        TextView textviewPhUnit = (TextView) findViewById(R.id.textViewCounterPhUnit);
        textviewPhUnit.setText(getString(R.string.moles));

        // Starts the sensor spinner from an empty source and the action's stored sensor; a later
        // configuration/phsensors message calls it again with the payload.
        GenericSpinner(R.id.phspinner, "", action_.mcp3221phsensor_, 0, false);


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
        ImageButton Calibbutton = (ImageButton) findViewById(R.id.calibrationbutton);
        Calibbutton.setVisibility(View.VISIBLE);
        serial_ = settings.getString("serial", "");
    }

    /**
     * Each selection queries this action's counter history from Yesterday(), WeekAgo() or
     * MonthAgo() up to Now(), passing HOUR as the step for DAY and DAY for WEEK and MONTH. Android
     * also reports the initial selection once the spinner is laid out, so the DAY chart loads when
     * the screen opens.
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
                            getString(R.string.inmoles));
                } else if(selectedperiod.equals("WEEK")) {
                    GetDataFromDb(WeekAgo(), Now(), action_.id_, "", "DAY", "counter", "line", "WEEK",
                            getString(R.string.inmoles));
                } else if(selectedperiod.equals("MONTH")) {
                    GetDataFromDb(MonthAgo(), Now(), action_.id_, "", "DAY", "counter", "line", "MONTH",
                            getString(R.string.inmoles));
                }
                // The adapter uses simple_spinner_item, whose root is a TextView, which is what
                // makes this cast hold.
                TextView selectedText = (TextView) spinnerperiodstat.getSelectedView();
                selectedText.setTextColor(Color.parseColor("#a300cc")); //note that you need to specify that selectedView is actually a TextView
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Hands the same action to the calibration screen; this activity stays below it on the back
     * stack.
     */
    public void OnCalibration(View view) {
        Intent calibration_activity = new Intent(this, ShowCalibrationActivity.class);
        calibration_activity.putExtra("action", action_);
        startActivity(calibration_activity); //this starts activity
    }

    /**
     * Only the counter wildcard topic is unsubscribed before disconnecting. The serial is read
     * again from preferences instead of serial_, which gives the same value unless Settings
     * changed meanwhile.
     */
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String topicname = "notifyDB/counter/"+settings.getString("serial", "")+
                "/"+action_.id_+"/+";
        UTF8Buffer topic = new UTF8Buffer(topicname);
        UTF8Buffer topics[] = {
                topic,
        };

        connection_.unsubscribe(topics, new Promise<Void>());
        connection_.disconnect(null);
    }

    /**
     * Delegates to the inherited CheckToSave; this class supplies the publishing step as
     * SaveInternal.
     */
    public void Save(View view) { CheckToSave(); }

    @Override
    protected void SaveInternal() {
        String name = "mcp3221phsensor";
        String actualphsensor = GetSpinner(R.id.phspinner);
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");
        String data = "<update id='" + action_.id_ + "' name='" + name + "' value='" + actualphsensor + "'/>";
        connection_.publish("command/controlunit/" + serial + "/all", data.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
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

    /**
     * Brings an existing ActionListActivity forward instead of stacking a new one, then drops the
     * connection and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        connection_.disconnect(null);

        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPostResume() {
        // Runs on every resume, the first one after onCreate included: the screen connects and
        // subscribes here.
        MqttConnect();
        super.onPostResume();
    }

    /**
     * Nothing arrives over TCP on this screen; its updates come through MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state)
    {
    }

    /**
     * The listener is registered before connect, so it is in place when the subscribed topics
     * start delivering. Failures from connect, subscribe or the listener are all passed to result,
     * and the listener and subscribe failures also disconnect.
     */
    private void MqttConnect() {
        final Promise<Buffer> result = new Promise<Buffer>();
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                result.onSuccess(body);
                // Acknowledges the QoS 1 delivery to the broker before the message is handled.
                ack.run();
                final String message = body.toString();
                final View view = findViewById(android.R.id.content);
                final String[] topicsplitted = SplitTopic(topic);
                // onPublish runs on the MQTT client's thread, so view changes are posted to the
                // content view to run on the UI thread.
                view.post(new Runnable() {
                    public void run() {
                        // The first seven characters of every payload are dropped; a payload
                        // shorter than that throws here.
                        String value = message.substring(7);
                        // Element 1 of the split topic picks the handler: counter for readings, or
                        // configuration with element 3 naming phsensors or boxinfo.
                        if(topicsplitted[1].equals("counter")) {
                            String actualph = GetSpinner(R.id.phspinner);
                            // A counter message is shown only when element 4 of its topic, the
                            // level matched by the subscription's +, equals the sensor chosen in
                            // the spinner.
                            if(! topicsplitted[4].equals(actualph)) {
                                return;
                            }
                            // Only these two exact texts show the error string; any other value
                            // goes to Float.parseFloat.
                            if(value.equals("-nan") || value.equals("-inf")) {
                                textPh_.setText(getString(R.string.error));
                            } else {
                                Float fvalue = Float.parseFloat(value);
                                // Keeps at most one decimal and drops a trailing zero: 7.46 shows
                                // as 7.5, 7.0 as 7.
                                DecimalFormat df2 = new DecimalFormat("#.#");
                                textPh_.setText(df2.format(fvalue));
                            }
                        } else if(topicsplitted[1].equals("configuration")&& topicsplitted[3].equals("phsensors")) {
                            // value sensor list given in reponce
                            GenericSpinner(R.id.phspinner, value, action_.mcp3221phsensor_, 0, false);
                        } else if(topicsplitted[1].equals("configuration")&& topicsplitted[3].equals("boxinfo")) {
                            try {
                                // The payload must be a JSON object with a starttime string; if
                                // parsing fails or the key is absent, neither the last-seen text
                                // nor the bus check is updated.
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

            // A connection failure reported to the listener also ends the connection.
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            } });

        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }

            public void onSuccess(Void v) {
                // QoS 1 subscriptions, all scoped to serial_: this action's counter readings one
                // level deeper, the pH sensor list, and the box info.
                Topic[] topics = {
                        new Topic("notifyDB/counter/"+serial_+"/"+action_.id_+"/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/"+serial_+"/"+"phsensors", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/"+serial_+"/"+"boxinfo", QoS.AT_LEAST_ONCE)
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
        });
    }
};
