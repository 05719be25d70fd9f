package com.brirera.xampionapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import daldebex.stubs.FirmwareServer;
import daldebex.stubs.NtpStandIn;
import daldebex.stubs.SensorStandIn;
import daldebex.testing.EventLog;
import daldebex.testing.StandInLink;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sensor API's jobs over the network: J4 TCP, J5 routing, J7 firmware, J8 time, J9 UDP log. */
public class NetworkJobsTest {
	static final String MAC = "D5:33:15:42:03:00";

	DaldebexApi api = new DaldebexApi();
	EventLog log = new EventLog();
	SensorStandIn device = new SensorStandIn(MAC);

	@Before
	public void setUp() {
		// Registering the log first means events from each test's first addSensor call onward are
		// recorded.
		api.setListener(log);
	}

	@After
	public void tearDown() throws Exception {
		api.close();
		device.close();
	}

	@Test
	public void connectOverTcpAsClientAndAsServer() throws Exception {
		int port = device.listen(0);
		device.motions.add(new SensorStandIn.Motion(17, "stepR", 1700000000000L, 300, 0, new byte[0]));
		Sensor s = api.addSensor(MAC, "L");
		// This socket accepts the connection but never writes, so the info command gets no reply,
		// connect fails with that error and the sensor stays unconnected.
		try (ServerSocket silent = new ServerSocket(0)) { // accepts, never answers
			s.setTransportSocketClient("localhost", silent.getLocalPort());
			DaldebexApiTest.expectError("connectToSensor: no reply received for info command", s::connect);
		}
		assertFalse(s.isSensorConnection());
		s.setTransportSocketClient("localhost", port);
		s.connect();
		assertTrue(s.isSensorConnection());
		assertEquals("info:4.2", log.await("info:", 2000));
		assertNotNull(log.await("config:", 2000));
		// Timeout 0 is passed. The device then reports its stored motions, and the first motion
		// event must be the one stored above with ID 17.
		s.sendCommandToSensor(CMD.onlineMem(), 0);
		assertNotNull(log.await("motion:0:", 2000));
		assertEquals("motion:17:stepR", log.all("motion:").get(0));
		// Only one connected event, so the failed attempt against the silent socket raised none.
		assertEquals(1, log.all("connected:").size());
		s.disconnect();
		assertNotNull(log.await("disconnected:L", 2000));

		int served;
		// A free port is found by binding port 0 and releasing it when the block ends, so the
		// sensor's server can bind it next.
		try (ServerSocket free = new ServerSocket(0)) {
			served = free.getLocalPort();
		}
		s.setTransportSocketServer(served);
		device.dial(served); // the sensor connects to the app
		s.connect();
		assertEquals(2, log.all("connected:").size());
		// Polls at most 20 times at 100 ms, about 2 s, until five commands are recorded.
		for (int i = 0; i < 20 && device.commands.size() < 5; i++)
			Thread.sleep(100);
		// Each connect sends info then cfg, while online mem comes only from the first session.
		assertEquals(List.of("info", "cfg", "online mem", "info", "cfg"), device.commands);
	}

	@Test
	public void routesSensorTrafficToRouterAndBack() throws Exception {
		try (ServerSocket router = new ServerSocket(0)) {
			Sensor s = api.addSensor(MAC, "L");
			new StandInLink(device, s);
			s.setRouteAddress("localhost", router.getLocalPort());
			s.enableRouting(true);
			// Enabling routing before connect gives ROUTE_ENABled; it becomes ROUTE_CONNECTED only
			// once the router accepts.
			assertEquals(Constant.ROUTE_ENABLED, s.getRoutingState());
			s.connect();
			try (Socket r = router.accept()) {
				assertNotNull(log.await("routerConnected:L", 2000));
				assertEquals(Constant.ROUTE_CONNECTED, s.getRoutingState());
				InputStream in = r.getInputStream();
				assertEquals(0xBE, in.read());
				assertEquals(1, in.read()); // the sensor's INFO frame
				// A text command from the router reaches the device as its second command and
				// produces a config event.
				r.getOutputStream().write("cfg\n".getBytes());
				assertNotNull(log.await("config:", 2000));
				assertEquals("cfg", device.commands.get(1));
			}
			// Closing the router socket raises routerDisconnected, and after a short pause the
			// state falls back to ROUTE_ENABLED.
			assertNotNull(log.await("routerDisconnected:L", 2000));
			Thread.sleep(100);
			assertEquals(Constant.ROUTE_ENABLED, s.getRoutingState());
		}
	}

	@Test
	public void firmwareUpdatesAndDfu() throws Exception {
		FirmwareServer fw = new FirmwareServer();
		byte[] app43 = "app 4.3".getBytes();
		fw.add("app_4_3.zip", "application", "4.3", 43, app43);
		fw.add("app_5_0.zip", "application", "5.0", 50, "app 5.0".getBytes());
		fw.add("bl_4.zip", "bootloader", "4", 4, "bootloader".getBytes());
		fw.add("app_4_2.zip", "application", "4.2", 42, "app 4.2".getBytes());
		// The assertions below index the list in the order added: 0 app 4.3, 1 app 5.0, 2
		// bootloader 4, 3 app 4.2.
		List<AvailableUpdate> updates = DaldebexApiUtils.getAvailableUpdates(fw.infoUrl());
		assertEquals(4, updates.size());
		assertEquals("app_4_3.zip", updates.get(0).getFileName());
		assertArrayEquals(app43, DaldebexApiUtils.DownLoadFromURL(updates.get(0).getUrl()));

		Sensor s = api.addSensor(MAC, "L");
		StandInLink link = new StandInLink(device, s);
		DaldebexApiTest.expectError("Transport not connected", () -> s.startDFU("/tmp/app.zip"));
		s.connect();
		// Against a sensor reporting 4.2: 1 for the newer 4.3, 0 for the same 4.2, -1 for 5.0 and
		// for a bootloader file given to the application check.
		assertEquals(1, s.checkApplicationUpdate(updates.get(0)));
		assertEquals(-1, s.checkApplicationUpdate(updates.get(1))); // 5.x needs a major 5 sensor
		assertEquals(-1, s.checkApplicationUpdate(updates.get(2)));
		assertEquals(0, s.checkApplicationUpdate(updates.get(3)));
		assertEquals(1, s.checkBootloaderUpdate(updates.get(2)));
		assertEquals(-1, s.checkBootloaderUpdate(updates.get(0)));
		device.bootloader = 4;
		// The info command re-reads the device, so the bootloader check now sees version 4 and
		// answers 0.
		s.sendCommandToSensor(CMD.getInfo(), 2000);
		assertEquals(0, s.checkBootloaderUpdate(updates.get(2)));

		// On an external transport the path is handed to the link's doDFU and the status changes
		// to Starting.
		s.startDFU("/tmp/app.zip");
		assertEquals("/tmp/app.zip", link.dfuPath);
		assertEquals("dfu:Starting", log.await("dfu:", 2000));
		assertTrue(api.isDFUPending());
		DaldebexApiTest.expectError("Cannot start DFU. Existing DFU process pending.", () -> s.startDFU("/tmp/app.zip"));
		// After Idle the pending check passes, so the next refusal comes from the socket transport
		// type instead.
		s.changeDFUStatus(DfuStatus.Idle);
		s.setTransportSocketClient("localhost", 1);
		DaldebexApiTest.expectError("Transport type need to be EXTERNAL or BLE", () -> s.startDFU("/tmp/app.zip"));
		fw.close();
	}

	@Test
	public void networkTimeFromNtp() throws Exception {
		NtpStandIn ntp = new NtpStandIn(5000);
		try {
			assertTrue(api.isNet());
			long expected = System.currentTimeMillis() + 5000;
			assertTrue(Math.abs(api.getTimeEpochMilliseconds(false) - expected) < 500);
			assertTrue(api.getTimeEpochMilliseconds(true) % 1000 < 200);
		} finally {
			ntp.close();
		}
	}

	/**
	 * Takes one datagram of up to 512 bytes, blocking until the socket's timeout.
	 */
	static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[512], 512);
		socket.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	@Test
	public void udpDebugLog() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(2000);
			UDPDebug udp = new UDPDebug();
			assertTrue(udp.open("localhost", socket.getLocalPort()));
			assertTrue(!udp.open("localhost", socket.getLocalPort()));
			// Debug is filtered out by the default mask, so the first datagram received is the
			// error.
			udp.debug("hidden");
			udp.error("e1");
			assertTrue(receive(socket).matches("<E \\d+>: e1\n"));
			udp.setMask(0x0F);
			// Only the low three mask bits are kept: 0x0F reads back as 0x07, and 0 falls back to
			// ERR_MASK.
			assertEquals(0x07, udp.getMask());
			udp.setMask(0);
			assertEquals(UDPDebug.ERR_MASK, udp.getMask());
			udp.enableAll();
			udp.setLineEnding(UDPDebug.LINEENDING.CRLF);
			// A null message is sent as (NULL) and an empty one as (EMPTY), both ending in CRLF
			// after the change above.
			udp.warning(null);
			assertTrue(receive(socket).matches("<W \\d+>: \\(NULL\\)\r\n"));
			udp.debug("");
			assertTrue(receive(socket).matches("<D \\d+>: \\(EMPTY\\)\r\n"));
			// Raw output is sent as "tag: text" with no level prefix or line ending once flushed.
			udp.raw("RAW", "bytes");
			udp.flush();
			assertEquals("RAW: bytes", receive(socket));
			udp.close(true);
			udp.error("after close");
			// After close nothing may arrive, so the shorter timeout is the expected outcome.
			socket.setSoTimeout(300);
			try {
				receive(socket);
				fail("sent after close");
			} catch (java.net.SocketTimeoutException expected) {
			}
		}
	}
}
