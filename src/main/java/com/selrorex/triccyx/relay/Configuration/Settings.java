/*
 * Lets the user enter a device serial and code, account details, a server host and Wi-Fi
 * credentials, preloading them from the private "Settings" preferences and writing them back
 * there. onCreate fills the fields, registers a scan-results receiver and starts a Wi-Fi scan
 * whose results fill the network spinner. Check and AddUsr build query URLs on the entered host
 * and hand them, with this activity, to RestDataRetriever. ResponseFromHttp takes a reply string
 * and a label, reports error replies in dialogs, fills the account fields for a "check" reply, and
 * then commits the on-screen values. The receiver registered in onCreate is released in onDestroy.
 */
package com.selrorex.triccyx.relay.Configuration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrorex.triccyx.relay.Actions.MyActivity;
import com.selrorex.triccyx.relay.DB.RestDataRetriever;
import com.selrorex.triccyx.relay.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ResponseFromHttp overrides a MyActivity method and tests its valueName against "check", one of
 * the labels this class passes to RestDataRetriever.
 */
public class Settings extends MyActivity {

    TextView serialText_;
    TextView codeText_;
    TextView userText_;
    TextView pwdText_;
    TextView wifipwdText_;
    TextView serverText_;
    WifiManager wifiManager_;
    /**
     * Held in a field so onDestroy unregisters the same instance that onCreate registered;
     * unregistering an instance that was never registered throws IllegalArgumentException.
     */
    private BroadcastReceiver wifiscannerreceiver_;
    TextView mailText_;
    CheckBox showpwd_;
    CheckBox showpwd2_;
    CheckBox showpwd3_;
    Spinner netspinner_;
    /**
     * Request code sent with the location permission request so a permission-result callback can
     * tell which request it is answering.
     */
    public static final int REQUEST_LOCATION = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //trick to get location access
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The request is asynchronous: onCreate carries on at once, so the first scan may
            // start before the user answers, and scan results can come back empty while location
            // permission is missing.
            ActivityCompat.requestPermissions( this,new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION  },REQUEST_LOCATION);
        }

        setContentView(R.layout.activity_settings);

        serialText_ = (TextView) findViewById(R.id.serialsettings);
        codeText_ = (TextView) findViewById(R.id.codesettings);
        userText_ = (TextView) findViewById(R.id.usrsettings);
        pwdText_ = (TextView) findViewById(R.id.pwdsettings);
        serverText_ = (TextView) findViewById(R.id.serversettings);
        wifipwdText_ = (TextView) findViewById(R.id.wifipwd);
        mailText_ = (TextView) findViewById(R.id.mailsettings);
        showpwd_ = (CheckBox) findViewById(R.id.buttonshowpwd);
        showpwd2_ = (CheckBox) findViewById(R.id.buttonshowpwd2);
        showpwd3_ = (CheckBox) findViewById(R.id.buttonshowpwd3);

        netspinner_ = (Spinner) findViewById(R.id.netspinner);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit; a hint is visible only while the field is empty, so
                // setting it when the text becomes "" shows the checkunder prompt in place of the
                // removed serial.
                if(editable.toString().equals("")) {
                    serialText_.setHint(getString(R.string.checkunder));
                }
            }
        };
        serialText_.addTextChangedListener(textWatcher);

        TextWatcher textWatcher2 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().equals("")) {
                    // Same behaviour as the serial watcher, applied to the code field.
                    codeText_.setHint(getString(R.string.checkunder));
                }
            }
        };
        codeText_.addTextChangedListener(textWatcher2);


        //load preferences into GUI

        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Serial and server are read from the "serialstone" and "serverstone" keys, which
        // ResponseFromHttp writes alongside the plain "serial" and "server" keys; a missing key
        // gives empty text.
        serialText_.setText(settings.getString("serialstone",""));
        codeText_.setText(settings.getString("code",""));
        userText_.setText(settings.getString("usr", ""));
        pwdText_.setText(settings.getString("pwd", ""));
        mailText_.setText(settings.getString("mail", ""));
        serverText_.setText(settings.getString("serverstone", ""));
        wifipwdText_.setText(settings.getString("wifipwd", ""));

        // An empty or never-saved host falls back to a built-in default, so Check and AddUsr have
        // a host to put into their URLs.
        if(serverText_.getText().toString().equals("")) {
            serverText_.setText("www.saltwatercloud.com");
        }

        //populate wifi networks list
        wifiManager_ = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off, the spinner holds a single prompt entry and no real networks; if scan
        // results still arrive later, the receiver replaces this adapter.
        if(wifiManager_.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            String [] ssids = {getString(R.string.pleaseenable)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssids);
            netspinner_.setAdapter(adapter);
            netspinner_.setSelection(0);
        }


        // Runs on the main thread for each scan-results broadcast, so it can update the spinner
        // directly.
        wifiscannerreceiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                    String savedSsid = settings.getString("ssid", "");
                    int selection = 0;
                    int i=0;

                    List<ScanResult> results = wifiManager_.getScanResults();
                    // One extra slot is kept for the trailing "Unknown" entry, and selection
                    // starts on it, so it stays selected when no scanned SSID equals the saved
                    // one. Example: results A, B, C with saved "B" give [A, B, C, Unknown] and
                    // selection 1; with saved "Z" selection stays 3. No results give just
                    // [Unknown].
                    String [] ssids = new String[results.size()+1];
                    selection = results.size();
                    for(ScanResult result : results) {
                        // If several access points share the saved SSID, the last one found is the
                        // one selected.
                        if(savedSsid.equals(result.SSID)){
                            selection = i;
                        }
                        ssids[i]=result.SSID;
                        i++;
                    }
                    ssids[results.size()]="Unknown";

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(Settings.this, android.R.layout.simple_spinner_item, ssids);
                    netspinner_.setAdapter(adapter);
                    netspinner_.setSelection(selection);

                }

            }

        };

        // Registered before startScan so a result broadcast sent soon after the scan starts is not
        // missed.
        registerReceiver(
                wifiscannerreceiver_,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        );

        // The scan is asynchronous; its results reach the spinner only through the receiver above.
        wifiManager_.startScan();

    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // Pairs with registerReceiver in onCreate; leaving it registered would leak the activity.
        unregisterReceiver(wifiscannerreceiver_);
        super.onDestroy();
    }


    //check serial and get usr info
    public void Check(View view){
        String serial = serialText_.getText().toString();
        String code = codeText_.getText().toString();
        // Serial and code are percent-encoded with Uri.encode so characters such as & or spaces
        // cannot break the query, while the host text goes in as typed. Example: serial "A B"
        // becomes serial=A%20B.
        String url = "http://"+ serverText_.getText().toString() +"/api/RestApi.php?action=getsettings&serial="+Uri.encode(serial)+"&code="+Uri.encode(code);
        String[]valores = new String[10];

        // The label "check" matches the string ResponseFromHttp tests valueName against when
        // deciding whether to parse the reply as a settings list.
        RestDataRetriever checkTask = new RestDataRetriever(this,valores,url,"check","none", "");
        checkTask.execute();
    }

    //update preferences with wifi info
    public void SaveWifi(View view){
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        String ssid ="";

        // getSelectedItem is null while the spinner has no adapter or an empty one, which leaves
        // ssid empty and leads to the missing-Wi-Fi dialog.
        if(netspinner_.getSelectedItem()!=null) ssid = netspinner_.getSelectedItem().toString();

        String wifiPwd = wifipwdText_.getText().toString();


        // Nothing is stored unless both values are present; the spinner text is saved as shown,
        // including the "Unknown" entry.
        if(ssid.isEmpty() || wifiPwd.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.missingwifi));
            builder.setTitle(getString(R.string.errormessage));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
        } else {
            // commit writes synchronously, and the two keys are committed through separate
            // editors.
            settings.edit().putString("ssid",ssid).commit();
            settings.edit().putString("wifipwd",wifiPwd).commit();
        }
    }

    //register the user and the serial on the server
    public void AddUsr(View view){
        String usr = userText_.getText().toString();
        String pwd = pwdText_.getText().toString();
        String mail = mailText_.getText().toString();
        String server = serverText_.getText().toString();
        String serial = serialText_.getText().toString();
        String code = codeText_.getText().toString();

        // Missing account fields (user, password, mail or server) are reported first; by the
        // else-if, only a missing serial or code can still be true, and it gets its own message.
        if(usr.isEmpty() || pwd.isEmpty()|| mail.isEmpty() || server.isEmpty()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.missingusr));
            builder.setTitle(getString(R.string.errormessage));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
        } else if(usr.isEmpty() || pwd.isEmpty() || serial.isEmpty() || code.isEmpty() || server.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.missinginfo));
            builder.setTitle(getString(R.string.errormessage));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
        } else {
            // User, password and mail are percent-encoded into the addusr query on the entered
            // host.
            String url = "http://"+server +"/api/RestApi.php?action=addusr&usr="+Uri.encode(usr)+"&password="+Uri.encode(pwd)+"&mail="+Uri.encode(mail);
            String[]valores = new String[10];

            RestDataRetriever addUserTask = new RestDataRetriever(this, valores, url, "addusr", "none", "");
            addUserTask.execute();

            // The second request starts right after the first, without waiting for the addusr
            // reply, and reuses the same valores array.
            url = "http://"+server+"/api/RestApi.php?action=addserial&serial=" + Uri.encode(serial) +"&code="+Uri.encode(code) + "&usr=" + Uri.encode(usr) + "&password=" + Uri.encode(pwd);

            RestDataRetriever addUnitTask = new RestDataRetriever(this, valores, url, "addunit", "none", "");
            addUnitTask.execute();
        }
    }

    //toggle visualization of code value
    public void ShowPwd(View view) {
        // Checked shows the text as typed, because null removes any transformation; unchecked
        // masks it through PasswordTransformationMethod.
        if(!showpwd_.isChecked()) {
            codeText_.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            codeText_.setTransformationMethod(null);
        }
    }

    //toggle visualization of pwd value
    public void ShowPwd2(View view) {
        if(!showpwd2_.isChecked()) {
            pwdText_.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            pwdText_.setTransformationMethod(null);
        }
    }

    //toggle visualization of wifi pwd value
    public void ShowPwd3(View view) {
        if(!showpwd3_.isChecked()) {
            wifipwdText_.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            wifipwdText_.setTransformationMethod(null);
        }
    }

    /**
     * Branches on output first: the strings "error" and "neterror" show dialogs, and anything else
     * counts as a successful reply. Only a "check" reply is parsed; other labels go straight to
     * saving the on-screen values.
     */
    @Override
    public void ResponseFromHttp(String output, String [] additionalData, String valueName, String chartType, String intervalLength){
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        String usr = "";
        String pwd = "";
        String mail = "";


        // A rejected request blanks both saved serial keys, so the next onCreate shows no serial,
        // and marks the visible fields with "Error".
        if(output.equals("error")) {
            serialText_.setText("Error");
            userText_.setText("Error");
            pwdText_.setText("Error");
            mailText_.setText("Error");

            settings.edit().putString("serialstone", "").commit();
            settings.edit().putString("serial","").commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.wrongserial));
            builder.setTitle(getString(R.string.errormessage));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();

        }else if(output.equals("neterror")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.networkerror));
            builder.setTitle(getString(R.string.errormessage));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
        }else {
            // resultado starts as the on-screen serial and becomes "error" when a list entry has a
            // different serial.
            String resultado = serialText_.getText().toString();

            if(valueName.equals("check")) {//check serial
                try {
                    JSONArray json = new JSONArray(output);

                    // An entry whose "serial" equals the on-screen serial copies its username,
                    // password and mail. Example: screen "S1" with reply [{"serial":"S1",...}]
                    // fills the fields, while reply [{"serial":"S2",...}] sets resultado to
                    // "error". An empty array leaves resultado unchanged, so the three fields are
                    // set to empty strings.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject objeto = json.getJSONObject(i);
                        if (objeto.getString("serial").equals(resultado)) {
                            usr = objeto.getString("username");
                            pwd = objeto.getString("password");
                            mail = objeto.getString("mail");
                        } else {
                            resultado = "error";
                        }
                    }
                } catch (JSONException e) {
                    // Reached for output that is not a JSON array or for an entry lacking one of
                    // the four keys; the return below leaves every preference untouched.
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.connectionerror));
                    builder.setTitle(getString(R.string.errormessage));
                    builder.setPositiveButton("OK", null);
                    builder.setCancelable(true);
                    builder.create().show();
                    return;
                } catch(ParseException e) {
                    resultado = "Error";
                    e.printStackTrace();
                }

                // equalsIgnoreCase matches both the loop's "error" and the "Error" set by the
                // ParseException branch.
                if (resultado.equalsIgnoreCase("Error")) {
                    serialText_.setText("Error");
                    userText_.setText("Error");
                    pwdText_.setText("Error");
                    mailText_.setText("Error");

                    settings.edit().putString("serialstone", "").commit();
                    settings.edit().putString("serial","").commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.wrongserial));
                    builder.setTitle(getString(R.string.errormessage));
                    builder.setPositiveButton("OK", null);
                    builder.setCancelable(true);
                    builder.create().show();
                    return;

                } else {
                    userText_.setText(usr);
                    pwdText_.setText(pwd);
                    mailText_.setText(mail);
                }
            }

            //save all the info
            String serial = serialText_.getText().toString();
            // Values are read back from the fields rather than from the reply, so after a
            // successful check they include the username, password and mail just filled in.
            String code = codeText_.getText().toString();
            String user = userText_.getText().toString();
            String password = pwdText_.getText().toString();
            String mailAddress = mailText_.getText().toString();
            String server = serverText_.getText().toString();


            String ssid = "";

            // Same null guard as SaveWifi: with no selected spinner item, an empty SSID is stored.
            if(netspinner_.getSelectedItem()!=null) ssid = netspinner_.getSelectedItem().toString();

            String wifiPwd = wifipwdText_.getText().toString();

            // Serial and server are each written under two keys; onCreate reads only the
            // "serialstone" and "serverstone" copies.
            settings.edit().putString("serial",serial).commit();
            settings.edit().putString("serialstone",serial).commit();

            settings.edit().putString("code",code).commit();
            settings.edit().putString("usr",user).commit();
            settings.edit().putString("pwd",password).commit();
            settings.edit().putString("server", server).commit();
            settings.edit().putString("serverstone", server).commit();
            settings.edit().putString("mail", mailAddress).commit();

            settings.edit().putString("ssid",ssid).commit();
            settings.edit().putString("wifipwd",wifiPwd).commit();
        }
    }
}
