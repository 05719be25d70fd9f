/*
 * Holds a sensor, an event and a private copy of the first length body bytes.
 */
package com.brirera.xampionapi;

import java.util.Arrays;

/**
 *
 * DaldeBex message
 *
 */
public class SensorMessage {

	public Sensor mSensor;
	public EVENT mEvent;
	public byte[] mMsg;

	public SensorMessage(Sensor s, EVENT e, int length, byte[] msg){
		mSensor = s;
		mEvent = e;
		mMsg = Arrays.copyOf(msg, length);
	}
}
