/*
 * Holds one action's configuration as read from the XML: almost every setting is kept as its raw
 * attribute string, alongside an alarm count and per-channel alarm flags. Being Serializable lets
 * the adapter pass the whole object to a detail activity as an Intent extra.
 */
package com.selrorex.triccyx.relay.Actions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MyAction implements Serializable {
	public String name_;
	public String id_;
	/**
	 * disable_ and active_ start as "0"; the other strings stay null until assigned.
	 */
	public String disable_ = "0";
	public String active_ = "0";
	public String temperature_, movement_, lasttime_, utctimes_, activateTemp_,
			deactivateTemp_, lastactivationtime_, secondary_, flow_, humidity_, level_, lux_, ir_, ph_, actuator_,
			alarmon_, mode_, tempRange_, margin_, cooledMargin_, currentActive_;
	public String minPh_, maxPh_, wiresensor_, sensorinterrupt_, sleeptime_,
			mcp3221phsensor_, pcf8574actuator_, pcf8574sensor_, secforliter_,
			topOffTankSize_, pumpsafetyinterval_, mcp3221temperaturesensor_, pcf8574floatsensor_;
	public String fanRange_, coolerRange_, hysteresis_, hysteresisfan_, hysteresiscooler_, offset_, 
					alwaysactive_, waitonstart_, display_, mismatchtemperature_, floatsensibility_, 
					openingday_, buzzertimeout_;
	public int alarmed_;
	/**
	 * These three maps are keyed by the alarm channels mail, web and db.
	 */
	public Map<String, String> activeByType_ = new HashMap<String, String>();
	public Map<String, String> justonceByType_ = new HashMap<String, String>();
	public Map<String, String> justOnceExpireByType_ = new HashMap<String, String>();

	MyAction(String name) {
		name_ = name;
	}
}
