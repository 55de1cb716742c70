package com.selrorex.triccyx.relay.Tcp;

import com.selrorex.triccyx.relay.Actions.ActionListActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes one blocking connection: it sends a command, optionally reads a single line back, and
 * reports each state code to the owning task.
 */
public class TCPClient {

	TcpDataRetriver task_;

	private String ipNumber_="";
	private int port_;

	public interface MessageCallback {
		void callbackMessageReceiver(String message);
	}

	private Boolean waitforresponse_;

	private String command_;
	private String incomingMessage;

	PrintWriter out;
	BufferedReader in;

	/**
	 * Creates a client that sends a command to the given server and
	 * reports its progress to the owning task
	 */
	public TCPClient(TcpDataRetriver task, String command, String ipnumber, int port, Boolean waitforresponse ) {

		this.ipNumber_ = ipnumber;
		this.port_ = port;
		this.command_ = command;

		this.task_ = task;

		this.waitforresponse_ = waitforresponse;
	}

	/**
	 * Sends the message to the server
	 *
	 * @param message text to send
	 */
	public void sendMessage(String message) {
		if (out != null && !out.checkError()) {
			out.println(message);
			out.flush();
		}
	}


	public void run() {
		try 
		{
			
			InetAddress serverAddr;
			serverAddr = InetAddress.getByName(ipNumber_);

			// State codes passed to the task are ActionListActivity's; the last code set is the one
			// the activity receives.
			task_.SetState(ActionListActivity.CONNECTING);  ///trying to connect
			
			Socket socket = new Socket(serverAddr, port_);

			try 
			{
				//send the message to the server
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);		
				in =  new BufferedReader(new InputStreamReader(socket.getInputStream()));

				////////////////////////////
				sendMessage(command_);

				task_.SetState(ActionListActivity.SENT);  ///connected

				if(waitforresponse_){
					// Reads exactly one line, and blocks until the server sends a newline or
					// closes the socket; a null reply is passed on as is.
					incomingMessage = in.readLine();
					task_.Done(incomingMessage);
					task_.SetState(ActionListActivity.RECEIVED);  ///done
				}
				else{task_.Done( "Done");
					task_.SetState(ActionListActivity.RECEIVED);  }///done
				////////////////////////////
			} 
			catch (Exception e) 
			{
				task_.SetState(ActionListActivity.ERROR);   //error
			} 
			finally 
			{
				// Runs even after an error, so the final state is SOCKETCLOSED whenever a socket was
				// opened, and ERROR only when the connection itself failed.
				out.flush();
				out.close();
				in.close();
				socket.close();
				 
				 task_.SetState(ActionListActivity.SOCKETCLOSED);   //disconnected
			}
		} 
		catch (Exception e) 
		{
			task_.SetState(ActionListActivity.ERROR);   //error
		}
	
	}


}
