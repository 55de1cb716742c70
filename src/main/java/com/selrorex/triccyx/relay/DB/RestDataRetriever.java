package com.selrorex.triccyx.relay.DB;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selrorex.triccyx.relay.Actions.MyActivity;

/**
 * Posts the query on a worker thread and hands the reply, or an empty one on failure,
 * back to the activity together with the chart parameters it was built with.
 */
public class RestDataRetriever extends AsyncTask<Object, Void, String> {

	protected MyActivity main_;
	protected String valueName_;
	
	protected String[] additionalData_;
	
	protected String intervallenght_;
	protected String query_;
	protected String chartType_;
	

	protected ProgressDialog progressDialog_;

	public RestDataRetriever(MyActivity main, String[] additionalData, String query, String valueName, String chartType, String intervallenght) {
	
		this.main_ = main;
		this.intervallenght_ = intervallenght;		
		this.valueName_ = valueName;
		this.additionalData_ = additionalData;
		this.query_ = query;
		this.chartType_ = chartType;
		
		progressDialog_ = new ProgressDialog(main);
		progressDialog_.setMessage("Loading...");
	}

	@Override
	protected void onPreExecute() {
		progressDialog_.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		try {
			// On a failure the caller gets an empty reply, as from a server that sent nothing.
			result = new HttpRequest(query_).prepare(HttpRequest.Method.POST).sendAndReadString();
		}
		catch (Exception e) { 
			result = "";
		}
		
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Hidden rather than dismissed, so the dialog stays attached to the activity.
		progressDialog_.hide();
		main_.ResponseFromHttp(result, additionalData_, valueName_, chartType_, intervallenght_);
	}
}
