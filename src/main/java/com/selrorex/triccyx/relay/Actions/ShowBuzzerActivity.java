/*
 * Buzzer settings screen. It shows the action's buzzer timeout, and Save publishes an edited value
 * to the controller over MQTT before returning to the action list. On every resume, MqttConnect
 * registers a listener, connects, and subscribes to this action's state topic and the box-info
 * topic. State messages set the activation toggle, and box-info messages refresh last-seen and
 * bus-error handling. Back disconnects before finishing.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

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

public class ShowBuzzerActivity extends ActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buzzer);

        action_ = (MyAction) getIntent().getSerializableExtra("action");
        ((TextView)findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());
        ((TextView) findViewById(R.id.buzzertimeout)).setText(action_.buzzertimeout_);
        findViewById(R.id.alarmbutton).setVisibility(View.GONE);
        findViewById(R.id.autoToggle).setVisibility(View.GONE);
    }
    @Override
    public void ResponseFromTcp(String response, int state) {
    }
    public void Save (View v) {
        CheckToSave();
    }
    protected void SaveInternal () {
        // The field's text is sent without checks; appending "" turns the CharSequence into a
        // String.
        String timeout = ((TextView) findViewById(R.id.buzzertimeout)).getText() + "" ;
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");
        // Builds an XML-style update element, e.g. <update id='buzzer1' name='buzzertimeout'
        // value='30'/>. It is published to the serial's "all" control topic with at-least-once
        // delivery and no retain flag.
        String data = "<update id='"+action_.id_+"' name='buzzertimeout' value='"+timeout+"'/>";
        Callback<Void> cb = new Callback<Void>() {
            public void onSuccess(Void value) { System.out.println("success"); }
            public void onFailure(Throwable value) { System.out.println("failure"); }
        };
        connection_.publish("command/controlunit/"+serial+"/all", data.getBytes(), QoS.AT_LEAST_ONCE, false, cb);
        // Navigation starts right after publish is queued, without waiting for cb, whose callbacks
        // only print the outcome.
        Intent openNewActivityIntent = new Intent(this, ActionListActivity.class);
        openNewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(openNewActivityIntent, 0);
        finish();
    }
    @Override public void onBackPressed() {
        Intent openNewActivityIntent = new Intent(this, ActionListActivity.class);
        openNewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(openNewActivityIntent, 0);
        // The Back path disconnects the connection before finishing; the Save path above does not
        // call disconnect.
        connection_.disconnect(null);
        finish();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onPostResume() {
        // Connects on every resume, before the superclass call, so coming back to this screen
        // registers the listener and subscribes again.
        MqttConnect();
        super.onPostResume();
    }
    private void MqttConnect() {
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");

        final ToggleButton toggleActive = (ToggleButton) findViewById(R.id.activateToggle);

        final Promise result = new Promise();
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }
            public void onDisconnected() {
                System.out.println("disconnected");
            }
            public void onPublish(UTF8Buffer topic, final Buffer payload, Runnable ack) {
                result.onSuccess(payload);
                ack.run();
                String value = payload.toString();
                final View myView = findViewById(android.R.id.content);
                final String[] topicsplitted = SplitTopic(topic);
                myView.post(new Runnable() {
                    public void run() {
                        // The first seven payload characters are dropped and the rest is compared
                        // exactly: "0" unchecks the toggle, "1" checks it, and any other value
                        // leaves it unchanged.
                        String body = value.substring(7);
                        // A state message counts only when SplitTopic element 3 equals this
                        // action's id.
                        if (topicsplitted[1].equals("state") && topicsplitted[3].equals(action_.id_)) {
                            if(body.equals("0")) {
                                toggleActive.setChecked(false);
                            } else
                            if(body.equals("1")) {
                                toggleActive.setChecked(true);
                            }
                        } else
                        if(topicsplitted[1].equals("configuration") && topicsplitted[3].equals("boxinfo")) {
                            // A malformed or incomplete box-info body is ignored without any
                            // logging.
                            try {
                                JSONObject aliveinfo = new JSONObject(body);
                                String starttime = aliveinfo.getString("starttime");
                                SetLastSeenText(starttime);
                                CheckBusError(aliveinfo);
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });
        // Both topics are subscribed in one request after a successful connect. A subscribe
        // failure is reported to the promise and then disconnects.
        connection_.connect(new Callback<Void>() {
            public void onSuccess(Void value) {
                Topic[] topics = {
                        new Topic("notifyDB/state/"+serial+"/"+action_.id_, QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/configuration/"+serial+"/boxinfo", QoS.AT_LEAST_ONCE)
                };
                connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {
                    }
                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        connection_.disconnect(null);
                    }
                });
            }
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
        });

    }

}
