/*
 * Runs a shell command on a remote host over SSH in the background, using the JSch library, and
 * reports back to ConfigureNetworkActivity. doInBackground reads the MyConnection passed as the
 * first argument and skips the work when the saved mode is "private". Otherwise it calls
 * ExecuteRemoteCommand. onPostExecute forwards the status, which may be null, to
 * ResultFromExecuteCommand.
 */
package com.selrorex.triccyx.relay.Configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class ExecuteCommand extends AsyncTask<Object, Void, MyStatus> 
{
	protected ConfigureNetworkActivity 	main_;
	protected MyStatus					result_;

	ExecuteCommand(ConfigureNetworkActivity main)
	{
		main_ = main;
	}

	@Override
	protected MyStatus doInBackground(Object... args) 
	{
		try
		{
			// The mode is checked when the task runs, so a switch to private made after the task
			// was queued still stops it.
			SharedPreferences pref = main_.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			String oldnetworkuse = pref.getString("networkuse", "");
			if ( oldnetworkuse.equals("private") == true )
				return null;
			
			MyConnection connection = (MyConnection)args[0];
			
			MyStatus status = ExecuteRemoteCommand(connection.user_, connection.password_, connection.server_, connection.port_, connection.command_);
			
			return status;
		}
		catch (Exception e)
		{
			// Any failure, including an interrupted sleep or an argument that is not a
			// MyConnection, ends as a null status.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Waits 10 s, opens a password session, runs the command on an exec channel and closes both.
	 * Executed means the command was sent; the exit status and output are never read.
	 */
	public static MyStatus ExecuteRemoteCommand(String username,String password,String hostname,int port, String command) throws Exception
    {
		// Wait for 10 seconds
		Thread.sleep(10000);

		/* Create a connection instance */
        JSch jsch = new JSch();
      
        // Create a session with your username, password, hostname and port
        Session session = jsch.getSession(username, hostname, port);

        // Set password
        session.setPassword(password);
        
        // Avoid asking for key confirmation
        Properties prop = new Properties();
        prop.put("StrictHostKeyChecking", "no");
        session.setConfig(prop);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Connect
        try
        {
	        session.connect();
       
	        // Open SSH Channel
	        ChannelExec channel = (ChannelExec)session.openChannel("exec");
	        channel.setOutputStream(baos);
	
	        // Execute command
	        channel.setCommand(command);
	        channel.connect();
	
	        // Wait for one second
	        Thread.sleep(1000);
	        // The channel is closed after a fixed one-second wait, whatever the command's
	        // progress.
	        channel.disconnect();
        } 
        catch (JSchException e) 
        {
			// Connection or channel errors give NotExecuted; the finally block still disconnects
			// the session.
			return MyStatus.NotExecuted;
		}
        finally
        {
        	session.disconnect();
        }
        
        return MyStatus.Executed;
    }

	@Override
	protected void onPostExecute(MyStatus status) 
	{
		main_.ResultFromExecuteCommand(status);
	}

}
