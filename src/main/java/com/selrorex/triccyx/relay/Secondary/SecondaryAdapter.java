/*
 * Turns each Secondary in the held list into a row with a connection icon, a '#'-prefixed code,
 * the address and the seconds since it was last alive. The row count and row contents both come
 * from secondary_, which SetData can replace.
 */
package com.selrorex.triccyx.relay.Secondary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;

public class SecondaryAdapter extends ArrayAdapter<Secondary> {
	private final Context context_;
	private ArrayList<Secondary> secondary_;
	
	public SecondaryAdapter(Context context, ArrayList<Secondary> secondary) {
		super(context, R.layout.action_item, secondary);
		this.context_ = context;
		this.secondary_ = secondary;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, because convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.secondary_item, parent, false);
		
		// A null entry gets the bare layout, with no field filled.
		if (secondary_.get(position) == null) return rowView;
		
		ImageView conn = (ImageView) rowView.findViewById(R.id.connected);
		
		// A value of "1" shows the connected icon, and "0" or "-1" shows the disconnected one; any
		// other value keeps the image from the layout.
		if(secondary_.get(position).connected_.equals("1")){
			conn.setImageResource(R.drawable.connect);
		}
		else if(secondary_.get(position).connected_.equals("0")){
			conn.setImageResource(R.drawable.disconnect);
		}
		else if(secondary_.get(position).connected_.equals("-1")){
			conn.setImageResource(R.drawable.disconnect);
		}
		
		((TextView) rowView.findViewById(R.id.code)).setText("#"+secondary_.get(position).code_);
		((TextView) rowView.findViewById(R.id.address)).setText(secondary_.get(position).address_);
		((TextView) rowView.findViewById(R.id.alivetime)).setText("Last:"+secondary_.get(position).alivetime_+" sec ago");

		return rowView;
	}

	@Override
	public int getCount() {
		// Follows the list last stored in secondary_, including one given through SetData.
		return secondary_.size();
	}

	/**
	 * Only swaps the reference; no change notification is sent from here.
	 */
	public void SetData(ArrayList<Secondary> secondary) {
		this.secondary_ = secondary;
	}

}
