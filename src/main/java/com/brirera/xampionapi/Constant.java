/*
 * Shared integer constants: a marker for an invalid identifier, a sensor ID addition, and five
 * route states numbered 0 to 4.
 */
package com.brirera.xampionapi;

public class Constant {
	public static final int INVALID_IDENT = -1;

     public static final int SENSOR_ID_ADDITION = (0x517F);

	public static final int ROUTE_DISABLED = 0;
	public static final int ROUTE_ENABLED = 1;
	public static final int ROUTE_CONNECTING = 2;
	public static final int ROUTE_CONNECTED = 3;
    public static final int ROUTE_FAIL = 4;
}
