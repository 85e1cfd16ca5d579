/*
 * Robolectric tests of remote configuration, configuration export and configuration import, each
 * run over a link that @Before has already connected to a BTermHost.Remote. manage opens the
 * Bluetooth management screen through menu item 4, taps one of its buttons and passes that
 * screen's result back to the terminal, which then starts talking to the remote. The tests play
 * the remote by sending prompts and answers and by reading what the app writes back, while
 * password() answers the dialog the app opens. Timing matters in several tests, which sleep past
 * the app's resend and silence limits.
 */
package com.cyteno.bterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J20 to J22: remote configuration, export and import of the configuration over a link. */
@RunWith(RobolectricTestRunner.class)
public class BTermRemoteConfigurationTest {
	BTermActivity activity;
	BTermHost.Remote remote;

	@Before
	public void connect() throws Exception {
		activity = BTermHost.launchAccepted();
		remote = BTermHost.connect(activity);
	}

	/** Opens Bluetooth Management, taps the button and hands its result to the terminal. */
	void manage(int button) {
		// The button has to be enabled before it is tapped, since some are turned off once data
		// has been written.
		BTermBluetoothManagementActivity screen = BTermHost.menu(activity, 4, BTermBluetoothManagementActivity.class);
		assertTrue(screen.findViewById(button).isEnabled());
		BTermHost.tap(screen.findViewById(button));
		BTermHost.returnResult(activity, screen);
	}

	/** Waits for the password dialog, checks its title and answers it. */
	void password(String title, String entry, boolean ok) throws Exception {
		// The dialog opens only after the remote's prompt line has been read, so the test waits
		// until it is showing.
		BTermHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// The field starts out empty each time, so an earlier entry is never offered again.
		assertEquals("", ((EditText) dialog.findViewById(R.id.et_input_text_dialog)).getText().toString());
		((EditText) dialog.findViewById(R.id.et_input_text_dialog)).setText(entry);
		dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		BTermHost.idle();
	}

	@Test
	public void j20RemoteConfigurationWithThePassword() throws Exception {
		// Local Echo is turned on so the password line would be written to the log, which lets the
		// masking be checked.
		BTermHost.contextMenu(activity.m_asd_terminal, "Local Echo");
		manage(R.id.bt_bluetooth_management_miscellaneous_remote_configuration);
		// Starting remote configuration first sends the escape string to the remote.
		assertEquals("+++", remote.receive("+++"));
		// The prompt comes in two reads and is still taken as one line.
		remote.send("Please Enter ");
		Thread.sleep(100);
		remote.send("Password\r\n");
		password("Please Enter Password[1]", "secret", true);
		assertEquals("AT+PASS=secret\r\n", remote.receive("AT+PASS=secret\r\n"));
		// A six-letter password is logged as sixteen asterisks, so the log gives away neither the
		// password nor its length.
		assertTrue(activity.m_document.sb_terminal_log.toString().contains("****************"));
		assertFalse(activity.m_document.sb_terminal_log.toString().contains("secret"));
		remote.send("Remote Configuration Enabled\r\n");
		BTermHost.awaitScreen(activity, "\r\nRemote Configuration Enabled\r\n");
		// The reply that enablement succeeded clears the watchdog thread, so no later message
		// claims the remote was not in configuration mode.
		assertTrue(activity.m_thread_remote_configuration_timeout == null);
		Thread.sleep(1200);
		assertFalse(BTermHost.screen(activity).contains("NOT In Remote Configuration Mode"));
	}

	@Test
	public void wrongPasswordsAreRetriedTwiceThenRefused() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_remote_configuration);
		remote.send("Please Enter Password\r\n");
		password("Please Enter Password[1]", "", true);
		// The first password line follows the escape string with no break, and an empty entry
		// still sends AT+PASS=.
		assertEquals("+++AT+PASS=\r\n", remote.receive("AT+PASS=\r\n"));
		remote.send("\r\nERROR\r\n");
		BTermHost.awaitScreen(activity, "\r\nWrong Password! Enter Password Again[2]\r\n");
		// Cancelling the dialog sends an empty password as well, and the number in the title
		// counts the attempts.
		password("Wrong Password! Enter Password Again[2]", "abc", false);
		assertEquals("AT+PASS=\r\n", remote.receive("AT+PASS=\r\n"));
		remote.send("\r\nERROR\r\n");
		BTermHost.awaitScreen(activity, "Again[3]");
		password("Wrong Password! Enter Password Again[3]", "abc", true);
		assertEquals("AT+PASS=abc\r\n", remote.receive("AT+PASS=abc\r\n"));
		remote.send("\r\nERROR\r\n");
		// The third ERROR ends the retries with a notice that the remote will disconnect.
		BTermHost.awaitScreen(activity, "\r\nWrong Password! To Be Disconnected Soon By Remote Device.\r\n");
	}

	@Test
	public void aSilentRemoteIsNotInRemoteConfigurationMode() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_remote_configuration);
		// A remote that does not prompt gets this message, and a prompt that comes later opens no
		// dialog.
		BTermHost.awaitScreen(activity, "\r\nConnected BUT NOT In Remote Configuration Mode\r\n");
		remote.send("Please Enter Password\r\n");
		BTermHost.awaitScreen(activity, "Please Enter Password\r\n");
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void remoteConfigurationIsOfferedOnlyBeforeAnythingIsWritten() {
		// After anything has been written, remote configuration is offered no more, but export
		// still is.
		BTermHost.type(activity, "x");
		BTermBluetoothManagementActivity screen = BTermHost.menu(activity, 4, BTermBluetoothManagementActivity.class);
		assertFalse(screen.m_bt_miscellaneous_remote_configuration.isEnabled());
		assertTrue(screen.m_bt_miscellaneous_export_configuration.isEnabled());
	}

	/** Plays the remote side of an export: answers each line and returns all lines it got. */
	String answerExport() throws Exception {
		StringBuilder lines = new StringBuilder();
		String line;
		do {
			// Every line the app writes is answered with OK, which lets it send the next line; the
			// loop stops after the END line.
			line = remote.receive("\r\n");
			lines.append(line);
			remote.send("OK\r\n");
		} while (!line.startsWith("END"));
		return lines.toString();
	}

	@Test
	public void j21ExportSendsEverySettingOnceEachLineIsAnswered() throws Exception {
		// Values that differ from the defaults show that export writes the current settings;
		// KEY_F2 is static, so the change outlasts this test.
		activity.m_document.bluetooth_escape_sequence_character = '#';
		BTermDocument.KEY_F2.data_type = 2;
		BTermDocument.KEY_F2.str_custom = "ls\\r";
		manage(R.id.bt_bluetooth_management_miscellaneous_export_configuration);
		BTermHost.awaitScreen(activity, "Ready For Exporting Configurations\r\n");
		String lines = answerExport();
		BTermHost.awaitScreen(activity, "Finish Exporting Configurations\r\n");
		String[] sent = lines.split("\r\n");
		// 72 lines go out, START and END included, with each setting in a fixed place.
		assertEquals(72, sent.length);
		assertEquals("START IMPORT/EXPORT-CONFIGURATION", sent[0]);
		assertEquals("tool_visible=0", sent[1]);
		assertEquals("spcl checked=0", sent[4]);
		assertEquals("log_size=1", sent[9]);
		assertEquals("bluetooth_mode=0", sent[18]);
		assertEquals("bluetooth_escape_sequence_character=#", sent[21]);
		assertEquals("key_f1_type=1", sent[23]);
		assertEquals("key_f2_type=2", sent[25]);
		assertEquals("key_f2_data=ls\\r", sent[26]);
		assertEquals("key_rt_data=", sent[70]);
		assertEquals("END IMPORT/EXPORT-CONFIGURATION", sent[71]);
	}

	@Test
	public void exportTriesTheStartLineAgainAndThenFinishesOnce() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_export_configuration);
		assertEquals("START IMPORT/EXPORT-CONFIGURATION\r\n", remote.receive("\r\n"));
		// Without an OK within about 3.3 seconds the START line is sent again.
		Thread.sleep(3300);
		assertEquals("START IMPORT/EXPORT-CONFIGURATION\r\n", remote.receive("\r\n"));
		remote.send("OK\r\n");
		answerExport();
		BTermHost.awaitScreen(activity, "Finish Exporting Configurations\r\n");
		// Once export has finished, no timeout message follows later.
		Thread.sleep(3300);
		assertFalse(BTermHost.screen(activity).contains("With Timeout"));
	}

	/** Sends one line of an import and waits until the app echoes it back. */
	void importLine(String line) throws Exception {
		remote.send(line + "\r\n");
		// The app echoes each imported line, and waiting for the echo keeps the lines in step.
		assertEquals(line + "\r\n", remote.receive(line + "\r\n"));
	}

	@Test
	public void j22ImportAppliesTheSettingsThenRestartsBluetooth() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_import_configuration);
		BTermHost.awaitScreen(activity, "Ready For Importing Configurations\r\n");
		importLine("START IMPORT/EXPORT-CONFIGURATION");
		importLine("log_size=4");
		// A display_line value that is not a number leaves 80 in place, as the later assertion
		// shows.
		importLine("display_line=x");
		// Only the first character of the value is used, so $x gives $.
		importLine("bluetooth_escape_sequence_character=$x");
		importLine("tool_visible=1");
		importLine("func_checked=1");
		importLine("key_f3_type=2");
		// Only the first equals sign splits a line, so the data keeps a=b.
		importLine("key_f3_data=a=b");
		// An unknown key and a line without an equals sign are echoed and change nothing that is
		// checked.
		importLine("unknown=7");
		importLine("no equal sign");
		importLine("bluetooth_mode=3");
		// The remote device ends the link once it has its echo of END, before the app restarts
		// Bluetooth: the main looper is not run until the link's reader thread has reported it.
		remote.send("END IMPORT/EXPORT-CONFIGURATION\r\n");
		StringBuilder echo = new StringBuilder();
		BTermHost.awaitThreads(() -> echo.append(remote.received()).toString().endsWith("END IMPORT/EXPORT-CONFIGURATION\r\n"));
		remote.hangUp();
		// After the hang-up the status returns to standby before the finish message, and Bluetooth
		// then restarts in the imported mode 3, listening and asking to be discoverable.
		BTermHost.awaitThreads(() -> activity.m_document.bluetooth_status == BTermDocument.BLUETOOTH_STATUS_STANDBY);
		BTermHost.awaitScreen(activity, "Finish Importing Configurations\r\n");
		BTermHost.await(() -> activity.m_document.bluetooth_status == BTermDocument.BLUETOOTH_STATUS_LISTENING);
		assertEquals(4, activity.m_document.terminal_log_size);
		assertEquals(80, activity.m_document.terminal_display_line);
		assertEquals('$', activity.m_document.bluetooth_escape_sequence_character);
		assertEquals(3, activity.m_document.bluetooth_mode);
		assertTrue(activity.m_tv_func.m_checked);
		assertEquals(android.view.View.VISIBLE, activity.m_ll_tool.getVisibility());
		assertEquals(2, BTermDocument.KEY_F3.data_type);
		assertEquals("a=b", BTermDocument.KEY_F3.str_custom);
		assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// The imported log size is also saved to the BTerm preferences.
		assertEquals(4, activity.getSharedPreferences("BTerm", 0).getInt("log_size", 0));
	}

	@Test
	public void importedKeysSendTheirDataAndTheInputRowFollowsItsToggle() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_import_configuration);
		importLine("START IMPORT/EXPORT-CONFIGURATION");
		importLine("input_checked=1");
		importLine("key_f7_type=2");
		// The escape notation in the key data becomes CR and LF when the key is sent.
		importLine("key_f7_data=dir\\r\\n");
		importLine("END IMPORT/EXPORT-CONFIGURATION");
		remote.hangUp();
		BTermHost.awaitScreen(activity, "Finish Importing Configurations\r\n");
		assertEquals(android.view.View.VISIBLE, activity.m_ll_tool_input.getVisibility());
		// The test waits until the link thread is gone and command mode is back before connecting
		// again.
		BTermHost.await(() -> activity.m_thread_connect == null && activity.m_document.terminal_mode == 1);
		remote = BTermHost.connect(activity);
		BTermHost.tap(activity.m_tv_f7);
		assertEquals("dir\r\n", remote.receive("dir\r\n"));
	}

	@Test
	public void anAnswerAfterTheWatchdogHasGoneIsAWrongResponse() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_remote_configuration);
		remote.send("Please Enter Password\r\n");
		password("Please Enter Password[1]", "pw", true);
		// Clearing the watchdog field makes the next line from the remote count as a wrong
		// response.
		activity.m_thread_remote_configuration_timeout = null;
		remote.send("What?\r\n");
		BTermHost.awaitScreen(activity, "\r\nWrong Response! To Be Disconnected Soon By Remote Device.\r\n");
	}

	@Test
	public void aSecondImportAfterTheFirst() throws Exception {
		for (String size : new String[] {"2", "5"}) {
			manage(R.id.bt_bluetooth_management_miscellaneous_import_configuration);
			importLine("START IMPORT/EXPORT-CONFIGURATION");
			importLine("display_size=" + size);
			importLine("END IMPORT/EXPORT-CONFIGURATION");
			remote.hangUp();
			BTermHost.awaitScreen(activity, "Finish Importing Configurations\r\n");
			BTermHost.await(() -> activity.m_thread_connect == null && activity.m_document.terminal_mode == 1);
			assertEquals(Integer.parseInt(size), activity.m_document.terminal_display_size);
			// Clearing the screen before reconnecting means the next loop's wait for the finish
			// message can only match the second import.
			activity.clearBuffer();
			remote = BTermHost.connect(activity);
		}
	}

	@Test
	public void tenSecondsOfSilenceEndTheImport() throws Exception {
		manage(R.id.bt_bluetooth_management_miscellaneous_import_configuration);
		importLine("START IMPORT/EXPORT-CONFIGURATION");
		importLine("log_size=9");
		// After 9 seconds of silence the import has not timed out; shortly after that it finishes
		// with a timeout message, and the value received before the silence is still saved.
		Thread.sleep(9000);
		assertFalse(BTermHost.screen(activity).contains("Timeout"));
		BTermHost.awaitScreen(activity, "Finish Importing Configurations With Timeout\r\n");
		assertEquals(9, activity.getSharedPreferences("BTerm", 0).getInt("log_size", 0));
	}
}
