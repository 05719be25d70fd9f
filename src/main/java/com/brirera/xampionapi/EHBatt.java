/*
 * Decodes a timestamp from bytes 0 to 7 and a float from byte 8. Any exception is caught, its
 * message is kept in deserializeError, and INVALID_DATA is returned.
 */
package com.brirera.xampionapi;

public class EHBatt {
	public long timestamp;
	public float batt;
	public String deserializeError = "";

	public ERROR deserialize(byte[] buff) throws Exception {
		try {
			timestamp = BitConverter.toInt64(buff, 0);
			batt = BitConverter.toFloat(buff, 8);
		} catch (Exception e) {
			deserializeError = e.getMessage();
			return (ERROR.INVALID_DATA);
		}
		return (ERROR.NONE);
	}
}
