/*
 * Shows and edits one calcium reactor action: pH limits, output socket and pH sensor, plus a live
 * status icon, the current pH reading and an optional bar chart of run time. onCreate fills the
 * views from the MyAction passed in the intent, sets an MQTT listener, connects, and once
 * connected subscribes to the state, counter and configuration topics for the stored serial.
 * Incoming messages arrive on the MQTT thread and are applied to views by posting to the content
 * view. Save publishes the edited settings as one update command, and the two chart spinners share
 * the same refresh logic.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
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

public class ShowCalciumReactorActivity extends ActionActivity  {

    /**
     * Sized to the three period names written in onCreate; the spinner listeners compare against
     * these exact strings.
     */
    private String[] spinnerstatentryperiod_=new String[3];
    /**
     * Holds the two grouping choices, which are handed unchanged to StateDuration.
     */
    private String[] spinnerstatentrygroup_=new String[2];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calciumreactor);

        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);

        // The action arrives as a serializable intent extra; everything below reads its id and
        // stored settings, so this must run before any view is filled.
        action_=(MyAction) getIntent().getSerializableExtra("action");
        TextView title=(TextView)findViewById(R.id.textViewTitle);
        title.setText(action_.id_.toUpperCase());
        GenericSpinner(R.id.socketspinner, "", action_.pcf8574actuator_, 0, true);


        GenericSpinner(R.id.phspinner, "", action_.mcp3221phsensor_, 0, false);

        NumberPicker np_max=(NumberPicker) findViewById(R.id.numberPickerMax);
        np_max.setMinValue(0);
        np_max.setMaxValue(predefined_.length-1);
        np_max.setDisplayedValues(predefined_);
        // The picker works on indexes into predefined_, so the stored maximum is turned into its
        // position; Save reads the same array back by index.
        np_max.setValue(this.GetPositionFromArray(action_.maxPh_, predefined_));
        np_max.setWrapSelectorWheel(false);

        NumberPicker np_min=(NumberPicker) findViewById(R.id.numberPickerMin);
        np_min.setMinValue(0);
        np_min.setMaxValue(predefined_.length-1);
        np_min.setDisplayedValues(predefined_);
        np_min.setValue(this.GetPositionFromArray(action_.minPh_, predefined_));
        np_min.setWrapSelectorWheel(false);

        TextView currentph=(TextView)findViewById(R.id.textViewCounterPh);

        TextView phunit=(TextView)findViewById(R.id.textViewCounterPhUnit);
        phunit.setText("Units of moles per liter");

        ImageButton reactorstatus=(ImageButton)findViewById(R.id.status);
        // Starts red and stays so until a state message or a disabled socket selection changes it.
        reactorstatus.setImageResource(R.drawable.red_m);

        ButtonActivationSettings();

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        Boolean disablestat=settings.getBoolean("disablechart", false);

        // With the disablechart setting on, the spinners get no adapter or listener, so no chart
        // data is ever requested.
        if(!disablestat) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            Spinner spinner = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinner.setAdapter(adapter);

            // The listener is attached after the adapter, so the selection read inside it always
            // has an item.
            AddListenerOnSpinnerPeriod();

            spinnerstatentrygroup_[0] = "HOUR";
            spinnerstatentrygroup_[1] = "DAY";

            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentrygroup_);
            Spinner spinner1 = (Spinner) findViewById(R.id.statisticschoosergroup);
            spinner1.setAdapter(adapter1);

            AddListenerOnSpinnerGroup();
        }

        // Empty when no serial is stored; it is built into every topic name, so it is read before
        // subscribing.
        final String serial = settings.getString("serial", "");
        final Promise<Buffer> result = new Promise<Buffer>();


        // The listener is set before connect so that messages delivered right after subscribing
        // reach it.
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, final Buffer payload, Runnable ack) {
                // You can now process a received message from a topic.
                // Once process execute the ack runnable.
                result.onSuccess(payload);
                // Acknowledges at once; the view work is only queued below, so the ack does not
                // wait for it.
                ack.run();

                final String message=payload.toString();
                final View main=findViewById(android.R.id.content);
                final String[] topicsplitted=SplitTopic(topic);

                // onPublish runs on the MQTT client's thread, so every view change is posted to
                // the UI thread through the content view.
                main.post(new Runnable() {
                    @Override
                    public void run() {

                        // The first seven characters are skipped; every branch below compares or
                        // parses only the rest.
                        final String payloadstr=message.substring(7);

                        // Read against the subscribed names, index 1 is the level after notifyDB
                        // (state, counter or configuration), index 3 names the configuration item
                        // and index 4 is the last level.
                        if(topicsplitted[1].equals("state"))
                        {
                            // A state of "1" shows red; any other value shows green.
                            if(payloadstr.equals("1")) reactorstatus.setImageResource(R.drawable.red_m);
                            else reactorstatus.setImageResource(R.drawable.green_m);
                        }
                        else if(topicsplitted[1].equals("counter"))
                        {
                            String phspinvalue=GetSpinner(R.id.phspinner);

                            // A counter reading is shown only when its last topic level matches
                            // the pH sensor selected in the spinner, so readings from other
                            // sensors are ignored.
                            if(topicsplitted[4].equals(phspinvalue)) {
                                if(payloadstr.equals("-nan") || payloadstr.equals("-inf")) currentph.setText("ERROR");
                                else {
                                    Float ph = Float.parseFloat(payloadstr);

                                    // One decimal place, e.g. 7.26 shows as 7.3 and 7.0 shows as
                                    // 7.
                                    DecimalFormat df = new DecimalFormat("#.#");
                                    currentph.setText(df.format(ph));
                                }
                            }
                        }
                        else if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("phsensors"))
                        {
                            // Rebuilds the pH sensor spinner from the published configuration
                            // together with the action's stored sensor.
                            GenericSpinner(R.id.phspinner, payloadstr, action_.mcp3221phsensor_, 0, false);
                            return;
                        }
                        else if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("boxinfo"))
                        {
                            // A boxinfo payload that is not JSON or lacks starttime is dropped
                            // silently, leaving the last-seen text and bus error state as they
                            // were.
                            try {
                                JSONObject boxinfo = new JSONObject(payloadstr);
                                String starttimestring = boxinfo.getString("starttime");
                                SetLastSeenText(starttimestring);

                                CheckBusError(boxinfo);

                            } catch (JSONException e) {}
                            return;
                        }
                        else if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("actuators"))
                        {
                            GenericSpinner(R.id.socketspinner, payloadstr, action_.pcf8574actuator_, 0, true);
                            String socketvalue=GetSpinner(R.id.socketspinner);
                            // After the socket list is refreshed, a selection of "disabled" forces
                            // the red status icon regardless of the last state message.
                            if(socketvalue.equals("disabled")) reactorstatus.setImageResource(R.drawable.red_m);
                            return;
                        }
                        else return;
                    }
                });

            }

            public void onFailure(Throwable value) {

                result.onFailure(value);
                connection_.disconnect(null);   // a connection failure occured.
            }
        });

        // Subscribing happens only in the connect success callback; a connect failure just
        // completes the promise with the error and leaves the screen without live data.
        connection_.connect(new Callback<Void>() {

            public void onFailure(Throwable value) {
                result.onFailure(value);  // If we could not connect to the server.
            }

            public void onSuccess(Void v) {

                // The + wildcard takes any last level under state and counter for this action; the
                // three configuration topics are shared by the whole unit.
                Topic[] topics = { new Topic("notifyDB/state/"+serial+"/"+action_.id_+"/+", QoS.AT_LEAST_ONCE) ,
                                   new Topic("notifyDB/counter/"+serial+"/"+action_.id_+"/+", QoS.AT_LEAST_ONCE) ,
                                   new Topic("notifyDB/configuration/"+serial+"/phsensors", QoS.AT_LEAST_ONCE) ,
                                   new Topic("notifyDB/configuration/"+serial+"/boxinfo", QoS.AT_LEAST_ONCE) ,
                                   new Topic("notifyDB/configuration/"+serial+"/actuators", QoS.AT_LEAST_ONCE) } ;

                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {

                    }

                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null) ;
                    }
                });

            }
        });
    }


    /**
     * Called only when the chart is enabled. Each selection reads both spinners, so period and
     * grouping always go together; the period picks the start (DAY from Yesterday, WEEK from
     * WeekAgo, MONTH from MonthAgo) and the end is always Now.
     */
    public void AddListenerOnSpinnerPeriod() {

        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);

        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

                String period=spinnerperiodstat.getSelectedItem().toString();
                String group=spinnergroupstat.getSelectedItem().toString();

                // Looked up on each selection and stored in the shared barChart_ field before
                // StateDuration runs.
                barChart_ = (BarChart) findViewById(R.id.barchart);

                // Showing selected spinner item
                if(period.equals("DAY")) StateDuration(Yesterday(), Now(), action_.id_, "", group, "run",period,"Co2 open time in sec");
                else if(period.equals("WEEK")) StateDuration(WeekAgo(), Now(), action_.id_, "", group, "run",period,"Co2 open time in sec");
                else if(period.equals("MONTH")) StateDuration(MonthAgo(), Now(), action_.id_, "", group, "run",period,"Co2 open time in sec");
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Mirrors the period listener so that changing the grouping also refreshes the chart with the
     * current period; Android also reports each spinner's initial selection, which loads the chart
     * on opening.
     */
    public void AddListenerOnSpinnerGroup() {

        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);

        spinnergroupstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

                String period=spinnerperiodstat.getSelectedItem().toString();
                String group=spinnergroupstat.getSelectedItem().toString();

                barChart_ = (BarChart) findViewById(R.id.barchart);

                // Showing selected spinner item
                if(period.equals("DAY")) StateDuration(Yesterday(), Now(), action_.id_, "", group, "run",period,"Co2 open time in sec");
                else if(period.equals("WEEK")) StateDuration(WeekAgo(), Now(), action_.id_, "", group, "run",period,"Co2 open time in sec");
                else if(period.equals("MONTH")) StateDuration(MonthAgo(), Now(), action_.id_, "", group, "run",period,"Co2 open time in sec");
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Wired as a view click handler. Reads both pickers through predefined_, rejects the setting
     * unless the maximum is strictly above the minimum, then publishes one update command covering
     * all four fields.
     */
    public void Save(View view)
    {
        NumberPicker np_max=(NumberPicker) findViewById(R.id.numberPickerMax);
        NumberPicker np_min=(NumberPicker) findViewById(R.id.numberPickerMin);

        String max=predefined_[np_max.getValue()];
        String min=predefined_[np_min.getValue()];

        // Equal values are rejected too, e.g. a min of 7.0 and a max of 7.0.
        if(Float.parseFloat(max)<=Float.parseFloat(min)) {
            ShowMyAlert("Wrong Ph setting. Activation shoud be less than deactivation");
            return;
        }

        // Values are joined with the same separator character as the names in xmlnames and must
        // stay in the same order: min, max, socket, sensor.
        String payload=min
                +"\u00B0"
                +max
                +"\u00B0"
                +GetSpinner(R.id.socketspinner)
                +"\u00B0"
                +GetSpinner(R.id.phspinner);

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");

        String xmlnames="minph\u00B0maxph\u00B0pcf8574actuator\u00B0mcp3221phsensor";

        String xml="<update id='"+action_.id_+"' name='"+xmlnames+"' value='"+payload + "'/>";

        byte[] msg = xml.getBytes();
        // Sent to the unit's all command topic; only a failed publish is reported, posted to the
        // UI thread before the alert is shown.
        connection_.publish("command/controlunit/"+serial+"/all", msg, QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            public void onSuccess(Void v) {
                System.out.println("success");
            }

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
     * Brings an existing ActionListActivity to the front instead of stacking a new one, then
     * closes this screen.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(ShowCalciumReactorActivity.this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent,0);
        finish();
    }

    /**
     * TCP responses are not used here; this screen's updates arrive over MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state){
    }

}
