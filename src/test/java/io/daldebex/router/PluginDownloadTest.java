package io.daldebex.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.brirera.xampionapi.Motions.le;

import daldebex.stubs.SensorStandIn;
import daldebex.stubs.SensorStandIn.Motion;
import fi.brirera.Xhampions.AppHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: both sensors found by ID, connected for their stored motions, motions filed as football JSON. */
@RunWith(RobolectricTestRunner.class)
public class PluginDownloadTest {
	/**
	 * Base timestamp shared by every motion below, so the expected offsets in the files are plain
	 * differences from it.
	 */
	static final long T = AppHarness.T0;
	AppHarness h;

	@After
	public void tearDown() {
		h.close();
	}

	/**
	 * Parses a whole motion file and returns only its "movements" array.
	 */
	JSONArray movements(File f) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()))).getJSONArray("movements");
	}

	@Test
	public void downloadsBothSensors() throws Exception {
		h = new AppHarness();
		h.writeSettings(null);
		// Left sensor motions: IDs 20 and 17 are steps (ls/rs in RouterRulesTest), 77 is a kick
		// with a shot parameter, 53 a capture. 20 at T is the first step after a pause, so it is
		// not filed.
		SensorStandIn left = h.device("D5:33:15:42:03:00",
				new Motion(20, "step", T, 400, 0, new byte[0]),
				new Motion(17, "step", T + 500, 400, 0, new byte[0]),
				new Motion(20, "step", T + 1000, 420, 4, le(4, 70, 0)),
				new Motion(77, "shot", T + 1500, 180, 8, le(26, 0, 0, 10240, -4096, -4096, 0, 0, 0, 0)),
				new Motion(53, "capture", T + 3000, 100, 0, new byte[0]));
		// On the right the first step at T is likewise dropped, so the file starts at T + 400 and
		// the capture at T + 2000 is filed with offset 1600.
		SensorStandIn right = h.device("E2:12:3E:2B:D5:F7",
				new Motion(17, "step", T, 400, 0, new byte[0]),
				new Motion(17, "step", T + 400, 400, 0, new byte[0]),
				new Motion(54, "capture", T + 2000, 100, 0, new byte[0]));
		int idL = AppHarness.sensorId(left), idR = AppHarness.sensorId(right);
		// Started with true, as in PluginStartTest; PluginRefusedTest's start(false) gets the
		// permission error instead.
		h.start(true);
		String state = h.exec("setSensorStateCallback", "[]");
		h.exec("setSensors", "[" + idL + "," + idR + "]");

		// Waits up to 40000 for both sensors to have received "online mem" and for indicator 4 to
		// have been reported exactly once per sensor.
		assertTrue(h.runUntil(() -> left.commands.contains("online mem") && right.commands.contains("online mem")
				&& h.count(state, idL, 4) == 1 && h.count(state, idR, 4) == 1, 40000));
		// The left sensor must see info, then a clk line, then cfg, then "online mem", in that
		// order.
		assertEquals("info", left.commands.get(0));
		assertTrue(left.commands.get(1).startsWith("clk "));
		assertEquals(List.of("cfg", "online mem"), left.commands.subList(2, 4));

		List<File> files = h.motionFiles();
		assertEquals(2, files.size());
		// The order of motionFiles() is not relied on: the left file is picked by its _Left.txt
		// suffix and the right is the other one.
		File fl = files.get(0).getName().endsWith("_Left.txt") ? files.get(0) : files.get(1);
		File fr = fl == files.get(0) ? files.get(1) : files.get(0);
		JSONObject file = new JSONObject(new String(Files.readAllBytes(fl.toPath())));
		assertEquals(idL + "_FW42_BATT_80", file.getString("sensor"));
		// Worked offsets: the base time is T + 500, the first filed step, so the step at T + 1000
		// gets o 500, the kick at T + 1500 gets o 1000, and the capture at T + 3000 gets o 2500.
		// The regex cuts the kick speed to two decimals before comparing.
		assertEquals(T + 500, file.getLong("basetime"));
		// the first step after a pause only starts the count; the kick follows the step counts (left)
		assertEquals("[{\"m\":\"rs\",\"l\":0,\"o\":0,\"t\":0},{\"m\":\"ls\",\"l\":70,\"o\":500,\"t\":420},"
				+ "{\"m\":\"lk\",\"kmh\":28.66,\"s\":5,\"o\":1000},{\"m\":\"lp\",\"o\":2500}]",
				movements(fl).toString().replaceAll("(28\\.66)\\d*", "$1"));
		assertEquals("[{\"m\":\"rs\",\"l\":0,\"o\":0,\"t\":0},{\"m\":\"rp\",\"o\":1600}]", movements(fr).toString());

		// Each of these indicators must have been reported at least once for the left sensor
		// during the run.
		for (int ind : new int[] {DaldebexRouterPlugin.IND_ADV_SEEN, DaldebexRouterPlugin.IND_CONNECTED, DaldebexRouterPlugin.IND_DOWNLOADING_START, DaldebexRouterPlugin.IND_DOWNLOADING_END})
			assertTrue("indicator " + ind, h.count(state, idL, ind) > 0);
	}
}
