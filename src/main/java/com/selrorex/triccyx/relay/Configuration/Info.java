/*
 * Settings screen for one control unit, chosen by the serial stored in the "Settings" preferences.
 * onCreate binds the views and asks the REST server for the energy values; that reply comes back
 * through ResponseFromHttp. It also opens the inherited MQTT connection_ and fills the update,
 * log, timezone, name and size views from the message on notifyDB/settings/<serial>/all. Energy
 * fields are written back over REST when they lose focus. Name, size, checkbox, timezone and
 * reboot changes go out as small XML commands published on command/controlunit/<serial>/all. The
 * listener must be set before connect, and the subscription is made only after connect succeeds.
 */
package com.selrorex.triccyx.relay.Configuration;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.selrorex.triccyx.relay.Actions.ActionActivity;
import com.selrorex.triccyx.relay.DB.RestDataRetriever;
import com.selrorex.triccyx.relay.MyXmlAquaParser;
import com.selrorex.triccyx.relay.R;
import com.selrorex.triccyx.relay.Secondary.Secondary;
import com.selrorex.triccyx.relay.Secondary.SecondaryAdapter;

import java.util.ArrayList;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.Promise;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Info extends ActionActivity {

        /**
         * View references bound once in onCreate after setContentView; every handler below reads
         * or writes them, so none may run before onCreate.
         */
        EditText timezoneedit_;
        CheckBox configautoupdate_;
        CheckBox rebootautoupdate_;
        CheckBox autoupdate_;
        CheckBox log_;
        CheckBox chartdisable_;
        /**
         * Each energy EditText carries a tag that serves as the setting name: SaveEnergySettings
         * sends it to the server, and ResponseFromHttp finds the field by it. The tag is also the
         * preference key for the stored value.
         */
        EditText heaterwatt_;
        EditText fanwatt_;
        EditText coolerwatt_;
        EditText timer1watt_;
        EditText timer2watt_;
        EditText timer3watt_;
        EditText timer4watt_;
        EditText energyprice_;
        EditText name_;
        EditText size_;
        long startping_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_info);
                // The list and adapter must exist before any HTTP reply arrives, because the
                // secondarylist branch of ResponseFromHttp adds to secondary_ and refreshes
                // adapter_.
                secondary_ = new ArrayList<Secondary>();
                adapter_ = new SecondaryAdapter(this,secondary_);
                chartdisable_ = (CheckBox) findViewById(R.id.disableChart);
                autoupdate_ = (CheckBox) findViewById(R.id.autoupdate);
                configautoupdate_ = (CheckBox) findViewById(R.id.configautoupdate);
                rebootautoupdate_ = (CheckBox) findViewById(R.id.rebootafter);
                log_ = (CheckBox) findViewById(R.id.log);
                timezoneedit_ = (EditText) findViewById(R.id.timezone);
                heaterwatt_= (EditText) findViewById(R.id.heaterenergy);
                fanwatt_= (EditText) findViewById(R.id.fanenenergy);
                coolerwatt_= (EditText) findViewById(R.id.coolerenergy);
                timer1watt_= (EditText) findViewById(R.id.timer1);
                timer2watt_= (EditText) findViewById(R.id.timer2);
                timer3watt_= (EditText) findViewById(R.id.timer3);
                timer4watt_= (EditText) findViewById(R.id.timer4);
                energyprice_= (EditText) findViewById(R.id.energyprice);
                name_= (EditText) findViewById(R.id.name);
                size_= (EditText) findViewById(R.id.size);

                // Runs only after setContentView, because the getenergy reply looks fields up by
                // tag inside the content view; the request is asynchronous.
                UpdateEnergy();

                // A field is saved when it loses focus (b is false), not on each keystroke. All
                // eight energy fields share this pattern, and SaveEnergySettings tells them apart
                // by the view's tag.
                heaterwatt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });
                fanwatt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });coolerwatt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });timer1watt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });timer2watt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });timer3watt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });timer4watt_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });energyprice_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveEnergySettings(view);
                                }
                        }
                });
                // Losing focus on either name or size calls SaveInfoSettings, which resends both
                // values, not just the one that changed.
                name_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveInfoSettings(view);
                                }
                        }
                });
                size_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                                if(b == false){
                                        SaveInfoSettings(view);
                                }
                        }
                });

                // The serial is final so the anonymous callbacks can capture it; if it was never
                // stored, the default empty string yields the topic notifyDB/settings//all.
                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                final String serial = sp.getString("serial", "");

                // The chart switch is a local preference only; SaveSettings stores it but never
                // sends it to the control unit.
                boolean disable = sp.getBoolean("disablechart", false);
                if (disable == true) {
                        chartdisable_.setChecked(true);
                } else {
                        chartdisable_.setChecked(false);
                }
                startping_ = System.currentTimeMillis();
                final Promise<Buffer> result = new Promise<Buffer>();
                // The listener is installed before connect() so that no publish arriving right
                // after the subscription is missed.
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
                        public void onPublish(final UTF8Buffer topic, final Buffer body, final Runnable ack) {
                                result.onSuccess(body);
                                ack.run();
                                final String payload = body.toString();
                                View v = findViewById(android.R.id.content);
                                final String topicsplitted[] = SplitTopic(topic);
                                v.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                // The first seven characters of the payload are
                                                // dropped before parsing, so payloads shorter than
                                                // seven characters would throw here. Only messages
                                                // whose second and fourth topic parts from
                                                // SplitTopic are settings and all are handled.
                                                String pay = payload.substring(7);
                                                if(topicsplitted[1].equals("settings") && topicsplitted[3].equals("all")) {
                                                        GetSettingsReceived(pay);
                                                }
                                        }
                                });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                                // Any client failure both marks the promise failed and drops the
                                // connection.
                                result.onFailure(throwable);
                                connection_.disconnect(null);
                        }
                });
                // Subscribing happens inside onSuccess so that it is attempted only on a live
                // connection; a failed subscribe also disconnects.
                connection_.connect(new Callback<Void>() {

                        @Override
                        public void onSuccess(Void value) {

                                // QoS AT_LEAST_ONCE can deliver the same settings message twice;
                                // this is harmless because GetSettingsReceived only overwrites
                                // view state and preferences.
                                Topic[] topics = {new Topic("notifyDB/settings/"+serial+"/all", QoS.AT_LEAST_ONCE)};
                                connection_.subscribe(topics, new Callback<byte[]>() {
                                        @Override
                                        public void onSuccess(byte[] value) {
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
                                // A failed connect is only recorded in the promise; nothing is
                                // shown to the user and no retry is made.
                                result.onFailure(value);
                        }
                });
        }
        private void UpdateEnergy(){

                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                String serial = sp.getString("serial", "");
                String code = sp.getString("code", "");

                String url = "http://" + sp.getString("server", "") + "/api/RestApi.php?action=getenergy&serial=" + serial + "&code=" + code;
                String[] args = new String[10];
                RestDataRetriever requestThread = new RestDataRetriever(Info.this, args, url, "getenergy", "none", "");
                requestThread.execute(); // kick off the request
        }
        /**
         * Fills the views from the control unit's settings XML. An empty payload means nothing
         * arrived, so the user is alerted and no view is touched.
         */
        private void GetSettingsReceived(String setting) {
                if(setting.isEmpty() == true){
                        ShowMyAlert("No network connection to server");
                        return;
                }
                MyXmlAquaParser parser = new MyXmlAquaParser(setting);
                String enabled = parser.GetUpdateAttribute("enable");
                // When the update attribute enable is not exactly "yes", all three update boxes
                // are cleared regardless of their own attributes. For example, reboot="yes" with
                // enable="no" still shows reboot unchecked.
                if(enabled.equals("yes")){
                        String reboot = parser.GetUpdateAttribute("reboot");
                        if(reboot.equals("yes")){
                                rebootautoupdate_.setChecked(true);
                        }else{
                                rebootautoupdate_.setChecked(false);
                        }
                        String ota = parser.GetUpdateAttribute("enabledownloadbin");
                        if(ota.equals("yes")){
                                autoupdate_.setChecked(true);
                        }else{
                                autoupdate_.setChecked(false);
                        }
                        String otaconfig = parser.GetUpdateAttribute("enabledownloadconfig");
                        if(otaconfig.equals("yes")){
                                configautoupdate_.setChecked(true);
                        }else{
                                configautoupdate_.setChecked(false);
                        }
                }else{
                        rebootautoupdate_.setChecked(false);
                        autoupdate_.setChecked(false);
                        configautoupdate_.setChecked(false);
                }
                // Logging is on only for the exact string "1"; any other value, including an empty
                // one, unchecks the box.
                String logenabled = parser.GetGenericAttribute("log", "enablelog");
                if(logenabled.equals("1")){
                        log_.setChecked(true);
                }else{
                        log_.setChecked(false);
                }
                String timezone = parser.GetGenericAttribute("timezone", "zone");
                timezoneedit_.setText(timezone);
                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);

                // Name and size are mirrored into the preferences as well as the views. The name
                // is committed first, so if size is not an integer string, parseInt throws after
                // the name is already saved.
                String name = parser.GetGenericAttribute("info", "name");
                name_.setText(name);
                sp.edit().putString("name",name).commit();
                String size = parser.GetGenericAttribute("info", "size");
                size_.setText(size);
                sp.edit().putInt("size",Integer.parseInt(size)).commit();
        }
        /**
         * Dispatches on valueName, the label the request was started with: setenergy replies are
         * ignored, getenergy carries JSON, and every other label is treated as XML from the
         * control unit.
         */
        @Override
        public void ResponseFromHttp(String result, String[] additionalData, String valueName, String chartType, String intervalLength){
                if(valueName.equals("setenergy")){
                        // nothing to do once the energy value is stored
                }else if(valueName.equals("getenergy")){

                        JSONObject energy = null;
                        try {
                                // A reply that is not a JSON object leaves energy null, and the
                                // method returns without touching any field.
                                energy = new JSONObject(result);
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                        if(energy == null){
                                return;
                        }
                        JSONArray array = energy.names();
                        SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                        // Each JSON key is matched to the EditText whose tag equals it; keys with
                        // no such field are skipped. For example, {"price":"0.25"} shows 0.25 in
                        // the price field and stores float 0.25. Any other key is stored as an
                        // int, so a non-integer value leaves the text set but skips the preference
                        // write.
                        for(int i = 0; i < array.length();i++){

                                try {
                                        String key = (String)array.get(i);
                                        View v = findViewById(android.R.id.content);
                                        EditText field = (EditText) v.findViewWithTag(key);
                                        if(field == null){
                                                continue;
                                        }
                                        String value = energy.getString(key);
                                        field.setText(value);
                                        if(key.equals("price")){
                                                sp.edit().putFloat(key, Float.parseFloat(value)).commit();
                                        }else{
                                                sp.edit().putInt(key, Integer.parseInt(value)).commit();
                                        }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                }
                        }
                }else {
                        // Null and empty replies both mean the control unit could not be reached.
                        if(result == null){
                                ShowMyAlert("No connection to control unit");
                                return;
                        }
                        if(result.isEmpty() == true){
                                ShowMyAlert("No connection to control unit");
                                return;
                        }
                        MyXmlAquaParser parser = new MyXmlAquaParser(result);
                        String errorCode = parser.GetErrorCode();

                        // The error code "0000" means success. For "0003" the user is told to
                        // update the app, and every other code is reported as no connection.
                        if(errorCode.equals("0000")){

                                String msgName = parser.GetMsgName();
                                if(msgName.equals("secondarylist")){

                                        String code = parser.GetSecondary(0,"code");
                                        if(code == ""){
                                                Secondary secondary = new Secondary(code, "0.0.0.0", "0","-1");
                                                secondary_.add(0, secondary);
                                        }
                                        // Reads entries by index until GetSecondary returns the
                                        // empty string for code. add(i, …) inserts at position i,
                                        // shifting down anything already in secondary_, so a
                                        // second response adds to the earlier entries instead of
                                        // replacing them.
                                        for (int i = 0;;i++){
                                                code = parser.GetSecondary(i,"code");
                                                if(code == ""){
                                                        break;
                                                }
                                                String address = parser.GetSecondary(i,"address");
                                                String aliveseconds = parser.GetSecondary(i,"aliveseconds");
                                                String connected = parser.GetSecondary(i,"connected");
                                                Secondary secondary = new Secondary(code, address, aliveseconds, connected);
                                                secondary_.add(i, secondary);
                                        }
                                        // After the adapter gets the new data, CreateList
                                        // reattaches it so the ListView redraws.
                                        adapter_.SetData(secondary_);
                                        adapter_.notifyDataSetChanged();
                                        CreateList();
                                }else if(msgName.equals("secondarylist")){
                                        String code = parser.GetSecondary(0,"code");
                                        if(code == ""){
                                                Secondary secondary = new Secondary(code, "0.0.0.0", "0","-1");
                                                secondary_.add(0, secondary);
                                        }
                                        for (int i = 0;;i++){
                                                code = parser.GetSecondary(i,"code");
                                                if(code == ""){
                                                        break;
                                                }
                                                String address = parser.GetSecondary(i,"address");
                                                String aliveseconds = parser.GetSecondary(i,"aliveseconds");
                                                String connected = parser.GetSecondary(i,"connected");
                                                Secondary secondary = new Secondary(code, address, aliveseconds, connected);
                                                secondary_.add(i, secondary);
                                        }
                                        adapter_.SetData(secondary_);
                                        adapter_.notifyDataSetChanged();
                                        CreateList();
                                }

                        }else if(errorCode.equals("0003")){
                                ShowMyAlert("Unknown action, update app");
                        }else{
                                ShowMyAlert("No connection to control unit");
                        }
                }
        }

        /**
         * v must be an EditText with a tag; the tag is both the setting name in the setenergy URL
         * and the preference key. Code, name and value are URL-encoded. The request is sent before
         * the value is parsed, so the server receives even a non-numeric value that is then not
         * stored locally. For example, price "0.3" is stored as float 0.3, and "12" under any
         * other tag is stored as int 12.
         */
        public void SaveEnergySettings(View v){
                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                String serial = sp.getString("serial", "");
                String code = sp.getString("code", "");
                String server = sp.getString("server", "");

                EditText edit = (EditText)v;
                String value = edit.getText().toString();
                String name = edit.getTag().toString();
                String url = "http://" + server + "/api/RestApi.php?action=setenergy&serial=" + serial + "&code=" + Uri.encode(code)+"&name=" + Uri.encode(name) + "&value="+Uri.encode(value);
                String[] args = new String[10];
                RestDataRetriever requestThread = new RestDataRetriever(Info.this, args, url, "setenergy", "none", "");
                requestThread.execute(); // kick off the request
                try {
                        if(name.equals("price")){
                                sp.edit().putFloat(name, Float.parseFloat(value)).commit();
                        }else{
                                sp.edit().putInt(name, Integer.parseInt(value)).commit();
                        }
                } catch (NumberFormatException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Called from the layout with the clicked view, which is not used. Each checkbox becomes
         * its own updatesetting command, published in this order: reboot, download bin, download
         * config, enable, then log.
         */
        public void SaveSettings(View v){
                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                if(chartdisable_.isChecked() == true){
                        sp.edit().putBoolean("disablechart", true).commit();
                }else{
                        sp.edit().putBoolean("disablechart", false).commit();
                }
                if(rebootautoupdate_.isChecked() == true){
                        SendUpdateSettings("update", "reboot", "yes");
                }else{
                        SendUpdateSettings("update", "reboot", "no");
                }
                if(autoupdate_.isChecked() == true){
                        SendUpdateSettings("update", "enabledownloadbin", "yes");
                }
                if(configautoupdate_.isChecked() == true){
                        SendUpdateSettings("update", "enabledownloadconfig", "yes");
                }
                if(autoupdate_.isChecked() == false){
                        SendUpdateSettings("update", "enabledownloadbin", "no");
                }
                if(configautoupdate_.isChecked() == false){
                        SendUpdateSettings("update", "enabledownloadconfig", "no");
                }
                // enable is sent as "yes" when either download box is ticked; reboot does not
                // count. Ticking only reboot therefore sends enable "no", and on the next load
                // GetSettingsReceived will show reboot unchecked.
                if(configautoupdate_.isChecked() == false && autoupdate_.isChecked() == false){
                        SendUpdateSettings("update", "enable", "no");
                }else{
                        SendUpdateSettings("update", "enable", "yes");
                }

                if(log_.isChecked() == true){
                        SendUpdateSettings("log", "enablelog", "1");
                }else{
                        SendUpdateSettings("log", "enablelog", "0");
                }
        }

        /**
         * Empty fields fall back to defaults before anything is stored or sent: an empty name
         * becomes "MyTank" and an empty size becomes 0. Both values are sent on every call.
         */
        public void SaveInfoSettings(View v){
                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                if(name_.getText().toString().isEmpty() == true){
                        sp.edit().putString("name", "MyTank").commit();
                        SendUpdateSettings("info", "name", "MyTank");
                }else {
                        sp.edit().putString("name", name_.getText().toString()).commit();
                        SendUpdateSettings("info", "name", name_.getText().toString());
                }
                if(size_.getText().toString().isEmpty() == true){
                        sp.edit().putInt("size", 0).commit();
                        SendUpdateSettings("info", "size", "0");
                }else {
                        sp.edit().putString("size", size_.getText().toString()).commit();
                        SendUpdateSettings("info", "size", size_.getText().toString());
                }
        }

        /**
         * Wraps one setting in an updatesetting XML element and publishes it to the control unit's
         * command topic. Only value is escaped; section and name come from the fixed strings used
         * by the callers. A missing serial gives command/controlunit//all.
         */
        private void SendUpdateSettings(String section, String name, String value){
                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                String serial = sp.getString("serial", "");
                String payload = "<updatesetting  section='"+section+"' name='"+name+"' value='"+EscapeXmlAttribute(value)+"'/>";
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] b = payload.getBytes();
                // The publish runs on the connection's dispatch queue, where the fusesource
                // callback API expects its calls. The outcome is only printed; the caller learns
                // nothing.
                connection_.getDispatchQueue().execute(new Runnable() {
                        public void run() {
                                connection_.publish("command/controlunit/"+serial+"/all", b, QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void value) {
                                                System.out.println("success");
                                        }
                                        @Override
                                        public void onFailure(Throwable value) {
                                                System.out.println("failure");
                                        }

                                });
                        }
                });
        }

        // Escapes characters that would break out of a single-quoted XML attribute
        private static String EscapeXmlAttribute(String text){
                // A null text returns null, which string concatenation in the callers turns into
                // the literal null.
                if(text == null){
                        return null;
                }
                // The ampersand is replaced first so the entities added afterwards are not escaped
                // again. For example, a'b&c becomes a&apos;b&amp;c.
                return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
        }
        /**
         * TCP replies are ignored on this screen; all control unit traffic here goes over MQTT or
         * REST.
         */
        @Override
        public void ResponseFromTcp(String response, int state) {

        }
        /**
         * Created in onCreate and filled only by the secondarylist branch of ResponseFromHttp.
         */
        SecondaryAdapter adapter_;
        ArrayList<Secondary> secondary_;

        private void CreateList(){
                ListView list= (ListView) findViewById(R.id.secondaryView);
                // Clearing the adapter first forces the ListView to drop its current rows and
                // rebind from adapter_.
                list.setAdapter(null);
                list.setAdapter(adapter_);
        }
        /**
         * Sends the timezone text, with its value escaped, as a settimezone command on the same
         * command topic used by SendUpdateSettings.
         */
        public void UpdateTimeZone(View v){

                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                String serial = sp.getString("serial", "");
                String payload = "<settimezone  timezone='"+EscapeXmlAttribute(timezoneedit_.getText().toString())+"'/>";
                byte[] b = payload.getBytes();
                connection_.getDispatchQueue().execute(new Runnable() {
                        public void run() {
                                connection_.publish("command/controlunit/"+serial+"/all", b, QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void value) {
                                                System.out.println("success");
                                        }
                                        @Override
                                        public void onFailure(Throwable value) {
                                                System.out.println("failure");
                                        }

                                });
                        }
                });
        }

        /**
         * Publishes a fixed hard-reboot command as soon as it is called; there is no confirmation
         * step, and success or failure is only printed.
         */
        public void Reboot(View v){

                SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
                String serial = sp.getString("serial", "");
                String payload = "<reboot  type='hard'/>";
                byte[] b = payload.getBytes();
                connection_.getDispatchQueue().execute(new Runnable() {
                        public void run() {
                                connection_.publish("command/controlunit/"+serial+"/all", b, QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void value) {
                                                System.out.println("success");
                                        }
                                        @Override
                                        public void onFailure(Throwable value) {
                                                System.out.println("failure");
                                        }

                                });
                        }
                });
        }
}
