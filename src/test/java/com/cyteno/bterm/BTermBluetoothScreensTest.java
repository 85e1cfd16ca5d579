/*
 * Drives the Bluetooth Configuration and Bluetooth Management screens that the terminal's options
 * menu opens, under Robolectric. Each test opens a screen with BTermHost.menu, changes its
 * controls and taps a button, which finishes the screen with a result intent. It then reads that
 * intent and hands it back to the terminal with returnResult, where the carried AT commands run
 * and update the terminal's document. A configuration result holds a count under "atcommand" and
 * each command under "atcommand0", "atcommand1" and so on, while a management result holds one
 * command under "atcommand". A screen must be finishing before returnResult, which takes the
 * pending start request off the terminal.
 */
package com.cyteno.bterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** J18 and J19: the Bluetooth Configuration and Bluetooth Management screens with the terminal. */
@RunWith(RobolectricTestRunner.class)
public class BTermBluetoothScreensTest {
	/**
	 * The terminal, launched afresh for each test; every screen is opened from it and returns its
	 * result to it.
	 */
	BTermActivity activity;

	@Before
	public void start() throws Exception {
		// Starting with the radio off and accepting the request leaves the terminal in command
		// mode with the status at STANDBY, which the first assertions of j18 read back.
		activity = BTermHost.launchAccepted();
	}

	BTermBluetoothConfigurationActivity configuration() {
		// opened asserts that the terminal asked to start this class, so options item 5 failing to
		// open the configuration screen fails the test there.
		return BTermHost.menu(activity, 5, BTermBluetoothConfigurationActivity.class);
	}

	BTermBluetoothManagementActivity management() {
		// Options item 4 must open the management screen, or opened fails.
		return BTermHost.menu(activity, 4, BTermBluetoothManagementActivity.class);
	}

	static String text(Activity screen, int id) {
		// Buttons extend TextView, so this also reads a button's label, which is where the screens
		// show their current values.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The commands a finished configuration screen hands back, in order. */
	static String commands(Activity screen) {
		Intent result = shadowOf(screen).getResultIntent();
		StringBuilder all = new StringBuilder();
		// The count extra defaults to 0, so a result without it yields "". A count of 2 joins
		// atcommand0 and then atcommand1.
		for (int i = 0; i < result.getIntExtra("atcommand", 0); i++) {
			all.append(result.getStringExtra("atcommand" + i));
		}
		return all.toString();
	}

	@Test
	public void j18ConfigurationSavesTheChangedSettingsAsCommands() {
		BTermBluetoothConfigurationActivity screen = configuration();
		// The phone's address 00:11:22:AA:BB:CC is shown with its colons removed.
		assertEquals("001122AABBCC", text(screen, R.id.tv_bluetooth_configuration_status_bdaddress));
		assertEquals("0: Command", text(screen, R.id.tv_bluetooth_configuration_status_bluetooth_mode));
		assertEquals("STANDBY", text(screen, R.id.tv_bluetooth_configuration_status_bluetooth_status));
		assertEquals("COMMAND", text(screen, R.id.tv_bluetooth_configuration_status_terminal_mode));
		// The name is entered with surrounding spaces, but the saved command below carries "desk",
		// so the value is trimmed.
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_configuration_configuration_device_name, R.id.et_input_text_dialog, " desk ");
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_configuration_configuration_intercharacter_timeout, R.id.et_input_dialog, "100");
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_configuration_configuration_last_connected_device, R.id.et_input_text_dialog, "112233445566");
		// With a nonzero last connected device the mode spinner lists four modes, so position 1 is
		// mode 1. With the all-zero address only two are listed (see
		// configurationDialogsRefuseBadValues).
		assertEquals(4, screen.m_sp_bluetooth_mode.getCount());
		screen.m_sp_bluetooth_mode.setSelection(1);
		// Lets the spinner's selection listener run before Save reads the mode.
		BTermHost.idle();
		BTermHost.tap(screen.m_bt_save);
		// Only the four changed settings are sent, each ending in CRLF.
		assertEquals("AT+BTNAME=desk\r\nATS23=100\r\nATS46=112233445566\r\nAT+BTMODE,1\r\n", commands(screen));
		// The screen length is taken before the result returns, so only the replies to these
		// commands are compared.
		int before = BTermHost.screen(activity).length();
		BTermHost.returnResult(activity, screen);
		// Each of the four commands answers CRLF OK CRLF.
		assertEquals("\r\nOK\r\n\r\nOK\r\n\r\nOK\r\n\r\nOK\r\n", BTermHost.screen(activity).substring(before));
		assertEquals("desk", BTermHost.adapter().getName());
		assertEquals(100, activity.m_document.bluetooth_intercharacter_timeout);
		assertEquals(1, activity.m_document.bluetooth_mode);

		screen = configuration();
		// Reset hands back only AT&F, which puts the mode back to 0 and the last device back to
		// all zeros.
		BTermHost.tap(screen.m_bt_reset);
		assertEquals("AT&F\r\n", commands(screen));
		BTermHost.returnResult(activity, screen);
		assertEquals(0, activity.m_document.bluetooth_mode);
		assertEquals("000000000000", activity.m_document.bluetooth_last_connected_device);
	}

	@Test
	public void configurationSendsOnlyChangesInTheirOrderAndApplyAddsAtz() {
		BTermBluetoothConfigurationActivity screen = configuration();
		// Save with nothing changed hands back no commands.
		BTermHost.tap(screen.m_bt_save);
		assertEquals("", commands(screen));
		screen = configuration();
		screen.m_cb_bluetooth_response_message.performClick();
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_configuration_configuration_escape_sequence_character, R.id.et_input_text_dialog, "#");
		// Turning the escape sequence off disables its character button. The '#' entered just
		// before is then left out of the commands.
		screen.m_cb_bluetooth_escape_sequence.performClick();
		assertFalse(screen.m_bt_bluetooth_escape_sequence_character.isEnabled());
		BTermHost.tap(screen.m_bt_apply);
		// The response message and escape sequence registers are set to 0, and Apply adds ATZ
		// after them.
		assertEquals("ATS10=0\r\nATS11=0\r\nATZ\r\n", commands(screen));
		screen = configuration();
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_configuration_configuration_escape_sequence_character, R.id.et_input_text_dialog, "#");
		// The last device is all zeros here, so the spinner has two entries and position 1 is mode
		// 3.
		screen.m_sp_bluetooth_mode.setSelection(1);
		BTermHost.idle();
		BTermHost.tap(screen.m_bt_save);
		assertEquals("AT+SETESC,#\r\nAT+BTMODE,3\r\n", commands(screen));
		BTermHost.returnResult(activity, screen);
		assertEquals('#', activity.m_document.bluetooth_escape_sequence_character);
		assertEquals(3, activity.m_document.bluetooth_mode);
	}

	@Test
	public void configurationDialogsRefuseBadValues() {
		BTermBluetoothConfigurationActivity screen = configuration();
		// Each row holds the value button's id, the dialog's edit field id, the input and the
		// expected toast. The ids are kept as strings so that one array holds all four columns.
		String[][] cases = {
			{"" + R.id.bt_bluetooth_configuration_configuration_device_name, "" + R.id.et_input_text_dialog, "  ", "Invalid Device Name"},
			{"" + R.id.bt_bluetooth_configuration_configuration_escape_sequence_character, "" + R.id.et_input_text_dialog, "ab", "Invalid Escape Sequence Character"},
			{"" + R.id.bt_bluetooth_configuration_configuration_intercharacter_timeout, "" + R.id.et_input_dialog, "60001", "Invalid Intercharacter Timeout (0 ~ 60000)"},
			{"" + R.id.bt_bluetooth_configuration_configuration_last_connected_device, "" + R.id.et_input_text_dialog, "11223344556", "Invalid Last Connected Device (112233445566)"},
		};
		for (String[] c : cases) {
			// A refused value must leave the button's text as it was before.
			String before = text(screen, Integer.parseInt(c[0]));
			BTermScreensTest.enter(screen, Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertEquals(before, text(screen, Integer.parseInt(c[0])));
		}
		// With the all-zero last device only two modes are offered, the second being mode 3.
		assertEquals(2, screen.m_sp_bluetooth_mode.getCount());
		assertEquals("3: Listen To Any", screen.m_sp_bluetooth_mode.getItemAtPosition(1).toString());
		// 60000 is the inclusive upper bound; 60001 was refused above.
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_configuration_configuration_intercharacter_timeout, R.id.et_input_dialog, "60000");
		assertEquals("60000", text(screen, R.id.bt_bluetooth_configuration_configuration_intercharacter_timeout));
	}

	@Test
	public void configurationControlsFollowTerminalModeAndStatus() throws Exception {
		// Setting a last device first lets AT+BTMODE,2 succeed, so the spinner then shows four
		// entries with position 2 selected.
		BTermHost.type(activity, "ATS46=112233445566\nAT+BTMODE,2\n");
		BTermBluetoothConfigurationActivity screen = configuration();
		assertEquals(4, screen.m_sp_bluetooth_mode.getCount());
		assertEquals(2, screen.m_sp_bluetooth_mode.getSelectedItemPosition());
		assertTrue(screen.m_bt_apply.isEnabled());
		BTermHost.tap(screen.findViewById(R.id.bt_bluetooth_configuration_configuration_cancel));
		// Even a cancelled screen's request must be consumed here, so the next configuration()
		// peeks the new request and not this one.
		BTermHost.returnResult(activity, screen);

		// During an inquiry, Save and the response message checkbox stay enabled, while Apply, the
		// mode spinner and the last device button are disabled.
		BTermHost.type(activity, "AT+BTINQ?\n");
		screen = configuration();
		assertTrue(screen.m_bt_save.isEnabled());
		assertTrue(screen.m_cb_bluetooth_response_message.isEnabled());
		assertFalse(screen.m_bt_apply.isEnabled());
		assertFalse(screen.m_sp_bluetooth_mode.isEnabled());
		assertFalse(screen.m_bt_bluetooth_last_connected_device.isEnabled());
		BTermHost.tap(screen.findViewById(R.id.bt_bluetooth_configuration_configuration_cancel));
		BTermHost.returnResult(activity, screen);
		// Ends the inquiry so that ATD is accepted by connect.
		BTermHost.type(activity, "AT+BTCANCEL\n");

		// connect dials the remote with ATD and waits for terminal_mode 2. The screen then shows
		// DATA and disables the editing controls.
		BTermHost.connect(activity);
		screen = configuration();
		assertFalse(screen.m_bt_save.isEnabled());
		assertFalse(screen.m_bt_reset.isEnabled());
		assertFalse(screen.m_cb_bluetooth_escape_sequence.isEnabled());
		assertFalse(screen.m_bt_bluetooth_intercharacter_timeout.isEnabled());
		assertEquals("DATA", text(screen, R.id.tv_bluetooth_configuration_status_terminal_mode));
	}

	@Test
	public void configurationTakesTheLastDeviceFromThePicker() {
		// One bonded device, so the picker's bonded list has exactly one item at position 0.
		shadowOf(BTermHost.adapter()).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")));
		BTermBluetoothConfigurationActivity screen = configuration();
		// The picker flow: choose the bonded list, tap scan to fill it, click the first item and
		// return the picker's result to this screen.
		BTermHost.tap(screen.m_bt_bluetooth_last_connected_device_select);
		BTermSelectDeviceActivity select = BTermHost.opened(screen, BTermSelectDeviceActivity.class);
		BTermHost.tap(select.m_rb_bonded_device);
		BTermHost.tap(select.m_bt_scan);
		shadowOf(select.m_lv_device).performItemClick(0);
		BTermHost.returnResult(screen, select);
		// The picked address is stored without colons.
		assertEquals("AABBCCDDEEFF", text(screen, R.id.bt_bluetooth_configuration_configuration_last_connected_device));
		// A nonzero last device makes all four modes available.
		assertEquals(4, screen.m_sp_bluetooth_mode.getCount());
	}

	/** Taps a management button and hands its result to the terminal; returns the command it carried. */
	String choose(BTermBluetoothManagementActivity screen, Button button) {
		BTermHost.tap(button);
		// The result is read before returnResult passes it to the terminal, so the command the
		// button carried can be compared.
		String command = shadowOf(screen).getResultIntent().getStringExtra("atcommand");
		BTermHost.returnResult(activity, screen);
		return command;
	}

	@Test
	public void j19ManagementRunsTheChosenCommandInTheTerminal() throws Exception {
		BTermBluetoothManagementActivity screen = management();
		assertEquals("STANDBY", text(screen, R.id.tv_bluetooth_management_status_bluetooth_status));
		// The listen button carries AT+BTSCAN,3,30, and running it sets the status to LISTENING.
		assertEquals("AT+BTSCAN,3,30\r\n", choose(screen, screen.m_bt_listen_atpbtscannto));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_LISTENING, activity.m_document.bluetooth_status);
		// Listening leaves another pending start request on the terminal. It is taken off here so
		// that management() peeks the management screen's request.
		shadowOf(activity).getNextStartedActivityForResult();
		screen = management();
		// While listening, Cancel is enabled and connecting to the last device is not.
		assertTrue(screen.m_bt_miscellaneous_cancel.isEnabled());
		assertFalse(screen.m_bt_connect_connect_to_last_connected_device.isEnabled());
		assertEquals("AT+BTCANCEL\r\n", choose(screen, screen.m_bt_miscellaneous_cancel));
		// AT+BTCANCEL brings the status back to STANDBY.
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);

		// Prepares the radio's shared socket for the next dial; the Remote is not kept because no
		// data is exchanged.
		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		screen = management();
		// Connect stays disabled while the last device field holds all zeros, and entering an
		// address enables it.
		assertFalse(screen.m_bt_connect_connect.isEnabled());
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_management_connect_last_connected_device, R.id.et_input_text_dialog, "112233445566");
		assertTrue(screen.m_bt_connect_connect.isEnabled());
		assertEquals("ATD112233445566\r\n", choose(screen, screen.m_bt_connect_connect));
		// The connection is made off the main thread, so the test waits for CONNECT and for data
		// mode (2).
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
		BTermHost.await(() -> activity.m_document.terminal_mode == 2);

		screen = management();
		// In data mode the command mode button is enabled, while ATZ and disconnect are disabled.
		assertTrue(screen.m_bt_miscellaneous_command_mode.isEnabled());
		assertFalse(screen.m_bt_reboot_atz.isEnabled());
		assertFalse(screen.m_bt_miscellaneous_disconnect.isEnabled());
		// Command mode sends three escape characters with no CRLF (here the '+' shown) and
		// switches the terminal to mode 1.
		assertEquals("+++", choose(screen, screen.m_bt_miscellaneous_command_mode));
		assertEquals(1, activity.m_document.terminal_mode);
		screen = management();
		assertTrue(screen.m_bt_miscellaneous_data_mode.isEnabled());
		// ATO takes the terminal back to data mode 2.
		assertEquals("ATO\r\n", choose(screen, screen.m_bt_miscellaneous_data_mode));
		assertEquals(2, activity.m_document.terminal_mode);
	}

	@Test
	public void managementCommandStringsAndEnabling() {
		// The escape character is set before the screen opens, so the button label repeats it
		// three times.
		activity.m_document.bluetooth_escape_sequence_character = '$';
		BTermBluetoothManagementActivity screen = management();
		assertEquals("$$$ (Command Mode)", screen.m_bt_miscellaneous_command_mode.getText().toString());
		// In command mode at standby these buttons are disabled. The scan-to-address button also
		// waits for a nonzero address.
		assertFalse(screen.m_bt_miscellaneous_command_mode.isEnabled());
		assertFalse(screen.m_bt_miscellaneous_data_mode.isEnabled());
		assertFalse(screen.m_bt_miscellaneous_remote_configuration.isEnabled());
		assertFalse(screen.m_bt_miscellaneous_export_configuration.isEnabled());
		assertFalse(screen.m_bt_listen_atpbtscanbdto.isEnabled());
		assertEquals("ATZ\r\n", choose(screen, screen.m_bt_reboot_atz));
		screen = management();
		assertEquals("AT&F\r\n", choose(screen, screen.m_bt_reboot_ataf));
		screen = management();
		assertEquals("AT+BTSCAN\r\n", choose(screen, screen.m_bt_listen_atpbtscan));
		activity.stopBluetooth(true);
		screen = management();
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_management_listen_atpbtscanbdto_last_connected_device, R.id.et_input_text_dialog, "A1B2C3D4E5F6");
		// A negative scan timeout is refused with a toast.
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_management_listen_atpbtscanbdto_timeout, R.id.et_input_dialog, "-5");
		assertEquals("Invalid Scan Timeout (0 Or Greater Than 0)", ShadowToast.getTextOfLatestToast());
		BTermScreensTest.enter(screen, R.id.bt_bluetooth_management_listen_atpbtscanbdto_timeout, R.id.et_input_dialog, "007");
		// "007" is sent as 7, and the address directly follows AT+BTSCAN with the timeout after a
		// comma.
		assertEquals("AT+BTSCANA1B2C3D4E5F6,7\r\n", choose(screen, screen.m_bt_listen_atpbtscanbdto));
	}

	@Test
	public void managementTakesThePickedAddressIntoTheSectionThatAsked() {
		shadowOf(BTermHost.adapter()).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")));
		BTermBluetoothManagementActivity screen = management();
		// Both select buttons use the same picker. Each picked address must land only in the
		// section whose button opened the picker.
		for (Button select : new Button[] {screen.m_bt_listen_atpbtscanbdto_last_connected_select, screen.m_bt_connect_last_connected_select}) {
			BTermHost.tap(select);
			BTermSelectDeviceActivity picker = BTermHost.opened(screen, BTermSelectDeviceActivity.class);
			BTermHost.tap(picker.m_rb_bonded_device);
			BTermHost.tap(picker.m_bt_scan);
			shadowOf(picker.m_lv_device).performItemClick(0);
			BTermHost.returnResult(screen, picker);
			if (select == screen.m_bt_listen_atpbtscanbdto_last_connected_select) {
				assertEquals("AABBCCDDEEFF", screen.m_bt_listen_atpbtscanbdto_last_connected_device.getText().toString());
				// After the first pick the connect section still holds all zeros.
				assertEquals("000000000000", screen.m_bt_connect_last_connected_device.getText().toString());
				assertTrue(screen.m_bt_listen_atpbtscanbdto.isEnabled());
			}
		}
		assertEquals("AABBCCDDEEFF", screen.m_bt_connect_last_connected_device.getText().toString());
		// Once its address is nonzero, Connect becomes enabled.
		assertTrue(screen.m_bt_connect_connect.isEnabled());
	}
}
