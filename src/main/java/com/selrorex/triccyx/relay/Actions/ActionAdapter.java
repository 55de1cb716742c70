/*
 * Fills a list with one row per MyAction: a main button labelled with the display text or id, an
 * alarm-count button, enable and local/remote icons, and a status LED that blinks while the action
 * is active. Every button in a row opens the same detail screen, which CreateIntent picks from the
 * action's name, and hands it the MyAction as the "action" extra. getView and getCount both read
 * actions_, which SetData can replace.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;

public class ActionAdapter extends ArrayAdapter<MyAction> {

	private final Context context_;
	/**
	 * The rows are drawn from this list. The constructor also passes the same list to
	 * ArrayAdapter, but getView and getCount read only this field, so after SetData they follow
	 * the new list.
	 */
	private ArrayList<MyAction> actions_;

	public ActionAdapter(Context context, ArrayList<MyAction> actions) {
		super(context, R.layout.action_item, actions);
		context_ = context;
		actions_ = actions;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so each call builds
		// its views and listeners anew.
		LayoutInflater inflater = (LayoutInflater) context_
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.action_item, parent, false);

		// A null entry yields a bare inflated row with no labels or listeners.
		if (actions_.get(position) == null)
			return rowView;
		Button button = (Button) rowView.findViewById(R.id.id);
		button.setText(actions_.get(position).id_ + "  "
				+ actions_.get(position).display_);

		// The label is the upper-cased display_ when it is non-empty, otherwise the upper-cased
		// id_; for id "t1" and display "" the button reads "T1". This replaces the text set just
		// above.
		if (actions_.get(position).display_.equals(""))
			button.setText(actions_.get(position).id_.toUpperCase());
		else
			button.setText(actions_.get(position).display_.toUpperCase());

		// The listener looks up actions_ by position at click time, so it opens whatever action
		// sits at that index when tapped.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String Name = actions_.get(position).name_;

				// A name with no mapping gives a null intent, and the click is ignored.
				Intent intent = CreateIntent(Name);
				if (intent == null)
					return;

				// MyAction is Serializable, which lets the whole object travel as the "action"
				// extra.
				intent.putExtra("action", actions_.get(position));
				context_.startActivity(intent);
			}
		});

		Button alarmbutton = (Button) rowView.findViewById(R.id.actionalarm);
		// A positive alarm count shows the alarm drawable with the count as its text. Zero hides
		// the button with INVISIBLE, which keeps its place in the row, and its click listener
		// below is still attached.
		if (actions_.get(position).alarmed_ > 0) {
			alarmbutton.setBackgroundResource(R.drawable.alarm_s);
			alarmbutton.setText(String.valueOf(actions_.get(position).alarmed_));
		} else {
			alarmbutton.setVisibility(View.INVISIBLE);
		}

		alarmbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String Name = actions_.get(position).name_;

				Intent intent = CreateIntent(Name);
				if (intent == null)
					return;

				intent.putExtra("action", actions_.get(position));
				context_.startActivity(intent);
			}
		});

		ImageButton enablebutton = (ImageButton) rowView
				.findViewById(R.id.actionenable);
		// disable_ equal to "1" picks the disabled icon; any other value, including the default
		// "0", picks the enabled one.
		if (actions_.get(position).disable_.equals("1"))
			enablebutton.setImageResource(R.drawable.disable_s);
		else
			enablebutton.setImageResource(R.drawable.enable_s);

		enablebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String Name = actions_.get(position).name_;

				Intent intent = CreateIntent(Name);
				if (intent == null)
					return;

				intent.putExtra("action", actions_.get(position));
				context_.startActivity(intent);
			}
		});

		ImageButton secondarybutton = (ImageButton) rowView
				.findViewById(R.id.actionsecondary);
		// secondary_ equal to "1" shows the remote icon; anything else shows the local one.
		if (actions_.get(position).secondary_.equals("1"))
			secondarybutton.setImageResource(R.drawable.remote_s);
		else
			secondarybutton.setImageResource(R.drawable.local_s);

		secondarybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String Name = actions_.get(position).name_;

				Intent intent = CreateIntent(Name);
				if (intent == null)
					return;

				intent.putExtra("action", actions_.get(position));
				context_.startActivity(intent);
			}
		});

		ImageButton actionledbutton = (ImageButton) rowView
				.findViewById(R.id.blinkled);
		actionledbutton.setImageResource(R.drawable.red_small);
		actionledbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the LED behaves exactly like tapping the main button.
				button.performClick();
			}
		});

		if (actions_.get(position) != null && actions_.get(position).active_.equals("1")) {
			// Alpha goes from 1 to 0 in 200 ms and REVERSE brings it back, so an active action's
			// LED fades out and in every 400 ms without end.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(200); // You can manage the time of the blink with
									// this parameter
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			actionledbutton.startAnimation(anim);

		}

		return rowView;
	}

	/**
	 * Maps the action name to its detail activity. Several names share a screen: the three
	 * temperature names all go to ShowTemperatureActivity, and light, solenoid, timer and
	 * timersafe all go to ShowTimerOpeningActivity. Any other name returns null.
	 */
	private Intent CreateIntent(String Name) {
		Intent intent;
		if (Name.equals("airtemperatureshow")
				|| Name.equals("watertemperatureshow")
				|| Name.equals("temperatureshow"))
			intent = new Intent(context_, ShowTemperatureActivity.class);
		else if (Name.equals("movimentshow"))
			intent = new Intent(context_, ShowMovementActivity.class);
		else if (Name.equals("light"))
			intent = new Intent(context_, ShowTimerOpeningActivity.class);
		else if (Name.equals("feeder"))
			intent = new Intent(context_, ShowFeederActivity.class);
		else if (Name.equals("alive"))
			intent = new Intent(context_, ShowAliveActivity.class);
		else if (Name.equals("osmopump"))
			intent = new Intent(context_, ShowOsmoPumpActivity.class);
		else if (Name.equals("flowshow"))
			intent = new Intent(context_, ShowFlowActivity.class);
		else if (Name.equals("movimentpump"))
			intent = new Intent(context_, ShowMovimentPump.class);
		else if (Name.equals("waterpresence"))
			intent = new Intent(context_, ShowHumidityActivity.class);
		else if (Name.equals("level"))
			intent = new Intent(context_, ShowLevelActivity.class);
		else if (Name.equals("lightshow"))
			intent = new Intent(context_, ShowLuxActivity.class);
		else if (Name.equals("irshow"))
			intent = new Intent(context_, ShowIrActivity.class);
		else if (Name.equals("atmospherichumidityshow"))
			intent = new Intent(context_, ShowAtmHumidityActivity.class);
		else if (Name.equals("phshow"))
			intent = new Intent(context_, ShowPhActivity.class);
		else if (Name.equals("clima"))
			intent = new Intent(context_, ShowClimaActivity.class);
		else if (Name.equals("calciumreactor"))
			intent = new Intent(context_, ShowCalciumReactorActivity.class);
		else if (Name.equals("waterpump"))
			intent = new Intent(context_, ShowWaterPumpActivity.class);
		else if (Name.equals("solenoid"))
			intent = new Intent(context_, ShowTimerOpeningActivity.class);
		else if (Name.equals("timer") || Name.equals("timersafe"))
			intent = new Intent(context_, ShowTimerOpeningActivity.class);
		else if (Name.equals("buzzer"))
			intent = new Intent(context_, ShowBuzzerActivity.class);
		else
			intent = null;

		return intent;
	}

	@Override
	public int getCount() {
		return actions_.size();
	}

	/**
	 * Only swaps the list. The caller must then call notifyDataSetChanged for the ListView to
	 * redraw, as GetSystemReceived does.
	 */
	public void SetData(ArrayList<MyAction> actions) {
		actions_ = actions;
	}
}
