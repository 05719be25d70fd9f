/*
 * Receives complete sensor messages and framing errors from the parser.
 */
package com.brirera.xampionapi;

public interface ParserListener {
	void onError(String text, int count);
	void onSensorMessageData(SensorMessage msg);
}
