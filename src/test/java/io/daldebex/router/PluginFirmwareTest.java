package io.daldebex.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import brirera.com.DaldebexApiAndroid.DfuService;
import daldebex.stubs.SensorStandIn;
import fi.brirera.Xhampions.AppHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16: an older sensor firmware is found, the front end accepts, the file is downloaded and handed to the DFU. */
@RunWith(RobolectricTestRunner.class)
public class PluginFirmwareTest {
	AppHarness h;

	@After
	public void tearDown() {
		h.close();
	}

	@Test
	public void updatesOlderFirmware() throws Exception {
		h = new AppHarness();
		byte[] app43 = "firmware 4.3".getBytes();
		h.firmware.add("app_4_3.zip", "application", "4.3", 43, app43);
		h.writeSettings(null);
		SensorStandIn left = h.device("D5:33:15:42:03:00");
		SensorStandIn right = h.device("E2:12:3E:2B:D5:F7");
		int idL = AppHarness.sensorId(left);
		int idR = AppHarness.sensorId(right);
		h.start(true);
		String state = h.exec("setSensorStateCallback", "[]");
		h.exec("setSensors", "[" + idL + "," + idR + "]");

		// Both sensors must show updateable 1 in the indicator JSON within 30000.
		assertTrue(h.runUntil(() -> h.indicators(state).stream().anyMatch(j -> j.optInt("id") == idL && j.optInt("updateable") == 1)
				&& h.indicators(state).stream().anyMatch(j -> j.optInt("id") == idR && j.optInt("updateable") == 1), 30000));
		assertTrue(left.commands.contains("cfg"));
		// Right sensor's command count so far; the reconnect check below looks only at commands
		// after this point.
		int cmdsR = right.commands.size();
		h.exec("updateFirmware", "[" + idL + "]");
		assertTrue(h.runUntil(() -> h.indicators(state).stream().anyMatch(j -> j.optInt("updateState") == DaldebexRouterPlugin.mFwStatusInProgress), 10000));
		File saved = new File(h.root, "app_4_3.zip");
		assertArrayEquals(app43, Files.readAllBytes(saved.toPath()));

		// The DFU is started as an Android service, so the next started-service intent from
		// Robolectric's shadow names the DfuService class and carries the left sensor's MAC as the
		// device address extra.
		Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
		assertEquals("D5:33:15:42:03:00", dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		// the library's service runs as far as it can without a bootloader: it reports an error
		Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
		assertTrue(h.runUntil(() -> h.indicators(state).stream().anyMatch(j -> j.optInt("updateState") == DaldebexRouterPlugin.mFwStatusFailed), 30000));

		// the right sensor was not asked for: it connects again, but no DFU starts until its own updateFirmware
		assertTrue(h.runUntil(() -> right.commands.subList(cmdsR, right.commands.size()).contains("online mem"), 30000));
		// Waits for more than two further task rounds, giving the plug-in time to start a DFU
		// nobody asked for, before asserting that none was started.
		int round = h.plugin().task_round_counter;
		assertTrue(h.runUntil(() -> h.plugin().task_round_counter > round + 2, 10000));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		h.exec("updateFirmware", "[" + idR + "]");
		// A one-element array, because the lambda cannot assign a local variable; it captures the
		// intent the poll found.
		Intent[] next = new Intent[1];
		assertTrue(h.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 15000));
		assertEquals("E2:12:3E:2B:D5:F7", next[0].getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
	}
}
