/*
 * Acts as an EXTERNAL transport joining an API sensor to a SensorStandIn: outgoing bytes go to the
 * device, whose replies return through sensor.dataFromSensor. The fields are volatile so tests can
 * set and read them across threads.
 */
package daldebex.testing;

import com.brirera.xampionapi.Sensor;
import com.brirera.xampionapi.TransportListener;

import daldebex.stubs.SensorStandIn;

/** A caller's own transport (EXTERNAL) joining a sensor to the sensor stand-in. */
public class StandInLink implements TransportListener {
	final SensorStandIn device;
	final Sensor sensor;
	public volatile int state = 0;
	public volatile int connectResult = 0;
	public volatile String dfuPath;

	public StandInLink(SensorStandIn device, Sensor sensor) {
		this.device = device;
		this.sensor = sensor;
		sensor.setTransportExternal();
		sensor.setTransportListener(this);
	}

	public int getConnectionState() { return state; }
	/**
	 * Connects only when connectResult is 0, then reporting state 3.
	 */
	public int doConnect() { if (connectResult == 0) state = 3; return connectResult; }
	public void doDisconnect() { state = 0; }
	public void doDispose() { state = 0; }
	public int onDataToSensor(byte[] data) {
		if (device != null)
			device.received(data.clone(), sensor::dataFromSensor);
		return 0;
	}
	public int doDFU(String path) { dfuPath = path; return 0; }
}
