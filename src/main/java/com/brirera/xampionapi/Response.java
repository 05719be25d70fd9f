/*
 * Maps numeric response codes 0 to 3 to constants. valueOf(int) looks them up in a static map and
 * returns null for any other code.
 */
package com.brirera.xampionapi;

import java.util.HashMap;
import java.util.Map;

public enum Response {

	Ok(0),
	ArgumentError(1),
	UnknownCommand(2),
	NotSupported(3);

	private static Map<Integer, Response> map = new HashMap<Integer, Response>();
	static {
		for (Response rt : Response.values()) {
			map.put(rt.value, rt);
		}
	}
	public static Response valueOf(int type) {
		return map.get(type);
	}

	private int value;
	Response(int types) {
		value = types;
	}

	public int getNumVal() {
		return value;
	}
}
