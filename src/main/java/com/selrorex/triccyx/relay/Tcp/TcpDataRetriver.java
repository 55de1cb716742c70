/*
 * Runs a TCPClient exchange on a worker thread while a progress dialog is shown. The client calls
 * SetState with each stage code and calls Done with the reply. Done publishes that reply, so
 * onProgressUpdate stores it on the UI thread. onPostExecute then dismisses the dialog and hands
 * the last reply and state code to the activity.
 */
package com.selrorex.triccyx.relay.Tcp;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selrorex.triccyx.relay.Actions.MyActivity;

public class TcpDataRetriver extends AsyncTask<String,String,TCPClient> {

	private String address_;
	private int port_;
	private String responseFromServer_="";
    private int state_;  
	private MyActivity main_;
	ProgressDialog progressDialog_;
	
	private TCPClient tcpClient_;

	private String questionToServer_;
	private Boolean waitforresponse_; 

	public TcpDataRetriver(MyActivity main, String questionToServer, String ip, int port, Boolean waitforresponse) {

		this.questionToServer_ = questionToServer;
		this.port_ = port;
		this.address_ = ip;
		this.main_ = main;
		this.waitforresponse_ = waitforresponse;
		progressDialog_ = new ProgressDialog(this.main_);
	}


	@Override
	protected void onPreExecute() {
		progressDialog_.setMessage("Loading...");
		progressDialog_.show();
	}

	@Override
	protected TCPClient doInBackground(String... message) {
		try 
		{
			tcpClient_ =  new TCPClient(this, questionToServer_, address_, port_, waitforresponse_);


		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		
		//this method will be running on background thread so don't update UI from here

		tcpClient_.run();

        

		// The result is unused, because onPostExecute reads the stored fields instead.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

        // Keeps only the latest published reply; if Done is never called, as on the error paths,
        // the empty initial value is passed on.
        responseFromServer_ = values[0];
	}

	@Override
	protected void onPostExecute(TCPClient result) {
		super.onPostExecute(result);
		progressDialog_.dismiss();
		main_.ResponseFromTcp(responseFromServer_, state_);
	}

	/**
	 * Written from the worker thread; the final value is the last stage TCPClient reported, such
	 * as SOCKETCLOSED or ERROR.
	 */
	public void SetState(int state){state_ = state;}
	public void Done(String resp)
	{
		
		publishProgress(resp);
	}

}
