/*
 * Tests the platform-free DaldebexApi with an EventLog listener and a SensorStandIn device. The
 * tests cover the sensor list and profiles, advertising seen and lost, connecting through a
 * caller's transport (StandInLink), connect errors, the parser's rejection of bad frames,
 * auto-connection under a limit on concurrent connections and an RSSI threshold, and the rules of
 * connectionRequest. Each test gets a new API, log and device, and tearDown closes the API and the
 * device. expectError passes only when the call throws an exception whose message starts with the
 * given text.
 */
package com.brirera.xampionapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import daldebex.stubs.SensorStandIn;
import daldebex.testing.EventLog;
import daldebex.testing.StandInLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sensor API's jobs J1, J2, J3 and J6 and the rules they rest on. */
public class DaldebexApiTest {
	static final String MAC = "D5:33:15:42:03:00";
	static final String MAC_B = "E2:12:3E:2B:D5:F7";
	static final long T0 = 1700000000000L;

	DaldebexApi api = new DaldebexApi();
	EventLog log = new EventLog();
	SensorStandIn device = new SensorStandIn(MAC);

	@Before
	public void setUp() {
		api.setListener(log);
	}

	@After
	public void tearDown() throws Exception {
		api.close();
		device.close();
	}

	static void expectError(String message, ThrowingRunnable r) {
		try {
			r.run();
			fail("expected: " + message);
		} catch (Exception e) {
			// A prefix match, so messages with added detail such as a code still pass.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Two stored motions; a download yields them followed by an end marker with ID 0.
	 */
	void storeMotions(SensorStandIn d) {
		d.motions.add(new SensorStandIn.Motion(20, "stepL", T0, 400, 0, new byte[0]));
		d.motions.add(new SensorStandIn.Motion(77, "kick", T0 + 500, 200, 8, new byte[26]));
	}

	@Test
	public void sensorListAndProfile() throws Exception {
		Sensor a = api.addSensor(MAC, "A");
		// MACs match case-insensitively, and adding an existing MAC renames that sensor instead of
		// adding a second one.
		assertSame(a, api.addSensor(MAC.toLowerCase(), "A2"));
		assertEquals("A2", a.getFriendlyName());
		Sensor b = api.addSensor(MAC_B, "B");
		assertEquals(2, api.getSensorCount());
		assertSame(b, api.getSensorByIndex(1));
		assertSame(b, api.getSensorByMac(MAC_B));
		assertSame(a, api.getSensorByFriendlyName("A2"));
		assertSame(a, api.getSensorByID(a.getInfo().getSensorID()));
		expectError("listIndex out of bounds", () -> api.getSensorByIndex(2));

		// by the ID a sensor advertises
		SensorStandIn c = new SensorStandIn("C0:FF:EE:00:11:22");
		assertFalse(api.advertisingData(c.advertisement(), -60));
		int idC = api.getAdvertisers(19651970).get(0).getSensorID();
		// addSensor by ID takes the MAC from the recorded advertisers; an ID that no advertiser
		// sent gives null.
		Sensor sc = api.addSensor(idC, "C");
		assertEquals("C0:FF:EE:00:11:22", sc.getMacString());
		assertEquals(idC, sc.getInfo().getSensorID());
		assertNull(api.addSensor(idC + 1, "none"));

		JSONObject profile = new JSONObject(api.getProfile());
		assertEquals("Profile_default", profile.getString("Name"));
		assertEquals(3, profile.getJSONArray("Sensors").length());

		api.removeSensorByObject(b);
		assertNull(api.getSensorByMac(MAC_B));
		api.removeSensorByID(idC);
		assertEquals(1, api.getSensorCount());
		// removeSensor takes an index, so after the two removals above the last sensor is at 0.
		api.removeSensor(0);
		assertEquals(0, api.getSensorCount());

		api.setProfile("{\"Name\":\"Team\",\"Sensors\":[{\"mac\":\"" + MAC + "\",\"name\":\"L\"},{\"mac\":\"" + MAC_B + "\",\"name\":\"R\"}]}");
		assertEquals("Team", api.getProfileName());
		assertEquals("R", api.getSensorByMac(MAC_B).getFriendlyName());
		JSONObject back = new JSONObject(api.getProfile());
		assertEquals(MAC, back.getJSONArray("Sensors").getJSONObject(0).getString("mac"));
		// Rejected profiles, with an empty Sensors array or no Name, leave the two sensors of the
		// Team profile in place.
		expectError("No items on Sensor array", () -> api.setProfile("{\"Name\":\"X\",\"Sensors\":[]}"));
		expectError("No profile name specified", () -> api.setProfile("{\"Sensors\":[{\"mac\":\"" + MAC + "\",\"name\":\"L\"}]}"));
		assertEquals(2, api.getSensorCount());
		// Index -1 removes all sensors.
		api.removeSensor(-1);
		assertEquals(0, api.getSensorCount());
		// mProfile.setProfile accepts a profile without Name and still loads its sensors.
		api.mProfile.setProfile("{\"name\":\"No author\",\"Sensors\":[{\"mac\":\"" + MAC + "\",\"name\":\"L\"}]}");
		assertEquals("L", api.getSensorByMac(MAC).getFriendlyName());
	}

	@Test
	public void advertisingSeenAndLost() throws Exception {
		Sensor s = api.addSensor(MAC, "L");
		s.getAdvertisingInfo().setLastSeenTime(1500); // lost checks run every second
		device.battery = 41;
		storeMotions(device);
		device.memCapacity = 1000;
		// true because the advertiser is a sensor in the list.
		assertTrue(api.advertisingData(device.advertisement(), -55));
		// The seen event is built from the battery and memory values carried in the advertisement.
		assertEquals("seen:41:" + device.memPercent() + ":Yes:42", log.await("seen:", 2000));
		assertEquals("4.2", s.getInfo().getVersion());
		assertEquals(-55, s.getAdvertisingInfo().getRssi());
		assertNotNull(log.await("lost:L", 4000));

		// rules: 21 bytes starting "PGD", unlisted advertisers are still recorded, the key
		assertFalse(api.advertisingData(new byte[20], -50));
		byte[] notOurs = device.advertisement();
		// With its first byte changed, the advertisement no longer starts with the expected
		// prefix.
		notOurs[0] = 'X';
		assertFalse(api.advertisingData(notOurs, -50));
		assertFalse(api.advertisingData(new SensorStandIn(MAC_B).advertisement(), -50));
		// Both valid advertisements were recorded, while key 1 returns none.
		assertEquals(2, api.getAdvertisers(19651970).size());
		assertEquals(0, api.getAdvertisers(1).size());
	}

	@Test
	public void connectThroughCallersTransport() throws Exception {
		Sensor s = api.addSensor(MAC, "L");
		// StandInLink becomes the sensor's transport and passes bytes between the sensor and
		// device.
		StandInLink link = new StandInLink(device, s);
		storeMotions(device);

		s.connect();
		assertNotNull(log.await("connected:L", 2000));
		assertTrue(s.isSensorConnection());
		assertEquals("4.2", s.getInfo().getVersion());
		assertEquals(device.memUsed(), s.getInfo().getMemUsage());

		assertTrue(s.sendCommandToSensor(CMD.getConfig(), 2000));
		assertNotNull(log.await("config:MSR_MOTION", 2000));
		assertEquals(Response.Ok, s.getResponse());
		long sent = System.currentTimeMillis();
		// setClock is answered with Ok at once, so the call returns long before its 3 s timeout.
		assertTrue(s.sendCommandToSensor(CMD.setClock(T0), 3000)); // answered with Response Ok
		assertTrue(System.currentTimeMillis() - sent < 1000);

		s.sendCommandToSensor(CMD.onlineMem(), 0);
		assertNotNull(log.await("motion:0:", 2000));
		// The two stored motions plus the end marker with ID 0.
		assertEquals(3, log.all("motion:").size());
		assertEquals("motion:20:stepL", log.all("motion:").get(0));
		assertEquals("motion:77:kick", log.all("motion:").get(1));
		assertEquals(3, s.getMotionMessageCount());

		// the other events of the protocol
		s.dataFromSensor(SensorStandIn.frame(11, le(11).put(new byte[5]).putShort((short) 2048).array()));
		assertNotNull(log.await("values:", 2000));
		s.dataFromSensor(SensorStandIn.frame(6, le(56).putLong(T0).putLong(T0 + 1000).putInt(7).array()));
		// The 7 is the int that follows the two longs in the report body.
		assertEquals("report:7", log.await("report:", 2000));
		s.dataFromSensor(SensorStandIn.frame(15, le(12).putLong(T0).putFloat(3.7f).array()));
		assertEquals("battery:3.7", log.await("battery:", 2000));
		s.dataFromSensor(SensorStandIn.frame(15, new byte[4]));
		assertNotNull(log.await("error:Parse MSR_BATT_VOLTAGE", 2000));
		s.sendCommandToSensor(CMD.getInfo(), 2000);
		assertEquals("info:4.2", log.await("info:", 2000));

		s.disconnect();
		assertNotNull(log.await("disconnected:L", 2000));
		// disconnect also brings the link back to state 0.
		assertEquals(0, link.state);
		assertFalse(s.isSensorConnection());
		expectError("Transport not connected", () -> s.sendCommandToSensor(CMD.getInfo(), 0));
	}

	@Test
	public void connectErrors() throws Exception {
		Sensor s = api.addSensor(MAC, "L");
		// With no transport set, a command fails before anything is sent.
		expectError("Transport not available", () -> s.sendCommandToSensor(CMD.getInfo(), 0));

		StandInLink link = new StandInLink(null, s); // a link the sensor never answers on
		link.connectResult = 5;
		// A nonzero result from the link's connect is put into the message.
		expectError("Transport Connection fail:5", s::connect);
		link.connectResult = 0;
		// A link that connects but never answers fails on the info command that connect sends, and
		// the link is left in state 0.
		expectError("Timeout for info command", s::connect);
		assertFalse(s.isSensorConnection());
		assertEquals(0, link.state);
		// await with 0 returns null at once when no such event was logged.
		assertNull(log.await("connected:", 0));
	}

	@Test
	public void parserDropsBadFrames() throws Exception {
		Sensor s = api.addSensor(MAC, "L");
		new StandInLink(device, s);
		s.connect();
		byte[] good = SensorStandIn.frame(7, new byte[] {0, 100, 0, 0, 0});
		byte[] badCrc = good.clone();
		// Byte 4 is the CRC of the header, so altering it makes the parser drop the frame.
		badCrc[4] ^= 0x55;
		byte[] tooLong = good.clone();
		tooLong[2] = 0x04; // 1024 bytes: the parser's buffer is 1024
		tooLong[3] = 0x00;
		// The CRC is recomputed over the first four bytes, so only the length of 1024 is wrong.
		tooLong[4] = (byte) Util.CRC8(tooLong, 4);
		s.dataFromSensor(badCrc);
		s.dataFromSensor(tooLong);
		assertNotNull(log.await("log:L:sensorMessageParseError:CRC error", 2000));
		assertNotNull(log.await("log:L:sensorMessageParseError:Invalid length 1024", 2000));
		byte[] empty = SensorStandIn.frame(0, new byte[0]), argError = SensorStandIn.frame(7, new byte[] {1});
		// Two frames in one chunk: the empty body must not swallow the bytes of the second frame.
		s.dataFromSensor(le(empty.length + argError.length).put(empty).put(argError).array()); // an empty body ends at its header
		s.sendCommandToSensor(CMD.getInfo(), 2000);
		assertEquals(Response.ArgumentError, s.getResponse());
		// The bytes of the rejected frames are counted as discarded.
		assertTrue(s.getBytesDiscardedCount() > 0);
		// Start 1 is inclusive and end 3 exclusive, so bytes 2 and 3 give "0203".
		assertEquals("0203", BitConverter.bytesToHexString(new byte[] {1, 2, 3}, 1, 3, false));
	}

	@Test
	public void autoConnectionAndConcurrentLimit() throws Exception {
		api.setMaxConcurrentConnections(1);
		Sensor a = api.addSensor(MAC, "A");
		new StandInLink(device, a);
		SensorStandIn deviceB = new SensorStandIn(MAC_B);
		Sensor b = api.addSensor(MAC_B, "B");
		new StandInLink(deviceB, b);
		storeMotions(device);
		storeMotions(deviceB);
		api.advertisingData(device.advertisement(), -50);
		api.advertisingData(deviceB.advertisement(), -50);

		// A advertises at -50, above the -80 threshold, and has stored motions, so it connects.
		a.setAutoConnection(true, -80, 1);
		assertNotNull(log.await("connected:A", 4000));
		b.setAutoConnection(true, -80, 1);
		// With A holding the only slot, B is given a shift number instead of connecting.
		Thread.sleep(3200);
		assertNull(log.await("connected:B", 0));
		assertTrue(b.getShiftNumber() > 0);

		a.setAutoConnection(false, 0, 0);
		a.disconnect();
		// Freeing the slot and sending a new advertisement let B connect.
		api.advertisingData(deviceB.advertisement(), -50);
		assertNotNull(log.await("connected:B", 4000));
		deviceB.close();
	}

	@Test
	public void autoConnectionThresholds() throws Exception {
		Sensor a = api.addSensor(MAC, "A");
		new StandInLink(device, a);
		api.advertisingData(device.advertisement(), -90);
		a.setAutoConnection(true, -80, 1); // too far and no data
		Thread.sleep(1700);
		assertFalse(a.isSensorConnection());
		a.setAutoConnection(true, -95, 1); // near enough, still no data
		Thread.sleep(1700);
		assertFalse(a.isSensorConnection());
		// With stored motions and a new advertisement, A connects even at -90.
		storeMotions(device);
		api.advertisingData(device.advertisement(), -90);
		assertNotNull(log.await("connected:A", 3500));
	}

	@Test
	public void connectionRequestRules() {
		assertEquals(0, api.connectionRequest(0, 10)); // no limit
		api.setMaxConcurrentConnections(1);
		Sensor a = api.addSensor(MAC, "A");
		StandInLink link = new StandInLink(device, a);
		assertEquals(0, api.connectionRequest(0, 10)); // a slot is free
		// State 1 makes A's link count as connecting, which fills the limit of one.
		link.state = 1;
		int first = api.connectionRequest(0, 10);
		assertTrue(first > 0);
		// A caller that already holds a number gets the same number back, while a new caller gets
		// the next one.
		assertEquals(first, api.connectionRequest(first, 10));
		assertEquals(first + 1, api.connectionRequest(0, 10));
		link.state = 0;
		// Once the link is back at 0 the slot is free, and 0 is returned even for the held number.
		assertEquals(0, api.connectionRequest(first, 10));
	}
}
