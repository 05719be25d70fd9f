/*
 * Drives the Android BLE layer end to end under Robolectric. Permissions and an enabled adapter
 * are faked, a SensorStandIn device is attached to BLE, and its scan result is handed by hand to
 * each scan callback that DaldebexApiAndroid registered. After the main looper runs, the
 * advertisers are printed. The register dialog is then filled with the first advertiser's sensor
 * ID and confirmed, and the registered sensor connects, prints its info and disconnects. Order
 * matters: the scan must be started before its callbacks can be fed, and the looper must be idled
 * after each UI step so that posted work runs.
 */
package daldebex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.widget.EditText;

import brirera.com.DaldebexApiAndroid.DaldebexApiAndroid;
import brirera.com.DaldebexApiAndroid.R;

import com.brirera.xampionapi.AdvertisingInfo;
import com.brirera.xampionapi.DaldebexApi;
import com.brirera.xampionapi.Sensor;

import daldebex.stubs.SensorStandIn;
import daldebex.testing.EventLog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Example of the Android layer under Robolectric: the sensor stand-in advertises, DaldebexApiAndroid
 * scans, the registration dialog gets the sensor's five-digit ID and OK, the sensor connects over
 * BLE and its info is printed.
 * Run: mvn -q test -Dtest=AndroidBleExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBleExample {
	@Test
	public void run() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		SensorStandIn device = new SensorStandIn("E2:12:3E:2B:D5:F7");
		device.attachBle();

		EventLog events = new EventLog();
		DaldebexApi xApi = new DaldebexApi();
		xApi.setListener(events);
		DaldebexApiAndroid xAndroid = new DaldebexApiAndroid(activity, activity, xApi);

		xAndroid.startScan();
		// The shadow scanner only records the callbacks, so the scan result with RSSI -45 is
		// delivered to each of them directly.
		for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.scanResult(-45));
		// Moves main-looper time 1.1 s forward so that delayed work queued by the scan result has
		// run before getAdvertisers is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		for (AdvertisingInfo adv : xApi.getAdvertisers(19651970))
			System.out.println("Advertising: " + adv.getMACString() + " ID " + adv.getSensorID() + " battery " + adv.getBatt() + "% rssi " + adv.getRssi());

		// get(0) needs the scan above to have recorded an advertiser; with none it throws.
		String id = Integer.toString(xApi.getAdvertisers(19651970).get(0).getSensorID());
		xAndroid.RegisterSensorDialog(activity, activity, "");
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_text_register)).setText(id);
		// Idling lets the typed ID be handled; the positive button starts disabled and is enabled
		// only for a known ID.
		shadowOf(Looper.getMainLooper()).idle();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Sensor sensor = xApi.getSensorByID(Integer.parseInt(id));
		System.out.println("Registered: " + sensor.getFriendlyName() + " " + sensor.getMacString());
		sensor.connect();
		// Waits up to 2000 ms for a logged event starting with "connected:".
		System.out.println(events.await("connected:", 2000));
		System.out.print(sensor.getInfo().getInfoText());
		sensor.disconnect();
		xApi.close();
	}
}
