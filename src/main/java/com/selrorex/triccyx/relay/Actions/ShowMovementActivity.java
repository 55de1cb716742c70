/*
 * Reads one action from the intent and fills the title, movement total, last time and both toggle
 * buttons from its fields, all at creation and with no later updates. A period spinner drives the
 * history chart, and each selection requests counter data through GetDataFromDbBy. connection_ is
 * connected at the end of onCreate with callbacks that ignore both outcomes.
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
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

import org.fusesource.mqtt.client.Callback;

/**
 * Shows the stored movement total and last time of one action, with an optional history chart;
 * its MQTT connection only carries the toggles' commands, it subscribes to nothing.
 */
public class ShowMovementActivity extends ActionActivity {
    /**
     * Period labels, set only when charts are enabled.
     */
    private String[] spinnerstatentryperiod_ = new String[3];

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moviment);

        // Requires the serializable "action" extra; every field read below comes from it.
        action_ = (MyAction) getIntent().getSerializableExtra("action");

        ((TextView)findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());

        ((TextView) findViewById(R.id.textViewCounter)).setText(action_.movement_);
        ((TextView)findViewById(R.id.textViewCounterUnit)).setText("Total moviment");

        ((TextView)findViewById(R.id.lasttime)).setText(action_.lasttime_);
        SharedPreferences sharedPref = getSharedPreferences("Settings",Context.MODE_PRIVATE);
        Boolean disablechart = sharedPref.getBoolean("disablechart",false);
        // With disablechart set, the spinner is left without adapter or listener, so no chart data
        // is requested.
        if (!disablechart) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter<String> adapterperiod = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,spinnerstatentryperiod_);
            Spinner spinner_period = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinner_period.setAdapter(adapterperiod);
            AddListenerOnSpinnerPeriod();
        }

        ToggleButton autotoggle = (ToggleButton)findViewById(R.id.autoToggle);
        // The auto toggle is inverted: disable_ "1" shows it off, and any other value, "0"
        // included, shows it on.
        if (action_.disable_.equals("1"))
            autotoggle.setChecked(false);
        else
            autotoggle.setChecked(true);

        ToggleButton buttonactive = (ToggleButton)findViewById(R.id.activateToggle);
        // The active toggle follows the field directly: only "1" checks it.
        if (action_.active_.equals("1"))
            buttonactive.setChecked(true);
        else
            buttonactive.setChecked(false);

        // No listener is installed before connecting, and both callbacks are empty, so a failed
        // connect goes unreported.
        connection_.connect(new Callback<Void>() {
            public void onSuccess(Void v) {
            }
            public void onFailure(Throwable value) {
            }
        });
    }

    public void AddListenerOnSpinnerPeriod() {
        final Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                final String period = spinnerperiodstat.getSelectedItem().toString();
                lineChart_ = (LineChart) findViewById(R.id.linechart);
                // DAY passes "HOUR" as the fourth argument, while WEEK and MONTH pass "DAY"; the
                // title string is fixed text rather than a resource.
                if (period.equals("DAY")) {
                    GetDataFromDbBy(Yesterday(), Now(),action_.id_,"HOUR","counter","line","DAY","Moviment last");
                } else if (period.equals("WEEK")) {
                    GetDataFromDbBy(WeekAgo(), Now(), action_.id_,"DAY","counter","line","WEEK","Moviment last");
                } else if (period.equals("MONTH")) {
                    GetDataFromDbBy(MonthAgo(), Now(), action_.id_,"DAY","counter","line","MONTH","Moviment last");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Brings the existing action list forward rather than creating a new one; the connection
        // is not touched here.
        this.startActivityIfNeeded(intent, 0);
        finish();
    }

    /**
     * Ignores TCP responses.
     */
    public void ResponseFromTcp(final String response,final int state) {

    }
}
