/*
 * Displays and edits one top-off pump action and mirrors its live state from MQTT. onCreate fills
 * the fields from the action passed in the intent, then registers the message listener before
 * connecting, so messages on the topics subscribed once the connection succeeds always find it.
 * Each message is handed to the UI thread and updates the pump, float, leak and counter views, or
 * reloads the sensor and socket spinners. The two statistics spinners reload evaporation data for
 * the chosen period and grouping. Reset and Save publish commands to the control unit for the
 * stored serial; Save and Back both return to the action list.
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
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import java.math.RoundingMode;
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

/**
 * Relies on the inherited action_, connection_ and chart fields and helpers; it adds only the
 * spinner labels and the pump-specific handlers.
 */
public class ShowOsmoPumpActivity extends ActionActivity  {
    /**
     * Labels for the period spinner, filled in onCreate; the listeners compare the selected text
     * against these same strings, so renaming one here breaks the lookup below.
     */
    private String[] spinnerstatentryperiod_ = new String[3]; // DAY, WEEK, MONTH
    private String[] spinnerstatentrygroup_ = new String[2]; // HOUR, DAY

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osmopump);

        // Every later step reads action_, so it must be set before any view is filled or any topic
        // name is built.
        action_= (MyAction) getIntent().getSerializableExtra("action");

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setText(action_.id_.toUpperCase());

        final TextView secondsforliters = (TextView) findViewById(R.id.secondsforliters);
        secondsforliters.setText(action_.secforliter_);
        final TextView topofftanksize = (TextView) findViewById(R.id.topofftanksize);
        topofftanksize.setText(action_.topOffTankSize_);
        final TextView floatsensibility = (TextView) findViewById(R.id.floatsensibility);
        floatsensibility.setText(action_.floatsensibility_);
        final TextView pumpsafetyinterval = (TextView) findViewById(R.id.pumpsafetyinterval);
        pumpsafetyinterval.setText(action_.pumpsafetyinterval_);

        final ToggleButton toggleActive = (ToggleButton) findViewById(R.id.activateToggle);
        ButtonActivationSettings();

        // With disablechart true, neither statistics spinner gets an adapter or a listener, so no
        // chart data is ever requested from this screen.
        SharedPreferences sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        boolean disablechart = sharedPref.getBoolean("disablechart", false);
        if (!disablechart) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter<String> spinnerperiodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinnerperiodstat.setAdapter(spinnerperiodAdapter);
            AddListenerOnSpinnerPeriod();

            spinnerstatentrygroup_[0] = "HOUR";
            spinnerstatentrygroup_[1] = "DAY";
            ArrayAdapter<String> spinnergroupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentrygroup_);
            Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);
            spinnergroupstat.setAdapter(spinnergroupAdapter);
            AddListenerOnSpinnerGroup();
        }

        // Seeded with an empty value; the configuration branches in the listener call the same
        // helper again with the received payload. Both float spinners take the same
        // pcf8574floatsensor_ value and differ only in the 0 or 1 passed.
        GenericSpinner(R.id.floatsumpspinner, "", action_.pcf8574floatsensor_, 0, false);
        GenericSpinner(R.id.floattankspinner, "", action_.pcf8574floatsensor_, 1, false);
        GenericSpinner(R.id.socketspinner, "", action_.pcf8574actuator_, 0, true);

        final TextView lasttime = (TextView) findViewById(R.id.lasttime);
        final TextView lastliter = (TextView) findViewById(R.id.textViewCounter);
        final TextView topOffTankSizeCounter = (TextView) findViewById(R.id.textViewTopOffCounter);

        // Pump and float icons start red and leak starts green; they keep these icons until the
        // first matching state message arrives.
        final ImageButton status = (ImageButton) findViewById(R.id.status);
        status.setImageResource(R.drawable.red_m);
        final ImageButton floatsumpstatus = (ImageButton) findViewById(R.id.floatsumpstatus);
        floatsumpstatus.setImageResource(R.drawable.red_m);
        final ImageButton floattankstatus = (ImageButton) findViewById(R.id.floattankstatus);
        floattankstatus.setImageResource(R.drawable.red_m);
        final ImageButton leakdetectionstatus = (ImageButton) findViewById(R.id.leakdetection);
        leakdetectionstatus.setImageResource(R.drawable.green_m);

        final String serial = sharedPref.getString("serial", "");

        final Promise<Buffer> result = new Promise<Buffer>();
        // Registered before connect so that no delivery on the subscribed topics can arrive
        // without a handler.
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                // Each message is acknowledged straight away, before it is parsed, so a payload
                // that fails to parse is still not redelivered.
                result.onSuccess(body);
                ack.run();
                final String message = body.toString();

                // onPublish runs on the MQTT client's thread, and Android views may only be
                // changed on the UI thread, so all updates are posted through the content view.
                View view = findViewById(android.R.id.content);

                String[] topicParts = SplitTopic(topic);

                view.post(new Runnable() {
                    public void run() {
                        // The first seven characters of every payload are dropped before
                        // comparison or parsing; a payload shorter than seven characters throws
                        // here.
                        String showmessage = message.substring(7);
                        // Each branch tests index 1 first, so through && short-circuiting index 4
                        // is read only for state, counter and info topics; the configuration
                        // topics subscribed below have one segment fewer and are matched at index
                        // 3.
                        if (topicParts[1].equals("state") && topicParts[4].equals("Pump")) {
                            // Pump state "1" shows red and clears the toggle, "0" shows green and
                            // clears it, "2" shows green and sets it; any other value leaves both
                            // unchanged.
                            if (showmessage.equals("1")) {
                                toggleActive.setChecked(false);
                                status.setImageResource(R.drawable.red_m);
                            } else if (showmessage.equals("0")) {
                                toggleActive.setChecked(false);
                                status.setImageResource(R.drawable.green_m);
                            } else if (showmessage.equals("2")) {
                                status.setImageResource(R.drawable.green_m);
                                toggleActive.setChecked(true);
                            }
                        } else if (topicParts[1].equals("state") && topicParts[4].equals("FloatSump")) {
                            // For both float sensors "0" shows red and any other value shows the
                            // low-level icon.
                            if (showmessage.equals("0"))
                                floatsumpstatus.setImageResource(R.drawable.red_m);
                            else
                                floatsumpstatus.setImageResource(R.drawable.lowlevel_m);
                        } else if (topicParts[1].equals("state") && topicParts[4].equals("FloatTank")) {
                            if (showmessage.equals("0"))
                                floattankstatus.setImageResource(R.drawable.red_m);
                            else
                                floattankstatus.setImageResource(R.drawable.lowlevel_m);
                        } else if (topicParts[1].equals("state") && topicParts[4].equals("LeakDetector")) {
                            // The leak detector maps the other way round from the floats: "0" is
                            // red and anything else is green.
                            if (showmessage.equals("0"))
                                leakdetectionstatus.setImageResource(R.drawable.red_m);
                            else
                                leakdetectionstatus.setImageResource(R.drawable.green_m);
                        } else if (topicParts[1].equals("counter") && topicParts[4].equals("Pump")) {
                            // An empty or unparseable value falls back to 0 instead of leaving the
                            // previous reading on screen.
                            float liters = 0;
                            if (showmessage.length() != 0) {
                                try {
                                    liters = Float.parseFloat(showmessage);
                                } catch (NumberFormatException e) {
                                }
                            }
                            // RoundingMode.DOWN truncates rather than rounds, so 3.456 is shown as
                            // 3.45, not 3.46.
                            DecimalFormat df = new DecimalFormat("##.##");
                            df.setRoundingMode(RoundingMode.DOWN);
                            lastliter.setText(df.format(liters));
                        } else if (topicParts[1].equals("counter") && topicParts[4].equals("TopOffTankSize")) {
                            float liters = 0;
                            if (showmessage.length() != 0) {
                                try {
                                    liters = Float.parseFloat(showmessage);
                                } catch (NumberFormatException e) {
                                }
                            }
                            DecimalFormat df = new DecimalFormat("##.##");
                            df.setRoundingMode(RoundingMode.DOWN);
                            topOffTankSizeCounter.setText(df.format(liters));
                        } else if (topicParts[1].equals("configuration") && topicParts[3].equals("floatsensors")) {
                            GenericSpinner(R.id.floatsumpspinner, showmessage, action_.pcf8574floatsensor_, 0, false);
                            GenericSpinner(R.id.floattankspinner, showmessage, action_.pcf8574floatsensor_, 1, false);
                        } else if (topicParts[1].equals("configuration") && topicParts[3].equals("actuators")) {
                            GenericSpinner(R.id.socketspinner, showmessage, action_.pcf8574actuator_, 0, true);
                        } else if (topicParts[1].equals("configuration") && topicParts[3].equals("boxinfo")) {
                            // A malformed boxinfo payload, or one without starttime, is ignored;
                            // when starttime is missing, CheckBusError is not reached for that
                            // message.
                            try {
                                JSONObject jsonObject = new JSONObject(showmessage);
                                SetLastSeenText(jsonObject.getString("starttime"));
                                CheckBusError(jsonObject);
                            } catch (JSONException e) {
                            }
                        } else if (topicParts[1].equals("info") && topicParts[4].equals("Pump")) {
                            // The info payload is shown as received, after the lastopening string
                            // and a space.
                            String showm = ShowOsmoPumpActivity.this.getString(R.string.lastopening) + " " + showmessage;
                            lasttime.setText(showm);
                        }
                    }
                });
            }

            // A listener failure completes the promise as failed and drops the connection.
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });

        connection_.connect(new Callback<Void>() {
            public void onSuccess(Void v) {
                // All six subscriptions use at-least-once delivery, so a message may arrive twice;
                // every handler above only sets the displayed value, so a repeat redraws the same
                // state.
                Topic[] topics = {
                        new Topic("notifyDB/state/" + serial +"/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/counter/" + serial +"/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/info/" + serial +"/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial +"/boxinfo", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial +"/floatsensors", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial +"/actuators", QoS.AT_LEAST_ONCE)
                };
                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] subs) {
                    }

                    // A failed subscribe disconnects, whereas a failed connect below only records
                    // the failure.
                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }

            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
        });
    }

    /**
     * When the period changes, the chart is reloaded for the range from one day, week or month ago
     * up to now, using the group currently selected in the other spinner.
     */
    public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);

        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String period = spinnerperiodstat.getSelectedItem().toString();
                String groupby = spinnergroupstat.getSelectedItem().toString();

                // Points the inherited bar chart field at this layout's chart before the data
                // request.
                barChart_ = (BarChart) findViewById(R.id.barchart);

                if (period.equals("DAY")) {
                    GetDataFromDbBy(Yesterday(), Now(), action_.id_, groupby, "counter", "bar", period, ShowOsmoPumpActivity.this.getString(R.string.evaporationinliters));
                } else if (period.equals("WEEK")) {
                    GetDataFromDbBy(WeekAgo(), Now(), action_.id_, groupby, "counter", "bar", period, ShowOsmoPumpActivity.this.getString(R.string.evaporationinliters));
                } else if (period.equals("MONTH")) {
                    GetDataFromDbBy(MonthAgo(), Now(), action_.id_, groupby, "counter", "bar", period, ShowOsmoPumpActivity.this.getString(R.string.evaporationinliters));
                }

                // Both selections are recoloured after each change because the spinner redraws the
                // selected view in its default style.
                TextView group = (TextView) spinnergroupstat.getSelectedView();
                group.setTextColor(Color.BLUE);
                TextView stat = (TextView) spinnerperiodstat.getSelectedView();
                stat.setTextColor(Color.parseColor("#a300cc"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Changing the grouping reissues the same request for the current period; this handler sets
     * the line chart field, but the request still asks for a bar chart and passes the period as a
     * literal string.
     */
    public void AddListenerOnSpinnerGroup() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);

        spinnergroupstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String period = spinnerperiodstat.getSelectedItem().toString();
                String groupby = spinnergroupstat.getSelectedItem().toString();

                lineChart_ = (LineChart) findViewById(R.id.linechart);

                if (period.equals("DAY")) {
                    GetDataFromDbBy(Yesterday(), Now(), action_.id_, groupby,"counter", "bar", "DAY", ShowOsmoPumpActivity.this.getString(R.string.evaporationinliters));
                } else if (period.equals("WEEK")) {
                    GetDataFromDbBy(WeekAgo(), Now(), action_.id_, groupby,"counter", "bar", "WEEK", ShowOsmoPumpActivity.this.getString(R.string.evaporationinliters));
                } else if (period.equals("MONTH")) {
                    GetDataFromDbBy(MonthAgo(), Now(), action_.id_, groupby,"counter", "bar", "MONTH", ShowOsmoPumpActivity.this.getString(R.string.evaporationinliters));
                }

                TextView group = (TextView) spinnergroupstat.getSelectedView();
                group.setTextColor(Color.BLUE);
                TextView stat = (TextView) spinnerperiodstat.getSelectedView();
                stat.setTextColor(Color.parseColor("#a300cc"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Publishes a JSON clear command naming this action and the TopOffTankSize counter, for
     * example {"name":"clear","id":…,"counter":"TopOffTankSize"}.
     */
    public void Reset(View view) {
        SharedPreferences sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String serial = sharedPref.getString("serial", "");

        JSONObject actionobj = null;
        try {
            actionobj = new JSONObject();
            actionobj.put("name", "clear");
            actionobj.put("id", action_.id_);
            actionobj.put("counter", "TopOffTankSize");
        } catch(JSONException e) {
        }
        // actionobj is created before any put, so it is never null here even if a put throws.
        String buffer = actionobj.toString();

        // Publish results are only printed; the screen shows nothing when a publish fails.
        connection_.publish("command/controlunit/" + serial + "/all", buffer.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            public void onSuccess(Void v) {
                System.out.println("success");
            }

            public void onFailure(Throwable value) {
                System.out.println("failure");
            }
        });
    }

    /**
     * Button handler; the publish itself is done in the SaveInternal override below.
     */
    public void Save(View view) {
        CheckToSave();
    }

    @Override
    protected void SaveInternal() {
        TextView secondsforliters = (TextView) findViewById(R.id.secondsforliters);
        TextView pumpsafetyinterval = (TextView) findViewById(R.id.pumpsafetyinterval);
        TextView topofftanksize = (TextView) findViewById(R.id.topofftanksize);
        TextView floatsensibility = (TextView) findViewById(R.id.floatsensibility);

        // Builds the fields in the same order as the names in the update element: socket, then the
        // sump and tank floats joined by "-", then seconds, interval, tank size and sensibility,
        // all separated by "°". For example 3, 1, 2, 60, 30, 25, 5 gives 3°1-2°60°30°25°5.
        String values = GetSpinner(R.id.socketspinner) + "°" + GetSpinner(R.id.floatsumpspinner) + "-" + GetSpinner(R.id.floattankspinner)
                + "°" + secondsforliters.getText()
                + "°" + pumpsafetyinterval.getText()
                + "°" + topofftanksize.getText()
                + "°" + floatsensibility.getText();
        SharedPreferences sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String serial = sharedPref.getString("serial", "");

        // The field values are inserted into the single-quoted value attribute without escaping,
        // so a quote typed into a field becomes part of the attribute text.
        String save = "<update id='" + action_.id_ + "' name='pcf8574actuator°pcf8574floatsensor°secforliter°pumpsafetyinterval°tanksize°floatsensibility' value='" + values + "'/>";

        connection_.publish("command/controlunit/" + serial + "/all",  save.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            public void onSuccess(Void v) {
                System.out.println("success");
            }

            public void onFailure(Throwable value) {
                System.out.println("failure");
            }
        });

        // The activity finishes right after the asynchronous publish is queued, without waiting
        // for its callback.
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        finish();
    }

    /**
     * Reorders the existing list activity to the front instead of calling super, then closes this
     * screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        finish();
    }

    /**
     * Left empty because this screen receives its updates over MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {
    }
}
