/*
 * Checks a permitted start: the motion folder and its backup subfolder are created, a BLE scan is
 * registered, task rounds run, and the settings' firmware list is fetched once. After the app is
 * paused and stopped, an action is answered with an error.
 */
package io.daldebex.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import fi.brirera.Xhampions.AppHarness;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the app starts, the plug-in sets itself up and runs its tasks; the app stops. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
	AppHarness h;

	@After
	public void tearDown() {
		h.close();
	}

	@Test
	public void startWithPermissionsThenStop() throws Exception {
		h = new AppHarness();
		h.writeSettings(null);
		h.start(true);
		// Both folders must exist right after start.
		assertTrue(h.motions.isDirectory());
		assertTrue(new File(h.motions, "backup").isDirectory());
		// A non-empty scan-callback list on the shadowed LE scanner means scanning was started.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		// At least two task rounds must run within 5000.
		assertTrue(h.runUntil(() -> h.plugin().task_round_counter >= 2, 5000));
		assertEquals(Integer.valueOf(1), h.firmware.served.get("/FW/FWInfo.json")); // the settings file's firmware list

		h.controller.pause().stop();
		String id = h.exec("setSensors", "[24143,24144]");
		assertTrue(h.results(id).get(0).startsWith("9 ")); // ERROR: stopped
	}
}
