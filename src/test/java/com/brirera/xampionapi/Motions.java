package com.brirera.xampionapi;

import daldebex.stubs.SensorStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Identified motions as the API decodes them from a sensor's MOTION frame. */
public class Motions {
	public static IdentifiedMotion of(int id, long time, int timeLen, int paramType, byte[] param) {
		IdentifiedMotion m = new IdentifiedMotion();
		m.deserialize_long(SensorStandIn.motion(id, "m" + id, time, timeLen, paramType, param));
		return m;
	}

	/** little-endian 16-bit values placed at the end of a block of size bytes */
	public static byte[] le(int size, int... shorts) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.position(size - 2 * shorts.length);
		for (int s : shorts)
			b.putShort((short) s);
		return b.array();
	}
}
