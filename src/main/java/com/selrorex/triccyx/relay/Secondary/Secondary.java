/*
 * Holds one secondary unit's code, address, last-alive time and connection flag as strings, and
 * can be written with Java serialization.
 */
package com.selrorex.triccyx.relay.Secondary;

import java.io.Serializable;

public class Secondary implements Serializable{

	public String address_;
	public String code_;
	public String alivetime_;
	public String connected_;
	
	public Secondary(String code, String address, String alivetime, String connected) {
		this.code_ = code;
		this.address_ = address;
		this.alivetime_ = alivetime;
		this.connected_ = connected;
	}

}
