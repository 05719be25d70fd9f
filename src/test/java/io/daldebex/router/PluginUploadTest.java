package io.daldebex.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import daldebex.stubs.AuthServer;
import daldebex.stubs.UploadServer;
import fi.brirera.Xhampions.AppHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: login, motion files uploaded oldest first with a backup copy, 401 logs in again, 400 deletes. */
@RunWith(RobolectricTestRunner.class)
public class PluginUploadTest {
	AppHarness h;
	UploadServer upload;
	AuthServer auth;

	@After
	public void tearDown() {
		h.close();
		auth.close();
		upload.close();
	}

	/**
	 * Writes a motion file with a chosen modification time so upload order can be controlled. With
	 * a null sensor the body is cut off mid key, giving invalid JSON.
	 */
	File motionFile(String name, String sensor, long modified) throws Exception {
		File f = new File(h.motions, name);
		String body = sensor == null ? "{\"library\": \"urn:brirera:soccer:3\", \"movem"
				: "{\"library\": \"urn:brirera:soccer:3\",\"sensor\": \"" + sensor + "\",\"movements\": [{\"m\":\"rs\",\"o\":0}]}";
		Files.write(f.toPath(), body.getBytes());
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void uploadsOldestFirst() throws Exception {
		h = new AppHarness();
		upload = new UploadServer();
		auth = new AuthServer(upload);
		auth.register("jäärä", "pässi-Ö9"); // sent as UTF-8
		// a server whose certificate names another host is refused
		assertNull(new TokenGetter(auth.url().replace("auth.example", "firmware.example")).getBrireraToken("jäärä", "pässi-Ö9"));
		h.writeSettings(auth.url());
		h.start(true);
		h.exec("setAuthenticationData", "[\"jäärä\",\"wrong\"]");
		// The condition never holds, so the call only waits out its 1500 timeout.
		h.runUntil(() -> false, 1500);
		assertEquals(0, auth.logins);
		h.exec("setAuthenticationData", "[\"jäärä\",\"pässi-Ö9\"]");
		assertTrue(h.runUntil(() -> auth.logins == 1, 5000));

		upload.tokens.clear(); // the token has expired at the server
		long now = System.currentTimeMillis();
		// Oldest and invalid: it is removed from the folder but is neither stored nor backed up,
		// so the backup holds only the other two.
		motionFile("1000_Left.txt", null, now - 30000);
		motionFile("1001_Left.txt", "24143_FW42_BATT_80", now - 20000);
		motionFile("1002_Right.txt", "24144_FW42_BATT_80", now - 10000);
		// the uploads run off the main thread: they go on while it is busy
		BooleanSupplier uploaded = () -> upload.stored.size() == 2 && h.motionFiles().isEmpty();
		for (long end = System.currentTimeMillis() + 10000; !uploaded.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertTrue(uploaded.getAsBoolean());
		assertEquals(2, auth.logins);
		// Stored in modification order: 1001 (now - 20000) before 1002 (now - 10000).
		assertEquals("24143_FW42_BATT_80", upload.stored.get(0).getString("sensor"));
		assertEquals("24144_FW42_BATT_80", upload.stored.get(1).getString("sensor"));
		assertEquals(List.of("1001_Left.txt", "1002_Right.txt"), List.of(new File(h.motions, "backup").list()).stream().sorted().toList());
	}
}
