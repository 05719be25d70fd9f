/*
 * Starts the app through AppHarness with permissions granted and checks that the settings file the
 * first start writes equals a fresh Settings serialization. It then calls front-end actions
 * through the plug-in manager and compares the "status message" results recorded for each callback
 * ID.
 */
package io.daldebex.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import daldebex.stubs.NtpStandIn;
import fi.brirera.Xhampions.AppHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: every action the front end calls, and the settings file the first start creates. */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
	AppHarness h;

	@After
	public void tearDown() {
		h.close();
	}

	@Test
	public void actions() throws Exception {
		h = new AppHarness();
		h.ntp.close(); // no network time: the start does not wait for it
		long started = System.currentTimeMillis();
		h.start(true);
		assertTrue(System.currentTimeMillis() - started < 8000); // waiting for the time took 10 s and more
		NtpStandIn ntp = new NtpStandIn(0);
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(h.root, "routerSettings.txt").toPath())));
		assertEquals(new Settings().serialize(), settings.toString());

		String status = h.exec("setSensorStatusCallback", "[]");
		// Status 0 with no result, as the callback is kept for later events.
		assertEquals(List.of("0 \"No result\""), h.results(status)); // NO_RESULT, kept
		assertEquals(List.of("0 \"No result\""), h.results(h.exec("setSensorStateCallback", "[]")));
		// Equal left and right IDs give status 9, while distinct ones give OK.
		assertEquals(List.of("9 \"Sensors left and right are same ID: 24143\""), h.results(h.exec("setSensors", "[24143,24143]")));
		assertEquals(List.of("1 \"OK\""), h.results(h.exec("setSensors", "[24143,24144]")));
		assertEquals(List.of("9 \"Auth: invalid parameter(s)!\""), h.results(h.exec("setAuthenticationData", "[\"\",\"secret\"]")));
		assertEquals(List.of("1 \"OK\""), h.results(h.exec("setAuthenticationData", "[\"player\",\"secret\"]")));
		assertEquals(List.of("1 \"OK\""), h.results(h.exec("updateFirmware", "[24143]")));

		// The devices advertise and the main looper idles in 1 s steps, for up to 10 s, until the
		// plug-in has completed a task round.
		assertTrue(h.runUntil(() -> h.plugin().task_round_counter >= 1, 10000)); // the tasks start once the time came
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Turning Bluetooth off reaches the kept status callback as a second result, "1 [0,9,0]".
		h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		h.runUntil(() -> h.results(status).contains("1 [0,9,0]"), 5000);
		assertEquals(List.of("0 \"No result\"", "1 [0,9,0]"), h.results(status)); // status events still reach the front end
		h.exec("fixBleGps", "[]");
		// With Bluetooth off, fixBleGps starts the enable-Bluetooth request.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(h.app).getNextStartedActivity().getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		for (String action : new String[] {"clearSensors", "dbgText", "killNow", "fixStoragePermissions", "getBackendInfo", "getUploadedFiles",
				"getBinaryFiles", "getUploadedFileContents", "deleteUploadedFiles", "getMonitoredSensors", "getSensorInfo", "getDebugLog"})
			assertEquals(action, List.of(), h.results(h.exec(action, "[]")));
		assertEquals(List.of("7 \"Invalid action\""), h.results(h.exec("unknownAction", "[]")));
		ntp.close();
	}
}
