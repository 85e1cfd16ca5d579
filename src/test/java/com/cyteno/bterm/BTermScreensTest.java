package com.cyteno.bterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J14 to J17: Terminal Settings, Log view, AT Commands List and Select Device with the terminal. */
@RunWith(RobolectricTestRunner.class)
public class BTermScreensTest {
	BTermActivity activity;

	@Before
	public void start() throws Exception {
		activity = BTermHost.launchAccepted();
	}

	/** Taps a value button, enters the text in its dialog and presses OK. */
	static void enter(Activity screen, int button, int field, String text) {
		BTermHost.tap(screen.findViewById(button));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BTermHost.idle();
	}

	static String label(Activity screen, int id) {
		return ((Button) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void j14TerminalSettingsApplyToTheTerminal() {
		BTermHost.type(activity, "AT\n");
		BTermTerminalActivity settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		assertEquals("1", label(settings, R.id.bt_log_size));
		assertEquals("80", label(settings, R.id.bt_display_line));
		assertEquals("12", label(settings, R.id.bt_text_size));
		enter(settings, R.id.bt_display_line, R.id.et_input_dialog, "20");
		enter(settings, R.id.bt_text_size, R.id.et_input_dialog, "16");
		((CheckBox) settings.findViewById(R.id.cb_local_echo)).setChecked(true);
		((Spinner) settings.findViewById(R.id.sp_new_line_transmit)).setSelection(1);
		BTermHost.tap(settings.findViewById(R.id.rb_background_white));
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_set));
		BTermHost.returnResult(activity, settings);
		assertEquals(20, activity.m_document.terminal_display_line);
		assertEquals(16f, activity.m_document.terminal_text_size, 0f);
		assertTrue(activity.m_document.terminal_local_echo);
		assertEquals(1, activity.m_document.terminal_new_line_transmit);
		assertEquals(Color.WHITE, activity.m_document.terminal_color_background);
		assertEquals(Color.BLACK, activity.m_asd_terminal.getCurrentTextColor());

		settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_view_log));
		BTermHost.returnResult(activity, settings);
		BTermHost.opened(activity, BTermLogDataActivity.class);
		shadowOf(activity).getNextStartedActivityForResult();
		settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_clear_screen));
		BTermHost.returnResult(activity, settings);
		assertEquals("", BTermHost.screen(activity));
		assertTrue(activity.m_document.sb_terminal_log.length() > 0);
		settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_clear_buffer));
		BTermHost.returnResult(activity, settings);
		assertEquals("", activity.m_document.sb_terminal_log.toString());
	}

	@Test
	public void settingsDialogsCheckTheirRanges() {
		BTermTerminalActivity settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		String[][] cases = {
			{"" + R.id.bt_log_size, "0", "51", "50", "Invalid Log Buffer Size (1 ~ 50)"},
			{"" + R.id.bt_display_size, "0", "x", "1", "Invalid Display Buffer Size (1 ~ 50)"},
			{"" + R.id.bt_display_line, "9", "161", "160", "Invalid Characters A Line (10 ~ 160)"},
			{"" + R.id.bt_text_size, "7", "21", "8", "Invalid Text Size (8 ~ 20)"},
		};
		for (String[] c : cases) {
			int button = Integer.parseInt(c[0]);
			String before = label(settings, button);
			enter(settings, button, R.id.et_input_dialog, c[1]);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			enter(settings, button, R.id.et_input_dialog, c[2]);
			assertEquals(before, label(settings, button));
			enter(settings, button, R.id.et_input_dialog, c[3]);
			assertEquals(c[3], label(settings, button));
		}
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_back));
		assertEquals("1", label(settings, R.id.bt_log_size));
		assertEquals("80", label(settings, R.id.bt_display_line));
		enter(settings, R.id.bt_text_size, R.id.et_input_dialog, "20");
		((RadioButton) settings.findViewById(R.id.rb_background_white)).performClick();
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_reset));
		assertEquals("12", label(settings, R.id.bt_text_size));
		assertTrue(((RadioButton) settings.findViewById(R.id.rb_background_black)).isChecked());
	}

	@Test
	public void settingsResultShrinksBuffersButOnlyRecordsGrowth() {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			lines.append("line ").append(i).append("\r\n");
		}
		activity.m_document.terminal_log_size = 2;
		activity.m_document.terminal_display_size = 2;
		activity.addStringToTerminal(lines.toString(), false);
		int log = activity.m_document.sb_terminal_log.length();
		int shown = BTermHost.screen(activity).length();
		assertTrue(log > 1024 && shown > 1024);
		BTermTerminalActivity settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		enter(settings, R.id.bt_log_size, R.id.et_input_dialog, "3");
		enter(settings, R.id.bt_display_size, R.id.et_input_dialog, "3");
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_set));
		BTermHost.returnResult(activity, settings);
		assertEquals(log, activity.m_document.sb_terminal_log.length());
		assertEquals(shown, BTermHost.screen(activity).length());
		settings = BTermHost.menu(activity, 6, BTermTerminalActivity.class);
		enter(settings, R.id.bt_log_size, R.id.et_input_dialog, "1");
		enter(settings, R.id.bt_display_size, R.id.et_input_dialog, "1");
		BTermHost.tap(settings.findViewById(R.id.bt_terminal_set));
		BTermHost.returnResult(activity, settings);
		assertTrue(activity.m_document.sb_terminal_log.length() <= 1024);
		assertTrue(BTermHost.screen(activity).length() <= 1024);
		assertTrue(BTermHost.screen(activity).endsWith("line 299\r\n"));
		assertEquals(1, activity.m_document.terminal_display_size);
	}

	@Test
	public void j15LogViewShowsTheLogAsAHexDump() {
		BTermHost.contextMenu(activity.m_asd_terminal, "Local Echo");
		BTermHost.type(activity, "AT\n");
		BTermHost.contextMenu(activity.m_asd_terminal, "View Log");
		BTermLogDataActivity log = BTermHost.opened(activity, BTermLogDataActivity.class);
		String dump = ((EditText) log.findViewById(R.id.et_log_data)).getText().toString();
		assertEquals("00000000h 4F 4B 0D 0A 41 54 0D 0A 4F 4B 0D 0A             ; OK..AT..OK..", dump);
		String ruler = ((EditText) log.findViewById(R.id.et_log_data_ruler)).getText().toString();
		assertEquals(dump.indexOf("4F"), ruler.indexOf("+0"));
		assertEquals(dump.indexOf(';'), ruler.indexOf(';'));
		BTermHost.tap(log.findViewById(R.id.bt_log_data_reload));
		BTermHost.returnResult(activity, log);
		log = BTermHost.opened(activity, BTermLogDataActivity.class);
		BTermHost.tap(log.findViewById(R.id.bt_log_data_clear));
		BTermHost.returnResult(activity, log);
		assertEquals("", activity.m_document.sb_terminal_log.toString());
		BTermHost.contextMenu(activity.m_asd_terminal, "View Log");
		log = BTermHost.opened(activity, BTermLogDataActivity.class);
		assertEquals("", ((EditText) log.findViewById(R.id.et_log_data)).getText().toString());
		BTermHost.tap(log.findViewById(R.id.bt_log_data_close));
		BTermHost.returnResult(activity, log);
	}

	@Test
	public void hexDumpRowsPaddingAndNonPrintableBytes() {
		assertEquals("", BTermLogDataEditText.convertLogDataToHexData(""));
		String dump = BTermLogDataEditText.convertLogDataToHexData("0123456789abcdefXY\u0000\u00ff~");
		assertEquals("00000000h 30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66 ; 0123456789abcdef\r\n"
				+ "00000010h 58 59 00 FF 7E                                  ; XY..~", dump);
	}

	@Test
	public void j16AtCommandsListFillsTheFieldAndSendsIt() {
		BTermATCommandActivity list = BTermHost.menu(activity, 3, BTermATCommandActivity.class);
		BTermHost.tap(list.m_tv_atpbtver);
		assertEquals("AT+BTVER?", list.m_et_input.getText().toString());
		assertTrue(list.m_bt_to_terminal.isEnabled());
		BTermHost.tap(list.m_bt_to_terminal);
		BTermHost.returnResult(activity, list);
		BTermHost.type(activity, "\n");
		assertTrue(BTermHost.screen(activity).endsWith("\r\nv1.4\r\n\r\nOK\r\n"));

		list = BTermHost.menu(activity, 3, BTermATCommandActivity.class);
		BTermHost.tap(list.m_tv_atpbtname);
		assertEquals("AT+BTNAME=", list.m_et_input.getText().toString());
		BTermHost.tap(list.m_bt_to_input);
		BTermHost.returnResult(activity, list);
		assertEquals("AT+BTNAME=", activity.m_et_line.getText().toString());
	}

	@Test
	public void atCommandsAreEnabledByTerminalModeAndStatus() throws Exception {
		BTermATCommandActivity list = BTermHost.menu(activity, 3, BTermATCommandActivity.class);
		BTermHost.tap(list.m_tv_ath);
		assertFalse(list.m_bt_to_terminal.isEnabled());
		assertFalse(list.m_bt_to_input.isEnabled());
		BTermHost.tap(list.m_tv_atd);
		assertTrue(list.m_bt_to_terminal.isEnabled());
		BTermHost.tap(list.m_tv_atd);
		assertEquals("", list.m_et_input.getText().toString());
		assertFalse(list.m_bt_to_terminal.isEnabled());
		BTermHost.tap(list.m_tv_ats);
		assertTrue(list.m_tv_ats46.isShown());
		BTermHost.tap(list.m_tv_ats46);
		assertEquals("ATS46", list.m_et_input.getText().toString());
		assertTrue(list.m_tv_ats.m_checked);
		BTermHost.tap(list.m_tv_atz);
		assertFalse(list.m_tv_ats46.isShown());

		BTermHost.connect(activity);
		list = BTermHost.menu(activity, 3, BTermATCommandActivity.class);
		assertEquals("+++", list.m_tv_ppp.getText().toString());
		BTermHost.tap(list.m_tv_ppp);
		assertTrue(list.m_bt_to_terminal.isEnabled());
		BTermHost.tap(list.m_tv_atd);
		assertFalse(list.m_bt_to_terminal.isEnabled());
	}

	@Test
	public void j17SelectDeviceFromInquiryOrPairedDevices() throws Exception {
		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		BTermHost.type(activity, "ATD");
		BTermHost.contextMenu(activity.m_asd_terminal, "Select Device");
		BTermSelectDeviceActivity select = BTermHost.opened(activity, BTermSelectDeviceActivity.class);
		BTermHost.tap(select.m_bt_scan);
		assertTrue(BTermHost.adapter().isDiscovering());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
		shadowOf(found).setName("meter");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		BTermHost.idle();
		assertFalse(select.m_bt_scan.isEnabled());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		BTermHost.idle();
		ListView devices = select.m_lv_device;
		assertEquals("meter\r\n11:22:33:44:55:66", devices.getAdapter().getItem(0));
		BTermHost.tap(select.m_bt_scan);
		assertEquals(0, devices.getCount());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		BTermHost.idle();
		shadowOf(devices).performItemClick(0);
		BTermHost.returnResult(activity, select);
		BTermHost.screen_controller.pause().stop().destroy();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		BTermHost.idle();
		assertEquals(1, devices.getAdapter().getCount());
		BTermHost.type(activity, "\n");
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");

		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(BTermHost.adapter()).setBondedDevices(Collections.singleton(paired));
		activity.m_et_line.setText("x");
		activity.selectDevice(1005);
		select = BTermHost.opened(activity, BTermSelectDeviceActivity.class);
		BTermHost.tap(select.m_rb_bonded_device);
		assertFalse(select.m_rb_inquiry.isChecked());
		BTermHost.tap(select.m_bt_scan);
		shadowOf(select.m_lv_device).performItemClick(0);
		BTermHost.returnResult(activity, select);
		assertEquals("xAABBCCDDEEFF", activity.m_et_line.getText().toString());
	}
}
