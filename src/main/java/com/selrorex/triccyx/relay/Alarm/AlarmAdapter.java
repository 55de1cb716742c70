/*
 * Renders each Alarm's message and time into an alarm_item row. The adapter keeps its own
 * reference to the list, and getCount and getView read only that reference, so SetData changes
 * what is shown without touching the base ArrayAdapter's list.
 */
package com.selrorex.triccyx.relay.Alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;

public class AlarmAdapter extends ArrayAdapter<Alarm> {

    private final Context context_;
    private ArrayList<Alarm> alarm_;

    public AlarmAdapter(Context context, ArrayList<Alarm> values) {
        super(context, R.layout.action_item, values);
        context_ = context;
        alarm_ = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new row; convertView is not reused.
        View itemView = inflater.inflate(R.layout.alarm_item, parent, false);

        // A null entry becomes a blank row instead of throwing.
        if (alarm_.get(position) == null)
            return itemView;

        TextView msg = (TextView) itemView.findViewById(R.id.alarmmsg);
        msg.setText(alarm_.get(position).message_);


        TextView time = (TextView)itemView.findViewById(R.id.alarmtime);
        time.setText(alarm_.get(position).time_);



        return itemView;

    }

    @Override
    public int getCount() {
        // The count comes from alarm_, matching what getView indexes.
        return alarm_.size();
    }

    public void SetData(ArrayList<Alarm> values) {
        alarm_ = values;
    }

}
