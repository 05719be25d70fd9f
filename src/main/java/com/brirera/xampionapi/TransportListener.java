package com.brirera.xampionapi;

/**
 *
 * DaldeBex Transport Layer interface.
 * 
 * It there is a need for using custom transport layer, custom class implementing this interface should
 * provied it hooked into DaldebexApi class instance.
 *
 */
public interface TransportListener {
	
	public int getConnectionState();
	
	public int doConnect();	
	public void doDisconnect();	
	public void doDispose();
	
	//send data
	public int onDataToSensor(byte[] data);
	
	//perform FW update
	public int doDFU(String fwFullPath);

}
