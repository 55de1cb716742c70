/*
 * Edits the settings of one movement-pump action and shows the live state of its two pumps.
 * onCreate fills the timer field and mode spinner from the action, installs an MQTT listener,
 * connects, and subscribes to the action's per-pump state topics and the unit's actuator list.
 * State messages recolour the pump images and actuator messages refill the two socket spinners,
 * both on the UI thread. Save sends the timer, the mode and both socket choices back as one update
 * command. onDestroy unsubscribes the state filter and disconnects.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorex.triccyx.relay.R;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class ShowMovimentPump extends ActionActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movimentpump);
        // Requires the "action" extra, whose sleeptime_ must parse as an integer of milliseconds;
        // it is shown below in whole seconds, so "5500" becomes "5".
        action_ = (MyAction) getIntent().getSerializableExtra("action");
        ((TextView) findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());
        ((EditText)findViewById(R.id.movimentpumpimer)).setText(Integer.toString(Integer.parseInt(action_.sleeptime_)/1000));
        MovimentPumpModeSpinner();

        final ImageButton pump1 = (ImageButton)findViewById(R.id.pump1);
        final ImageButton pump2 = (ImageButton)findViewById(R.id.pump2);
        // Both pumps start red until a state message arrives; after that, "1" shows red and
        // anything else shows green.
        pump1.setImageResource(R.drawable.red_m);
        pump2.setImageResource(R.drawable.red_m);

        SharedPreferences sharedPref = getSharedPreferences("Settings",Context.MODE_PRIVATE);
        // serial is captured as final for the subscribe callback; an empty stored serial yields
        // topics with an empty segment.
        final String serial = sharedPref.getString("serial","");

        final Promise<Buffer> result = new Promise<Buffer>();
        connection_.listener(new Listener() {
            @Override
            public void onConnected() {
                System.out.println("connected");
            }

            @Override
            public void onDisconnected() {
                System.out.println("disconnected");
            }

            @Override
            public void onPublish(UTF8Buffer utf8Buffer, Buffer buffer, Runnable runnable) {
                result.onSuccess(buffer);
                // Acknowledges the message through the client's runnable before parsing.
                runnable.run();
                final String message = buffer.toString();
                View parentView = findViewById(android.R.id.content);
                String topic = utf8Buffer.toString();
                // Actuator topics are detected first so their last character is never parsed as a
                // pump number; topicNum 0 then matches neither pump branch.
                final boolean actuators = topic.endsWith("/actuators");
                // The pump number is the topic's last character; topic ".../2" updates pump2, and
                // any other non-digit ending throws.
                final int topicNum = actuators ? 0 : Integer.parseInt(topic.substring(topic.length() - 1, topic.length()));
                // Views are touched only inside the posted runnable, since the listener runs off
                // the main thread.
                parentView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the first seven payload characters; for example, a nine-character
                        // payload leaves its last two as the state.
                        String state = message.substring(7);

                        if (actuators) {
                            // The same payload fills both socket spinners from the action's
                            // pcf8574actuator_, with index 0 for pump 1 and index 1 for pump 2.
                            GenericSpinner(R.id.movimentpump1spinner, state, action_.pcf8574actuator_, 0, true);
                            GenericSpinner(R.id.movimentpump2spinner, state, action_.pcf8574actuator_, 1, true);
                        }
                        else if (topicNum == 1) {
                            if (state.equals("1"))
                                pump1.setImageResource(R.drawable.red_m);
                            else
                                pump1.setImageResource(R.drawable.green_m);
                        }
                        else if(topicNum==2) {
                            if (state.equals("1"))
                                pump2.setImageResource(R.drawable.red_m);
                            else
                                pump2.setImageResource(R.drawable.green_m);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // A listener failure stores the error and disconnects; this screen connects only
                // in onCreate, so it stays disconnected.
                result.onFailure(e);
                connection_.disconnect(null);
            }
        });

        connection_.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                // The state topics, one level below the action, one per pump, and the actuator list
                // for the socket spinners.
                Topic[] topics = {new Topic("notifyDB/state/" + serial +"/" + action_.id_ + "/+", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/" + serial + "/actuators", QoS.AT_LEAST_ONCE)};
                connection_.subscribe(topics, new Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] qoses) {
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }

            // A failed connect is only recorded; no disconnect follows.
            @Override
            public void onFailure(Throwable e) {
                result.onFailure(e);
            }
        });


        // Runs right after connect is started, without waiting for it to complete.
        ButtonActivationSettings();

    }

    public void Save(View v) {
        // Converts seconds back to milliseconds, so "5" becomes 5000; an empty or non-numeric
        // field throws NumberFormatException before anything is sent.
        int sleeptime = Integer.parseInt(((EditText)findViewById(R.id.movimentpumpimer)).getText().toString())*1000;
        String mode = GetSpinner(R.id.movimentpumpmodespinner);
        // Builds "pump1-pump2°mode°milliseconds", for example "3-5°auto°5000"; the name attribute
        // lists the matching fields in the same ° order, with both socket choices packed into
        // pcf8574actuator.
        String modetime = GetSpinner(R.id.movimentpump1spinner) + "-" + GetSpinner(R.id.movimentpump2spinner) + "°" + mode + "°" + Integer.toString(sleeptime);
        SharedPreferences sharedPref = getSharedPreferences("Settings",Context.MODE_PRIVATE);
        String serial= sharedPref.getString("serial","");
        String s = "<update id='" + action_.id_ + "' name='pcf8574actuator°mode°sleeptime' value='" + modetime + "'/>";

        // Sends the update to the unit's "all" control topic with at-least-once delivery and no
        // retain; the outcome is only printed.
        connection_.publish("command/controlunit/" + serial + "/all", s.getBytes(), QoS.AT_LEAST_ONCE,
                false, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        System.out.println("success");
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        System.out.println("failure");
                    }
                });
    }

    public void onDestroy() {
        super.onDestroy();

        SharedPreferences sharedPref = getSharedPreferences("Settings",Context.MODE_PRIVATE);
        String topic = "notifyDB/state/"
                + sharedPref.getString("serial","") + "/" + action_.id_ + "/+";
        // Unsubscribes the per-pump state filter, then disconnects and clears mqtt_.
        UTF8Buffer[] topicunsub = {new UTF8Buffer(topic)};

        connection_.unsubscribe(topicunsub, new CallBackForUnsubscribe());
        connection_.disconnect(null);
        mqtt_ = null;

    }


    public void onBackPressed() {
        Intent intent = new Intent(this, ActionListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Brings the existing action list forward and finishes; the connection is closed later in
        // onDestroy.
        this.startActivityIfNeeded(intent, 0);
        finish();
    }

    /**
     * Ignores TCP responses.
     */
    public void ResponseFromTcp(final String response,final int state) {

    }

    /**
     * Ignores the unsubscribe outcome on both success and failure.
     */
    private class CallBackForUnsubscribe implements Callback<Void> {
        @Override
        public void onFailure(Throwable arg0) {
        }
        @Override
        public void onSuccess(Void arg0) {
        }
    }
}
