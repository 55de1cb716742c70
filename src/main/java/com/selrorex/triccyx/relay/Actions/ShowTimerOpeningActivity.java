/*
 * Android screen for editing one timer action and sending the changes back over MQTT. onCreate
 * fills time pickers, second pickers, checkboxes and day toggles from the action received in the
 * launching intent, then connects and subscribes to that action's state and to the control unit's
 * boxinfo and actuators topics, redrawing status views on the UI thread as messages arrive.
 * CheckView keeps the enabled state of the inputs consistent with the always-active and disable
 * checkboxes. Saving packs every field into one "°"-separated value inside an XML update command,
 * publishes it, and returns to ActionListActivity. Two statistics spinners re-query StateDuration
 * whenever either selection changes.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.BarChart;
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

/**
 * Timer editor screen; connection_, action_ and the chart fields are inherited from ActionActivity
 * and are assigned or used here.
 */
public class ShowTimerOpeningActivity extends ActionActivity {
    /**
     * Spinner items for the statistics period and grouping; they are filled only when charts are
     * enabled, so their sizes must match the three and two entries written in onCreate.
     */
    private String[] spinnerstatentryperiod_ = new String[3];
    private String[] spinnerstatentrygroup_ = new String[2];

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timer_opening);

        // Every field read below comes from this deserialized action, so the intent must carry an
        // "action" extra.
        action_ = (MyAction)getIntent().getSerializableExtra("action");

        TextView captionlbl =  (TextView) findViewById(R.id.textViewTitle);

        // An empty display name falls back to the action id, and either one is shown in upper
        // case.
        if(action_.display_.equals(""))
            captionlbl.setText(action_.id_.toUpperCase());
        else
            captionlbl.setText(action_.display_.toUpperCase());

        final TimePicker tpa1 =  (TimePicker) findViewById(R.id.timeActivation1);
        final TimePicker tpd1 =  (TimePicker) findViewById(R.id.timeDeactivation1);
        final TimePicker tpa2 =  (TimePicker) findViewById(R.id.timeActivation2);
        final TimePicker tpd2 =  (TimePicker) findViewById(R.id.timeDeactivation2);

        // These pickers hold the seconds part of each time; SaveInternal formats them as seconds.
        final NumberPicker npa1 =  (NumberPicker) findViewById(R.id.numberPickerActivation1);
        final NumberPicker npd1 =  (NumberPicker) findViewById(R.id.numberPickerDeactivation1);
        final NumberPicker npa2 =  (NumberPicker) findViewById(R.id.numberPickerActivation2);
        final NumberPicker npd2 =  (NumberPicker) findViewById(R.id.numberPickerDeactivation2);

        final CheckBox alwaysactive =  (CheckBox) findViewById(R.id.alwaysactive);
        final CheckBox disable1 =  (CheckBox) findViewById(R.id.disableTimer1);
        final CheckBox disable2 =  (CheckBox) findViewById(R.id.disableTimer2);
        final CheckBox waitonstart =  (CheckBox) findViewById(R.id.waitonstart);

        final ToggleButton toggleActive = (ToggleButton) findViewById(R.id.activateToggle);

        final EditText timername =  (EditText) findViewById(R.id.timername);
        timername.setText(action_.display_);

        //Use 24 hour system for all TimerPickers
        tpa1.setIs24HourView(true);
        tpd1.setIs24HourView(true);
        tpa2.setIs24HourView(true);
        tpd2.setIs24HourView(true);

        npa1.setMinValue(0);
        npa1.setMaxValue(59);
        npd1.setMinValue(0);
        npd1.setMaxValue(59);
        npa2.setMinValue(0);
        npa2.setMaxValue(59);
        npd2.setMinValue(0);
        npd2.setMaxValue(59);

        // CheckView runs on both branches so that the wait-on-start box and the pickers start with
        // enabled states that match the stored flag.
        if(action_.alwaysactive_.equals("true"))
        {
            alwaysactive.setChecked(true);
            CheckView(alwaysactive);
        }
        else
        {
            alwaysactive.setChecked(false);
            CheckView(alwaysactive);
        }

        if(action_.waitonstart_.equals("true"))
            waitonstart.setChecked(true);
        else
            waitonstart.setChecked(false);

        // Fills the socket spinner with an empty list string and the stored actuator; the
        // actuators topic handler calls it again once the real list arrives.
        GenericSpinner(R.id.socketspinner,"", action_.pcf8574actuator_, 0, true);

        // Splitting on both ":" and "-" flattens the stored times, e.g. "08:00:00-09:00:00" gives
        // 6 tokens and two intervals give 12. An empty string gives one token, so both intervals
        // end up disabled.
        String utctimes[] = action_.utctimes_.split("[:-]");

        // With fewer than 6 tokens the length is also below 12, so both disable boxes get checked.
        if(utctimes.length < 6)
        {
            disable1.setChecked(true);
            CheckView(disable1);
        }

        if(utctimes.length < 12)
        {
            disable2.setChecked(true);
            CheckView(disable2);
        }

        // Six tokens or more hold a full first interval.
        if (utctimes.length > 5) {
            tpa1.setCurrentHour(Integer.valueOf(utctimes[0]));
            tpa1.setCurrentMinute(Integer.valueOf(utctimes[1]));
            npa1.setValue(Integer.valueOf(utctimes[2]));

            tpd1.setCurrentHour(Integer.valueOf(utctimes[3]));
            tpd1.setCurrentMinute(Integer.valueOf(utctimes[4]));
            npd1.setValue(Integer.valueOf(utctimes[5]));
        }
        else
        {
            tpa1.setCurrentHour(0);
            tpa1.setCurrentMinute(0);
            npa1.setValue(0);
            tpd1.setCurrentHour(0);
            tpd1.setCurrentMinute(0);
            npd1.setValue(0);
        }

        // Likewise twelve tokens or more hold the second interval.
        if(utctimes.length > 11) {
            tpa2.setCurrentHour(Integer.valueOf(utctimes[6]));
            tpa2.setCurrentMinute(Integer.valueOf(utctimes[7]));
            npa2.setValue(Integer.valueOf(utctimes[8]));

            tpd2.setCurrentHour(Integer.valueOf(utctimes[9]));
            tpd2.setCurrentMinute(Integer.valueOf(utctimes[10]));
            npd2.setValue(Integer.valueOf(utctimes[11]));
        }
        else
        {
            tpa2.setCurrentHour(0);
            tpa2.setCurrentMinute(0);
            tpd2.setCurrentHour(0);
            tpd2.setCurrentMinute(0);
            npa2.setValue(0);
            npd2.setValue(0);
        }

        // Called after the timer fields are set; it is inherited and its effect is not visible
        // here.
        ButtonActivationSettings();

        // Day toggles are set after the pickers; when the stored day list does not have seven
        // parts, they keep their layout state.
        SetOpeningDay();

        findViewById(R.id.alarmbutton).setVisibility(View.GONE);
        findViewById(R.id.autoToggle).setVisibility(View.GONE);

        // The same "Settings" preferences supply the chart switch here and the serial used in
        // every topic.
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);

        // When charts are disabled, the spinners get no adapter and no listener, so StateDuration
        // is never triggered from this screen.
        if(!settings.getBoolean("disablechart",false)) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";

            ArrayAdapter<String> adapterperiod = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);

            Spinner periodstateentry = (Spinner) findViewById(R.id.statisticschooserperiod);
            periodstateentry.setAdapter(adapterperiod);

            AddListenerOnSpinnerPeriod();

            spinnerstatentrygroup_[0] = "HOUR";
            spinnerstatentrygroup_[1] = "DAY";

            ArrayAdapter<String> adaptergroup = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentrygroup_);

            Spinner groupstateentry = (Spinner) findViewById(R.id.statisticschoosergroup);
            groupstateentry.setAdapter(adaptergroup);
            // finds spinner view and sets item select listener
            AddListenerOnSpinnerGroup();
        }

        final ImageButton status = (ImageButton) findViewById(R.id.status);

        // Status starts red until a state message says otherwise.
        status.setImageResource(R.drawable.red_m);

        String serialstored = settings.getString("serial", "");

        final Promise<Buffer> result = new Promise<Buffer>();
        // The listener is registered before connect, so publish and failure callbacks are already
        // in place when the subscriptions start delivering.
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            // The message is acknowledged right away; all view work is posted to the content view
            // because this callback is not on the UI thread.
            public void onPublish(final UTF8Buffer topic, final Buffer payload, Runnable ack) {
                result.onSuccess(payload);
                ack.run();

                final String mqttpayload = payload.toString();

                final View v = findViewById(android.R.id.content);

                // The handler expects index 1 to be the topic kind ("state" or "configuration")
                // and index 3 its last level, matching the subscribed form
                // notifyDB/kind/serial/name.
                final String parts[] = SplitTopic(topic);

                v.post(new Runnable() {
                    @Override
                    public void run() {

                        // the first 7 characters of the payload are a prefix
                        String message = mqttpayload.substring(7);

                        if (parts[1].equals("state")) {

                            // State codes: "1" shows red with the toggle off, "0" green with the
                            // toggle off, "2" green with the toggle on; any other value leaves
                            // both unchanged.
                            if (message.equals("1")) {

                                toggleActive.setChecked(false);
                                status.setImageResource(R.drawable.red_m);

                            } else if (message.equals("0")) {

                                toggleActive.setChecked(false);
                                status.setImageResource(R.drawable.green_m);

                            } else if (message.equals("2")) {

                                status.setImageResource(R.drawable.green_m);
                                toggleActive.setChecked(true);
                            }
                        } else if (parts[1].equals("configuration") && parts[3].equals("actuators")) {
                            GenericSpinner(R.id.socketspinner, message,action_.pcf8574actuator_,0,true);
                        }
                        else if(parts[1].equals("configuration") && parts[3].equals("boxinfo")) {

                            try {

                                // A message that is not valid JSON, or that lacks "starttime", is
                                // dropped silently by the empty catch, and the last-seen text and
                                // bus check keep their old values.
                                JSONObject json = new JSONObject(message);

                                String starttime = json.getString("starttime");
                                SetLastSeenText(starttime);
                                CheckBusError(json);
                            } catch (JSONException e) {
                                //    {"starttime":"1415864920","heartbeat":1,"TWIerrors":0,"deletedactions":0}
                            }
                        }
                    }
                });
            }

            public void onFailure(Throwable value) {
                result.onFailure(value);
                // Any listener failure tears down the connection; nothing here reconnects.
                connection_.disconnect(null); // a connection failure occured.
            }
        });

        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }

            // Subscriptions are made only after the connection succeeds, all three in one request
            // with at-least-once delivery.
            public void onSuccess(Void v) {

                // subscribe to the state and the configuration
                Topic[] topics = {new Topic("notifyDB/state/" + serialstored + "/"+action_.id_, QoS.AT_LEAST_ONCE),
                                  new Topic("notifyDB/configuration/" + serialstored + "/boxinfo", QoS.AT_LEAST_ONCE),
                                  new Topic("notifyDB/configuration/" + serialstored + "/actuators", QoS.AT_LEAST_ONCE)
                };

                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {
                        // The result of the subscribe request.
                    }

                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null); // subcribe failed.
                    }
                });


            }
        });
    }

    /**
     * Copies the stored day list into the seven toggles.
     */
    private void SetOpeningDay()
    {
        final ToggleButton lunedi = (ToggleButton) findViewById(R.id.lunedi);
        final ToggleButton martedi = (ToggleButton) findViewById(R.id.martedi);
        final ToggleButton mercoledi = (ToggleButton) findViewById(R.id.mercoledi);
        final ToggleButton giovedi = (ToggleButton) findViewById(R.id.giovedi);
        final ToggleButton venerdi = (ToggleButton) findViewById(R.id.venerdi);
        final ToggleButton sabato = (ToggleButton) findViewById(R.id.sabato);
        final ToggleButton domenica = (ToggleButton) findViewById(R.id.domenica);

        // The stored list is "-" separated and passed through TranslateSpinner; index 0 belongs to
        // domenica and indexes 1 to 6 to lunedi through sabato, the same order GetOpeningDay
        // writes.
        final String[] days = TranslateSpinner(action_.openingday_.split("-"));

        // Any count other than seven is ignored instead of partly applied.
        if(days.length != 7)
            return;

        if(days[1].equals("true"))
            lunedi.setChecked(true);
        else
            lunedi.setChecked(false);

        if(days[2].equals("true"))
            martedi.setChecked(true);
        else
            martedi.setChecked(false);

        if(days[3].equals("true"))
            mercoledi.setChecked(true);
        else
            mercoledi.setChecked(false);

        if(days[4].equals("true"))
            giovedi.setChecked(true);
        else
            giovedi.setChecked(false);

        if(days[5].equals("true"))
            venerdi.setChecked(true);
        else
            venerdi.setChecked(false);

        if(days[6].equals("true"))
            sabato.setChecked(true);
        else
            sabato.setChecked(false);

        if(days[0].equals("true"))
            domenica.setChecked(true);
        else
            domenica.setChecked(false);

    }

    /**
     * Builds the day list that SetOpeningDay reads back.
     */
    private String GetOpeningDay()
    {
        final ToggleButton lunedi = (ToggleButton) findViewById(R.id.lunedi);
        final ToggleButton martedi = (ToggleButton) findViewById(R.id.martedi);
        final ToggleButton mercoledi = (ToggleButton) findViewById(R.id.mercoledi);
        final ToggleButton giovedi = (ToggleButton) findViewById(R.id.giovedi);
        final ToggleButton venerdi = (ToggleButton) findViewById(R.id.venerdi);
        final ToggleButton sabato = (ToggleButton) findViewById(R.id.sabato);
        final ToggleButton domenica = (ToggleButton) findViewById(R.id.domenica);

        // Boolean concatenation yields "true"/"false" words, e.g. only lunedi and venerdi checked
        // gives "false-true-false-false-false-true-false".
        String opening = domenica.isChecked() + "-" + lunedi.isChecked() + "-" + martedi.isChecked() + "-" + mercoledi.isChecked() + "-" + giovedi.isChecked() + "-" + venerdi.isChecked() + "-" + sabato.isChecked();

        return opening;
    }

    /**
     * Both spinner listeners do the same work, so a change in either spinner redraws using the
     * current value of both.
     */
    public void AddListenerOnSpinnerPeriod() {

        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);

        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                String selectedperiod= spinnerperiodstat.getSelectedItem().toString();
                String selectedgroup= spinnergroupstat.getSelectedItem().toString();

                // The chart fields are refreshed before each StateDuration call.
                barChart_ = (BarChart) findViewById(R.id.barchart);
                barChartEnergyConsumption_ = (BarChart) findViewById(R.id.barchartenergyconsumption);

                // The period picks the start time (Yesterday, WeekAgo or MonthAgo) up to Now,
                // while the group value is passed through unchanged; an unknown period skips the
                // query but still recolours the spinners.
                if(selectedperiod.equals("DAY"))
                    StateDuration(Yesterday(), Now(), action_.id_,"", selectedgroup, "run",selectedperiod, getString(R.string.workingtime));
                else if(selectedperiod.equals("WEEK"))
                    StateDuration(WeekAgo(), Now(), action_.id_,"",  selectedgroup, "run",selectedperiod, getString(R.string.workingtime));
                else if(selectedperiod.equals("MONTH"))
                    StateDuration(MonthAgo(), Now(), action_.id_,"",  selectedgroup, "run",selectedperiod, getString(R.string.workingtime));

                ((TextView) spinnergroupstat.getSelectedView()).setTextColor(Color.BLUE);
                ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Mirror of the period listener, attached to the group spinner.
     */
    public void AddListenerOnSpinnerGroup() {

        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) findViewById(R.id.statisticschoosergroup);

        spinnergroupstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                String selectedperiod= spinnerperiodstat.getSelectedItem().toString();
                String selectedgroup= spinnergroupstat.getSelectedItem().toString();

                barChart_ = (BarChart) findViewById(R.id.barchart);
                barChartEnergyConsumption_ = (BarChart) findViewById(R.id.barchartenergyconsumption);

                // Same period dispatch as in AddListenerOnSpinnerPeriod; the two must be kept in
                // step.
                if(selectedperiod.equals("DAY"))
                    StateDuration(Yesterday(), Now(), action_.id_,"", selectedgroup, "run",selectedperiod, getString(R.string.workingtime));
                else if(selectedperiod.equals("WEEK"))
                    StateDuration(WeekAgo(), Now(), action_.id_,"",  selectedgroup, "run",selectedperiod, getString(R.string.workingtime));
                else if(selectedperiod.equals("MONTH"))
                    StateDuration(MonthAgo(), Now(), action_.id_,"",  selectedgroup, "run",selectedperiod, getString(R.string.workingtime));

                ((TextView) spinnergroupstat.getSelectedView()).setTextColor(Color.BLUE);
                ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Button handler; it only delegates to CheckToSave and ignores the view.
     */
    public void Save(View v)
    {
        CheckToSave();
    }

    /**
     * Reads every input, validates both intervals, publishes one update command and returns to the
     * action list; if validation fails, nothing is sent and the screen stays open.
     */
    protected void SaveInternal() {

        final TimePicker tpa1 =  (TimePicker) findViewById(R.id.timeActivation1);
        final TimePicker tpd1 =  (TimePicker) findViewById(R.id.timeDeactivation1);
        final TimePicker tpa2 =  (TimePicker) findViewById(R.id.timeActivation2);
        final TimePicker tpd2 =  (TimePicker) findViewById(R.id.timeDeactivation2);

        final NumberPicker npa1 =  (NumberPicker) findViewById(R.id.numberPickerActivation1);
        final NumberPicker npd1 =  (NumberPicker) findViewById(R.id.numberPickerDeactivation1);
        final NumberPicker npa2 =  (NumberPicker) findViewById(R.id.numberPickerActivation2);
        final NumberPicker npd2 =  (NumberPicker) findViewById(R.id.numberPickerDeactivation2);

        final CheckBox disable1 =  (CheckBox) findViewById(R.id.disableTimer1);
        final CheckBox disable2 =  (CheckBox) findViewById(R.id.disableTimer2);
        final CheckBox alwaysactive =  (CheckBox) findViewById(R.id.alwaysactive);
        final CheckBox waitonstart =  (CheckBox) findViewById(R.id.waitonstart);

        final EditText timername =  (EditText) findViewById(R.id.timername);

        // "%02d" pads to two digits, e.g. hour 7 becomes "07", giving the fixed-width HH:MM:SS
        // form that onCreate splits back apart.
        String hourAct1 = String.format("%02d", tpa1.getCurrentHour());
        String hourDea1 = String.format("%02d", tpd1.getCurrentHour());
        String minutesAct1 = String.format("%02d", tpa1.getCurrentMinute());
        String minuteDea1 = String.format("%02d", tpd1.getCurrentMinute());
        String secondAct1 = String.format("%02d", npa1.getValue());
        String secondDea1 = String.format("%02d", npd1.getValue());

        String hourAct2 = String.format("%02d", tpa2.getCurrentHour());
        String hourDea2 = String.format("%02d", tpd2.getCurrentHour());
        String minutesAct2 = String.format("%02d", tpa2.getCurrentMinute());
        String minuteDea2 = String.format("%02d", tpd2.getCurrentMinute());
        String secondAct2 = String.format("%02d", npa2.getValue());
        String secondDea2 = String.format("%02d", npd2.getValue());

        String parameterTimes1 = "";
        String parameterTimes2 = "";
        String parameterTimes = "";

        // An interval is written only when its disable box is clear and at least one hour or
        // minute is non-zero; seconds take no part in this test, so an interval whose hours and
        // minutes are all zero yields an empty string.
        if(!disable1.isChecked() &&
                (tpa1.getCurrentHour() != 0 ||
                 tpd1.getCurrentHour() != 0 ||
                 tpa1.getCurrentMinute() != 0 ||
                 tpd1.getCurrentMinute() != 0))
                parameterTimes1 = hourAct1 + ":" + minutesAct1 + ":" + secondAct1 + "-" + hourDea1 + ":" + minuteDea1 + ":" + secondDea1;

        if(!disable2.isChecked() &&
                (tpa2.getCurrentHour() != 0 ||
                 tpd2.getCurrentHour() != 0 ||
                 tpa2.getCurrentMinute() != 0 ||
                 tpd2.getCurrentMinute() != 0))
                parameterTimes2 = hourAct2 + ":" + minutesAct2 + ":" + secondAct2 + "-" + hourDea2 + ":" + minuteDea2 + ":" + secondDea2;

        boolean alwaydsactive = false;

        if(alwaysactive.isChecked() == true)
            alwaydsactive = true;

        boolean waitOnStart = false;

        // Wait-on-start is saved as true only together with always-active, even if its checkbox
        // was left checked while disabled.
        if(alwaysactive.isChecked() == true && waitonstart.isChecked() == true)
            waitOnStart = true;

        // Both intervals are checked even when disabled or empty; an all-zero interval passes
        // through the special case in IsActivationBeforeDeactivation.
        if(!IsActivationBeforeDeactivation(tpa1.getCurrentHour(),tpa1.getCurrentMinute(),npa1.getValue(),tpd1.getCurrentHour(),tpd1.getCurrentMinute(),npd1.getValue()))
        {
            ShowMyAlert("Wrong first time interval");
            return;
        }

        if(!IsActivationBeforeDeactivation(tpa2.getCurrentHour(),tpa2.getCurrentMinute(),npa2.getValue(),tpd2.getCurrentHour(),tpd2.getCurrentMinute(),npd2.getValue()))
        {
            ShowMyAlert("Wrong second time interval");
            return;
        }

        // The earlier interval is written first; the "-" joins them only when both exist.
        if(IsFirstMinSecond(tpa1.getCurrentHour(),tpa1.getCurrentMinute(),tpa2.getCurrentHour(),tpa2.getCurrentMinute()))
            parameterTimes = parameterTimes1 + "-" + parameterTimes2;
        else
            parameterTimes = parameterTimes2 + "-" + parameterTimes1;
        if(parameterTimes1.isEmpty() || parameterTimes2.isEmpty())
            parameterTimes = parameterTimes1 + parameterTimes2;

        // GetSpinner is inherited; its value becomes the second field of the saved value.
        String socketactuator = GetSpinner(R.id.socketspinner);

        final String openingday = GetOpeningDay();

        // Field order must match the name attribute of the command: times, actuator,
        // always-active, wait-on-start, display name, days, e.g.
        // "08:00:00-09:00:00°X°false°false°Timer°false-true-true-true-true-true-false".
        final String fullparameter = parameterTimes + "°" + socketactuator + "°" + alwaydsactive + "°" + waitOnStart + "°" + timername.getText() + "°" + openingday;

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serialstored = settings.getString("serial", "");

        // htmlEncode escapes the id and the value so that quotes or angle brackets in the name
        // cannot break the single-quoted attributes.
        final String command ="<update id='" + TextUtils.htmlEncode(action_.id_) + "' name='utctimes°pcf8574actuator°alwaysactive°waitonstart°display°openingday' value='" + TextUtils.htmlEncode(fullparameter) + "'/>";

        // The publish is asynchronous and uses at-least-once delivery without the retain flag; the
        // screen navigates away without waiting, so a failure is only printed.
        connection_.publish("command/controlunit/" + serialstored + "/all", command.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            public void onSuccess(Void v) {
                System.out.println("success");
            }

            public void onFailure(Throwable value) {
                System.out.println("failure");
            }
        });

        Intent activityChangeIntent = new Intent(this, ActionListActivity.class);

        // REORDER_TO_FRONT brings an existing list activity forward instead of stacking a new one,
        // and finish then removes this screen.
        activityChangeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivityIfNeeded(activityChangeIntent, 0);

        this.finish();
    }

    /**
     * Recomputes enabled states from the checkboxes; the view argument is ignored, so it works
     * both as a click handler and as a direct call from onCreate.
     */
    public void CheckView(View v)
    {
        final TimePicker tpa1 =  (TimePicker) findViewById(R.id.timeActivation1);
        final TimePicker tpd1 =  (TimePicker) findViewById(R.id.timeDeactivation1);

        final NumberPicker npa1 =  (NumberPicker) findViewById(R.id.numberPickerActivation1);
        final NumberPicker npd1 =  (NumberPicker) findViewById(R.id.numberPickerDeactivation1);

        final TimePicker tpa2 =  (TimePicker) findViewById(R.id.timeActivation2);
        final TimePicker tpd2 =  (TimePicker) findViewById(R.id.timeDeactivation2);

        final NumberPicker npa2 =  (NumberPicker) findViewById(R.id.numberPickerActivation2);
        final NumberPicker npd2 =  (NumberPicker) findViewById(R.id.numberPickerDeactivation2);

        final CheckBox disable1 =  (CheckBox) findViewById(R.id.disableTimer1);
        final CheckBox disable2 =  (CheckBox) findViewById(R.id.disableTimer2);

        final CheckBox waitonstart =  (CheckBox) findViewById(R.id.waitonstart);

        final CheckBox alwaysactive =  (CheckBox) findViewById(R.id.alwaysactive);

        // Wait-on-start only makes sense with always-active, matching the rule SaveInternal
        // applies when saving.
        if(!alwaysactive.isChecked()) {
            waitonstart.setEnabled(false);
        }
        else
        {
            waitonstart.setEnabled(true);
        }

        // Without always-active, each interval's pickers follow their own disable box and both
        // disable boxes stay usable; with always-active, every picker and both disable boxes are
        // locked, though their values are still read on save.
        if(!alwaysactive.isChecked())
        {
            if(disable1.isChecked() )
            {
                tpa1.setEnabled(false);
                tpd1.setEnabled(false);
                npa1.setEnabled(false);
                npd1.setEnabled(false);
            }
            else {
                tpa1.setEnabled(true);
                tpd1.setEnabled(true);
                npa1.setEnabled(true);
                npd1.setEnabled(true);
            }

            if(disable2.isChecked() )
            {
                tpa2.setEnabled(false);
                tpd2.setEnabled(false);
                npa2.setEnabled(false);
                npd2.setEnabled(false);
            }
            else {
                tpa2.setEnabled(true);
                tpd2.setEnabled(true);
                npa2.setEnabled(true);
                npd2.setEnabled(true);
            }

            disable1.setEnabled(true);
            disable2.setEnabled(true);
        }
        else
        {
            tpa1.setEnabled(false);
            tpd1.setEnabled(false);
            npa1.setEnabled(false);
            npd1.setEnabled(false);
            tpa2.setEnabled(false);
            tpd2.setEnabled(false);
            npa2.setEnabled(false);
            npd2.setEnabled(false);
            disable1.setEnabled(false);
            disable2.setEnabled(false);
        }
    }

    /**
     * Leaves the same way a save does but publishes nothing; super is not called, so the
     * back-stack handling comes entirely from this intent and finish.
     */
    public void onBackPressed() {
        Intent activityChangeIntent = new Intent(this, ActionListActivity.class);

        activityChangeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivityIfNeeded(activityChangeIntent, 0);

        this.finish();
    }

    /**
     * Compares (hour, minute, second) in that priority and requires activation to be strictly
     * earlier, e.g. 08:30:00 to 08:30:15 passes on the seconds test while 09:00:00 to 08:59:59
     * fails. Equal times fail, except 00:00:00 to 00:00:00, which the last test accepts so that
     * unused intervals pass.
     */
    boolean IsActivationBeforeDeactivation(int activationhour, int activationminute, int activationsecond, int deactivationhour, int deactivationminute, int deactivationsecond)
    {
        if(activationhour < deactivationhour)
            return true;

        if(activationhour == deactivationhour &&  activationminute < deactivationminute)
            return true;

        if(activationhour == deactivationhour &&  activationminute == deactivationminute && activationsecond < deactivationsecond)
            return true;

        if(activationhour == deactivationhour &&  activationhour == 0 && activationminute == deactivationminute && activationminute == 0 && activationsecond == deactivationsecond && activationsecond == 0)
            return true;

        return false;
    }

    /**
     * Compares activation hour and minute only; on a tie it returns false, so SaveInternal writes
     * the second interval first, e.g. (8,0,8,0) returns false.
     */
    boolean IsFirstMinSecond(int hour1,int min1,int hour2,int min2)
    {
        if(hour1 < hour2)
            return true;
        else if(hour1 == hour2 && min1 < min2)
            return true;

        return false;
    }


    /**
     * This screen takes its updates over MQTT and ignores TCP responses, so the override is left
     * empty.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {

    }
}
