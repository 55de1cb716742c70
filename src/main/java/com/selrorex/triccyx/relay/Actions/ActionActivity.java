/*
 * Serves as the abstract base screen for editing one control-unit action: it sends enable and
 * activate commands over the inherited MQTT connection, asks a REST server for history data and
 * draws the JSON it gets back as line or bar charts, fills spinners with localized labels, and
 * keeps the header's serial, last-seen and bus status current. Chart requests go through
 * GetDataFromDb, GetDataFromDbBy or StateDuration, which hand a parameters array to
 * RestDataRetriever; the result comes back through ResponseFromHttp, which picks the chart by
 * chartType. The shared state is the "Settings" SharedPreferences (serial, code, server, buserror,
 * power and price values), plus action_, which subclasses must set before any handler reads it.
 * onCreate must run before any spinner or header helper, because it fills the label arrays and the
 * hub_ map.
 */
package com.selrorex.triccyx.relay.Actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ParseException;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.selrorex.triccyx.relay.Alarm.AlarmActivity;
import com.selrorex.triccyx.relay.DB.RestDataRetriever;
import com.selrorex.triccyx.relay.MyXmlAquaParser;
import com.selrorex.triccyx.relay.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply ResponseFromTcp, assign action_, and override SaveInternal, which CheckToSave
 * calls after the user confirms.
 */
abstract public class ActionActivity extends MyActivity
{
	/**
	 * The action on screen. Its id_ goes into published commands, mode_ picks the pump mode,
	 * disable_ sets the toggle, and OnAlarm passes the whole object on. Nothing in this class
	 * assigns it.
	 */
	protected MyAction action_;

	/**
	 * Set by ResponseFromHttp just before drawing and read by both draw methods for the dataset
	 * legend, so it always holds the title of the latest response.
	 */
	private String labelForChart_;

	/**
	 * Holds the time of the previous SetLastSeenText call. It is null until the first call, which
	 * is why the first call always shows "unknown".
	 */
	protected Date previousArrivedLastSeen_;

	private Typeface mTf;

	/**
	 * Holds eight actuator labels followed by "disabled" at index 8. All entries stay blank until
	 * onCreate fills them.
	 */
	protected String [] spinnersocketentry_ = {"","","","","","","","",""};
	protected String [] spinnerthermomiterentry_ = {"","",""}; // 0 : thermomiter 1, 1 : thermomiter 2, 2 : disabled
	protected String [] spinnerfloatentry_ = {"","","",""};
	/**
	 * These are literal, unlocalized mode keys, compared exactly against action_.mode_. Index 3 is
	 * the default when no mode is set.
	 */
	protected String [] spinnermovimentpumpentry_ = {"","","",""};
	protected String [] spinnerphsensorentry_ = {""};

	/**
	 * Target of every line chart drawn by DrawLineChart, whatever chartType the response carries.
	 */
	protected LineChart lineChart_;
	protected BarChart barChart_;
	/**
	 * Optional: when a subclass leaves it null, bar responses draw only barChart_ and no
	 * energy-cost chart.
	 */
	protected BarChart barChartEnergyConsumption_;

	protected LineChart chartDay_;
	protected LineChart chartWeek_;
	protected LineChart chartMonth_;
	protected BarChart barChartDay_;

	/**
	 * Maps the space-separated tokens of a status message's "i2c" field to localized device names
	 * for I2cToString.
	 */
	Map hub_ = new HashMap();

	// defined for spinner
	protected String [] predefined_ = new String[400];
	/**
	 * Fills predefined_ with the labels "0.0" to "39.9" in steps of 0.1, so index 25 holds "2.5".
	 * Adding 0.1 repeatedly builds up float error, but formatting to one decimal rounds it away.
	 * Locale.ENGLISH forces a dot separator, which GetPositionFromArray relies on.
	 */
	protected ActionActivity()
	{
		double value = 0;
		String s = null;
		for (int i=0; i<400; i++)
		{
			s = String.format(Locale.ENGLISH, "%.1f", value);
			predefined_[i] = s;
			value = value + 0.1;
		}
	}

	/**
	 * Reads labels here rather than in the constructor because getString needs the activity's
	 * resources, which are only available once the activity is created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		spinnersocketentry_[0] = getString(R.string.actuator1);
		spinnersocketentry_[1] = getString(R.string.actuator2);
		spinnersocketentry_[2] = getString(R.string.actuator3);
		spinnersocketentry_[3] = getString(R.string.actuator4);
		spinnersocketentry_[4] = getString(R.string.actuator5);
		spinnersocketentry_[5] = getString(R.string.actuator6);
		spinnersocketentry_[6] = getString(R.string.actuator7);
		spinnersocketentry_[7] = getString(R.string.actuator8);
		spinnersocketentry_[8] = getString(R.string.disabled);

		spinnerthermomiterentry_[0] = getString(R.string.thermometer1);
		spinnerthermomiterentry_[1] = getString(R.string.thermometer2);
		spinnerthermomiterentry_[2] = getString(R.string.disabled);

		spinnerfloatentry_[0] = getString(R.string.float1);
		spinnerfloatentry_[1] = getString(R.string.float2);
		spinnerfloatentry_[2] = getString(R.string.float3);
		spinnerfloatentry_[3] = getString(R.string.disabled);

		spinnermovimentpumpentry_[0] = "alternate";
		spinnermovimentpumpentry_[1] = "togther";
		spinnermovimentpumpentry_[2] = "alwayson";
		spinnermovimentpumpentry_[3] = "alwaysoff";

		spinnerphsensorentry_[0] = getString(R.string.disabled);

		// Keys are the raw tokens from the "i2c" field. Tokens not listed here become the text
		// "null" in I2cToString.
		hub_.put("32", getString(R.string.floatsensor));
		hub_.put("36", getString(R.string.feeder));
		hub_.put("39", getString(R.string.powerunit));
		hub_.put("57", getString(R.string.light));
		hub_.put("64", getString(R.string.atmosphere));
		hub_.put("76", getString(R.string.ph1));
		hub_.put("77", getString(R.string.ph2));
		hub_.put("78", getString(R.string.thermometer1));
		hub_.put("79", getString(R.string.thermometer2));
	}

	/**
	 * Shows the value stored under "serialstone" in the header. Commands and REST calls use the
	 * separate "serial" key.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Header Init
		View headerView = findViewById(R.id.headerActivity);
		// Layouts without a header view skip this step.
		if( headerView != null )
		{
			SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
			TextView serial = (TextView) headerView.findViewById(R.id.serial);
			String serialString = getString(R.string.serial) + "\n" + settings.getString("serialstone", "");
			serial.setText(serialString);
		}
	}

	/**
	 * Handler for the enable toggle. A checked button publishes, for example, <enable id='5'/>; an
	 * unchecked one publishes disable. The message goes to command/controlunit/<serial>/all with
	 * at-least-once delivery and no retain flag. Success is only logged; on failure the toggle is
	 * reverted so the UI matches the unit.
	 */
	public void OnDisable(final View v)
	{
		// Kept final so the failure callback can restore the state from before the tap.
		final boolean checked = ((ToggleButton) v).isChecked();
		String command = "";
		if(checked) command = "enable"; else command = "disable";

		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String serial = settings.getString("serial", "");

		String message = "<" + command + " id='" + action_.id_ + "'/>";
		String topic = "command/controlunit/" + serial + "/" + "all";
		connection_.publish(topic, message.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>()
		{

			@Override
			public void onSuccess(java.lang.Void value)
			{
				System.out.println("success");
			}

			@Override
			public void onFailure(Throwable e)
			{
				System.out.println("failure");
				// The publish callback may run off the UI thread, so the toggle reset and the
				// dialog are posted to it.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						((ToggleButton) v).setChecked(!checked);
						ShowMyAlert("No connection to control unit");
					}
				});
			}
           });
	}

	/**
	 * Same flow as OnDisable, but sends activate or deactivate for the current action_ and reverts
	 * the toggle when publishing fails.
	 */
	public void OnActivate(final View v)
	{
		final boolean checked = ((ToggleButton) v).isChecked();
		String command = "";
		if(checked) command = "activate"; else command = "deactivate";

		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String serial = settings.getString("serial", "");

		String message = "<" + command + " id='" + action_.id_ + "'/>";
		String topic = "command/controlunit/" + serial + "/" + "all";

		connection_.publish(topic, message.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>()
		{
			@Override
			public void onSuccess(Void value)
			{
				System.out.println("success");
			}

			@Override
			public void onFailure(Throwable e)
			{
				System.out.println("failure");
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						((ToggleButton) v).setChecked(!checked);
						ShowMyAlert("No connection to control unit");
					}
				});
			}
        });
	}

	/**
	 * Error dialog whose only button just dismisses it. It is used for every failed command and
	 * failed acknowledgement.
	 */
	@Override
	protected void ShowMyAlert(String message)
	{
	    new AlertDialog.Builder(this)
	            .setTitle("Error")
	            .setMessage(message)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                }
	            })
	            .setIcon(android.R.drawable.ic_dialog_info)
	            .show();
	}

	/**
	 * Builds a GET URL for action getjcountervalue from the stored server, serial and code, and
	 * sends regime as entity. Values are appended unescaped. RestDataRetriever reads each row's
	 * "value" field and returns the data to ResponseFromHttp.
	 */
	protected void GetDataFromDb(String start, String end, String id, String sensorid, String group, String regime, String chartType, String dataType, String title)
	{
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String serial = settings.getString("serial", "");
		String code = settings.getString("code", "");

		String url = "http://" + settings.getString("server", "")
				+"/api/RestApi.php?"
				+ "action=" + "getjcountervalue"
				+ "&serial=" + serial
				+ "&code=" + code
				+ "&start=" + start
				+ "&end=" + end
				+ "&id=" + id
				+ "&sensorid=" + sensorid
				+ "&entity=" + regime
				+ "&group=" + group;



		// Only slots 0 (group) and 1 (chart title) are filled. ResponseFromHttp reads them back to
		// label the chart and pick the bar grouping.
		String [] parameters = new String[10];
		parameters[0] = group;
		parameters[1] = title;

		RestDataRetriever reader = new RestDataRetriever(ActionActivity.this, parameters, url, "value", chartType, dataType);
		reader.execute();
	}

	/**
	 * Same request as GetDataFromDb but with action getcountervalueby and no sensorid parameter.
	 */
	protected void GetDataFromDbBy(String start, String end, String id, String group, String regime, String chartType, String dataType, String title)
	{
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String serial = settings.getString("serial", "");
		String code = settings.getString("code", "");

		String url = "http://" + settings.getString("server", "")
				+"/api/RestApi.php?"
				+ "action=" + "getcountervalueby"
				+ "&serial=" + serial
				+ "&code=" + code
				+ "&start=" + start
				+ "&end=" + end
				+ "&id=" + id
				+ "&entity=" + regime
				+ "&group=" + group;



		String [] parameters = new String[10];
		parameters[0] = group;
		parameters[1] = title;

		RestDataRetriever reader = new RestDataRetriever(ActionActivity.this, parameters, url, "value", chartType, dataType);
		reader.execute();
	}

	/**
	 * Requests how long the action stayed in a given state. The response is always drawn as a bar
	 * chart of each row's "duration" field.
	 */
	protected void StateDuration(String start, String end, String id, String regime, String group, String state, String dataType, String title)
	{
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String serial = settings.getString("serial", "");
		String code = settings.getString("code", "");

		String url = "http://" + settings.getString("server", "")
				+"/api/RestApi.php?"
				+ "action=" + "getstateduration"
				+ "&serial=" + serial
				+ "&code=" + code
				+ "&start=" + start
				+ "&end=" + end
				+ "&id=" + id
				+ "&entity=" + regime
				+ "&group=" + group
				+ "&state=" + state;

		String [] parameters = new String[10];
		parameters[0] = group;
		parameters[1] = title;
		// Slots 2 and 3 feed CalculateDataForEnergyConsumption, which needs the regime and the id
		// to choose a wattage. This method is the only one that fills them.
		parameters[2] = regime;
		parameters[3] = id;

		RestDataRetriever reader = new RestDataRetriever(ActionActivity.this, parameters, url, "duration", "bar", dataType);
		reader.execute();
	}

	/**
	 * Routes a REST response by chartType. "bar" draws durations and, when present, an energy-cost
	 * chart. "none" is a command acknowledgement that only raises alerts. Any other value draws a
	 * line chart.
	 */
	@Override
	public void ResponseFromHttp(String data, String[] parameters, String dataName, String chartType, String dataTypeInInterval)
	{
		String group = parameters[0];
		labelForChart_ = parameters[1];

		if(chartType.equals("bar"))
		{
			// Only "duration" data is converted from seconds to minutes; other bar data is drawn
			// as received.
			DrawBarChart(barChart_, group, data, dataName, dataTypeInInterval, dataName.equals("duration"));

			if(barChartEnergyConsumption_ != null)
			{
				// This runs after the first chart is drawn because it replaces both data and
				// labelForChart_. The cost chart then uses the converted values and the
				// energy-consumption title.
				data = CalculateDataForEnergyConsumption(data, dataName, group, parameters[2], parameters[3]);
				labelForChart_ = getString(R.string.energyconsumption);
				DrawBarChart(barChartEnergyConsumption_, group, data, dataName, dataTypeInInterval, false);
			}
		}
		else if(chartType.equals("none"))
		{
			if (data == null)
			{
				ShowMyAlert("No connection to control unit");
				return;
			}
			else if(data.isEmpty())
			{
				ShowMyAlert("No connection to control unit");
				return;
			}

			// Any error code other than "0000" counts as failure; a null, empty or failing reply
			// shows the same alert.
			MyXmlAquaParser generalParser = new MyXmlAquaParser(data);
			if(!generalParser.GetErrorCode().equals("0000"))
			{
				ShowMyAlert("No connection to control unit");
				return;
			}
			// no action required
		}
		else
		{
			DrawLineChart(group, chartType, data, dataName, dataTypeInInterval);
		}
	}

	/**
	 * Parses a JSON array whose objects carry dataName and "outtime". Each point's x label is
	 * outtime reformatted by ToItalianFormat, and its y value is rounded to one decimal, with
	 * null, "null" or empty values drawn as 0. A parse failure ends the loop, and the chart is
	 * still drawn with the points read so far.
	 */
	private void DrawLineChart(String type, String chartType, String data, String dataName, String dataTypeInInterval)
	{
		// creating timestamp
		ArrayList<String> xVals = new ArrayList<String>();
		// creating timespan
		ArrayList<Entry> yVals = new ArrayList<Entry>();

		// Sentinels: only positive values update height and low. With no positive value, height
		// stays below low and the axes keep their automatic range.
		float height = -1000;
		float scale = 0;
		float low = 1000;
		try
		{
			JSONArray jsonarray = new JSONArray(data);
			// creating timespan and timestamp
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject obj = jsonarray.getJSONObject(i);
				String value = obj.getString(dataName);
				String outtime = obj.getString("outtime");
				xVals.add(ToItalianFormat(outtime));

				if(value == null || value.equals("null") || value.isEmpty())
					value = "0";

				float v = Float.parseFloat(value);
				// Rounds to one decimal: 23.46 becomes 234.6, rounds to 235 and gives 23.5.
				v = Math.round(v*10)/10f;

				// Uses the loop index as the x position, so each point lines up with the label
				// added to xVals in the same iteration.
				yVals.add(new BarEntry(v, i));

				if(height < v && v > 0) height = v;
				if(low > v && v > 0) low = v;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		LineChart chart = lineChart_;

		String showdata = labelForChart_ + " " + getString(R.string.every) + dataTypeInInterval;

		// no description text
		chart.setDescription("");
		// enable value highlighting
		chart.setHighlightEnabled(true);
		// enable touch gestures
		chart.setTouchEnabled(true);
		// enable scaling and dragging
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		// if disabled, scaling can be done on x- and y-axis separately
		chart.setPinchZoom(true);
		chart.setBackgroundColor(Color.WHITE);
		chart.setHighlightIndicatorEnabled(false);

		// define the datasets
		LineDataSet dataset = new LineDataSet(yVals, showdata);
		dataset.setColor(Color.BLACK);
		dataset.setCircleColor(Color.RED);
		dataset.setLineWidth(1f);
		dataset.setCircleSize(0f);
		dataset.setDrawValues(false);

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(dataset); // add the datasets

		// create a data object with the datasets
		LineData lineData = new LineData(xVals, dataSets);

		XAxis xl = chart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.TOP);
		xl.setTypeface(mTf);
		xl.setDrawGridLines(true);
		xl.setSpaceBetweenLabels(2);
		xl.setTextColor(Color.parseColor("#a300cc"));

		// left axis: range widened by 15% of the highest value, when there is a positive value
		YAxis leftAxis = chart.getAxisLeft();
		// Example: positive values 20.0 to 25.0 give scale 3.75 and an axis from 16.25 to 28.75.
		// The margin comes from the highest value, so it is also subtracted from the lowest.
		scale = 15*height/100;
		if(height >= low)
		{
			leftAxis.setAxisMaxValue(height+scale);
			leftAxis.setAxisMinValue(low-scale);
		}
		// Keeps the axis from being forced down to zero, so the widened min set above takes
		// effect.
		leftAxis.setStartAtZero(false);
		leftAxis.setTypeface(mTf);
		leftAxis.setLabelCount(8);
		leftAxis.setSpaceTop(15f);
		leftAxis.setDrawGridLines(true);

		// right axis
		YAxis rightAxis = chart.getAxisRight();
		if(height >= low)
		{
			rightAxis.setAxisMaxValue(height+scale);
			rightAxis.setAxisMinValue(low-scale);
		}
		rightAxis.setTypeface(mTf);
		rightAxis.setStartAtZero(false);
		rightAxis.setLabelCount(8);
		rightAxis.setSpaceTop(15f);
		rightAxis.setDrawGridLines(true);

		// set data
		chart.setData(lineData);

		// do not forget to refresh the chart
		chart.invalidate();
	}

	
	/**
	 * Draws one bar per JSON row, using j as a running x index that also counts zero bars inserted
	 * for missing hours or days. For HOUR and DAY groups the gap between consecutive outtimes is
	 * measured in whole units. For example, rows at hour 10 and hour 13 give interval 3, so bars
	 * for hours 11 and 12 are added with value 0 before hour 13. Other groups get no gap filling
	 * because interval stays 0.
	 */
	private void DrawBarChart(BarChart chart, String type, String data, String dataName, String dataTypeInInterval, Boolean secondsToMinutes)
	{
		// creating timestamp
		ArrayList<String> xVals = new ArrayList<String>();
		// creating timespan
		ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
		
		// Zero marks the first row, which is then compared with itself so no gap is inserted
		// before it.
		long previousTime = 0;

		float height = -1000;
		float low = 1000;
		try
		{
			JSONArray jsonarray = new JSONArray(data);
			// creating timespan and timestamp
			int j = 0;
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject obj = jsonarray.getJSONObject(i);
				String value = obj.getString(dataName);
				String outtime = obj.getString("outtime");
				
				if(value == null || value.equals("null") || value.isEmpty())
					value = "0";

				long time = GetTimeInMillisec(outtime, type);
				if(previousTime == 0) previousTime = time;
				int interval = 0;
				if(type.equals("HOUR"))
					interval = (int)((time-previousTime)/3600000);
				else if(type.equals("DAY"))
					interval = (int)((time-previousTime)/86400000);

				// add missing data 
				for (int k = interval-1; k > 0; k--, j++)
				{
					String missingDate = CalculateFromThisDate(outtime, k, type);
					xVals.add(ToItalianFormat(missingDate));
					yVals.add(new BarEntry(0f, j));
				}
					
				xVals.add(ToItalianFormat(outtime));
				
				float v = 0;
				// Seconds become minutes to one decimal, so 150 seconds is drawn as 2.5.
				if(secondsToMinutes)
				{
					v = Float.parseFloat(value)/60f;
					v = Math.round(v*10)/10f;
				}
				else
				{
					v = Float.parseFloat(value);
				}
				yVals.add(new BarEntry(v, j));
				
				if(height < v && v > 0) height = v;
				if(low > v && v > 0) low = v;
				
				j++;
				previousTime = time;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		chart.setDrawBarShadow(false);
		chart.setDrawValueAboveBar(true);
		// no description text
		chart.setDescription("");
		// With more than 60 bars on screen, the chart library stops drawing value labels.
		chart.setMaxVisibleValueCount(60);
		// enable scaling and dragging
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		// if disabled, scaling can be done on x- and y-axis separately
		chart.setPinchZoom(false);
		chart.setBackgroundColor(Color.WHITE);
		chart.setDrawBarShadow(false);

		XAxis xl = chart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.TOP);
		xl.setTypeface(mTf);
		xl.setDrawGridLines(true);
		xl.setSpaceBetweenLabels(2);
		xl.setTextColor(Color.parseColor("#a300cc"));
		
		// left axis
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTypeface(mTf);
		leftAxis.setLabelCount(8);
		leftAxis.setSpaceTop(15f);
		leftAxis.setDrawGridLines(true);

		// right axis
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setTypeface(mTf);
		rightAxis.setLabelCount(8);
		rightAxis.setSpaceTop(15f);
		rightAxis.setDrawGridLines(true);

		
		// define the datasets
		BarDataSet barDataSet = new BarDataSet(yVals, labelForChart_+ " " + getString(R.string.every) + dataTypeInInterval + " " + getString(R.string.groupedby) + type);
		barDataSet.setBarSpacePercent(80f);
		barDataSet.setDrawValues(false);
		barDataSet.setColor(Color.BLUE);
		barDataSet.setBarShadowColor(Color.LTGRAY);
		
		ArrayList<BarDataSet> barDataSets = new ArrayList<BarDataSet>();
		barDataSets.add(barDataSet); // add the datasets

		// create a data object with the datasets
		BarData barData = new BarData(xVals, barDataSets);

		// limit line
		if(type.equals("HOUR"))
		{
			// For duration data in minutes, a dashed line at 60 marks a full hour per bar. The DAY
			// branch uses 1440, a full day.
			LimitLine llXAxis = new LimitLine(60f);
			llXAxis.enableDashedLine(12f, 2f, 2f);
			// The same chart object is redrawn on every response, so old limit lines are cleared
			// first or they would pile up.
			rightAxis.removeAllLimitLines();
			rightAxis.addLimitLine(llXAxis);
		}
		else if(type.equals("DAY"))
		{
			LimitLine llXAxis = new LimitLine(60f*24f);
			llXAxis.enableDashedLine(12f, 2f, 2f);
			rightAxis.removeAllLimitLines();
			rightAxis.addLimitLine(llXAxis);
		}

		chart.setData(barData);

		// do not forget to refresh the chart
		chart.invalidate();
	}
	
	/**
	 * Parses outtime with the date-and-hour pattern for HOUR and date-only for DAY, in the
	 * device's default time zone, and returns epoch milliseconds for the gap calculation.
	 */
	private long GetTimeInMillisec(String fullDate, String type) throws java.text.ParseException
	{
		Date date1 = null;
		if(type.equals("HOUR"))
		{
			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH");
			date1 = format1.parse(fullDate);
		}
		else if(type.equals("DAY"))
		{
			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			date1 = format1.parse(fullDate);
		}
		
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date1);
    	return cal.getTimeInMillis();
	}
	
	/**
	 * Returns fullDate moved back by diff hours (HOUR) or diff days (any other type), in the same
	 * pattern it was parsed with. For example, hour 13 with diff 2 gives hour 11 of the same day.
	 */
	private String CalculateFromThisDate(String fullDate, int diff, String type) throws java.text.ParseException
	{
		DateFormat format = null;
		if(type.equals("HOUR"))
		{
			format = new SimpleDateFormat("yyyy-MM-dd HH");
		}
		else
		{
			format = new SimpleDateFormat("yyyy-MM-dd");
		}

    	Date date = format.parse(fullDate);
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	cal.add(type.equals("HOUR") ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, -diff);
    	String calculatedDate = format.format(cal.getTime());
    	return calculatedDate;
	}

	/**
	 * Returns the index of value in s, adding ".0" first so "5" matches the predefined_ label
	 * "5.0". A value not found, such as "2.50", returns 0 and so selects the first item.
	 */
	protected int GetPositionFromArray(String value, String [] s)
	{
		if(!value.contains("."))
			value += ".0";

		int cnt = 0;
		for(String temp : s)
		{
			if(temp.equals(value))
				return cnt;

			cnt++;
		}

		return 0;
	}

	/**
	 * s is a hyphen-separated list of internal keys, and value is a hyphen-separated record whose
	 * element select is the current choice. For example, s "Actuator1-Actuator2" produces the
	 * localized items actuator1, actuator2 and disabled. An empty s leaves only "disabled",
	 * selected on a gray background.
	 */
	protected void GenericSpinner(int resid, String s, String value, int select, boolean hasTriggerFloat)
	{
		Spinner dynamicSpinner = (Spinner) findViewById(resid);
		if(s.isEmpty())
		{
			s = getString(R.string.disabled);
		}
		else
		{
			s += "-" + getString(R.string.disabled);
		}
		String [] items = s.split("-");
		items = TranslateSpinner(items);
	     
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        dynamicSpinner.setAdapter(adapter);
        
        // default value
        if(s.equals(getString(R.string.disabled)))
        {
        	dynamicSpinner.setSelection(0);
        	dynamicSpinner.setBackgroundColor(Color.GRAY);
        }
        else
        {
		 	String [] valueinfo = value.split("-");
			valueinfo = TranslateSpinner(valueinfo);
		 	int selected = adapter.getPosition(valueinfo[select]);
	        dynamicSpinner.setSelection(selected);
	        
	        // enable the right style if has a trigger inside it
			if(hasTriggerFloat == true && ActionListActivity.CheckPcf8574Actuator(TranslateSpinner(valueinfo[select])) == false)
				dynamicSpinner.setBackgroundColor(Color.RED);
			else
				dynamicSpinner.setBackgroundResource(R.drawable.bg_spinner);
        }
	}
	
	/**
	 * Maps internal keys to localized labels. Keys without a branch, such as Actuator9 to
	 * Actuator12, pass through unchanged, and "Thermomiter" is the spelling the keys actually use.
	 */
	String [] TranslateSpinner(String [] s)
	{
		String [] st = new String[s.length];
		for(int k=0; k<s.length; k++)
		{
		 	String h = s[k];
	 	 	if(h.equals("Actuator1")) st[k] = getString(R.string.actuator1);
	 	 	else if(h.equals("Actuator2")) st[k] = getString(R.string.actuator2);
	 	 	else if(h.equals("Actuator3")) st[k] = getString(R.string.actuator3);
	 	 	else if(h.equals("Actuator4")) st[k] = getString(R.string.actuator4);
	 	 	else if(h.equals("Actuator5")) st[k] = getString(R.string.actuator5);
	 	 	else if(h.equals("Actuator6")) st[k] = getString(R.string.actuator6);
	 	 	else if(h.equals("Actuator7")) st[k] = getString(R.string.actuator7);
	 	 	else if(h.equals("Actuator8")) st[k] = getString(R.string.actuator8);
	 	 	else if(h.equals("Actuator13")) st[k] = getString(R.string.actuator13);
	 	 	else if(h.equals("Actuator14")) st[k] = getString(R.string.actuator14);
	 	 	else if(h.equals("Actuator15")) st[k] = getString(R.string.actuator15);
	 	 	else if(h.equals("Actuator16")) st[k] = getString(R.string.actuator16);
	 	 	else if(h.equals("Actuator17")) st[k] = getString(R.string.actuator17);
	 	 	else if(h.equals("Actuator18")) st[k] = getString(R.string.actuator18);
	 	 	else if(h.equals("Actuator19")) st[k] = getString(R.string.actuator19);
	 	 	else if(h.equals("Actuator20")) st[k] = getString(R.string.actuator20);
	 	 	else if(h.equals("Thermomiter1")) st[k] = getString(R.string.thermometer1);
	 	 	else if(h.equals("Thermomiter2")) st[k] = getString(R.string.thermometer2);
			else if(h.equals("Float1")) st[k] = getString(R.string.float1);
			else if(h.equals("Float2")) st[k] = getString(R.string.float2);
			else if(h.equals("Float3")) st[k] = getString(R.string.float3);
			else if(h.equals("disabled")) st[k] = getString(R.string.disabled);
			else st[k] = s[k];
		}

		return st;
	}
	
	/**
	 * Reverse of the array version: maps a localized label back to its internal key, returns
	 * unknown text unchanged, and stops at the first label that matches.
	 */
	String TranslateSpinner(String string)
	{
	 	if(string.equals(getString(R.string.actuator1))) string = "Actuator1";
	 	else if(string.equals(getString(R.string.actuator2))) string = "Actuator2";
	 	else if(string.equals(getString(R.string.actuator3))) string = "Actuator3";
	 	else if(string.equals(getString(R.string.actuator4))) string = "Actuator4";
	 	else if(string.equals(getString(R.string.actuator5))) string = "Actuator5";
	 	else if(string.equals(getString(R.string.actuator6))) string = "Actuator6";
	 	else if(string.equals(getString(R.string.actuator7))) string = "Actuator7";
	 	else if(string.equals(getString(R.string.actuator8))) string = "Actuator8";
	 	else if(string.equals(getString(R.string.actuator13))) string = "Actuator13";
	 	else if(string.equals(getString(R.string.actuator14))) string = "Actuator14";
	 	else if(string.equals(getString(R.string.actuator15))) string = "Actuator15";
	 	else if(string.equals(getString(R.string.actuator16))) string = "Actuator16";
	 	else if(string.equals(getString(R.string.actuator17))) string = "Actuator17";
	 	else if(string.equals(getString(R.string.actuator18))) string = "Actuator18";
	 	else if(string.equals(getString(R.string.actuator19))) string = "Actuator19";
	 	else if(string.equals(getString(R.string.actuator20))) string = "Actuator20";
	 	else if(string.equals(getString(R.string.thermometer1))) string = "Thermomiter1";
	 	else if(string.equals(getString(R.string.thermometer2))) string = "Thermomiter2";
	 	else if(string.equals(getString(R.string.float1))) string = "Float1";
	 	else if(string.equals(getString(R.string.float2))) string = "Float2";
	 	else if(string.equals(getString(R.string.float3))) string = "Float3";
	 	else if(string.equals(getString(R.string.disabled))) string = "disabled";
		
		return string;
	}
	
	/**
	 * Returns the internal key of the selected item, or "" when the spinner has no selection.
	 */
	protected String GetSpinner(int resid)
	{
        Spinner dynamicSpinner = (Spinner) findViewById(resid);
        Object selected = dynamicSpinner.getSelectedItem();
        if(selected == null)
        	return "";
        String s = selected.toString();
        s = TranslateSpinner(s);
        return s;
	}
	
	/**
	 * An empty mode_ selects index 3 (alwaysoff). A mode that isn't listed falls back to index 0
	 * (alternate) through GetMovimentPumpModeSpinnerSelection.
	 */
	protected void MovimentPumpModeSpinner()
	{
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnermovimentpumpentry_);		 
        Spinner dynamicSpinner = (Spinner) findViewById(R.id.movimentpumpmodespinner);		 
        dynamicSpinner.setAdapter(adapter);
        
        // default value
        if(action_.mode_.isEmpty()) dynamicSpinner.setSelection(3);
        else
        {
        	int result = GetMovimentPumpModeSpinnerSelection(action_.mode_);
        	dynamicSpinner.setSelection(result);
        }
	}
	
	int GetMovimentPumpModeSpinnerSelection(String mode)
	{
		int i = 0;
		int result = 0;
		for(i=0; i<spinnermovimentpumpentry_.length; i++)
			if(spinnermovimentpumpentry_[i].equals(mode))
			{
				result = i;
				break;
			}
		
		return result;
	}
	
	/**
	 * The toggle shows "enabled" for any disable_ value except "1".
	 */
	protected void ButtonActivationSettings()
	{
		ToggleButton button = (ToggleButton) findViewById(R.id.autoToggle);
		if(action_.disable_.equals("1"))
			button.setChecked(false);
		else
			button.setChecked(true);		
	}
	
	/**
	 * Splits an MQTT topic on '/', so command/controlunit/<serial>/all yields four parts.
	 */
	protected String [] SplitTopic(UTF8Buffer topic)
	{
		return topic.toString().split("/");
	}
	
	/**
	 * Measures whole seconds since the previous call. 0 (the first call, or two calls in the same
	 * second) shows "unknown", more than 60 shows connection lost, and anything in between shows
	 * last seen with the current local time.
	 */
	protected void SetLastSeenText(String startTime)
	{	
		// Calculate last seen
		Date thisArrivedLastSeen = new Date();
		long diff=0;
		if(previousArrivedLastSeen_ != null)
		{
			diff = thisArrivedLastSeen.getTime() - previousArrivedLastSeen_.getTime();
			diff = TimeUnit.MILLISECONDS.toSeconds(diff);
		}
		
		// Get date time
		String dateString = DateToLocalString(new Date());
		View headerView = findViewById(R.id.headerActivity);
		TextView connected = (TextView) headerView.findViewById(R.id.connected);
		if(diff > 60)
		{
			connected.setText(R.string.connectionlost);
			connected.setTextColor(Color.RED);
		}
		else if(diff == 0)
		{
			connected.setText(R.string.unknown);
			connected.setTextColor(Color.RED);
		}
		else
		{
			connected.setText(getString(R.string.lastseen) + "\n" + dateString);
			connected.setTextColor(Color.parseColor("#6B6B6B"));
		}
		
		// Update previousLastseenTime
		previousArrivedLastSeen_ = thisArrivedLastSeen;
	}
	
	/**
	 * Decodes the "i2c" field and saves the result in the "buserror" preference, which CheckToSave
	 * reads later. commit writes synchronously, so the flag is stored before the method returns.
	 * It throws JSONException when the field is missing.
	 */
	boolean CheckBusError(JSONObject ob) throws JSONException
	{
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		View headerView = findViewById(R.id.headerActivity);

		TextView busStatus = (TextView) headerView.findViewById(R.id.busstatus);
		String value = I2cToString(ob.getString("i2c"));
		// I2cToString returns "" both for an empty field and for more than ten tokens, so either
		// case is reported as a bus error.
		if(value.isEmpty())
		{
			editor.putBoolean("buserror", true);
			editor.commit();
			busStatus.setText("BUS\nERROR");
			busStatus.setTextColor(Color.RED);
			return true;
		}

		editor.putBoolean("buserror", false);
		editor.commit();
		busStatus.setText("BUS\nOK");
		busStatus.setTextColor(Color.parseColor("#6B6B6B"));
		
		return false;
	}
	
	/**
	 * Looks up each space-separated token in hub_ and joins the names with newlines, removing the
	 * final one. For example, "78 79" gives the two thermometer labels on separate lines. Unknown
	 * tokens add the text "null" because concatenating a null map value produces it.
	 */
	protected String I2cToString(String i2c)
	{
		if(i2c.isEmpty())
			return "";

		String [] s = i2c.split(" ");
		if(s.length > 10)
			return "";
		
		String v = "";
		for(String hs : s)
		{
			v += hub_.get(hs) + "\n";
		}
		v = v.substring(0, v.length()-1);

		return v;
	}

	/**
	 * Empty hook that subclasses override to store their edits. CheckToSave calls it only after
	 * the user confirms.
	 */
	protected void SaveInternal()
	{

	}

	/**
	 * Opens AlarmActivity and passes the current action as the "action" extra.
	 */
	public void OnAlarm(View v)
	{
		Intent intent = new Intent(ActionActivity.this, AlarmActivity.class);
		intent.putExtra("action", action_);
		startActivity(intent);
	}
	
	/**
	 * Both dialogs call SaveInternal on yes; they differ only in message, which warns when
	 * CheckBusError last stored a bus error.
	 */
	protected void CheckToSave()
	{
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		Boolean hasBusError = settings.getBoolean("buserror", false);
		if(!hasBusError)
		{
		    new AlertDialog.Builder(this)
		            .setTitle(R.string.save)
		            .setMessage(R.string.suretosave)
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		        			SaveInternal();
		                }
		            })
		            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    // do nothing
		                }
		            })
		            .setIcon(android.R.drawable.ic_dialog_info)
		            .show();
		}
		else
		{
			new AlertDialog.Builder(this)
		            .setTitle(R.string.save)
		            .setMessage(R.string.suretosavewithbuserror)
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		        			SaveInternal();
		                }
		            })
		            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    // do nothing
		                }
		            })
		            .setIcon(android.R.drawable.ic_dialog_info)
		            .show();
		}
	}

	/**
	 * Rewrites each row's seconds value as a cost: hours times watts times price, divided by 1000
	 * to get kWh. For example, 7200 s for a heater at 300 W and price 0.018 gives 2 × 300 × 0.018
	 * / 1000 = 0.0108.
	 */
	private String CalculateDataForEnergyConsumption(String data, String dataName, String group, String regime, String socket)
	{
		SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// 300 W stays as the fallback for any regime or timer socket not matched below.
		Integer watt = 300;
		if(regime.equals("heater"))
		{
			watt = settings.getInt("heater", 300);
		}
		else if(regime.equals("fan"))
		{
			watt = settings.getInt("fan", 40);
		}
		else if(regime.equals("cooler"))
		{
			watt = settings.getInt("cooler", 400);
		}
		else if(regime.equals(""))
		{
			if (socket.equals("Timer1"))
				watt = settings.getInt("timer1", 40);
			else if (socket.equals("Timer2"))
				watt = settings.getInt("timer2", 40);
			else if (socket.equals("Timer3"))
				watt = settings.getInt("timer3", 40);
			else if (socket.equals("Timer4"))
				watt = settings.getInt("timer4", 40);
		}
		Float price = settings.getFloat("price", 0.018f);

		JSONArray jsonarray = null;
		try
		{
			jsonarray = new JSONArray(data);
			for (int i = 0; i < jsonarray.length(); i++)
			{
				JSONObject obj = jsonarray.getJSONObject(i);
				String value1 = obj.getString(dataName);
				
				if(value1 == null || value1.equals("null"))
					value1 = "0";

				Float value = Float.parseFloat(value1);
				// seconds -> hours, times watt and price, per kW
				value = (value/3600f)*watt*price/1000f;
				obj.put(dataName, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Returns "" when the data is not a JSON array. DrawBarChart then fails to parse it and
		// draws an empty chart.
		if(jsonarray == null) return "";
		return jsonarray.toString();
	}
	
	/**
	 * Reorders a date to day-month-year plus hour for chart labels. Inputs shorter than 11
	 * characters are read as date-only, so their label shows hour 00. Longer inputs must match the
	 * date-and-hour pattern, or the parse exception goes to the caller.
	 */
	private String ToItalianFormat(String fullDate) throws java.text.ParseException
	{
		Date date1 = null;
		DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH");
		DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat format3 = new SimpleDateFormat("dd-MM-yyyy HH");
		
		if(fullDate.length() < 11)
		{
			try
			{
				date1 = format2.parse(fullDate);
			}
			catch (java.text.ParseException e)
			{
				e.printStackTrace();
			}
		}
		else
			date1 = format1.parse(fullDate);		

		return format3.format(date1);
	}

	/**
	 * Subclasses decide how TCP responses and their state code update the screen.
	 */
	@Override
	public abstract void ResponseFromTcp(String response, int state);
}
