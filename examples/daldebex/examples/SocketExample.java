/*
 * Runs the sensor API over TCP against a SensorStandIn that holds three stored motions and listens
 * on the port that listen(0) returns. A DaldebexListener with two latches orders the steps.
 * onConfig releases config, so the config is printed only after it arrived or after 2 s. An
 * identified motion with ID 0 releases downloaded and marks the end of the online-mem download,
 * while the real motions are printed as they come. The sensor is added by MAC, pointed at
 * localhost and the port, and connected; after the download the sensor, the API and the device are
 * closed in that order.
 */
package daldebex.examples;

import com.brirera.xampionapi.AdvertisingInfo;
import com.brirera.xampionapi.CMD;
import com.brirera.xampionapi.Config;
import com.brirera.xampionapi.DaldebexApi;
import com.brirera.xampionapi.DaldebexListener;
import com.brirera.xampionapi.DfuStatus;
import com.brirera.xampionapi.EHBatt;
import com.brirera.xampionapi.IdentifiedMotion;
import com.brirera.xampionapi.Info;
import com.brirera.xampionapi.MotionReport;
import com.brirera.xampionapi.Sensor;
import com.brirera.xampionapi.SensorMessage;
import com.brirera.xampionapi.SensorVal;

import daldebex.stubs.SensorStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Example of the sensor API over TCP: the sensor stand-in listens on a port of this machine, a
 * sensor connects to it with setTransportSocketClient, its info and config are printed, its motions
 * are downloaded with "online mem" and printed, and it disconnects.
 * Run: mvn -q test -Dtest=SocketExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class SocketExample {
	@Test
	public void run() throws Exception {
		SensorStandIn device = new SensorStandIn("E2:12:3E:2B:D5:F7");
		device.motions.add(new SensorStandIn.Motion(20, "step left", 1700000000000L, 410, 0, new byte[0]));
		device.motions.add(new SensorStandIn.Motion(17, "step right", 1700000000450L, 395, 0, new byte[0]));
		// The third motion is the only one with a nonzero fifth argument and a 26-byte payload;
		// the steps carry none.
		device.motions.add(new SensorStandIn.Motion(77, "kick", 1700000001200L, 180, 8, new byte[26]));
		int port = device.listen(0);

		// Each latch has a count of one, so its await returns as soon as its listener call has
		// come once.
		final CountDownLatch config = new CountDownLatch(1);
		final CountDownLatch downloaded = new CountDownLatch(1);
		DaldebexApi xApi = new DaldebexApi();
		xApi.setListener(new DaldebexListener() {
			public void onConfig(Sensor s, Config c) { config.countDown(); }
			public void onIdentifiedMotion(Sensor s, IdentifiedMotion m) {
				// ID 0 is not printed because it ends the download: for two stored motions the API
				// test expects three motion events, the last with ID 0.
				if (m.getMotionID() == 0)
					downloaded.countDown();
				else
					System.out.println("Motion " + m.getMotionID() + " " + m.getName() + " at " + m.getPublishTime() + ", " + m.getTimeLength() + " ms");
			}
			public void onConnected(Sensor s) { System.out.println("Connected: " + s.getFriendlyName()); }
			public void onDisconnect(Sensor s) { System.out.println("Disconnected: " + s.getFriendlyName()); }
			// The remaining callbacks are required by the interface and do nothing here.
			public void onSensorAdded(Sensor s) { }
			public void onInfo(Sensor s, Info i) { }
			public void onSensorValues(Sensor s, SensorVal v) { }
			public void onError(Sensor s, String cmd, String err, int code) { }
			public void onParseError(SensorMessage m, Exception e) { }
			public void onMemUsageChange(Sensor s, int used, double speed) { }
			public void onDFUStatusChange(Sensor s, DfuStatus st) { }
			public void onDFUProgressChange(Sensor s, int p) { }
			public void onMotionReport(Sensor s, MotionReport r) { }
			public void onEnergyHarvesting(Sensor s, EHBatt b) { }
			public void onRouterConnected(Sensor s) { }
			public void onRouterDisconnect(Sensor s) { }
			public void onAdvertisingSeen(Sensor s, AdvertisingInfo a) { }
			public void onAdvertisingLost(Sensor s) { }
			public void onLog(String tag, String msg) { }
		});

		Sensor sensor = xApi.addSensor(device.mac, "Left");
		sensor.setTransportSocketClient("localhost", port);
		sensor.connect();
		System.out.print(sensor.getInfo().getInfoText());
		// The result of await is ignored, so after 2 s the config is printed whether or not
		// onConfig came.
		config.await(2, TimeUnit.SECONDS);
		System.out.print(sensor.getConfig().getConfigText());
		// Timeout 0 returns without waiting for an answer; the downloaded latch is what waits for
		// the motions.
		sensor.sendCommandToSensor(CMD.onlineMem(), 0);
		downloaded.await(2, TimeUnit.SECONDS);
		sensor.disconnect();
		xApi.close();
		device.close();
	}
}
