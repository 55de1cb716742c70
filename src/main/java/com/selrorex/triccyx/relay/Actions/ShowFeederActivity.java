/*
 * Edits the two daily activation times of one feeder action. onCreate loads the stored time string
 * into two 24-hour pickers and their checkboxes, then connects over MQTT and subscribes only to
 * the unit's boxinfo topic to refresh the last-seen text and bus error state. Save rebuilds the
 * time string from whichever slots are checked and publishes it as an update command.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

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

public class ShowFeederActivity extends ActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feeder);

        // A checked box means the slot is active: it is checked when a time was loaded, and Save
        // only sends checked slots.
        final CheckBox disable1 = (CheckBox)findViewById(R.id.disableFeeder1);
        final CheckBox disable2 = (CheckBox)findViewById(R.id.disableFeeder2);

        action_=(MyAction) getIntent().getSerializableExtra("action");

        TextView title=(TextView)findViewById(R.id.textViewTitle);
        title.setText(action_.id_.toUpperCase());

        TimePicker timepick1=(TimePicker)findViewById(R.id.timeActivationFeeder1);
        TimePicker timepick2=(TimePicker)findViewById(R.id.timeActivationFeeder2);

        timepick1.setIs24HourView(true);
        timepick2.setIs24HourView(true);

        // Splitting on both ':' and '-' flattens the list into three fields per time, e.g.
        // "08:30:00-18:00:00" gives 08,30,00,18,00,00; slot one uses fields 0 and 1, slot two uses
        // fields 3 and 4.
        String[] times= action_.utctimes_.split("[:-]");

        // A third time makes nine fields; the alert is shown, but only the first two times are
        // loaded.
        if(times.length>8) ShowMyAlert("More than two time activation,ignored.");

        // An empty stored string splits into one field, so both slots start at 00:00 and
        // unchecked.
        if(times.length>1) {
            timepick1.setCurrentHour(Integer.valueOf(times[0]));
            timepick1.setCurrentMinute(Integer.valueOf(times[1]));
            disable1.setChecked(true);
        }
        else
        {
            timepick1.setCurrentHour(0);
            timepick1.setCurrentMinute(0);
            disable1.setChecked(false);
        }

        if(times.length>3) {
            timepick2.setCurrentHour(Integer.valueOf(times[3]));
            timepick2.setCurrentMinute(Integer.valueOf(times[4]));
            disable2.setChecked(true);
        }
        else
        {
            timepick2.setCurrentHour(0);
            timepick2.setCurrentMinute(0);
            disable2.setChecked(false);
        }

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        final String serial = settings.getString("serial", "");
        final Promise<Buffer> result = new Promise<Buffer>();

        // Set before connect so that the boxinfo message published after subscribing reaches it.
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
                ack.run();

                final String message=payload.toString();
                final View main=findViewById(android.R.id.content);
                final String[] topicsplitted=SplitTopic(topic);

                // Handled on the UI thread because onPublish runs on the MQTT client's thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {

                        // The first seven characters are skipped, and only the rest is parsed as
                        // JSON.
                        final String payloadstr=message.substring(7);

                        if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("boxinfo"))
                        {
                            // Invalid JSON or a missing starttime is ignored, leaving the display
                            // unchanged.
                            try {
                                JSONObject boxinfo = new JSONObject(payloadstr);
                                String starttimestring = boxinfo.getString("starttime");

                                SetLastSeenText(starttimestring);

                                CheckBusError(boxinfo);

                            } catch (JSONException e) {}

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

        connection_.connect(new Callback<Void>() {

            public void onFailure(Throwable value) {
                result.onFailure(value);  // If we could not connect to the server.
            }

            // Once we connect..
            public void onSuccess(Void v) {

                // Only boxinfo is subscribed, so no state or counter messages reach this screen.
                Topic[] topics = { new Topic("notifyDB/configuration/"+serial+"/boxinfo", QoS.AT_LEAST_ONCE)};

                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {

                    }

                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null) ; // subscribe failed.
                    }
                });


            }
        });

        ButtonActivationSettings();
        // Hidden after ButtonActivationSettings has run, so the alarm button stays hidden on this
        // screen.
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);

    }

    public void Save(View view)
    {
        TimePicker timepick1=(TimePicker)findViewById(R.id.timeActivationFeeder1);
        TimePicker timepick2=(TimePicker)findViewById(R.id.timeActivationFeeder2);

        // Zero-padded to two digits, e.g. 7 and 5 become "07" and "05", giving "07:05:00" below.
        String hr1=String.format("%02d", timepick1.getCurrentHour());
        String min1=String.format("%02d", timepick1.getCurrentMinute());

        String hr2=String.format("%02d", timepick2.getCurrentHour());
        String min2=String.format("%02d", timepick2.getCurrentMinute());

        final CheckBox disable1 = (CheckBox)findViewById(R.id.disableFeeder1);
        final CheckBox disable2 = (CheckBox)findViewById(R.id.disableFeeder2);

        String timeslice1="";

        if(disable1.isChecked()) timeslice1=hr1+":"+min1+":"+"00";

        String timeslice2="";

        if(disable2.isChecked()) timeslice2=hr2+":"+min2+":"+"00";

        String timeslicecomplete="";

        // Two active slots give "07:05:00-18:30:00", one gives just its time, and none gives an
        // empty value, which reloads as two unchecked slots.
        if(!timeslice1.equals("")&&!timeslice2.equals("")) timeslicecomplete=timeslice1+"-"+timeslice2;
        else timeslicecomplete=timeslice1+timeslice2;

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");

        String xml="<update id='"+action_.id_+"' name='utctimes' value='"+timeslicecomplete + "'/>";

        byte[] msg = xml.getBytes();
        // Failures are posted to the UI thread before the alert is shown; success is only logged.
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
     * Returns to an existing ActionListActivity if one is running rather than starting another,
     * then closes this screen.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(ShowFeederActivity.this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent,0);
        finish();
    }

    /**
     * TCP replies are not used; this screen talks to the unit over MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state){
    }

}
