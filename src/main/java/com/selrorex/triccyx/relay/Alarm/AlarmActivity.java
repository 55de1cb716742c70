/*
 * Edits the "mail" alarm settings of one action and lists its alarms from the past month. onCreate
 * maps the action's active, justonce and justonceexpire values onto one of four radio buttons plus
 * a seconds field, and opens the inherited MQTT connection. Each onResume clears alarms_ and
 * requests alarms over HTTP; ResponseFromHttp fills alarms_, which is the same list AlarmAdapter
 * displays. Save publishes the chosen mode as an XML alarmupdate command and opens the action
 * list. Clear requests that stored alarms be deleted and recreates the screen.
 */
package com.selrorex.triccyx.relay.Alarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.selrorex.triccyx.relay.Actions.ActionActivity;
import com.selrorex.triccyx.relay.Actions.ActionListActivity;
import com.selrorex.triccyx.relay.Actions.MyAction;
import com.selrorex.triccyx.relay.DB.RestDataRetriever;
import com.selrorex.triccyx.relay.R;

import java.util.ArrayList;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends ActionActivity {

    AlarmAdapter adapter_;
    /**
     * This is the very list object the adapter holds, so adding to it and calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    ArrayList<Alarm >alarms_;
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        final RadioButton disablealarm = (RadioButton) findViewById(R.id.disablealarm);
        final RadioButton fireonetime = (RadioButton) findViewById(R.id.fireonetime);
        final RadioButton firealways = (RadioButton) findViewById(R.id.firealways);
        final RadioButton firewithminimum = (RadioButton) findViewById(R.id.firewithminimum);
        final EditText alarmseconds = (EditText) findViewById(R.id.alarmseconds);
        // The watcher runs only when the text changes, so the 600 minimum applies to text set
        // while the field is unfocused. Its own setText("600") runs it again, but 600 is not below
        // 600, so it stops there. Text that is not digits makes parseInt throw.
        alarmseconds.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String testtime = s.toString();
                if(testtime.isEmpty())
                    return;
                int intime = Integer.parseInt(testtime);
                // a value being typed is raised to the minimum only when saved
                if(intime < 600 && !alarmseconds.hasFocus())
                    alarmseconds.setText("600");
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // The list must exist before the adapter is built so both share it.
        alarms_ = new ArrayList<Alarm>();
        adapter_ = new AlarmAdapter (AlarmActivity.this, alarms_);


        action_ =(MyAction) getIntent().getSerializableExtra("action");


        // Only the "mail" entries of the per-type maps are read or shown.
        String type = "mail";

        final Promise<Object> result = new Promise<Object>();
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
            public void onPublish(final UTF8Buffer topic, final Buffer payload, final Runnable onComplete) {
                result.onSuccess(payload);
            }

            @Override
            public void onFailure(Throwable value) {
                result.onFailure(value);
                AlarmActivity.this.connection_.disconnect(null);
            }
        });

        // No topic is subscribed here; the connection is opened so that Save can publish on it.
        connection_.connect(new Callback<Void>() {
            // Once we connect..
            @Override
            public void onSuccess(Void value) {
            }

            @Override
            public void onFailure(Throwable value) {
                result.onFailure(value);
            }
        });

        // A missing "mail" key yields null, and the equals calls below would then throw
        // NullPointerException.
        String active = action_.activeByType_.get(type);
        String justonce = action_.justonceByType_.get(type);
        String justonceexpire = action_.justOnceExpireByType_.get(type);

        // Active "0" or empty means disabled. Otherwise justonce "1" means fire once, justonce "0"
        // with expire "0" means fire always, and justonce "0" with any other expire means fire
        // with a minimum. Any other justonce value leaves every button unchecked.
        if(active.equals("0") || active.isEmpty()) {
            disablealarm.setChecked(true);
            // If the field is not focused at this point, the watcher raises a stored expire such
            // as "120" to "600".
            alarmseconds.setText(justonceexpire);
        } else {
            if(justonce.equals("1")){
                fireonetime.setChecked(true);
                alarmseconds.setText(justonceexpire);
            } else if(justonce.equals("0") && justonceexpire.equals("0") ){
                firealways.setChecked(true);
                alarmseconds.setText(justonceexpire);
            }else if(justonce.equals("0") && !justonceexpire.equals("0") ){
                firewithminimum.setChecked(true);
                alarmseconds.setText(justonceexpire);
            }
        }
    }

    /**
     * Clears the list view's adapter and then sets it again, before asking RestApi.php (action
     * getalarmvalueby) for this action's alarms from MonthAgo() to Now(). Only the code is
     * URL-encoded; the serial, server and dates are inserted as they are. ResponseFromHttp handles
     * the result.
     */
    private void CreateList() {
        final ListView listview = (ListView) findViewById(R.id.alarmlist);
        listview.setAdapter(null);
        listview.setAdapter(adapter_);

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        final String serial =  settings.getString("serial", "");
        final String code =  settings.getString("code", "");
        String server =  settings.getString("server", "");

        String start = MonthAgo();
        String end = Now();
        String site = "getalarmvalueby";

        String restserver = "http://" + server + "/api/RestApi.php" + "?action=" + site + "&serial=" + serial + "&code=" + Uri.encode(code) +"&start=" + start + "&end=" + end;
        restserver += "&id=" +action_.id_;

        // Ten label slots are passed through, with only the first set to "DAY".
        String[] vallabels = new String[10];
        vallabels[0] = "DAY";
        String from_outgoing = "none";
        new RestDataRetriever(AlarmActivity.this, vallabels, restserver, "", from_outgoing,"").execute();


    }

    @Override
    public void ResponseFromTcp(String response, int state) {
        // response from raw tcp connection, here not used
    }

    @Override
    public void ResponseFromHttp(String response, String [] additionalData, String valueName, String chartType, String intervalLength) {

        try {
            // Expects a JSON array of objects with "outmsg" and "outtime". Each object becomes an
            // Alarm inserted at index i, which keeps the server's order in a list that onResume
            // has emptied. A JSON error keeps the alarms already added, skips the rest, and still
            // refreshes the list.
            JSONArray root = new JSONArray(response);
            for (int i = 0; i < root.length(); i++) {
                JSONObject item = root.getJSONObject(i);
                Alarm new_alarm = new Alarm(item.getString("outmsg"), item.getString("outtime"));
                alarms_.add(i, new_alarm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // SetData receives the same list the adapter already holds; notifyDataSetChanged then
        // makes the ListView call getCount and getView again.
        adapter_.SetData(alarms_);
        adapter_.notifyDataSetChanged();


    }

    /**
     * Builds the value as active°justonce°justonceexpire, for example "1°0°900" for
     * fire-with-minimum at 900 seconds.
     */
    public void Save(View view) {
        final RadioButton disablealarm = (RadioButton) findViewById(R.id.disablealarm);
        final RadioButton fireonetime = (RadioButton) findViewById(R.id.fireonetime);
        final RadioButton firealways = (RadioButton) findViewById(R.id.firealways);
        final RadioButton firewithminimum = (RadioButton) findViewById(R.id.firewithminimum);
        final EditText alarmseconds = (EditText) findViewById(R.id.alarmseconds);


        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String controlunit =  settings.getString("serial", "");

        String acivevalue = "";

        // The minimum is applied before the field is read, so an entry of "599" is sent as 600. An
        // empty field stays empty, so disabled then sends "0°0°".
        if(!alarmseconds.getText().toString().isEmpty() && Integer.parseInt(alarmseconds.getText().toString()) < 600)
            alarmseconds.setText("600");
        if(disablealarm.isChecked()) {
            acivevalue = "0°0°" + alarmseconds.getText().toString();
        } else if(fireonetime.isChecked()) {
            acivevalue = "1°1°" + alarmseconds.getText().toString();
        } else if(firealways.isChecked()) {
            // Fire always sends a fixed "1°0°0" and ignores the seconds field. If no button is
            // checked, the value stays empty.
            acivevalue = "1°0°0";
        }else if(firewithminimum.isChecked()) {
            acivevalue = "1°0°" + alarmseconds.getText().toString();
        }

        //<alarmupdate id='32' name='active°justonce°justonceexpire' value='1°0°1234' type='all°all°all'/>
        String my_message = "<alarmupdate id='" + action_.id_ + "' name='active°justonce°justonceexpire' value='"+acivevalue+"' type='all°all°all'/>";
        String my_topic = "command/controlunit/" + controlunit + "/all";
        connection_.publish(my_topic, my_message.getBytes(), QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                System.out.println("success");
            }

            @Override
            public void onFailure(Throwable value) {
                System.out.println("failure");
            }
        });

        // The publish is asynchronous, so the app moves to the action list without waiting for its
        // result.
        Intent intent = new Intent(AlarmActivity.this, ActionListActivity.class);
        startActivity(intent);
    }


    /**
     * Asks RestApi.php (action clearalarm) to delete this action's alarms, with start and end left
     * empty.
     */
    public void Clear(View view) {
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        String serial = settings.getString("serial", "");
        String code = settings.getString("code", "");

        final String server = settings.getString("server", "");
        String start = "";
        String end = "";

        String site = "clearalarm";
        String restserver = "http://" + server + "/api/RestApi.php" + "?action=" + site + "&serial=" + serial + "&code=" + Uri.encode(code) + "&start=" + start + "&end=" + end;

        restserver += "&id=" + action_.id_;

        String[] vallabels = new String[10];
        String from_outgoing = "none";
        new RestDataRetriever(AlarmActivity.this, vallabels, restserver, "", from_outgoing, "").execute();

        // recreate() runs right after the request starts, without waiting for its response, and
        // the new instance reloads the list in onResume.
        super.recreate();

    }

    @Override
    protected void onResume() {
        super.onResume();
        alarms_.clear();
        CreateList();

    }

}
