/*
 * Shows an estimated instantaneous power draw, built from MQTT state messages for three
 * ClimaControl devices and four timers. onCreate seeds every state at 0, registers a listener on
 * the inherited connection, then connects and subscribes to one topic per device under the stored
 * serial. Each published message is acknowledged on the MQTT thread, then parsed and applied on
 * the UI thread through a posted Runnable. That Runnable recomputes the total from all seven
 * states and the per-device wattages kept in the Settings preferences. Failures go into a local
 * Promise, and a subscription failure also disconnects.
 */
package com.selrorex.triccyx.relay.Energy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrorex.triccyx.relay.Actions.ActionActivity;
import com.selrorex.triccyx.relay.R;

import java.util.HashMap;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class Energy extends ActionActivity {


    /**
     * Last computed total shown in instantPowerTx_; it is written only inside the posted Runnable,
     * on the UI thread.
     */
    private int instantPower_ = 0;
    /**
     * Latest state per device key; the keys are the same ones read back during the recompute.
     */
    private Map<String, Integer> states_ = new HashMap<>();

    private TextView instantPowerTx_ = null;


    /**
     * Left empty, since this screen takes its data only from MQTT.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {
    }

    @Override
    public void ResponseFromHttp(String response, String[] additionalData, String valueName, String chartType, String intervalLength) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy);

        instantPowerTx_ = (TextView) this.findViewById(R.id.instantpower);
        ((TextView) this.findViewById(R.id.textViewTitle)).setText("ENERGY");
        // Seeding all seven keys before any message arrives keeps the != 1 checks below from
        // unboxing a null.
        states_.put("Heater", 0);
        states_.put("Fan", 0);
        states_.put("Cooler", 0);
        states_.put("Timer1", 0);
        states_.put("Timer2", 0);
        states_.put("Timer3", 0);
        states_.put("Timer4", 0);

        // Shows 0 until the first message arrives, even though every device starts at state 0.
        instantPowerTx_.setText(String.valueOf(instantPower_));

        // Wattages are read from these preferences on every message, so a changed setting applies
        // from the next update.
        SharedPreferences pref = this.getSharedPreferences("Settings", MODE_PRIVATE);

        Promise<Buffer> result = new Promise<Buffer>();

        // The listener is registered before connect, so it is already in place when publishes
        // begin.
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
            public void onPublish(UTF8Buffer topic, final Buffer payload, Runnable ack) {
                result.onSuccess(payload);
                // Acknowledging completes AT_LEAST_ONCE delivery; a redelivered message only
                // writes the same state again.
                ack.run();

                final String value = payload.toString();
                View v = findViewById(android.R.id.content);
                final String[] topicsplitted = SplitTopic(topic);

                // Views may only be touched on the UI thread, so parsing and recomputing are
                // posted there; this also keeps states_ and instantPower_ on that one thread.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the first seven characters of the payload; the rest must parse as
                        // an integer.
                        String stateValue = value.substring(7);

                        // Index 1 is the message kind, 3 the group or timer name and 4 the
                        // ClimaControl device, following the subscribed topic layout; an unmatched
                        // topic changes no state but still triggers a recompute.
                        if (topicsplitted[1].equals("state") && topicsplitted[3].equals("ClimaControl") && topicsplitted[4].equals("Heater")) {
                            states_.put("Heater", Integer.valueOf(stateValue));
                        } else if (topicsplitted[1].equals("state") && topicsplitted[3].equals("ClimaControl") && topicsplitted[4].equals("Fan")) {
                            states_.put("Fan", Integer.valueOf(stateValue));
                        } else if (topicsplitted[1].equals("state") && topicsplitted[3].equals("ClimaControl") && topicsplitted[4].equals("Cooler")) {
                            states_.put("Cooler", Integer.valueOf(stateValue));
                        } else if (topicsplitted[1].equals("state") && topicsplitted[3].equals("Timer1")) {
                            states_.put("Timer1", Integer.valueOf(stateValue));
                        } else if (topicsplitted[1].equals("state") && topicsplitted[3].equals("Timer2")) {
                            states_.put("Timer2", Integer.valueOf(stateValue));
                        } else if (topicsplitted[1].equals("state") && topicsplitted[3].equals("Timer3")) {
                            states_.put("Timer3", Integer.valueOf(stateValue));
                        } else if (topicsplitted[1].equals("state") && topicsplitted[3].equals("Timer4")) {
                            states_.put("Timer4", Integer.valueOf(stateValue));
                        }

                        // Recomputes from scratch: a device adds its wattage whenever its state is
                        // anything other than 1, and a missing preference adds 0. For example,
                        // with heater=1500 and fan=40, Heater at state 1, Fan at 0, and the others
                        // at 0 with no preference set, the total is 0+40 = 40.
                        instantPower_ = 0;
                        if(states_.get("Heater") != 1){
                            Integer power = pref.getInt("heater", 0);
                            instantPower_ = instantPower_ + power;
                        }
                        if(states_.get("Fan") != 1) {
                            Integer power = pref.getInt("fan", 0);
                            instantPower_ = instantPower_ + power;
                        }
                        if(states_.get("Cooler") != 1) {
                            Integer power = pref.getInt("cooler", 0);
                            instantPower_ = instantPower_ + power;
                        }
                        if(states_.get("Timer1") != 1) {
                            Integer power = pref.getInt("timer1", 0);
                            instantPower_ = instantPower_ + power;
                        }
                        if(states_.get("Timer2") != 1) {
                            Integer power = pref.getInt("timer2", 0);
                            instantPower_ = instantPower_ + power;
                        }
                        if(states_.get("Timer3") != 1) {
                            Integer power = pref.getInt("timer3", 0);
                            instantPower_ = instantPower_ + power;
                        }
                        if(states_.get("Timer4") != 1) {
                            Integer power = pref.getInt("timer4", 0);
                            instantPower_ = instantPower_ + power;
                        }


                        instantPowerTx_.setText(String.valueOf(instantPower_));
                    }
                });
            }

            @Override
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });


        // The serial is the third topic segment, so only this unit's messages are received.
        final String serial = pref.getString("serial","");



        connection_.connect(new Callback<Void>() {

            @Override
            public void onSuccess(Void v) {

                Topic[] topics = {
                        new Topic("notifyDB/state/"+serial+"/ClimaControl/Heater", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/state/"+serial+"/ClimaControl/Fan", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/state/"+serial+"/ClimaControl/Cooler", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/state/"+serial+"/Timer1", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/state/"+serial+"/Timer2", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/state/"+serial+"/Timer3", QoS.AT_LEAST_ONCE),
                        new Topic("notifyDB/state/"+serial+"/Timer4", QoS.AT_LEAST_ONCE)
                };
                // Granted QoS values are ignored; only a failure is acted on, by disconnecting.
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

            @Override
            public void onFailure(Throwable value) {

                // A connect failure is only recorded in the promise; no retry or disconnect
                // happens here.
                result.onFailure(value);
            }
        });

    }

}
