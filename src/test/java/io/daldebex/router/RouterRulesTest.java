/*
 * Unit checks for FootballPreFilter, which turns motions into movement JSON or drops them by
 * timing, step counts, parameters and base time, and for Settings serialization and
 * AppHelpers.isValidV4Ip.
 */
package io.daldebex.router;

import static com.brirera.xampionapi.Motions.le;
import static com.brirera.xampionapi.Motions.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the download job files motions by (FootballPreFilter) and the settings file. */
@RunWith(RobolectricTestRunner.class)
public class RouterRulesTest {
	/**
	 * A fixed epoch time in ms used as base time and motion time.
	 */
	static final long T = 1700000000000L;
	static final int STEP_LEN = 4, SHOT = 8;

	FootballPreFilter f = new FootballPreFilter();

	/**
	 * Returns the filter's JSON with every decimal cut to two places, or null when the filter
	 * drops the motion; the time length is always 300, so filed steps with a length show t 300.
	 */
	String json(int id, long time, int paramType, byte[] param) {
		JSONObject j = f.motionToJSON(of(id, time, 300, paramType, param), false);
		return j == null ? null : j.toString().replaceAll("(\\.\\d\\d)\\d*", "$1");
	}

	static byte[] length(int cm) {
		return le(4, cm, 0);
	}

	static byte[] shot(int az, int gx, int gy) {
		return le(26, 0, 0, az, gx, gy, 0, 0, 0, 0);
	}

	@Test
	public void steps() {
		f.mBaseTime = T;
		// Step ID 20 gives ls and 17 gives rs; a step with no parameter is filed with l 0 and t 0.
		assertNull(json(20, T, 0, new byte[0])); // the first step after a pause only counts
		assertEquals("{\"m\":\"rs\",\"l\":0,\"o\":500,\"t\":0}", json(17, T + 500, 0, new byte[0]));
		assertEquals("{\"m\":\"ls\",\"l\":80,\"o\":1000,\"t\":300}", json(20, T + 1000, STEP_LEN, length(80)));
		assertEquals("{\"m\":\"rs\",\"l\":8,\"o\":1500,\"t\":300}", json(17, T + 1500, STEP_LEN, length(80))); // equal counts damp
		assertNull(json(20, T + 2000, STEP_LEN, length(0)));
		// 20000 cm is 200 m, over the 10 m limit.
		assertNull(json(17, T + 2500, STEP_LEN, length(20000))); // over 10 m
		assertEquals("{\"m\":\"rs\",\"l\":0,\"o\":2600,\"t\":0}", json(17, T + 2600, 0, new byte[0]));
		json(17, T + 2700, 0, new byte[0]);
		assertNull(json(20, T + 2800, 0, new byte[0])); // the left foot lags
		// 200000 ms since the last step is over the 180000 ms of three minutes, so the counts
		// restart; afterwards only this right step has been counted.
		assertNull(json(17, T + 200000, 0, new byte[0])); // a pause over 3 minutes starts over
		assertEquals(1, f.step_count_right);
		assertEquals(0, f.step_count_left);
		// With the base time moved to T + 300000, motions at T + 200500 and T + 200600 lie before
		// it and are dropped.
		f.mBaseTime = T + 300000;
		assertNull(json(20, T + 200500, STEP_LEN, length(60))); // before the base time
		assertNull(json(17, T + 200600, 0, new byte[0]));
		f.mBaseTime = T;
		assertNull(json(20, T + 600000, 0, new byte[0]));
		// Steps 60000 ms apart, under the three-minute pause, alternating 17 and 20, so each is
		// filed as rs or ls in turn.
		for (int i = 1; i <= 4; i++) // steps without parameters keep the count going
			assertTrue(json(i % 2 == 1 ? 17 : 20, T + 600000 + i * 60000, 0, new byte[0]).startsWith(i % 2 == 1 ? "{\"m\":\"rs\"" : "{\"m\":\"ls\""));
		assertNull(json(17, T + 900000, 1, new byte[12])); // averaged acceleration below 1 g: no length
		// The rejected averaged-acceleration step must not have put a NaN into the running length
		// total.
		assertFalse(Double.isNaN(f.total_length_cm));
	}

	@Test
	public void kicksCapturesAndOthers() {
		f.mBaseTime = T;
		// A right kick with speed 28.66 km/h after trimming.
		assertEquals("{\"m\":\"rk\",\"kmh\":28.66,\"s\":1,\"o\":0}", json(77, T, SHOT, shot(10240, -4096, 4096)));
		assertNull(json(77, T, SHOT, shot(10240, -4096, -4096))); // turning the wrong way for the right foot
		assertNull(json(77, T, SHOT, shot(10240, -1000, 1000))); // too weak
		assertNull(json(77, T, SHOT, new byte[25]));
		// A capture 500 ms after the kick at T is dropped; at 700 ms it is filed as rp with offset
		// 700.
		assertNull(json(53, T + 500, 0, new byte[0])); // too soon after the kick
		assertEquals("{\"m\":\"rp\",\"o\":700}", json(53, T + 700, 0, new byte[0]));
		json(20, T + 1000, 0, new byte[0]);
		// ID 67 200 ms after the step at T + 1000 is dropped; ID 68 400 ms after it is filed as
		// lp.
		assertNull(json(67, T + 1200, 0, new byte[0])); // too soon after a step
		assertEquals("{\"m\":\"lp\",\"o\":1400}", json(68, T + 1400, 0, new byte[0]));
		// An ID without its own name is filed as m followed by the ID.
		assertEquals("{\"m\":\"m99\",\"o\":1500}", json(99, T + 1500, 0, new byte[0]));
		assertNull(json(99, 1514021903344L, 0, new byte[0])); // outside the time window
		assertNull(json(99, 1814021903346L, 0, new byte[0]));
		// Passing true gives offset 0 for a motion at T + 1600, where the false calls above give
		// its distance from the base time.
		assertEquals("{\"m\":\"m99\",\"o\":0}", f.motionToJSON(of(99, T + 1600, 0, 0, new byte[0]), true).toString());
	}

	@Test
	public void settingsFile() throws Exception {
		Settings s = new Settings();
		JSONObject written = new JSONObject(s.serialize());
		// Changes four values in the serialized defaults, then checks that they read back and that
		// serializing again gives the same JSON.
		written.put("DoBackup", false).put("StepsToGenerate", 5).put("BackendUseProduction", false).put("BackendTestUrl", "https://auth.example:4000/user/authenticate");
		s.deserialize(written.toString());
		assertFalse(s.get_DoBackup());
		assertEquals(5, s.get_StepsToGenerate());
		assertEquals("https://auth.example:4000/user/authenticate", s.get_BackendTestUrl());
		assertEquals(written.toString(), s.serialize());
		// The partial JSON leaves the settings serializing exactly as a fresh Settings, so the
		// earlier 5 and test URL are gone.
		s.deserialize("{\"DoBackup\":false}"); // incomplete: the defaults
		assertEquals(new Settings().serialize(), s.serialize());
		// 255 is the largest octet accepted, 256 is out of range, and host names and three-part
		// addresses are refused.
		assertTrue(AppHelpers.isValidV4Ip("10.0.0.255"));
		assertFalse(AppHelpers.isValidV4Ip("10.0.0.256"));
		assertFalse(AppHelpers.isValidV4Ip("router.example"));
		assertFalse(AppHelpers.isValidV4Ip("10.0.0"));
	}
}
