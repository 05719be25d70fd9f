/*
 * Tests DaldebexApiAndroid under Robolectric against a SensorStandIn device with one fixed MAC.
 * The tests cover scanning into the API, connecting a sensor over the BLE transport, a connect
 * that fails, the permission request, and the register, text and profile dialogs. For each test,
 * setUp grants the permissions, turns the shadow adapter on, and builds a new activity, a
 * DaldebexApi with an EventLog listener, and a DaldebexApiAndroid; tearDown closes the API and the
 * device. Dialog work is posted to the main looper, so the tests idle it after each UI step before
 * they assert.
 */
package brirera.com.DaldebexApiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.brirera.xampionapi.AdvertisingInfo;
import com.brirera.xampionapi.CMD;
import com.brirera.xampionapi.DaldebexApi;
import com.brirera.xampionapi.Sensor;

import daldebex.stubs.SensorStandIn;
import daldebex.testing.EventLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DaldebexApiAndroidTest {
	static final String MAC = "D5:33:15:42:03:00";

	Activity activity;
	DaldebexApi xApi;
	DaldebexApiAndroid xAndroid;
	EventLog log = new EventLog();
	SensorStandIn device = new SensorStandIn(MAC);

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		xApi = new DaldebexApi();
		xApi.setListener(log);
		xAndroid = new DaldebexApiAndroid(activity, activity, xApi);
	}

	@After
	public void tearDown() throws Exception {
		xApi.close();
		device.close();
	}

	static void idle() {
		// Runs the main-looper tasks that are due now; delayed tasks need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanFeedsAdvertisingIntoTheApi() throws Exception {
		xAndroid.startScan();
		// Copied so that later changes to the shadow's callbacks do not alter the list checked
		// here.
		List<ScanCallback> callbacks = List.copyOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
		assertEquals(1, callbacks.size());
		callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.scanResult(-48));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		List<AdvertisingInfo> adv = xApi.getAdvertisers(19651970);
		assertEquals(1, adv.size());
		assertEquals(MAC, adv.get(0).getMACString());
		assertEquals(-48, adv.get(0).getRssi());
		xAndroid.stopScan();
		// Stopping the scan through DaldebexApiAndroid also shows in xApi.isScanning.
		assertFalse(xApi.isScanning());

		// a start that fails is reported, and a later one scans
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1); // no LE scanner
		try {
			xAndroid.startScan();
			// startScan must throw when no LE scanner is available.
			fail("started without an LE scanner");
		} catch (Exception expected) {
		}
		// Turning airplane mode off gives the scanner back.
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		xAndroid.startScan();
		ScanCallback failed = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		// a scan the platform fails is started again
		failed.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		idle();
		callbacks = List.copyOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
		assertEquals(1, callbacks.size());
		// A new callback object replaces the failed one, and only one is registered.
		assertNotSame(failed, callbacks.get(0));
		assertTrue(xApi.isScanning());
	}

	@Test
	public void sensorConnectsOverBleAndCommandsComeBackAsEvents() throws Exception {
		device.attachBle();
		Sensor s = xApi.addSensor(MAC, "Left");
		// Adding a sensor creates its BLE transport through DaldebexApiAndroid, and that transport
		// is the sensor's transport listener.
		assertEquals(1, xAndroid.getTransportCount());
		assertTrue(xAndroid.getTransportByIndex(0) == s.getTransportListener());

		s.connect();
		assertNotNull(log.await("connected:Left", 2000));
		// 3 is BLETransport.STATE_READY.
		assertEquals(3, s.getTransportListener().getConnectionState());
		assertEquals("4.2", s.getInfo().getVersion());
		assertEquals(MAC, s.getInfo().getMAC());

		assertTrue(s.sendCommandToSensor(CMD.getConfig(), 2000));
		assertNotNull(log.await("config:MSR_MOTION", 2000));
		// The device logged info from the connect, then cfg from getConfig, in that order.
		assertEquals(List.of("info", "cfg"), device.commands);

		// closeTransport disposes the transport: its state drops to 0, and because the sensor was
		// connected a disconnect event follows.
		xAndroid.closeTransport(0);
		assertEquals(0, xAndroid.getTransportCount());
		assertEquals(0, s.getTransportListener().getConnectionState());
		assertNotNull(log.await("disconnected:Left", 2000));
		assertFalse(s.isSensorConnection());
		s.connect(); // the link works again
		assertTrue(s.sendCommandToSensor(CMD.getConfig(), 2000));
		assertEquals(List.of("info", "cfg", "info", "cfg"), device.commands);
		// The disconnected event was logged once, even though the link was connected again.
		assertEquals(1, log.all("disconnected:Left").size());
		try {
			// The transport list is empty now, so index 0 is out of bounds.
			xAndroid.closeTransport(0);
			fail("index out of bounds");
		} catch (Exception expected) {
		}
	}

	@Test
	public void connectFailsWithoutUartService() throws Exception {
		// The interceptor reports a connection that has no services, so discovery finds no UART
		// service and doConnect returns 2.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
				.setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection(MAC));
		Sensor s = xApi.addSensor(MAC, "Left");
		try {
			s.connect();
			fail("connected without a UART service");
		} catch (Exception e) {
			assertEquals("Transport Connection fail:2", e.getMessage());
		}
		assertFalse(s.isSensorConnection());
		// The failed connect leaves the transport in state 0.
		assertEquals(0, s.getTransportListener().getConnectionState());
	}

	@Test
	public void askPermissionsRequestsMissingOnes() {
		xAndroid.askPermissions();
		// askPermissions asks with request code 41.
		assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	/**
	 * Opens the register dialog, checks that OK starts disabled, types the ID and idles so that
	 * the typed text is handled.
	 */
	AlertDialog registerDialog(String id) {
		xAndroid.RegisterSensorDialog(activity, activity, "Register");
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dlg.findViewById(R.id.edit_text_register)).setText(id);
		idle();
		return dlg;
	}

	@Test
	public void registerDialogAddsTheTypedSensorOnce() throws Exception {
		// advertisingData returns false for a sensor not in the list but still records it as an
		// advertiser, which provides the ID to type.
		assertFalse(xApi.advertisingData(device.advertisement(), -40));
		String id = Integer.toString(xApi.getAdvertisers(19651970).get(0).getSensorID());
		assertEquals(5, id.length());

		AlertDialog dlg = registerDialog(id);
		assertTrue(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// A recorded ID fills in the status "Found <id>" and the default friendly name
		// "Sensor#<id>".
		assertEquals("Found " + id, ((TextView) dlg.findViewById(R.id.textView_status)).getText().toString());
		assertEquals("Sensor#" + id, ((EditText) dlg.findViewById(R.id.edit_text_friendlyname)).getText().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, xApi.getSensorCount());
		assertEquals(MAC, xApi.getSensorByIndex(0).getMacString());
		assertEquals("Sensor#" + id, xApi.getSensorByIndex(0).getFriendlyName());
		// a text dialog shown right after stays open when the register dialog's thread ends
		xAndroid.ShowTextDialog(activity, activity, "Info", "text");
		AlertDialog text = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Waits longer than the register dialog's thread lives before the text dialog is checked.
		Thread.sleep(1000);
		idle();
		assertTrue(text.isShowing());
		text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(text.isShowing());

		dlg = registerDialog(id);
		// A second registration of the same ID is refused, and OK stays disabled.
		assertEquals(activity.getString(R.string.register_sensor_already_registered),
				((TextView) dlg.findViewById(R.id.textView_status)).getText().toString());
		assertFalse(dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void textAndProfileDialogs() throws Exception {
		xAndroid.ShowTextDialog(activity, activity, "Info", "line1\nline2");
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Info", ((TextView) dlg.findViewById(R.id.textViewHeader)).getText().toString());
		assertEquals("line1\nline2", ((TextView) dlg.findViewById(R.id.txtLog)).getText().toString());

		xApi.addSensor(MAC, "Left");
		File folder = new File(activity.getFilesDir(), "profiles");
		// The profile dialog saves <name>.xpro in the folder, holding Name and the MAC of each
		// sensor.
		xAndroid.SaveProfileDialog(activity, activity, folder.getPath());
		dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText name = dlg.findViewById(R.id.profile_text);
		// Profile_default is the name of a profile that was never set.
		assertEquals("Profile_default", name.getText().toString());
		name.setText("Team");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(folder, "Team.xpro").toPath())));
		assertEquals("Team", saved.getString("Name"));
		assertEquals(MAC, saved.getJSONArray("Sensors").getJSONObject(0).getString("mac"));
	}
}
