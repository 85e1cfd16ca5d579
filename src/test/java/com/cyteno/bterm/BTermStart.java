package com.cyteno.bterm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host does (README): the launcher activity, the Bluetooth enable request
 * accepted, the keys of -Dbterm.keys typed into the terminal ("\n" is Enter), then the terminal's
 * text printed. It stays out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BTermStart {
	@Test
	public void start() throws Exception {
		BTermActivity activity = BTermHost.launchAccepted();
		BTermHost.type(activity, System.getProperty("bterm.keys", "").replace("\\n", "\n"));
		System.out.println(BTermHost.screen(activity).replace("\r\n", "\n"));
	}
}
