/*
 * Humidity detail screen that reuses the counter layout with its toggles and buttons hidden. It
 * shows the action's humidity cut to one decimal place. Unless the "disablechart" setting is on,
 * it fills a DAY/WEEK/MONTH spinner, and each selection requests a matching history range through
 * GetDataFromDb.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.selrorex.triccyx.relay.R;

public class ShowAtmHumidityActivity extends ActionActivity {
    private String[] spinnerstatentryperiod_ = new String[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter);
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);

        action_ = (MyAction) getIntent().getSerializableExtra("action");
        ((TextView)findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());

        TextView counter = (TextView) findViewById(R.id.textViewCounter);
        // Truncates rather than rounds: "45.678" has its dot at index 2, so substring(0, 4) gives
        // "45.6 %". With no dot (index -1) or a leading dot (index 0), the text is shown
        // unchanged.
        int punt = action_.humidity_.indexOf(".");
        String yourCounter = action_.humidity_;
        if(punt > 0) yourCounter = action_.humidity_.substring(0, action_.humidity_.indexOf(".")+2);
        counter.setText(yourCounter + " %");
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        boolean disablechart = settings.getBoolean("disablechart", false);
        // When charts are disabled, no adapter or listener is attached, so the spinner never
        // triggers a query.
        if(!disablechart) {
            spinnerstatentryperiod_[0] = "DAY";
            spinnerstatentryperiod_[1] = "WEEK";
            spinnerstatentryperiod_[2] = "MONTH";
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerstatentryperiod_);
            Spinner spinner = (Spinner) findViewById(R.id.statisticschooserperiod);
            spinner.setAdapter(dataAdapter);
            AddListenerOnSpinnerPeriod();
        }
    }
    public void AddListenerOnSpinnerPeriod() {
        Spinner spinnerperiodstat = (Spinner) findViewById(R.id.statisticschooserperiod);
        spinnerperiodstat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The label text decides the range. DAY requests from 24 hours ago to now in HOUR
                // steps. WEEK and MONTH go back 7 and 30 days in DAY steps. lineChart_ is looked
                // up again before each request.
                String currentperiod = spinnerperiodstat.getSelectedItem().toString();
                lineChart_ =  (LineChart) findViewById(R.id.linechart);
                if(currentperiod.equals("DAY")) GetDataFromDb(Yesterday(), Now(), action_.id_, "", "HOUR", "counter", "line", "DAY", "Atmospheric humidity last");
                else
                if(currentperiod.equals("WEEK")) GetDataFromDb(WeekAgo(), Now(), action_.id_, "", "DAY", "counter", "line", "WEEK", "Atmospheric humidity last");
                else
                if(currentperiod.equals("MONTH")) GetDataFromDb(MonthAgo(), Now(), action_.id_, "", "DAY", "counter", "line", "MONTH", "Atmospheric humidity last");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void ResponseFromTcp(String response, int state) {
    }
}
