/*
 * Shows the humidity value stored in the launching MyAction, cut to one decimal place. Unless
 * charts are disabled in the Settings preferences, it also offers a DAY/WEEK/MONTH spinner whose
 * selections fetch history for the chart. Unlike the flow screen it opens no MQTT connection, so
 * the value shown stays as it was when the screen opened.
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

public class ShowHumidityActivity extends ActionActivity {

    /**
     * Labels for the period spinner; the listener matches selections against these exact strings.
     */
    private  String[] spinnerstatentryperiod_ = new String[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_counter);

        // The shared counter layout carries toggles and buttons this display-only screen hides.
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);

        Intent i = getIntent();
        // Requires a MyAction under the "action" extra; its id_ and humidity_ are both read below.
        action_ = (MyAction)i.getSerializableExtra("action");

        TextView title = (TextView)findViewById(R.id.textViewTitle);
        title.setText(action_.id_.toUpperCase());
        TextView humiditytext = (TextView)findViewById(R.id.textViewCounter);
        String numberpart = action_.humidity_;
        // Keeps one digit after a point found past index 0, e.g. "45.678" becomes "45.6 v"; a
        // value with no point is shown in full.
        if (numberpart.indexOf(".")>0)
            numberpart = action_.humidity_.substring(0, action_.humidity_.indexOf(".")+2);
        humiditytext.setText(numberpart + " v");

        //Chart part
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Boolean disablechart = settings.getBoolean("disablechart", false);
        // With disablechart set, the spinner is left without adapter or listener and no history is
        // loaded.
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
    }

    /**
     * Reloads the chart on each period choice, including the initial selection Android reports
     * when the spinner is laid out.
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
                    // The query category is "counter", the same as the flow screen; only the label
                    // text differs.
                    GetDataFromDb(Yesterday(), Now(), action_.id_,"","HOUR","counter", "line", "DAY", "Humidity last");
                } else if (period.equals("WEEK")) {
                    GetDataFromDb(WeekAgo(), Now(), action_.id_,"","DAY","counter","line", "WEEK", "Humidity last");
                } else if (period.equals("MONTH")) {
                    GetDataFromDb(MonthAgo(), Now(), action_.id_,"","DAY","counter","line","MONTH", "Humidity last");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Returns to an existing ActionListActivity by reordering it to the front, then finishes
        // this screen.
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
        finish();
    }
    /**
     * No TCP responses are handled here.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {

    }
}
