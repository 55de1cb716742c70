/*
 * Shows a level switch's state as an up or down image for one action, updated live from MQTT.
 * onCreate creates a new callback connection from the inherited mqtt_. It registers a listener and
 * connects, then subscribes to the action's state topic. Each message selects one of four images
 * from the payload and the action's alarmon_ flag. onDestroy unsubscribes the same topic and
 * disconnects.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorex.triccyx.relay.R;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class ShowLevelActivity extends ActionActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses its own level layout; only three controls are hidden here, and alarmbutton is not
        // among them.
        setContentView(R.layout.activity_level);

        findViewById(R.id.autoToggle).setVisibility(View.GONE);
        findViewById(R.id.activateToggle).setVisibility(View.GONE);
        findViewById(R.id.calibrationbutton).setVisibility(View.GONE);

        Intent i = getIntent();
        // Requires a MyAction under the "action" extra; its id_ and alarmon_ are read on every
        // message.
        action_ = (MyAction)i.getSerializableExtra("action");

        // Final so the posted runnable can swap the image from the message callback.
        final ImageView image = (ImageView)findViewById(R.id.level);

        TextView title = (TextView)findViewById(R.id.textViewTitle);
        title.setText(action_.id_.toUpperCase());

        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final String serial = settings.getString("serial", "");

        final Promise<Object> result = new Promise<Object>();

        // Unlike the counter screens, a fresh connection is created here, replacing whatever
        // connection_ held before the listener is attached.
        connection_ = mqtt_.callbackConnection();
        // The listener is registered before connect so that publishes arriving right after the
        // subscription are handled.
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }

            public void onDisconnected() {
                System.out.println("disconnected");
            }

            public void onPublish(UTF8Buffer topic, final Buffer body, Runnable ack) {
                result.onSuccess(body);
                // The message is acknowledged for the AT_LEAST_ONCE subscription before the image
                // update is posted.
                ack.run();
                final String message = body.toString();

                // The image is changed in a runnable posted to the content view, as Android views
                // may only be touched on the UI thread.
                findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a remainder of exactly "1" after the first seven characters counts
                        // as up; any other text is treated as down.
                        if (message.substring(7).equals("1")) {
                            // With alarmon_ "1": up shows levelup_red and down shows
                            // leveldown_blue; otherwise up is levelup_blue and down is
                            // leveldown_red.
                            if (ShowLevelActivity.this.action_.alarmon_.equals("1"))
                                image.setImageResource(R.drawable.levelup_red);
                            else
                                image.setImageResource(R.drawable.levelup_blue);
                        }
                        else {
                            if (ShowLevelActivity.this.action_.alarmon_.equals("1"))
                                image.setImageResource(R.drawable.leveldown_blue);
                            else
                                image.setImageResource(R.drawable.leveldown_red);
                        }
                    }
                });
            }

            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });
        connection_.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
            public void onSuccess(Void v) {
                // The state topic has no wildcard, so it names exactly one action under this
                // serial.
                Topic[] topics = {new Topic("notifyDB/state/"+serial+"/"+ShowLevelActivity.this.action_.id_, QoS.AT_LEAST_ONCE)};
                ShowLevelActivity.this.connection_.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] value) {
                    }
                    public void onFailure(Throwable value) {
                        result.onFailure(value);
                        ShowLevelActivity.this.connection_.disconnect(null);
                    }
                });
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Rebuilt from the same preference and id as the subscription in onCreate; the two strings
        // must stay identical for the unsubscribe to match.
        String sub = "notifyDB/state/" + settings.getString("serial", "") + "/" + action_.id_;
        final UTF8Buffer[] topics = {new UTF8Buffer(sub)};

        // The result goes to a new Promise that nothing waits on, so the disconnect below is sent
        // straight away.
        connection_.unsubscribe(topics, new Promise<Void>());
        connection_.disconnect(null);

    }

    /**
     * This screen takes no TCP responses.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {

    }
}
