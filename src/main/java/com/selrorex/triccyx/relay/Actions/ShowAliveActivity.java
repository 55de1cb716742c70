/*
 * Shows a controller's status report. onCreate binds the detail views, shows the app's version
 * name, registers an MQTT listener, connects, and on success subscribes to the box-info topic for
 * the stored serial. Each incoming message is acknowledged and then handed to the UI thread
 * through View.post. There its JSON body updates the start and last-seen times, the Wi-Fi icon and
 * text, memory, bus addresses, errors and versions. The hub list is also written back to the
 * "buserror" preference. Pressing Back brings the action list forward.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorex.triccyx.relay.R;

import java.util.Date;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAliveActivity extends ActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alive);

        final TextView wifilevelText = (TextView)findViewById(R.id.wifilevel);
        final ImageButton wifilevelico = (ImageButton)findViewById(R.id.wifilevelico);
        final TextView wifinameText = (TextView)findViewById(R.id.wifiname);
        final TextView ipaddressText = (TextView)findViewById(R.id.ipaddress);
        final TextView memoryusageText = (TextView)findViewById(R.id.memory);
        final TextView residentsetText = (TextView)findViewById(R.id.residentset);
        final TextView i2caddressesText = (TextView)findViewById(R.id.busaddress);
        final TextView errorText = (TextView)findViewById(R.id.error);
        final TextView criticalText = (TextView)findViewById(R.id.critical);
        final TextView versionText = (TextView)findViewById(R.id.version);
        final TextView versionNextText = (TextView)findViewById(R.id.versionnext);
        final TextView versionAppText = (TextView)findViewById(R.id.versionapp);
        final TextView hubText = (TextView)findViewById(R.id.Hub);

        try {
            // The app's own versionName from the package manager; if the lookup fails, it is only
            // logged and the field keeps its layout text.
            versionAppText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Precondition: the launching intent must carry a serializable "action" extra, because its
        // id_ is dereferenced on the next line.
        action_ = (MyAction) getIntent().getSerializableExtra("action");
        ((TextView)findViewById(R.id.textViewTitle)).setText(action_.id_.toUpperCase());

        final SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        // The serial is read once here and captured by the connect callback to build the topic
        // name.
        final String serial = settings.getString("serial", "");

        final Promise result = new Promise();
        connection_.listener(new Listener() {
            public void onConnected() {
                System.out.println("connected");
            }
            public void onDisconnected() {
                System.out.println("disconnected");
            }

            // Runs on the MQTT client's thread. The message is acknowledged first, and all view
            // changes are posted to the content view so they execute on the UI thread.
            public void onPublish(UTF8Buffer topic, final Buffer payload, Runnable ack) {
                result.onSuccess(payload);
                ack.run();
                String value = payload.toString();
                final View myView = findViewById(android.R.id.content);
                final String[] topicsplitted = SplitTopic(topic);
                myView.post(new Runnable() {
                    public void run() {

                        // The first seven characters of the payload are dropped; the remainder
                        // must parse as a JSON object for anything to change.
                        String body = value.substring(7);
                        // Only messages whose SplitTopic elements 1 and 3 are "configuration" and
                        // "boxinfo" update the screen; all others are ignored.
                        if (topicsplitted[1].equals("configuration") && topicsplitted[3].equals("boxinfo")) {

                            try {
                                JSONObject aliveinfo = new JSONObject(body);
                                // getString throws for any absent key, which skips everything
                                // after it. The start-time and last-seen texts are set before the
                                // other keys are read, so they can change even when a later key is
                                // missing.
                                String starttime = aliveinfo.getString("starttime");
                                SetLastSeenText(starttime);
                                ShowTime(starttime);
                                String wifilevelstr = aliveinfo.getString("wifilevel");
                                Integer wifilevel = Integer.parseInt(wifilevelstr);
                                String wifinamestr = aliveinfo.getString("wifiname");
                                String ipaddresstr = aliveinfo.getString("ipaddress");
                                String memoryusagestr = aliveinfo.getString("memoryusage");
                                String residentsetstr = aliveinfo.getString("residentset");
                                String i2caddressesstr = aliveinfo.getString("i2c");
                                String errorstr = aliveinfo.getString("error");
                                String criticalstr = aliveinfo.getString("critical");
                                String versionstr = aliveinfo.getString("version");
                                String versionnextstr = aliveinfo.getString("versionnext");
                                // An empty result from I2cToString (no addresses, or more than
                                // ten) is treated as a bus error below.
                                String hubstr = I2cToString(i2caddressesstr);

                                if(hubstr.isEmpty()) {
                                    SharedPreferences.Editor editor;
                                    editor  = settings.edit();
                                    editor.putBoolean("buserror", true);
                                    // commit writes synchronously before returning, so any later
                                    // read of "buserror" sees the new value. Red text plus the
                                    // buserror string marks the failure case; the else branch
                                    // writes false and turns the text green.
                                    editor.commit();
                                    hubstr = getString(R.string.buserror);
                                    hubText.setTextColor(Color.parseColor("#d70000"));
                                } else {
                                    SharedPreferences.Editor editor;
                                    editor  = settings.edit();
                                    editor.putBoolean("buserror", false);
                                    editor.commit();
                                    hubText.setTextColor(Color.parseColor("#009300"));
                                }

                                CheckBusError(aliveinfo);

                                // Six icons: below -79 gives lv01, -79..-71 gives lv02, -70..-68
                                // gives lv03, -67..-61 gives lv04, -60..-51 gives lv05, and -50 or
                                // higher gives lv06. For example, -72 is at least -79 and below
                                // -70, so lv02 is shown.
                                if(wifilevel < -79) {
                                    wifilevelico.setImageResource(R.drawable.lv01);
                                } else if (wifilevel>=-79 && wifilevel < -70){
                                    wifilevelico.setImageResource(R.drawable.lv02);
                                } else if (wifilevel>=-70 && wifilevel < -67){
                                    wifilevelico.setImageResource(R.drawable.lv03);
                                } else if (wifilevel >=-67 && wifilevel < -60){
                                    wifilevelico.setImageResource(R.drawable.lv04);
                                } else if (wifilevel >=-60 && wifilevel < -50){
                                    wifilevelico.setImageResource(R.drawable.lv05);
                                } else if (wifilevel >=-50 && wifilevel < -30){
                                    wifilevelico.setImageResource(R.drawable.lv06);
                                } else {
                                    wifilevelico.setImageResource(R.drawable.lv06);
                                }

                                // Report strings are shown unchanged; only the level gets a " db"
                                // suffix.
                                wifilevelText.setText(wifilevelstr + " db");
                                wifinameText.setText(wifinamestr);
                                ipaddressText.setText(ipaddresstr);
                                memoryusageText.setText(memoryusagestr);
                                residentsetText.setText(residentsetstr);
                                i2caddressesText.setText(i2caddressesstr);
                                errorText.setText(errorstr);
                                criticalText.setText(criticalstr);
                                versionText.setText(versionstr);
                                versionNextText.setText(versionnextstr);
                                hubText.setText(hubstr);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // A connection-level failure completes the promise with the error and disconnects.
            public void onFailure(Throwable value) {
                result.onFailure(value);
                connection_.disconnect(null);
            }
        });
        // The subscription is sent only from the connect success callback, once the link is up. It
        // uses at-least-once delivery, so a repeated report is simply applied again.
        connection_.connect(new Callback<Void>() {
            public void onSuccess(Void value) {
                Topic[] topics = {new Topic("notifyDB/configuration/"+serial+"/boxinfo", QoS.AT_LEAST_ONCE)};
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
    @Override
    public void ResponseFromTcp(String response, int state) {
    }
    /**
     * Converts the reported start time from UTC to the device zone and stamps last-seen with the
     * current local time in black. For example, 08:00:00 UTC appears as 09:00:00 in a UTC+1 zone.
     */
    protected void ShowTime(String starttime){
        TextView startTime	= (TextView)findViewById(R.id.starttime);
        TextView lastseen	= (TextView)findViewById(R.id.lastseen);
        Date startutc = StringToUtcDate(starttime);
        String localDate = UtcDateToLocalString(startutc);

        lastseen.setText(DateToLocalString(new Date()));
        startTime.setText(localDate);
        lastseen.setTextColor(Color.BLACK);
    }
    /**
     * Turns a space-separated address list into one hub_ entry per line. Empty input, or more than
     * ten addresses, yields "" so the caller shows a bus error. For "20 21" the result is
     * hub_.get("20") + "\n" + hub_.get("21"), with the final newline cut off.
     */
    protected String I2cToString(String i2caddress) {
        if (i2caddress.isEmpty()) return "";
        String[] hubaddresses = i2caddress.split(" ");
        if(hubaddresses.length > 10) return "";
        String returnstr="";
        for (String hubaddress : hubaddresses) {
            returnstr  += hub_.get(hubaddress) + "\n";
        }
        returnstr = returnstr.substring(0, returnstr.length()-1);
        return returnstr;
    }

    @Override
    public void onBackPressed() {
        // REORDER_TO_FRONT brings an existing ActionListActivity forward instead of stacking a new
        // one, and this screen then finishes.
        Intent openNewActivityIntent = new Intent(this, ActionListActivity.class);
        openNewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(openNewActivityIntent, 0);
        finish();
    }
}
