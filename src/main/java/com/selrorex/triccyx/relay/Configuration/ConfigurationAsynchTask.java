/*
 * Connects the phone to the "selrorex" Wi-Fi network off the UI thread and reports the outcome to
 * the owning ConfigureNetworkActivity. onPreExecute shows a progress dialog. doInBackground posts
 * a second message through publishProgress and then runs the connection steps. onPostExecute
 * dismisses the dialog and passes the MyStatus to the activity's Result with an Ok button. The
 * task reads the activity's wifiManager_, so the activity must have set it in onCreate before
 * execute is called.
 */
package com.selrorex.triccyx.relay.Configuration;

import android.app.ProgressDialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.selrorex.triccyx.relay.R;

import java.util.List;

public class ConfigurationAsynchTask extends AsyncTask<String, String, MyStatus>
{
	private ConfigureNetworkActivity main_;
	private MyStatus mystatus_;

	ProgressDialog progressDialog_;
	
	public ConfigurationAsynchTask(ConfigureNetworkActivity main)
	{
		main_ = main;
		progressDialog_ = new ProgressDialog(main_);		
	}
	
	@Override
	protected void onPreExecute() 
	{
		progressDialog_.setMessage(main_.getString(R.string.start));
		progressDialog_.show();
	}
	
	@Override
	protected MyStatus doInBackground(String... params) 
	{
		publishProgress(main_.getString(R.string.trytoswitch));

		return ConnectToSelroRexPrivateNetwork();
	}

	/**
	 * Unlike the activity's method of the same name, this one checks neither the Wi-Fi state nor
	 * the scan results; it only looks for the network among the saved configurations.
	 */
	public MyStatus ConnectToSelroRexPrivateNetwork()
	{
		WifiManager wifimanager = main_.wifiManager_;
		
		String networkSSID 		= "selrorex";
		String networkPass 		= "<wifi-password>";
		
		WifiConfiguration conf 	= new WifiConfiguration();
		conf.SSID 				= "\"" + networkSSID + "\"";
		conf.preSharedKey 		= "\"" + networkPass + "\"";
		
		wifimanager.addNetwork(conf);
		
		boolean result = true;
		boolean found  = false;
		
		List<WifiConfiguration> list = wifimanager.getConfiguredNetworks();
		
		if (list == null)
		{
			return MyStatus.MissWIFI;
		}
		
		for( WifiConfiguration config : list ) 
		{
			
			if(config.SSID != null && config.SSID.equals("\"" + networkSSID + "\"")) 
			{
				// Because &= does not short-circuit, all four calls run even after one returns
				// false, and any false gives GenericError.
				result &= wifimanager.setWifiEnabled(true); 
				
				result &= wifimanager.disconnect();
				result &= wifimanager.enableNetwork(config.networkId, true);
				result &= wifimanager.reconnect();			
				
				found = true;
				break;
			}
		}
		
		if ( result == false)
			return MyStatus.GenericError;
		
		if ( found == false)
			return MyStatus.AquaWifiNotFound;
		
		return MyStatus.Wait;
	}	

	@Override
	protected void onProgressUpdate(String... values) 
	{
		super.onProgressUpdate(values);

		progressDialog_.setMessage(values[0]);
	}
		
	@Override
	protected void onPostExecute(MyStatus status) 
	{
		super.onPostExecute(status);
				
		progressDialog_.dismiss();

		// Each status returned here reaches Result, which first dismisses any message or progress
		// dialog the activity already shows.
		main_.Result(status,true);			
	}
	
}
