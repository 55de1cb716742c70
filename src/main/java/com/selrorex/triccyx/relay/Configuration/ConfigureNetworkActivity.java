/*
 * Switches the app between a private network named "selrorex" and an internet setup, and steers
 * the phone's Wi-Fi through WifiManager. The choice and the active server values are kept in the
 * "Settings" preferences. Both button handlers end by joining the private network. A
 * supplicant-state receiver then reports Connected in private mode; in internet mode it sends the
 * stored home Wi-Fi credentials over SSH, through ExecuteCommand, to a host on the private
 * network. connecttoprivate_ is the shared flag that picks the receiver's branch, and outcomes are
 * shown through Result, which replaces the open message dialog.
 */
package com.selrorex.triccyx.relay.Configuration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selrorex.triccyx.relay.Actions.MyActivity;
import com.selrorex.triccyx.relay.R;
import com.selrorex.triccyx.relay.Tcp.TcpDataRetriver;

import java.util.HashMap;
import java.util.List;

public class ConfigureNetworkActivity  extends MyActivity
{
	/**
	 * Result and the progress dialogs look up their text here by status.
	 */
	HashMap<MyStatus, String> myStatusTranslator;
	
	ProgressDialog progressDlg_;
	AlertDialog logmsg_;
	BroadcastReceiver receiver_;
	WifiManager wifiManager_;

	/**
	 * Read by the receiver: true means a completed join is reported as Connected; false means
	 * joining "selrorex" triggers the SSH setup command.
	 */
	boolean connecttoprivate_ = true;
	
	// times in millisec
	final int selrorexStartupTime_ = 80*1000;
	/**
	 * The scan fires at 60 s, 20 s before the 80 s switch, so getScanResults already holds results
	 * when the switch checks them.
	 */
	final int scanTime_ = 60*1000;
	/**
	 * Delay before the Executed message appears, counted from the moment Result receives that
	 * status.
	 */
	final int executionTime_ = 15*1000;
	
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		myStatusTranslator = new HashMap<MyStatus,String>();
		myStatusTranslator.put(MyStatus.Connected, "Connected to local wifi.");
		myStatusTranslator.put(MyStatus.Disconnected, "Error: disconnected from wifi.");
		myStatusTranslator.put(MyStatus.GenericError, "ERROR");
		myStatusTranslator.put(MyStatus.MissWIFI,getString(R.string.connectionmisswifi));
		myStatusTranslator.put(MyStatus.Unknown, "Unknown");
		myStatusTranslator.put(MyStatus.NotExecuted, "Error: not executed");
		myStatusTranslator.put(MyStatus.Executed, getString(R.string.connectionexecuted));
		myStatusTranslator.put(MyStatus.Executing, getString(R.string.connectionexecuting));
		myStatusTranslator.put(MyStatus.Wait, getString(R.string.connectionwait));
		myStatusTranslator.put(MyStatus.AquaWifiNotFound, getString(R.string.connectionaquanotfound));
		myStatusTranslator.put(MyStatus.MissingCredentials, getString(R.string.connectionmissingcredentials));
		
		SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_netconfig);		

		wifiManager_ = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); 

		// The returned flag is ignored here; ConnectToSelroRexPrivateNetwork checks the Wi-Fi
		// state again before it does anything.
		wifiManager_.setWifiEnabled(true);

		// Shows the saved mode, "private" or "internet", in upper case, or nothing before any
		// choice has been made.
		String currentNetwork = sp.getString("networkuse", "");
		TextView networkTypeTextView = (TextView)findViewById(R.id.networktype);
		networkTypeTextView.setText(currentNetwork.toUpperCase());


	}

	@Override
	protected void onDestroy()
	{
		// The receiver exists only after InstallMyReceiver has run, so it is unregistered only in
		// that case.
		if ( receiver_ != null )
			unregisterReceiver(receiver_);
		super.onDestroy();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	
	public void UseInternet(View vw)
	{ 
		final SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
		
		// Needs a stored home SSID that is neither empty nor "Unknown" and a non-empty password,
		// because both are later sent to the private host.
		if (pref.getString("ssid", "").isEmpty() || pref.getString("ssid", "").equals("Unknown") || pref.getString("wifipwd", "").isEmpty())
		{
			new AlertDialog.Builder(this).
			setTitle("Error").
			setMessage(getString(R.string.wificredentialsaremissing)).
			setNeutralButton("Ok", null).
			show();

			return;
		}
		
		
		// The mode is saved before the user confirms, so ExecuteCommand, which skips private mode,
		// already sees "internet".
		pref.edit().putString("networkuse", "internet").commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(getString(R.string.pushbutton))
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// On OK both timers start together; the progress dialog stays up until the 80 s
				// task dismisses it.
				progressDlg_ = ProgressDialog.show(ConfigureNetworkActivity.this, "",myStatusTranslator.get(MyStatus.Wait), true);
				
				// scan after 'scanTime_' millisec
		    	final Handler handlerscan = new Handler();
		    	handlerscan.postDelayed(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		    			wifiManager_.startScan();
		    		}
		    	}, scanTime_);

				
				// switch to internet after 'selrorexStartupTime_' millisec
		    	final Handler handler = new Handler();
		    	handler.postDelayed(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		    			// The receiver is registered before the join so that it sees the COMPLETED
		    			// state that follows.
		    			InstallMyReceiver();
		    			    			
		    	    	// false makes the receiver send the SSH setup command, instead of
		    	    	// reporting Connected, once "selrorex" is joined.
		    	    	connecttoprivate_ = false;
		    	    	
		    	    	// Copies the stored serverstone and serialstone values into the active
		    	    	// server and serial keys.
		    	    	pref.edit().putString("server", pref.getString("serverstone", "")).commit();
		    	    	pref.edit().putString("serial", pref.getString("serialstone", "")).commit();

		    	    	pref.edit().putString("networkuse", "internet").commit();
		    			
		    			String net = pref.getString("networkuse", "");
		    			TextView netView = (TextView) findViewById(R.id.networktype);
		    			netView.setText(net.toUpperCase());
		    			
		    			progressDlg_.dismiss();

		    			// switch to selrorex (if possible)
		    			ConnectToSelroRexPrivateNetwork();
		    		}
		    	}, selrorexStartupTime_);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}


	// ////////////////////////////////////////////////////////////////////////////////
	
	public void UsePrivateNetwork(View vw)
	{
		// Shows the wait text with no button; the next Result call dismisses it through logmsg_.
		Result(MyStatus.Wait,false);
		
		InstallMyReceiver();
		
		connecttoprivate_ = true;

		SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);

		pref.edit().putString("server", pref.getString("privateaddress", "10.10.0.1")).commit();
		pref.edit().putString("networkuse", "private").commit();

		String net = pref.getString("networkuse", "");
		TextView netView = (TextView) findViewById(R.id.networktype);
		netView.setText(net.toUpperCase());

		// The return value is ignored. The early failure paths report through Result themselves,
		// while the last ones only return a status.
		ConnectToSelroRexPrivateNetwork();
	
	}
	
	// ////////////////////////////////////////////////////////////////////////////////
	
	public MyStatus ConnectToSelroRexPrivateNetwork()
	{
		// Any state other than WIFI_STATE_ENABLED, including a Wi-Fi that is still enabling,
		// counts as missing Wi-Fi.
		if ( wifiManager_.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
		{
			Result(MyStatus.MissWIFI,true);
			return MyStatus.MissWIFI;
		}
		
		
		String networkSSID 		= "selrorex";
		String networkPass 		= "<wifi-password>";
		
		WifiConfiguration conf 	= new WifiConfiguration();
		conf.SSID 				= "\"" + networkSSID + "\"";
		conf.preSharedKey 		= "\"" + networkPass + "\"";
		
		// The returned network id is not used; the profile is found again below by its SSID.
		wifiManager_.addNetwork(conf);
		
		// Scan results hold bare SSIDs, so "selrorex" is compared unquoted and after trimming; for
		// example " selrorex" also matches.
		List<ScanResult> scanResults = wifiManager_.getScanResults();
		
		if ( scanResults == null )
		{
    		Result(MyStatus.MissWIFI,true);
    		return MyStatus.MissWIFI;
		}
			
		boolean found = false;
		
		for( ScanResult scanResult : scanResults ) 
		{
			String ssid = scanResult.SSID;
			
			if ( ssid != null && ssid.trim().equals(networkSSID) == true )
				found = true;
		}
		
		// If the network is not in range, the method stops here with AquaWifiNotFound before any
		// connection is changed.
		if ( found == false )
		{
    		Result(MyStatus.AquaWifiNotFound,true);
    		return MyStatus.AquaWifiNotFound;			
		}
		
		boolean result = true;
				
		List<WifiConfiguration> configuredNetworks = wifiManager_.getConfiguredNetworks();
		
		if (configuredNetworks == null)
		{
    		Result(MyStatus.MissWIFI,true);
    		return MyStatus.MissWIFI;
		}		
		
		found = false;
		
		// Saved profiles store the SSID in double quotes, so the match is against the quoted form,
		// and the first match is used.
		for( WifiConfiguration config : configuredNetworks ) 
		{
			
			if(config.SSID != null && config.SSID.equals("\"" + networkSSID + "\"")) 
			{
				// &= runs all four calls even after one fails. Any false gives GenericError, which
				// takes precedence over a network that was not found.
				result &= wifiManager_.setWifiEnabled(true); 
				
				result &= wifiManager_.disconnect();
				result &= wifiManager_.enableNetwork(config.networkId, true);
				result &= wifiManager_.reconnect();			
				
				found = true;
				break;
			}
		}
		
		// These last outcomes are returned without a Result call, so any dialog already shown
		// stays as it is.
		if ( result == false)
			return MyStatus.GenericError;
		
		if ( found == false)
			return MyStatus.AquaWifiNotFound;
		
		// Wait only means the join was requested; the receiver reports the actual connection.
		return MyStatus.Wait;
	}
	
	// ////////////////////////////////////////////////////////////////////////////////
	
	// wraps a value in single quotes so the remote shell passes it as one literal argument
	private static String ShellQuote(String value)
	{
		// Each embedded quote closes the string, adds an escaped quote and reopens it: it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	// ////////////////////////////////////////////////////////////////////////////////
	
	public void InstallMyReceiver()
	{
		// The guard keeps a single registration, so pressing the buttons again adds no second
		// receiver.
		if ( receiver_ != null )
			return;

		receiver_ = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction();
				if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) 
				{
				    SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				    // Only COMPLETED and DISCONNECTED are acted on; other supplicant states pass
				    // through.
				    if (newState == SupplicantState.COMPLETED)
				    {
				    	// Private mode reports success on any completed association, whichever
				    	// network it is.
				    	if ( connecttoprivate_ == true )
				    	{
					    	connecttoprivate_ = true;
							Result(MyStatus.Connected,true);
				    	}
				    	else
				    	{
				    		// getSSID returns the name in quotes, so it is compared with the
				    		// quoted form; joins of other networks are ignored.
				    		if ( wifiManager_.getConnectionInfo().getSSID().equals("\"selrorex\"") == true )
				    		{
				    			SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
				    			
				    			// The credentials are read again at the moment of the join, so
				    			// they are checked again here.
				    			if ( pref.getString("ssid", "").equals("") == true || pref.getString("wifipwd", "").equals("") == true )
				    			{
				    				Result(MyStatus.MissingCredentials,true);
				    				return;
				    			}
				    			
				    			progressDlg_ = ProgressDialog.show(ConfigureNetworkActivity.this, "",
				    			myStatusTranslator.get(MyStatus.Executing), true);
				    			
						    	// Both values go through ShellQuote, so spaces or quotes in the
						    	// SSID or password stay single arguments of startnet.sh.
						    	String command = "/home/aqua/script/netscript/startnet.sh wifi "+ ShellQuote(pref.getString("ssid", "")) + " " + ShellQuote(pref.getString("wifipwd", ""));
				    			
						    	// Connects to the private address on port 22 as root;
						    	// ExecuteCommand waits 10 s before it opens the session.
						    	MyConnection connection = new MyConnection(pref.getString("privateaddress", "10.10.0.1"),22,"root","<ssh-password>",command);
						    	new ExecuteCommand(ConfigureNetworkActivity.this).execute(connection);
				    		}
				    	}
				    }
				    
				    if (newState == SupplicantState.DISCONNECTED)
				    {
				    	// A disconnect becomes an error only when Wi-Fi itself is no longer
				    	// enabled; ordinary disconnects during a switch are ignored.
				    	if ( wifiManager_.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
				    	{
				    		Result(MyStatus.MissWIFI,true);
				    	}
				    }

				}
			}
		};

		// Listens only for supplicant state changes; the registration lasts until onDestroy.
		IntentFilter intentFilter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(receiver_, intentFilter);
	}
	
	// ////////////////////////////////////////////////////////////////////////////////

	public void DoneSwitchNetwork(MyStatus status)
	{    	
		SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
		String oldnetworkuse = pref.getString("networkuse", "");
		// Private mode needs no switch message, so the method returns at once.
		if ( oldnetworkuse.equals("private") == true )
			return;
		
		// Wait 10 sec
		try{ Thread.sleep(10000);}catch(InterruptedException ex){ ex.printStackTrace(); }

		// The pause above blocks the calling thread for 10 s before the preferences are read.
		String ssid 	  = "";
		String password   = "";
		String mode		  = "";
		String type		  = "internet";
		
		// ssid and password come from the preferences; mode stays empty and type is fixed to
		// "internet".
		ssid		= pref.getString("ssid", "");
		password	= pref.getString("wifipwd", "");
		
		// Values are HTML-escaped for the XML attributes; for example, a password a"b is sent as
		// a&quot;b.
		String command = "<switchnetwork ssid=\"" + TextUtils.htmlEncode(ssid) + 
						 "\" pwd=\""+TextUtils.htmlEncode(password) + 
				         "\" type=\""+type + 
				         "\" mode=\""+mode + "\"/>";
		
		String privateAddress = pref.getString("privateaddress", "10.10.0.1");
		
		new TcpDataRetriver(this,command,privateAddress,60000,false).execute();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void ResponseFromTcp(String xml, int state)
	{
		// Only an empty reply is handled, with a no-network alert; any other reply is accepted
		// without being parsed.
		if (xml.isEmpty())
		{
			ShowMyAlert(getString(R.string.nonetwork));
			return;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	
	public void Result(final MyStatus status, final boolean withOkButton)
	{    	
		// Executed is shown after a 15 s delay and, unlike other statuses, leaves any open message
		// dialog in place.
		if ( status == MyStatus.Executed )
		{
			final Handler handler = new Handler();
	    	
			handler.postDelayed(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			if ( progressDlg_ != null )
	    				progressDlg_.dismiss();
	    			
	    			logmsg_ = new AlertDialog.Builder(ConfigureNetworkActivity.this).
	    			setMessage(myStatusTranslator.get(MyStatus.Executed)).
	    			setNeutralButton("Ok", null).
	    			show();
	    			
    			}
			}, executionTime_);			
		}
		else
		{
			// Other statuses replace the current message and progress dialogs, so the newest
			// status is the one visible.
			if ( logmsg_ != null )
				logmsg_.dismiss();
			
			if ( progressDlg_ != null )
				progressDlg_.dismiss();
			
			// Without an Ok button the message stays until the next Result call dismisses it or
			// the user cancels it.
			if ( withOkButton == true )
			{
				logmsg_ = new AlertDialog.Builder(this).
				setMessage(myStatusTranslator.get(status)).
				setNeutralButton("Ok", null).
				show();
			}
			else
				logmsg_ = new AlertDialog.Builder(this).
				setMessage(myStatusTranslator.get(status)).
				show();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	
	public void ResultFromExecuteCommand(MyStatus status)
	{    		
		// The received status is ignored: NotExecuted or a null from ExecuteCommand still shows
		// the Executed message.
		Result(MyStatus.Executed,true);
	}
	
	// ////////////////////////////////////////////////////////////////////////////////
	
}
