package fi.brirera.Xhampions;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import daldebex.stubs.FirmwareServer;
import daldebex.stubs.NtpStandIn;
import daldebex.stubs.SensorStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric with the stand-ins and plays the front end: cordova.exec calls go
 * through the plug-in manager as the JS bridge makes them, and what the front end would receive is
 * kept in received.
 */
public class AppHarness {
	public static final long T0 = 1700000000000L;

	/** the app's start, with the web view's results kept as "callbackId status message" */
	public static class TestMain extends MainActivity {
		public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		@Override
		protected CordovaWebView makeWebView() {
			return new CordovaWebViewImpl(makeWebViewEngine()) {
				@Override
				public void sendPluginResult(PluginResult result, String callbackId) {
					received.add(callbackId + " " + result.getStatus() + " " + result.getMessage());
					super.sendPluginResult(result, callbackId);
				}
			};
		}
	}

	public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
			Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

	public final List<SensorStandIn> devices = new ArrayList<SensorStandIn>();
	public final FirmwareServer firmware;
	public final NtpStandIn ntp;
	public final File root = new File(Environment.getExternalStorageDirectory(), "DaldebexRouter");
	public final File motions = new File(root, "Motions");
	public TestMain app;
	public org.robolectric.android.controller.ActivityController<TestMain> controller;
	private int mCallbackId = 0;

	public AppHarness() throws Exception {
		ntp = new NtpStandIn(0);
		firmware = new FirmwareServer();
		firmware.add("app_4_2.zip", "application", "4.2", 42, "app 4.2".getBytes());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** a sensor device with the given motions in memory, advertising and answering over BLE */
	public SensorStandIn device(String mac, SensorStandIn.Motion... stored) {
		SensorStandIn d = new SensorStandIn(mac);
		d.motions.addAll(Arrays.asList(stored));
		d.attachBle();
		devices.add(d);
		return d;
	}

	/** routerSettings.txt as a user writes it; backend is the auth server's address or null */
	public void writeSettings(String backend) throws Exception {
		root.mkdirs();
		JSONObject s = new JSONObject().put("DoBackup", true).put("SendToBackend", true).put("StepsToGenerate", -1)
				.put("FWUpdateAsk", true).put("FwUseProductionRepo", true).put("FWTestRepoUrl", firmware.infoUrl())
				.put("FWProductionRepoUrl", firmware.infoUrl()).put("BackendUseProduction", false)
				.put("BackendTestUrl", backend == null ? "https://auth.example:1/user/authenticate" : backend)
				.put("BackendProductionUrl", "https://auth.example:1/user/authenticate");
		Files.write(new File(root, "routerSettings.txt").toPath(), s.toString().getBytes());
	}

	/** starts the app; the user grants or refuses the permissions the plug-in asks for */
	public TestMain start(boolean grant) {
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		controller = Robolectric.buildActivity(TestMain.class).setup();
		app = controller.get();
		ShadowActivity.PermissionsRequest req = shadowOf(app).getLastRequestedPermission();
		int[] results = new int[req.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		return app;
	}

	public io.daldebex.router.DaldebexRouterPlugin plugin() {
		return (io.daldebex.router.DaldebexRouterPlugin) ((CordovaWebViewImpl) appView()).getPluginManager().getPlugin("DaldebexRouter");
	}

	/** one cordova.exec("DaldebexRouter", action, args) call; returns its callback ID */
	public String exec(String action, String jsonArgs) {
		String id = "DaldebexRouter" + (++mCallbackId);
		((CordovaWebViewImpl) appView()).getPluginManager().exec("DaldebexRouter", action, id, jsonArgs);
		return id;
	}

	CordovaWebView appView() {
		try {
			java.lang.reflect.Field f = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
			f.setAccessible(true);
			return (CordovaWebView) f.get(app);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** results the front end received for a callback */
	public List<String> results(String callbackId) {
		List<String> out = new ArrayList<String>();
		synchronized (app.received) {
			for (String r : app.received)
				if (r.startsWith(callbackId + " "))
					out.add(r.substring(callbackId.length() + 1));
		}
		return out;
	}

	/** the sensor indicator JSON objects the front end received on a callback */
	public List<JSONObject> indicators(String callbackId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String r : results(callbackId))
			if (r.startsWith("1 "))
				try {
					out.add(new org.json.JSONArray((String) new org.json.JSONTokener(r.substring(2)).nextValue()).getJSONObject(0));
				} catch (org.json.JSONException e) {
					throw new RuntimeException(e);
				}
		return out;
	}

	/** how many indicators of a sensor with this indication ("remaining") came */
	public long count(String callbackId, int sensorId, int indication) {
		return indicators(callbackId).stream().filter(j -> j.optInt("id") == sensorId && j.optInt("remaining") == indication).count();
	}

	/** the devices advertise and the main thread runs, until done holds or timeoutMs passes */
	public boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (ScanCallback cb : new ArrayList<ScanCallback>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
				for (SensorStandIn d : devices)
					cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, d.scanResult(-50));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			if (done.getAsBoolean())
				return true;
			Thread.sleep(150);
		}
		return false;
	}

	public List<File> motionFiles() {
		List<File> out = new ArrayList<File>();
		File[] files = motions.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile())
					out.add(f);
		return out;
	}

	/** the ID a device advertises, as the front end's user reads it off the sensor */
	public static int sensorId(SensorStandIn d) {
		com.brirera.xampionapi.DaldebexApi api = new com.brirera.xampionapi.DaldebexApi();
		api.advertisingData(d.advertisement(), 0);
		return api.getAdvertisers(19651970).get(0).getSensorID();
	}

	public void close() {
		ntp.close();
		firmware.close();
	}
}
