/*
 * Edits one climate action, received as the "action" intent extra, and shows its live state.
 * onCreate fills spinners, number pickers and text fields from the action's stored strings, such
 * as "min-max" ranges. SaveInternal reads them back, checks them and publishes one update command
 * over MQTT. onPostResume calls MqttConnect, which installs a listener and then subscribes to
 * state, counter and configuration topics built from the stored serial and the action id. Incoming
 * messages repaint status buttons, temperature and humidity texts and spinner lists. Optional
 * spinners also reload the bar and line statistics charts. action_, connection_, predefined_ and
 * the chart fields come from ActionActivity.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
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

/**
 * Screen for one climate action that drives heater, fan and cooler sockets from a tank and a sump
 * thermometer. It relies on onCreate having set action_ and serial_ before onPostResume opens the
 * MQTT connection.
 */
public class ShowClimaActivity extends ActionActivity {

    /**
     * Container for the bar chart's spinners. The line selector also holds a spinner with id
     * statisticschooser, so each lookup is scoped to its container and not made through the
     * activity.
     */
    private View barchartselector_;
    private View linechartselector_;

    /**
     * Backing arrays for the spinner adapters; each size matches the number of entries onCreate
     * writes into it.
     */
    protected String[] spinnerstatentry_ = new String[3];
    /**
     * Filled twice in onCreate with the same three values and shared by the bar and line period
     * adapters.
     */
    private String[] spinnerstatentryperiod_ = new String[3];
    private String[] spinnerstatentrygroup_ = new String[2];
    private String[] spinnerstatentryline_ = new String[2];

    /**
     * Controller serial from the "Settings" preferences; it is part of every subscribed topic, so
     * it must be read before MqttConnect runs.
     */
    private String serial_ = "";

    /**
     * The four reading views are looked up once in onCreate and only written from posted MQTT
     * handlers.
     */
    private TextView currentTemperatureTank_=null;
    private TextView currentTemperatureSump_=null;
    private TextView currentAmbienceTemperature_ = null;
    private TextView currentAmbienceHumidity_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clima);

        barchartselector_ = findViewById(R.id.barchartselection);

        linechartselector_ = findViewById(R.id.linechartselection);

        // A missing extra leaves action_ null and the next line throws NullPointerException.
        action_ = (MyAction) getIntent().getSerializableExtra("action");
        ((TextView) findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());

        // Indices 0, 1 and 2 select heater, fan and cooler in the stored actuator list, the same
        // order GetSocketSpinner joins them in when saving.
        GenericSpinner(R.id.socketheater,"",action_.pcf8574actuator_,0,true);
        GenericSpinner(R.id.socketfan,"",action_.pcf8574actuator_,1,true);
        GenericSpinner(R.id.socketcooler,"",action_.pcf8574actuator_,2,true);

        // Index 0 is the tank sensor and 1 the sump sensor, matching the "tank-sump" string
        // SaveInternal writes.
        GenericSpinner(R.id.thermomiterspinnertank,"",action_.mcp3221temperaturesensor_,0,false);
        GenericSpinner(R.id.thermomiterspinnersump,"",action_.mcp3221temperaturesensor_,1,false);

        // A range such as "24.5-26" splits into "24.5" and "26". Any other part count, for example
        // an empty string or a negative bound, leaves both bounds at "0".
        String[] temprange = action_.tempRange_.split("\\-");
        String tempmin = "0";
        String tempmax = "0";
        if (temprange.length == 2) {
            tempmin = temprange[0];
            tempmax = temprange[1];
        }
        // Each picker starts at the index GetPositionFromArray returns for the stored text within
        // predefined_, the same array InitNumberPicker displays.
        InitNumberPicker(R.id.numberPickerMin, GetPositionFromArray(tempmin,predefined_));
        InitNumberPicker(R.id.numberPickerMax, GetPositionFromArray(tempmax,predefined_));

        String[] fanrange = action_.fanRange_.split("\\-");
        String fanmin = "0";
        String fanmax = "0";
        if (fanrange.length == 2) {
            fanmin = fanrange[0];
            fanmax = fanrange[1];
        }
        InitNumberPicker(R.id.numberPickerFanMin, GetPositionFromArray(fanmin,predefined_));
        InitNumberPicker(R.id.numberPickerFanMax, GetPositionFromArray(fanmax,predefined_));

        CheckBox fanintervalcb =  findViewById(R.id.faninterval);
        fanintervalcb.setChecked(true);

        // A fan range whose two bounds both parse to zero, such as "0-0", means the interval is
        // off: the box is unchecked and both pickers are locked. A non-numeric bound makes
        // Float.parseFloat throw here.
        if (Float.parseFloat(fanmin)==0&&Float.parseFloat(fanmax)==0) {
            fanintervalcb.setChecked(false);
            findViewById(R.id.numberPickerFanMin).setEnabled(false);
            findViewById(R.id.numberPickerFanMax).setEnabled(false);
        }

        String[] coolerrange = action_.coolerRange_.split("\\-");
        String coolermin = "0";
        String coolermax = "0";
        if (coolerrange.length == 2) {
            coolermin = coolerrange[0];
            coolermax = coolerrange[1];
        }
        InitNumberPicker(R.id.numberPickerCoolerMin, GetPositionFromArray(coolermin,predefined_));
        InitNumberPicker(R.id.numberPickerCoolerMax, GetPositionFromArray(coolermax,predefined_));

        CheckBox coolerintervalcb =  findViewById(R.id.coolerinterval);
        coolerintervalcb.setChecked(true);
        // Same "0-0 means off" rule as the fan interval.
        if (Float.parseFloat(coolermin)==0&&Float.parseFloat(coolermax)==0) {
            coolerintervalcb.setChecked(false);
            findViewById(R.id.numberPickerCoolerMin).setEnabled(false);
            findViewById(R.id.numberPickerCoolerMax).setEnabled(false);
        }

        currentTemperatureTank_ = findViewById(R.id.textViewCounterTank);
        currentTemperatureSump_ = findViewById(R.id.textViewCounterSump);
        currentAmbienceTemperature_ = findViewById(R.id.textViewAmbienceTemperature);
        currentAmbienceHumidity_ = findViewById(R.id.textViewAmbienceHumidity);

        ((EditText)findViewById(R.id.hysteresis)).setText(action_.hysteresis_);
        ((EditText)findViewById(R.id.hysteresisfan)).setText(action_.hysteresisfan_);
        ((EditText)findViewById(R.id.hysteresiscooler)).setText(action_.hysteresiscooler_);

        // Offsets use the same "a-b" form as the ranges; only a "-" after a digit separates them,
        // so that a negative offset keeps its sign.
        String[] offsets = action_.offset_.split("(?<=\\d)-");
        String offset1 = "0";
        String offset2 = "0";
        // For "1.5--0.5" the split happens only at the first dash, which follows a digit, giving
        // "1.5" and "-0.5". A single value or an empty string yields one part, and both offsets
        // fall back to "0".
        if (offsets.length == 2) {
            offset1 = offsets[0];
            offset2 = offsets[1];
        }
        ((EditText)findViewById(R.id.offset1)).setText(offset1);
        ((EditText)findViewById(R.id.offset2)).setText(offset2);

        ((EditText)findViewById(R.id.mismatchtemperature)).setText(action_.mismatchtemperature_);

        ButtonActivationSettings();

        // The on and auto toggles of the shared action layout are hidden on this screen.
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        // Charts are set up unless the "disablechart" preference is true; it defaults to false.
        Boolean disablechart = settings.getBoolean("disablechart",false);
        if (!disablechart) {
            // These entries are passed unchanged as the type argument of StateDuration.
            spinnerstatentry_[0] = "heater";
            spinnerstatentry_[1] = "fan";
            spinnerstatentry_[2] = "cooler";
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerstatentry_);
            ((Spinner) barchartselector_.findViewById(R.id.statisticschooser)).setAdapter(dataAdapter);
            // Attached after the adapter is set, so the listener reads a populated spinner.
            AddListenerOnSpinner();

            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter<String> dataAdapterperiod = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            ((Spinner) barchartselector_.findViewById(R.id.statisticschooserperiod)).setAdapter(dataAdapterperiod);
            AddListenerOnSpinnerPeriod();

            spinnerstatentrygroup_[0] = "HOUR";
            spinnerstatentrygroup_[1] = "DAY";
            ArrayAdapter<String> dataAdapterbygroup = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerstatentrygroup_);
            ((Spinner) barchartselector_.findViewById(R.id.statisticschoosergroup)).setAdapter(dataAdapterbygroup);
            AddListenerOnSpinnerGroup();

            // These entries become the type argument of GetDataFromDb for the line chart.
            spinnerstatentryline_[0] ="Thermomiter1" ;
            spinnerstatentryline_[1] ="Thermomiter2" ;
            ArrayAdapter<String> dataAdapterline = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerstatentryline_);
            ((Spinner) linechartselector_.findViewById(R.id.statisticschooser)).setAdapter(dataAdapterline);
            AddListenerOnSpinnerLine();

            // Refills the array with the same values, so both period adapters share one array.
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter<String> dataAdapterperiodline = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            ((Spinner) linechartselector_.findViewById(R.id.statisticschooserperiod)).setAdapter(dataAdapterperiodline);
            AddListenerOnSpinnerPeriodLine();
        }

        final CheckBox cbfan = (CheckBox) findViewById(R.id.faninterval);
        cbfan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unchecking moves both pickers back to position 0 and disables them. Re-checking
                // only enables them, so they stay at position 0 until changed, and SaveInternal
                // then reads predefined_[0].
                if (! cbfan.isChecked()) {
                    InitNumberPicker(R.id.numberPickerFanMin,0);
                    InitNumberPicker(R.id.numberPickerFanMax,0);
                    findViewById(R.id.numberPickerFanMin).setEnabled(false);
                    findViewById(R.id.numberPickerFanMax).setEnabled(false);
                } else {
                    findViewById(R.id.numberPickerFanMin).setEnabled(true);
                    findViewById(R.id.numberPickerFanMax).setEnabled(true);
                }
            }
        });

        final CheckBox cbcooler = (CheckBox) findViewById(R.id.coolerinterval);
        cbcooler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (! cbcooler.isChecked()) {
                    InitNumberPicker(R.id.numberPickerCoolerMin,0);
                    InitNumberPicker(R.id.numberPickerCoolerMax,0);
                    findViewById(R.id.numberPickerCoolerMin).setEnabled(false);
                    findViewById(R.id.numberPickerCoolerMax).setEnabled(false);
                } else {
                    findViewById(R.id.numberPickerCoolerMin).setEnabled(true);
                    findViewById(R.id.numberPickerCoolerMax).setEnabled(true);
                }
            }
        });

        ((ImageButton)findViewById(R.id.fanstatus)).setImageResource(R.drawable.red_m);
        ((ImageButton)findViewById(R.id.heaterstatus)).setImageResource(R.drawable.red_m);
        ((ImageButton)findViewById(R.id.coolerstatus)).setImageResource(R.drawable.red_m);

        // Read last in onCreate, which the activity lifecycle runs before onPostResume calls
        // MqttConnect.
        serial_ = settings.getString("serial","");
    }

    /**
     * Bar chart type listener. All three bar listeners share one body, so a change to any of type,
     * period or group re-reads all three current selections and reloads the chart.
     */
    public void AddListenerOnSpinner() {
        final Spinner spinnerstat = (Spinner) barchartselector_.findViewById(R.id.statisticschooser);
        final Spinner spinnerperiodstat = (Spinner) barchartselector_.findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner)  barchartselector_.findViewById(R.id.statisticschoosergroup);
        spinnerstat.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String actiontype = spinnerstat.getSelectedItem().toString();
                        String actionperiod = spinnerperiodstat.getSelectedItem().toString();
                        String actiongroup = spinnergroupstat.getSelectedItem().toString();
                        barChart_ = (BarChart) findViewById(R.id.barchart);
                        barChartEnergyConsumption_ = (BarChart) findViewById(R.id.barchartenergyconsumption);
                        // The period picks the start: DAY uses Yesterday(), WEEK uses WeekAgo()
                        // and MONTH uses MonthAgo(), each ending at Now(). Any other text reloads
                        // nothing. The fixed argument "run" and the working-time label go with
                        // every request.
                        if (actionperiod.equals("DAY"))
                            StateDuration(Yesterday(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        else if (actionperiod.equals("WEEK"))
                            StateDuration(WeekAgo(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        else if (actionperiod.equals("MONTH"))
                            StateDuration(MonthAgo(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        ((TextView) spinnergroupstat.getSelectedView()).setTextColor(Color.BLUE);
                        ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    /**
     * Same body as the type listener, attached to the period spinner.
     */
    public void AddListenerOnSpinnerPeriod(){
        final Spinner spinnerstat = (Spinner) barchartselector_.findViewById(R.id.statisticschooser);
        final Spinner spinnerperiodstat = (Spinner) barchartselector_.findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner) barchartselector_.findViewById(R.id.statisticschoosergroup);
        spinnerperiodstat.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String actiontype = spinnerstat.getSelectedItem().toString();
                        String actionperiod = spinnerperiodstat.getSelectedItem().toString();
                        String actiongroup = spinnergroupstat.getSelectedItem().toString();
                        barChart_ = (BarChart) findViewById(R.id.barchart);
                        barChartEnergyConsumption_ = (BarChart) findViewById(R.id.barchartenergyconsumption);
                        if (actionperiod.equals("DAY"))
                            StateDuration(Yesterday(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        else if (actionperiod.equals("WEEK"))
                            StateDuration(WeekAgo(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        else if (actionperiod.equals("MONTH"))
                            StateDuration(MonthAgo(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        ((TextView) spinnergroupstat.getSelectedView()).setTextColor(Color.BLUE);
                        ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    /**
     * Same body as the type listener, attached to the group spinner.
     */
    public void AddListenerOnSpinnerGroup(){
        final Spinner spinnerstat = (Spinner) barchartselector_.findViewById(R.id.statisticschooser);
        final Spinner spinnerperiodstat = (Spinner) barchartselector_.findViewById(R.id.statisticschooserperiod);
        final Spinner spinnergroupstat = (Spinner)  barchartselector_.findViewById(R.id.statisticschoosergroup);
        spinnergroupstat.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String actiontype = spinnerstat.getSelectedItem().toString();
                        String actionperiod = spinnerperiodstat.getSelectedItem().toString();
                        String actiongroup = spinnergroupstat.getSelectedItem().toString();
                        barChart_ = (BarChart) findViewById(R.id.barchart);
                        barChartEnergyConsumption_ = (BarChart) findViewById(R.id.barchartenergyconsumption);
                        if (actionperiod.equals("DAY"))
                            StateDuration(Yesterday(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        else if (actionperiod.equals("WEEK"))
                            StateDuration(WeekAgo(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        else if (actionperiod.equals("MONTH"))
                            StateDuration(MonthAgo(),Now(),action_.id_,actiontype,actiongroup,"run",actionperiod,getString(R.string.workingtime));
                        ((TextView) spinnergroupstat.getSelectedView()).setTextColor(Color.BLUE);
                        ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    /**
     * Line chart thermometer listener, sharing one body with the period listener below. It reads
     * both current selections and requests "counter" data for a "line" chart.
     */
    public void AddListenerOnSpinnerLine() {
        final Spinner spinnerstat = (Spinner) linechartselector_.findViewById(R.id.statisticschooser);
        final Spinner spinnerperiodstat = (Spinner) linechartselector_.findViewById(R.id.statisticschooserperiod);
        spinnerstat.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String actiontype = spinnerstat.getSelectedItem().toString();
                        String actionperiod = spinnerperiodstat.getSelectedItem().toString();
                        lineChart_ = (LineChart) findViewById(R.id.linechart);
                        // DAY is grouped by "HOUR", while WEEK and MONTH are grouped by "DAY"; the
                        // line chart has no group spinner of its own.
                        if (actionperiod.equals("DAY"))
                            GetDataFromDb(Yesterday(),Now(),action_.id_,actiontype,"HOUR","counter","line",actionperiod,getString(R.string.temperature));
                        else if (actionperiod.equals("WEEK"))
                            GetDataFromDb(WeekAgo(),Now(),action_.id_,actiontype,"DAY","counter","line",actionperiod,getString(R.string.temperature));
                        else if (actionperiod.equals("MONTH"))
                            GetDataFromDb(MonthAgo(),Now(),action_.id_,actiontype,"DAY","counter","line",actionperiod,getString(R.string.temperature));
                        ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    /**
     * Same body as the thermometer listener, attached to the line chart's period spinner.
     */
    public void AddListenerOnSpinnerPeriodLine(){
        final Spinner spinnerstat = (Spinner) linechartselector_.findViewById(R.id.statisticschooser);
        final Spinner spinnerperiodstat = (Spinner) linechartselector_.findViewById(R.id.statisticschooserperiod);
        spinnerperiodstat.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String actiontype = spinnerstat.getSelectedItem().toString();
                        String actionperiod = spinnerperiodstat.getSelectedItem().toString();
                        lineChart_ = (LineChart) findViewById(R.id.linechart);
                        if (actionperiod.equals("DAY"))
                            GetDataFromDb(Yesterday(),Now(),action_.id_,actiontype,"HOUR","counter","line",actionperiod,getString(R.string.temperature));
                        else if (actionperiod.equals("WEEK"))
                            GetDataFromDb(WeekAgo(),Now(),action_.id_,actiontype,"DAY","counter","line",actionperiod,getString(R.string.temperature));
                        else if (actionperiod.equals("MONTH"))
                            GetDataFromDb(MonthAgo(),Now(),action_.id_,actiontype,"DAY","counter","line",actionperiod,getString(R.string.temperature));
                        ((TextView) spinnerperiodstat.getSelectedView()).setTextColor(Color.parseColor("#a300cc"));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    /**
     * Empty: this screen ignores TCP responses and gets its data over MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state)
    {
    }

    /**
     * Hands the save over to CheckToSave.
     */
    public void Save(View v) {
        CheckToSave();
    }

    /**
     * Validates the temperature range, fan range, cooler range and three hysteresis values in that
     * order. The first failure shows an alert and returns, so nothing is published until every
     * check passes. Then builds one update message and publishes it.
     */
    @Override
    protected void SaveInternal() {
        NumberPicker npMin = (NumberPicker) findViewById(R.id.numberPickerMin);
        NumberPicker npMax = (NumberPicker) findViewById(R.id.numberPickerMax);
        // Picker values are indices into predefined_, so the stored text is the displayed entry
        // itself.
        String low = predefined_[npMin.getValue()];
        String high = predefined_[npMax.getValue()];

        // The temperature range must rise strictly: min "26" with max "24" fails, and so do equal
        // bounds.
        if (Float.parseFloat(low) >= Float.parseFloat(high)) {
            ShowMyAlert(getString(R.string.wrongtemp));
            return;
        }

        String range = "" + low + "-" + high;
        // fan and cooler minimums are checked against the temperature maximum
        String maxtemp = high;

        npMin = (NumberPicker) findViewById(R.id.numberPickerFanMin);
        npMax = (NumberPicker) findViewById(R.id.numberPickerFanMax);
        low = predefined_[npMin.getValue()];
        high = predefined_[npMax.getValue()];

        // A fan max of 0 means the interval is off and skips this check. Otherwise, with a
        // temperature range of 24-26, a fan min of 25 is rejected because 25 < 26.
        if (Float.parseFloat(high)!=0.0f && Float.parseFloat(low) < Float.parseFloat(maxtemp)) {
            ShowMyAlert(getString(R.string.wrongfantemplow));
            return;

        }
        // Equal fan bounds pass, unlike the temperature check, so "0-0" passes both fan checks.
        if (Float.parseFloat(low) > Float.parseFloat(high)) {
            ShowMyAlert(getString(R.string.wrongfantemp));
            return;
        }

        String fanrange = "" + low + "-" + high;

        npMin = (NumberPicker) findViewById(R.id.numberPickerCoolerMin);
        npMax = (NumberPicker) findViewById(R.id.numberPickerCoolerMax);
        low = predefined_[npMin.getValue()];
        high = predefined_[npMax.getValue()];

        // Same rules as the fan: skipped when the max is 0, otherwise the min may not be below the
        // temperature max.
        if (Float.parseFloat(high)!=0.0f && Float.parseFloat(low) < Float.parseFloat(maxtemp)) {
            ShowMyAlert(getString(R.string.wrongcoolertemplow));
            return;

        }

        if (Float.parseFloat(low) > Float.parseFloat(high)) {
            ShowMyAlert(getString(R.string.wrongcoolertemp));
            return;
        }

        String coolerrange = "" + low + "-" + high;

        // Actuator text in "heater-fan-cooler" order.
        String socket = GetSocketSpinner();

        String tanktempsensor = GetSpinner(R.id.thermomiterspinnertank);
        String sumptempsensor = GetSpinner(R.id.thermomiterspinnersump);

        EditText hystinp = findViewById(R.id.hysteresis);
        String hyststr = hystinp.getText().toString();

        // An empty field counts as zero hysteresis.
        if (hyststr.isEmpty())
            hyststr = "0";

        // Each hysteresis must lie in the range 0 to 0.81 inclusive; input that is not a number,
        // such as a lone dot, is rejected the same way.
        try {
            if (Float.parseFloat(hyststr) > 0.81 || Float.parseFloat(hyststr) < 0) {
                ShowMyAlert(getString(R.string.wronghysteresis));
                return;
            }
        } catch (NumberFormatException e) {
            ShowMyAlert(getString(R.string.wronghysteresis));
            return;
        }

        EditText hystinpfan = findViewById(R.id.hysteresisfan);
        String hyststrfan = hystinpfan.getText().toString();

        if (hyststrfan.isEmpty())
            hyststrfan = "0";

        try {
            if (Float.parseFloat(hyststrfan) > 0.81 || Float.parseFloat(hyststrfan) < 0) {
                ShowMyAlert(getString(R.string.wronghysteresis));
                return;
            }
        } catch (NumberFormatException e) {
            ShowMyAlert(getString(R.string.wronghysteresis));
            return;
        }

        EditText hystinpcooler = findViewById(R.id.hysteresiscooler);
        String hyststrcooler = hystinpcooler.getText().toString();

        if (hyststrcooler.isEmpty())
            hyststrcooler = "0";

        try {
            if (Float.parseFloat(hyststrcooler) > 0.81 || Float.parseFloat(hyststrcooler) < 0) {
                ShowMyAlert(getString(R.string.wronghysteresis));
                return;
            }
        } catch (NumberFormatException e) {
            ShowMyAlert(getString(R.string.wronghysteresis));
            return;
        }

        EditText mismatchinp = findViewById(R.id.mismatchtemperature);
        String mismatchtemperature = mismatchinp.getText().toString();

        // Only an empty field is replaced; the mismatch text is otherwise sent as typed.
        if (mismatchtemperature.isEmpty())
            mismatchtemperature = "0";

        EditText offset1inp = findViewById(R.id.offset1);
        EditText offset2inp = findViewById(R.id.offset2);
        String offset1 = offset1inp.getText().toString();
        String offset2 = offset2inp.getText().toString();

        if (offset1.isEmpty())
            offset1 = "0";

        if (offset2.isEmpty())
            offset2 = "0";

        // Offsets "1.5" and "-0.5" become "1.5--0.5", which the lookbehind split in onCreate reads
        // back into the same two values.
        String offset = "" + offset1 +"-"+offset2;

        // Values are joined with "°" in exactly the order of the names in the message below. For
        // example, the first value is the cooler hysteresis for "coolermargin" and the last is the
        // mismatch for "mismatchtemperature". Reordering one list means reordering the other.
        String pars= hyststrcooler + "°" + offset + "°" + hyststrfan + "°" + hyststr + "°" + range + "°" + fanrange + "°" + coolerrange + "°" + tanktempsensor+"-"+sumptempsensor+"°" + socket + "°" + mismatchtemperature;

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        // Read again from the same "serial" preference that onCreate stored in serial_.
        String serial = settings.getString("serial","");
        // The id and all values go into single-quoted attributes of one update element, with the
        // names and values each split by "°".
        String message =  "<update id='" + action_.id_ + "' name='coolermargin°offset°fanmargin°margin°temprange°fanrange°coolerrange°mcp3221temperaturesensor°pcf8574actuator°mismatchtemperature' value='" + pars + "'/>";

        // Sent to command/controlunit/<serial>/all with at-least-once delivery and the retain flag
        // off. The callback only prints the outcome.
        connection_.publish("command/controlunit/"+serial+"/all",message.getBytes(),QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                System.out.println("success");
            }
            @Override
            public void onFailure(Throwable value) {
                System.out.println("failure");
            }
        });

        // The publish is asynchronous, so the screen closes without waiting for its callback.
        // Reorder-to-front brings an existing action list forward, if one exists, instead of
        // stacking a new one.
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        finish();
    }

    /**
     * Joins the three socket selections as "heater-fan-cooler", the order onCreate used when
     * filling them with indices 0 to 2.
     */
    protected String GetSocketSpinner() {
        String socketheater = GetSpinner(R.id.socketheater);
        String socketfan = GetSpinner(R.id.socketfan);
        String socketcooler = GetSpinner(R.id.socketcooler);
        return socketheater + "-" + socketfan + "-" + socketcooler;
    }

    /**
     * Lets the picker show predefined_ by index, from 0 to length - 1; with ten entries the range
     * is 0 to 9. The maximum is set before the displayed values, whose length then equals the
     * range size. Wrapping is off, so scrolling stops at either end.
     */
    protected void InitNumberPicker(int id,int position)
    {
        NumberPicker np = (NumberPicker) findViewById(id);

        np.setMinValue(0);
        np.setMaxValue(predefined_.length - 1);

        np.setDisplayedValues(predefined_);
        np.setValue(position);
        np.setWrapSelectorWheel(false);
    }

    @Override
    public void onBackPressed()
    {
        // Returns to the action list and disconnects MQTT before finishing, so the listener stops
        // updating this screen.
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        connection_.disconnect(null);
        finish();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onPostResume()
    {
        // Runs on every resume, so the listener is installed and the connection opened again each
        // time the screen comes back.
        MqttConnect();
        super.onPostResume();
    }

    /**
     * Installs the message listener before connecting, so subscribed messages arriving right after
     * the subscription are handled. Then it connects and subscribes. Failures of the listener or
     * the subscription disconnect; a failed connect only records the failure in result.
     */
    private void MqttConnect()
    {
        final Promise<Buffer> result = new Promise<Buffer>();
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }
            public void onDisconnected() {
                System.out.println("disconnected");
            }
            // Acknowledges each message, turns the body into text and posts the view work to the
            // content view so it runs on the UI thread.
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                result.onSuccess(body);
                ack.run();
                final String value = body.toString();
                final View v = ShowClimaActivity.this.findViewById(android.R.id.content);
                // The indices read below follow the subscribed layout
                // notifyDB/<kind>/<serial>/<action id or configuration name>/<device>.
                final String[] topicsplitted = SplitTopic(topic);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first seven characters of the payload are skipped; the rest is the
                        // reading.
                        final String readingvalue = value.substring(7);
                        // A state message for this action picks a status button by device name.
                        // Names other than Cooler, Fan or Heater are ignored, and readings other
                        // than "1" or "0" leave the icon unchanged.
                        if (topicsplitted[1].equals("state") && topicsplitted[3].equals(action_.id_)) {
                            ImageButton ib = null;
                            if (topicsplitted[4].equals("Cooler")) {
                                ib =(ImageButton) findViewById(R.id.coolerstatus);
                            }
                            else if (topicsplitted[4].equals("Fan")) {
                                ib =(ImageButton) findViewById(R.id.fanstatus);
                            }
                            else if (topicsplitted[4].equals("Heater")) {
                                ib =(ImageButton) findViewById(R.id.heaterstatus);
                            }
                            if (ib == null)
                                return;
                            if (readingvalue.equals("1"))
                                ib.setImageResource(R.drawable.red_m);
                            else if (readingvalue.equals("0"))
                                ib.setImageResource(R.drawable.green_m);
                        } else if (topicsplitted[1].equals("counter")) {
                            // The subscription already limits counter topics to this action's id.
                            // The device is matched against the current tank and sump spinner
                            // selections, so changing a spinner changes which sensor feeds each
                            // reading.
                            float f = 0;
                            // "#.#" keeps at most one decimal: 23.46 shows as "23.5" and 23.0 as
                            // "23". A reading that fails to parse shows as "0".
                            DecimalFormat df = new DecimalFormat("#.#");
                            String tanktempsensor = GetSpinner(R.id.thermomiterspinnertank);
                            String sumptempsensor = GetSpinner(R.id.thermomiterspinnersump);
                            if (topicsplitted[4].equals(tanktempsensor)) {
                                try {
                                    f = Float.parseFloat(readingvalue);
                                } catch (NumberFormatException e) {
                                    f = 0;
                                }
                                currentTemperatureTank_.setText(df.format(f));
                            } else if (topicsplitted[4].equals(sumptempsensor)) {
                                try {
                                    f = Float.parseFloat(readingvalue);
                                } catch (NumberFormatException e) {
                                    f = 0;
                                }
                                currentTemperatureSump_.setText(df.format(f));
                            } else if (topicsplitted[4].equals("AtmTemperature")) {
                                try {
                                    f = Float.parseFloat(readingvalue);
                                } catch (NumberFormatException e) {
                                    f = 0;
                                }
                                currentAmbienceTemperature_.setText((df.format(f)));
                            } else if (topicsplitted[4].equals("AtmHumidity")) {
                                try {
                                    f = Float.parseFloat(readingvalue);
                                } catch (NumberFormatException e) {
                                    f = 0;
                                }
                                currentAmbienceHumidity_.setText((df.format(f)));
                            }
                        } else if (topicsplitted[1].equals("configuration")) {
                            // Rebuilds both sensor spinners from the received list, keeping the
                            // action's stored choice for each index.
                            if (topicsplitted[3].equals("temperaturesensors")) {
                                GenericSpinner(R.id.thermomiterspinnertank, readingvalue , action_.mcp3221temperaturesensor_, 0, false);
                                GenericSpinner(R.id.thermomiterspinnersump, readingvalue , action_.mcp3221temperaturesensor_, 1, false);
                            } else if (topicsplitted[3].equals("actuators")) {
                                GenericSpinner(R.id.socketheater, readingvalue , action_.pcf8574actuator_, 0, true);
                                GenericSpinner(R.id.socketfan, readingvalue , action_.pcf8574actuator_, 1, true);
                                GenericSpinner(R.id.socketcooler, readingvalue , action_.pcf8574actuator_, 2, true);

                                // After the actuator spinners are rebuilt, any socket showing
                                // "disabled" gets the red_m icon.
                                ImageButton ib = (ImageButton)findViewById(R.id.coolerstatus);
                                if (GetSpinner(R.id.socketcooler).equals("disabled")) {
                                    ib.setImageResource(R.drawable.red_m);
                                }
                                ib = (ImageButton)findViewById(R.id.fanstatus);
                                if (GetSpinner(R.id.socketfan).equals("disabled")) {
                                    ib.setImageResource(R.drawable.red_m);
                                }
                                ib = (ImageButton)findViewById(R.id.heaterstatus);
                                if (GetSpinner(R.id.socketheater).equals("disabled")) {
                                    ib.setImageResource(R.drawable.red_m);
                                }
                            } else if (topicsplitted[3].equals("boxinfo")) {
                                try {
                                    // Boxinfo is JSON with a "starttime" key. Malformed text or a
                                    // missing key throws JSONException, which is ignored, so the
                                    // last-seen text keeps its old value.
                                    JSONObject obj = new JSONObject(readingvalue);
                                    final String starttime = obj.getString("starttime");
                                    SetLastSeenText(starttime);
                                    CheckBusError(obj);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                });
            }
            // A connection failure is recorded in result and the client is disconnected.
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });

        // The five subscriptions are made only after the connect succeeds. The "+" wildcard
        // matches any single device name under this action's state and counter topics.
        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
            public void onSuccess(Void v) {
                // create some topics to subscribe to
                final Topic[] topics = {new Topic("notifyDB/state/" + serial_ + "/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/counter/" + serial_ + "/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial_ + "/boxinfo", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial_ + "/temperaturesensors", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial_ + "/actuators", QoS.AT_LEAST_ONCE)};
                // subscribe the topics.
                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {
                    }
                    // A failed subscription is recorded in result and the connection is closed.
                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }
        });
    }
}
