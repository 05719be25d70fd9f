package fi.brirera.Xhampions;

import static com.brirera.xampionapi.Motions.le;

import daldebex.stubs.AuthServer;
import daldebex.stubs.SensorStandIn;
import daldebex.stubs.SensorStandIn.Motion;
import daldebex.stubs.UploadServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app under Robolectric with the stand-ins: the front end's calls go through Cordova's plug-in
 * manager as the JS bridge makes them; what the front end receives and what the upload server stored
 * is printed.
 * Run: mvn -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	static final long T = AppHarness.T0;

	@Test
	public void run() throws Exception {
		AppHarness h = new AppHarness();
		h.firmware.add("app_4_3.zip", "application", "4.3", 43, "firmware 4.3".getBytes());
		UploadServer upload = new UploadServer();
		AuthServer auth = new AuthServer(upload);
		auth.register("player", "secret");
		h.writeSettings(auth.url());
		SensorStandIn left = h.device("D5:33:15:42:03:00", new Motion(20, "step", T, 400, 0, new byte[0]),
				new Motion(17, "step", T + 500, 400, 0, new byte[0]), new Motion(20, "step", T + 1000, 420, 4, le(4, 70, 0)),
				new Motion(77, "shot", T + 1500, 180, 8, le(26, 0, 0, 10240, -4096, -4096, 0, 0, 0, 0)));
		SensorStandIn right = h.device("E2:12:3E:2B:D5:F7", new Motion(17, "step", T, 400, 0, new byte[0]),
				new Motion(17, "step", T + 400, 400, 0, new byte[0]), new Motion(54, "capture", T + 2000, 100, 0, new byte[0]));
		right.fwMinor = 3;
		int idL = AppHarness.sensorId(left), idR = AppHarness.sensorId(right);

		h.start(true);
		String status = h.exec("setSensorStatusCallback", "[]");
		String state = h.exec("setSensorStateCallback", "[]");
		h.exec("setAuthenticationData", "[\"player\",\"secret\"]");
		h.exec("setSensors", "[" + idL + "," + idR + "]");
		System.out.println("Sensors: left " + idL + ", right " + idR);

		// both sensors are downloaded and their files uploaded; the left one's firmware is older
		h.runUntil(() -> upload.stored.size() == 2, 120000);
		h.exec("updateFirmware", "[" + idL + "]");
		h.runUntil(() -> h.indicators(state).stream().anyMatch(j -> j.optInt("updateState") == 1), 60000);

		System.out.println("Front end received on the status callback: " + h.results(status));
		for (JSONObject j : h.indicators(state))
			if (j.optInt("remaining") != 1) // leaves out the repeated "advertising seen"
				System.out.println("Sensor indicator: " + j);
		for (JSONObject j : upload.stored)
			System.out.println("Upload server stored: " + j);
		auth.close();
		upload.close();
		h.close();
	}
}
