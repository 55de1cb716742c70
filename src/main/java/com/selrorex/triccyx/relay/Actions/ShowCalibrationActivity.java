/*
 * Sends pH calibration commands for one action to the control unit over MQTT. onCreate connects
 * without subscribing to anything and shows an alert if the connection fails. Each button handler
 * then publishes a calibrate element naming the action id and a calibration type to the unit's all
 * command topic. ResponseFromHttp turns a missing or empty reply, or one whose error code is not
 * "0000", into the same alert.
 */
package com.selrorex.triccyx.relay.Actions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.selrorex.triccyx.relay.MyXmlAquaParser;
import com.selrorex.triccyx.relay.R;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;

public class ShowCalibrationActivity extends ActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);

        // Must be set before any button handler runs, since each builds its command from
        // action_.id_.
        action_=(MyAction) getIntent().getSerializableExtra("action");

        final Promise<Buffer> result = new Promise<Buffer>();

        // No listener or subscription is set up; the screen only publishes and never shows replies
        // from MQTT.
        connection_.connect(new Callback<Void>() {

            public void onFailure(Throwable value) {

                result.onFailure(value);  // If we could not connect to the server.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowMyAlert("No connection to control unit");
                    }
                });
            }

            // Once we connect..
            public void onSuccess(Void v) {
            }
        });
    }

    /**
     * Sends type ph401; the three calibration handlers differ only in this type value, and none
     * waits for the unit to confirm the calibration.
     */
    public void OnSetPh4(View view)
    {
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        // Empty when no serial is stored, which leaves the topic with an empty serial level.
        String serial = settings.getString("serial", "");

        String xml="<calibrate id='"+action_.id_+"' type='ph401'/>";

        byte[] msg = xml.getBytes();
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
     * Sends type ph700 with the same topic, QoS and failure alert as the other handlers.
     */
    public void OnSetPh7(View view)
    {
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");

        String xml="<calibrate id='"+action_.id_+"' type='ph700'/>";

        byte[] msg = xml.getBytes();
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
     * Sends type phdefault with the same topic and error handling as the two pH buttons.
     */
    public void OnDefault(View view)
    {
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");

        String xml="<calibrate id='"+action_.id_+"' type='phdefault'/>";

        byte[] msg = xml.getBytes();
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
     * Leaves the screen without sending anything.
     */
    public void OnCancel(View view)
    {
        finish();
    }

    @Override
    public void ResponseFromTcp(String response, int state){
    }

    @Override
    public void ResponseFromHttp(String response, String[] additionalData, String valueName, String chartType, String intervalLength) {

        // Null and empty replies are treated alike, as a lost connection.
        if(response==null) {
            ShowMyAlert("No connection to control unit");
            return;
        }

        if(response.isEmpty()) {
            ShowMyAlert("No connection to control unit");
            return;
        }

        MyXmlAquaParser xmlparser=new MyXmlAquaParser(response);
        String errorcode=xmlparser.GetErrorCode();

        // Any error code other than "0000" shows the connection alert; a "0000" reply needs no
        // further action.
        if(!errorcode.equals("0000")) {
            ShowMyAlert("No connection to control unit");
            return;
        }

        return;
    }


}
