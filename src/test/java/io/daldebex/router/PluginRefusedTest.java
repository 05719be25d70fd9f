package io.daldebex.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fi.brirera.Xhampions.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: with the permissions refused the plug-in sets nothing up and refuses every action. */
@RunWith(RobolectricTestRunner.class)
public class PluginRefusedTest {
	AppHarness h;

	@After
	public void tearDown() {
		h.close();
	}

	@Test
	public void refusedPermissionsRefuseActions() throws Exception {
		h = new AppHarness();
		h.start(false);
		assertFalse(h.root.exists());
		String id = h.exec("setSensorStatusCallback", "[]");
		assertEquals("9 \"Location permission needed! \"", h.results(id).get(0));
		h.controller.pause().stop(); // the app goes to the background
	}
}
