/*
 * Launches the app through its launcher with the phone's radio off and checks both answers to the
 * system's request to enable Bluetooth. Accepting leaves the terminal showing OK with the status
 * at standby, and refusing finishes the activity.
 */
package com.cyteno.bterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher starts the terminal and asks to enable Bluetooth while it is off. */
@RunWith(RobolectricTestRunner.class)
public class BTermActivityStartTest {
	@Test
	public void acceptingTheEnableRequestShowsOkAndStandby() throws Exception {
		BTermActivity activity = BTermHost.launch(false);
		// answer turns the shadow radio on only for an accepted enable request and then delivers
		// the result. Its returned request shows that launching asked for ACTION_REQUEST_ENABLE.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, BTermHost.answer(activity, Activity.RESULT_OK).intent.getAction());
		assertEquals("OK\r\n", BTermHost.screen(activity));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
	}

	@Test
	public void refusingTheEnableRequestEndsTheScreen() throws Exception {
		BTermActivity activity = BTermHost.launch(false);
		BTermHost.answer(activity, Activity.RESULT_CANCELED);
		assertTrue(activity.isFinishing());
	}
}
