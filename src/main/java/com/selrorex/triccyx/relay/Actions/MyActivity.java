/*
 * Base activity that builds an MQTT client from the "Settings" preferences and gives subclasses
 * shared helpers: an error dialog, empty response hooks, time-range strings for queries, UTC and
 * local date conversion, and a location-provider check. onCreate only prepares connection_ and
 * does not connect it. Subclasses call super.onCreate first, then attach a listener and call
 * connect. The range helpers put a literal "%20" between date and time, while the parse and format
 * helpers use a plain space.
 */
package com.selrorex.triccyx.relay.Actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.MQTT;

public class MyActivity extends Activity {
    /**
     * Holds the host and credentials read in onCreate; connection_ is obtained from it immediately
     * afterwards.
     */
    protected MQTT mqtt_;
    protected CallbackConnection connection_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String server = settings.getString("server", "");
        String networkuse = settings.getString("networkuse", "internet");
        String serial = settings.getString("serial", "");
        String code = settings.getString("code", "");

        mqtt_ = new MQTT();
        try {
            // The port is fixed at 1883, and the "server" value is passed as stored, even when
            // empty. A URISyntaxException is only logged, and connection_ is still created below.
            mqtt_.setHost(server,1883);

            // Credentials are set for every mode except "private". The "code" value goes in as
            // password and "serial" as user name.
            if(!networkuse.equals("private")){
                mqtt_.setPassword(code);
                mqtt_.setUserName(serial);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        connection_ = mqtt_.callbackConnection();
    }
    //Error dialog
    protected void ShowMyAlert(String message) {
        // The yes button's handler is empty, so clicking it does nothing beyond the builder's
        // standard dismissal of the dialog.
        new AlertDialog.Builder(MyActivity.this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
    /**
     * No-op defaults that subclasses override; the Show* activities override ResponseFromTcp with
     * empty bodies as well.
     */
    public void ResponseFromHttp(String response, String[] additionalData, String valueName, String chartType, String intervalLength) {
    }
    public void ResponseFromTcp(String response, int state) {
    }
    /**
     * Uses the device's default zone. '%', '2' and '0' are not pattern letters, so
     * SimpleDateFormat copies "%20" literally, giving an encoded space before the time, e.g.
     * "...%2014:05:09".
     */
    protected String Now(){
        Date date = new Date();
        String formatTime = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(date);
        return formatTime;
    }
    protected String WeekAgo(){
        Date date = new Date();
        // Seven days is 604,800 s. Multiplying by 1000L makes the product a long, 604,800,000 ms.
        Date weekAgo = new Date(date.getTime() - (60*60*24*7*1000L));
        String formatTime = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(weekAgo);
        return formatTime;
    }
    protected String MonthAgo(){
        Date date = new Date();
        // This is a fixed 30 days, not a calendar month. 60*60*24*30 = 2,592,000 fits in an int,
        // but times 1000 it is 2,592,000,000 ms, above Integer.MAX_VALUE. The L suffix makes that
        // multiplication run in long, so it cannot overflow.
        Date monthAgo = new Date(date.getTime() - (60*60*24*30*1000L));
        String formatTime = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(monthAgo);
        return formatTime;
    }
    protected String Yesterday(){
        Date date = new Date();
        // Goes back exactly 24 hours (86,400,000 ms), not to the start of the previous calendar
        // day.
        Date yesterday = new Date(date.getTime() - (24*60*60*1000L));
        String formatTime = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(yesterday);
        return formatTime;
    }
    /**
     * Reads a space-separated "yyyy-MM-dd HH:mm:ss" string as UTC. It returns null when parsing
     * fails, because the exception is only logged.
     */
    protected Date StringToUtcDate(String date){
        SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date datedate = null;
        try {
            datedate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datedate;
    }
    /**
     * Same pattern, but read as device-local time; it also returns null on failure.
     */
    protected Date StringToLocalDate(String date){
        SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        Date datedate = null;
        try {
            datedate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datedate;
    }
    protected String DateToLocalString(Date datedate){
        SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(datedate);
    }
    /**
     * A Date carries no zone, so a value parsed by StringToUtcDate is formatted here as local wall
     * time, e.g. 12:00:00 UTC shows as 14:00:00 in a UTC+2 zone.
     */
    protected String UtcDateToLocalString(Date utcDate){
        SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(utcDate);
    }
    public boolean isLocationServiceEnabled()
    {
        boolean isLocationEnabled;
        LocationManager lm;
        lm = (LocationManager) getApplicationContext().
                getSystemService(Context.LOCATION_SERVICE);
        // Each provider check has its own try, so an exception leaves only that flag false. The
        // result is true if either GPS or network location is enabled.
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        if(gps_enabled || network_enabled)
            isLocationEnabled = true;
        else
            isLocationEnabled = false;

        return isLocationEnabled;
    }
}
