/*
 * Types AT commands into the terminal, or runs them directly with BTermATCommand.runCommand, and
 * compares the text the terminal adds. Replies are framed as CRLF text CRLF, followed by OK or
 * ERROR framed the same way, and a rejected command also shows a toast. typed goes through the
 * keyboard path, so echo and escape handling apply, while run passes the command straight to the
 * interpreter. Other tests cover the terminal's menus, line wrapping, the log trimming and address
 * helpers, and settings kept across an exit and relaunch.
 */
package com.cyteno.bterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2 to J5: AT commands typed in command mode, the terminal display, the menus and kept settings. */
@RunWith(RobolectricTestRunner.class)
public class BTermCommandModeTest {
	BTermActivity activity;

	@Before
	public void start() throws Exception {
		// Each test starts in command mode at STANDBY after the enable request is accepted.
		activity = BTermHost.launchAccepted();
	}

	/** Types a line and Enter and returns what the terminal added. */
	String typed(String line) {
		// The trailing "\n" acts as Enter and makes the terminal run the line.
		return BTermHost.typed(activity, line + "\n");
	}

	/** Runs a command as the terminal does and returns what it printed. */
	String run(String command) {
		// The screen length taken before the command lets only the new output be returned.
		int before = BTermHost.screen(activity).length();
		BTermATCommand.runCommand(activity, command);
		return BTermHost.screen(activity).substring(before);
	}

	@Test
	public void j2LocalCommandsAnswerInTheTerminal() {
		// The version answer is a value line followed by OK.
		assertEquals("\r\nv1.4\r\n\r\nOK\r\n", typed("AT+BTVER?"));
		assertEquals("\r\nOK\r\n", typed("AT+BTNAME=desk"));
		// AT+BTINFO? answers with the address, name, mode and status, separated by commas.
		assertEquals("\r\n001122AABBCC,desk,MODE0,STANDBY\r\n\r\nOK\r\n", typed("AT+BTINFO?"));
		assertEquals("\r\nERROR\r\n", typed("ATX"));
		// An unknown command answers ERROR and a toast naming it.
		assertEquals("[ATX] Is NOT Available.", ShadowToast.getTextOfLatestToast());
		// AT&F answers OK without a leading CRLF and restores the default name. That name is
		// "v1.4-" followed by the last three bytes of the phone's address, 00:11:22:AA:BB:CC.
		assertEquals("OK\r\n", typed("AT&F"));
		assertEquals("v1.4-AABBCC", BTermHost.adapter().getName());
	}

	@Test
	public void exactAndPrefixCommands() {
		// Commands match regardless of case.
		assertEquals("\r\nOK\r\n", run("at"));
		assertEquals("\r\nERROR\r\n", run("AT1"));
		assertEquals("\r\n000000000000\r\n\r\nOK\r\n", run("AT+BTLAST?"));
		// AT+BTLAST needs its "?", and AT+BTMODE needs a value.
		assertEquals("\r\nERROR\r\n", run("AT+BTLAST"));
		assertEquals("\r\nERROR\r\n", run("AT+BTMODE"));
		assertEquals("\r\nOK\r\n", run("AT+BTMODE,3"));
		assertEquals(3, activity.m_document.bluetooth_mode);
		assertEquals("\r\nERROR\r\n", run("AT+BTMODE,x"));
		// The mode value must be a number from 0 to 3, so x and 4 are refused.
		assertEquals("\r\nERROR\r\n", run("AT+BTMODE,4"));
		// An empty command prints nothing at all.
		assertEquals("", run(""));
	}

	@Test
	public void registersAreReadWithQuestionMarkAndSetWithEquals() {
		// Register S11 reads 1 by default.
		assertEquals("\r\n1\r\n\r\nOK\r\n", run("ATS11?"));
		assertEquals("\r\nOK\r\n", run("ATS11=0"));
		assertFalse(activity.m_document.bluetooth_escape_sequence);
		// S11 takes only 0 or 1.
		assertEquals("\r\nERROR\r\n", run("ATS11=2"));
		assertEquals("\r\nOK\r\n", run("ATS23=250"));
		assertEquals("\r\n250\r\n\r\nOK\r\n", run("ats23?"));
		// S23 refuses negative, non-numeric or missing values.
		assertEquals("\r\nERROR\r\n", run("ATS23=-1"));
		assertEquals("\r\nERROR\r\n", run("ATS23=x"));
		assertEquals("\r\nERROR\r\n", run("ATS23"));
		assertEquals("\r\nERROR\r\n", run("ATS99?"));
	}

	@Test
	public void escapeCharacterIsSetByCharacterOrByDecimalCode() {
		// S28 takes either the character itself or its decimal code, so 36 gives '$'.
		assertEquals("\r\nOK\r\n", run("ATS28=#"));
		assertEquals('#', activity.m_document.bluetooth_escape_sequence_character);
		assertEquals("\r\nOK\r\n", run("ATS28=36"));
		assertEquals('$', activity.m_document.bluetooth_escape_sequence_character);
		// Code 10 is refused both here and by AT+SETESC, and '$' stays in place.
		assertEquals("\r\nERROR\r\n", run("ATS28=10"));
		assertEquals("\r\nERROR\r\n", run("AT+SETESC,10"));
		assertEquals('$', activity.m_document.bluetooth_escape_sequence_character);
		assertEquals("\r\nERROR\r\n", run("ATS28=x1"));
		assertEquals("\r\nERROR\r\n", run("ATS28="));
		assertEquals("\r\nOK\r\n", run("AT+SETESC,*"));
		assertEquals("\r\n*\r\n\r\nOK\r\n", run("ATS28?"));
		// AT+SETESC also takes a decimal code: 43 gives '+'.
		assertEquals("\r\nOK\r\n", run("AT+SETESC,43"));
		assertEquals('+', activity.m_document.bluetooth_escape_sequence_character);
		assertEquals("\r\nERROR\r\n", run("AT+SETESC,"));
	}

	@Test
	public void modesOneAndTwoNeedALastDevice() {
		// Modes 1 and 2 are refused while the last device is all zeros, and the mode stays 0.
		assertEquals("\r\nERROR\r\n", run("AT+BTMODE,1"));
		assertEquals("\r\nERROR\r\n", run("AT+BTMODE,2"));
		assertEquals(0, activity.m_document.bluetooth_mode);
		assertEquals("\r\nOK\r\n", run("ATS46=A1B2C3D4E5F6"));
		assertEquals("\r\nOK\r\n", run("AT+BTMODE,2"));
		assertEquals(2, activity.m_document.bluetooth_mode);
	}

	@Test
	public void addressesMustBeTwelveHexDigits() {
		// S46 needs exactly twelve hex digits, so a short value or one with "GG" is refused.
		assertEquals("\r\nERROR\r\n", run("ATS46=12345"));
		assertEquals("\r\nERROR\r\n", run("ATS46=GG2233445566"));
		assertEquals("000000000000", activity.m_document.bluetooth_last_connected_device);
		// ATD refuses ten digits and a non-hex character, and the status stays STANDBY.
		assertEquals("\r\nERROR\r\n", run("ATD1122334455"));
		assertEquals("\r\nERROR\r\n", run("ATD11223344556Z"));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
	}

	@Test
	public void commandsOutsideTheirModeOrStatusAnswerErrorAndToast() {
		// ATO, ATH and +++ are refused in command mode at STANDBY.
		assertEquals("\r\nERROR\r\n", run("ATO"));
		assertEquals("[ATO] Is NOT Valid At This Condition.", ShadowToast.getTextOfLatestToast());
		assertEquals("\r\nERROR\r\n", run("ATH"));
		assertEquals("\r\nERROR\r\n", run("+++"));
		// During an inquiry, AT+BTSD? and setting S46 are refused, but reading S46 still answers.
		activity.inquireDevice(true);
		assertEquals("\r\nERROR\r\n", run("AT+BTSD?"));
		assertEquals("[AT+BTSD?] Is NOT Valid At This Condition.", ShadowToast.getTextOfLatestToast());
		assertEquals("\r\nERROR\r\n", run("ATS46=112233445566"));
		assertEquals("\r\n000000000000\r\n\r\nOK\r\n", run("ATS46?"));
	}

	@Test
	public void ats10ZeroSilencesOkAndError() {
		// With S10 at 0, OK and ERROR are no longer printed, even for unknown commands and refused
		// register values.
		assertEquals("", typed("ATS10=0"));
		assertEquals("", typed("AT"));
		assertEquals("", typed("ATX"));
		assertEquals("", typed("ATS23=-5") + typed("ATS23=soon") + typed("ATS28=7x") + typed("ATS28=10"));
		// A command with a value still prints that value; only the OK is suppressed.
		assertEquals("\r\nv1.4\r\n\r\n", typed("AT+BTVER?"));
		// Setting S10 back to 1 is itself answered with OK.
		assertEquals("\r\nOK\r\n", typed("ATS10=1"));
	}

	@Test
	public void aLeadingEscapeSequenceIsStrippedBeforeTheCommandRuns() {
		activity.m_document.bluetooth_escape_sequence_character = '#';
		// Two leading escape characters are removed before AT runs.
		assertEquals("\r\nOK\r\n", typed("##AT"));
		assertEquals("OK\r\n", typed("#ATZ"));
		// A single escape character before AT gives ERROR, while "#ATZ" above still answers OK.
		assertEquals("\r\nERROR\r\n", typed("#AT"));
		assertEquals("\r\nv1.4\r\n\r\nOK\r\n", typed("###AT+BTVER?"));
	}

	@Test
	public void j3TerminalDisplay() {
		// With Local Echo on, the typed line is shown before the reply.
		BTermHost.contextMenu(activity.m_asd_terminal, "Local Echo");
		assertEquals("AT\r\nOK\r\n", typed("AT"));
		activity.m_document.terminal_display_line = 10;
		// With a line width of 10, the 14 echoed characters wrap into 10 and 4 on screen.
		typed("ABCDEFGHIJKLMN");
		assertTrue(BTermHost.screen(activity).endsWith("ABCDEFGHIJ\r\nKLMN\r\nERROR\r\n"));
		// The log keeps the line unwrapped.
		assertTrue(activity.m_document.sb_terminal_log.toString().endsWith("ABCDEFGHIJKLMN\r\nERROR\r\n"));
		BTermHost.contextMenu(activity.m_asd_terminal, "Clear Screen");
		assertEquals("", BTermHost.screen(activity));
		// Clear Screen empties the display but keeps the log, while Clear Buffer empties both.
		assertTrue(activity.m_document.sb_terminal_log.length() > 0);
		BTermHost.contextMenu(activity.m_asd_terminal, "Clear Buffer");
		assertEquals("", BTermHost.screen(activity));
		assertEquals("", activity.m_document.sb_terminal_log.toString());
		BTermHost.contextMenu(activity.m_asd_terminal, "Auto Scroll");
		// Auto Scroll starts on, so picking it once turns it off.
		assertFalse(activity.m_document.terminal_auto_scroll);
		activity.m_et_line.setText("AT+BTS");
		BTermHost.idle();
		// Three commands start with "AT+BTS", and AT+BTSD? is the third suggestion.
		assertEquals(3, activity.m_et_line.getAdapter().getCount());
		assertEquals("AT+BTSD?", activity.m_et_line.getAdapter().getItem(2));
	}

	@Test
	public void j4ContextAndOptionsMenus() {
		BTermHost.contextMenu(activity.m_asd_terminal, "View Log");
		// View Log starts the log screen for a result.
		assertEquals(BTermLogDataActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		BTermHost.contextMenu(activity.m_asd_terminal, "Show Toolbox");
		assertEquals(View.VISIBLE, activity.m_ll_tool.getVisibility());
		BTermHost.contextMenu(activity.m_asd_terminal, "Hide Toolbox");
		// Hiding the toolbox uses INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, activity.m_ll_tool.getVisibility());
		BTermHost.contextMenu(activity.m_asd_terminal, "Select Device");
		assertEquals(BTermSelectDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		BTermHost.contextMenu(activity.m_asd_terminal, "Help");
		// Help starts a VIEW intent without asking for a result.
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.vendor.example/download/manual_bterm/overview.html", help.getDataString());
		BTermHost.tap(activity.findViewById(R.id.rl_main_title));
		// Tapping the title opens the options menu, whose item 2 is Show Toolbox.
		assertEquals("Show Toolbox", shadowOf(activity).getOptionsMenu().findItem(2).getTitle());
		assertTrue(shadowOf(activity).clickMenuItem(2));
		assertEquals(View.VISIBLE, activity.m_ll_tool.getVisibility());
		// Exit is also offered by the input line's context menu and finishes the activity.
		BTermHost.contextMenu(activity.m_et_line, "Exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selectDeviceIsOfferedOnlyWhileAtdIsValid() {
		// During an inquiry the context menu leaves out Select Device.
		activity.inquireDevice(true);
		activity.m_asd_terminal.performLongClick();
		BTermHost.idle();
		android.widget.Adapter items = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			assertFalse("Select Device".equals(items.getItem(i).toString()));
		}
	}

	@Test
	public void j5SettingsAreKeptAndTheRadioRestoredOnExit() throws Exception {
		// The radio's name before any change, expected back after exit.
		String first_name = BTermHost.adapter().getName();
		typed("AT+BTNAME=desk");
		typed("ATS28=#");
		typed("ATS23=70");
		typed("ATS46=112233445566");
		BTermHost.contextMenu(activity.m_asd_terminal, "Local Echo");
		BTermHost.contextMenu(activity.m_asd_terminal, "Show Toolbox");
		BTermHost.tap(activity.m_tv_input);
		BTermHost.tap(activity.m_tv_cr);
		// Options item 7 finishes the activity, as isFinishing shows.
		shadowOf(activity).clickMenuItem(7);
		BTermHost.idle();
		assertTrue(activity.isFinishing());
		// Running pause, stop and destroy puts back the first name and turns off the radio that
		// was switched on at launch.
		BTermHost.close();
		assertEquals(first_name, BTermHost.adapter().getName());
		assertFalse(BTermHost.adapter().isEnabled());

		// Relaunching with the radio on means no enable request, and the saved name is applied to
		// the adapter again.
		BTermActivity again = BTermHost.launch(true);
		assertEquals("desk", BTermHost.adapter().getName());
		assertEquals('#', again.m_document.bluetooth_escape_sequence_character);
		assertEquals(70, again.m_document.bluetooth_intercharacter_timeout);
		assertEquals("112233445566", again.m_document.bluetooth_last_connected_device);
		assertTrue(again.m_document.terminal_local_echo);
		assertTrue(again.m_ll_tool_visible);
		assertEquals(View.VISIBLE, again.m_ll_tool.getVisibility());
		// The toolbox toggles come back as saved: input and CR on, LF off.
		assertTrue(again.m_tv_input.m_checked);
		assertEquals(View.VISIBLE, again.m_ll_tool_input.getVisibility());
		assertTrue(again.m_tv_cr.m_checked);
		assertFalse(again.m_tv_lf.m_checked);
	}

	/** Clears the terminal, adds the text as the terminal adds local output, and returns the screen. */
	String shown(String text) {
		// clearBuffer empties the screen and the log, so the screen holds only this text.
		activity.clearBuffer();
		activity.addStringToTerminal(text, false);
		return BTermHost.screen(activity);
	}

	@Test
	public void processStringWrapsAtTheLineSettingAndHandlesCrAndLf() {
		activity.m_document.terminal_display_line = 10;
		// Twelve characters wrap at 10 into "0123456789" and "AB", leaving the cursor at index 2.
		assertEquals("0123456789\r\nAB", shown("0123456789AB"));
		assertEquals(2, activity.m_document.terminal_cursor_index);
		// A bare CR moves the cursor to column 0, so X overwrites 'a'.
		assertEquals("Xbc", shown("abc\rX"));
		// A bare LF moves to the next line but keeps the column, so 'c' is padded with two spaces.
		assertEquals("ab\r\n  c", shown("ab\nc"));
		assertEquals("ab\r\nc", shown("ab\r\nc"));
		BTermTerminal terminal = activity.m_asd_terminal;
		// In command mode processString returns false until CR arrives, then true with the
		// collected text in str_terminal_command.
		assertFalse(terminal.processString(null, "AT", BTermTerminal.JOB_COMMAND, false));
		assertTrue(terminal.processString(null, "\r", BTermTerminal.JOB_COMMAND, false));
		assertEquals("AT", activity.m_document.str_terminal_command);
	}

	@Test
	public void fitDataToLimitDropsWholeLinesFromTheStart() {
		StringBuilder lines = new StringBuilder("aaaa\nbbbb\ncc");
		// "aaaa\nbbbb\ncc" is 12 characters. Dropping the whole first line and its newline (5)
		// leaves 7, which is returned as the new length.
		assertEquals(7, BTermDocument.fitDataToLimit(lines, 7));
		assertEquals("bbbb\ncc", lines.toString());
		StringBuilder fits = new StringBuilder("ab\ncd");
		assertEquals(5, BTermDocument.fitDataToLimit(fits, 5));
		StringBuilder one_line = new StringBuilder("abcdefgh");
		BTermDocument.fitDataToLimit(one_line, 3);
		// Text without a line break keeps only its last 3 characters.
		assertEquals("fgh", one_line.toString());
		StringBuilder long_tail = new StringBuilder("ab\ncdefgh");
		BTermDocument.fitDataToLimit(long_tail, 3);
		// When the last line alone is longer than the limit, it is cut to its final characters as
		// well.
		assertEquals("fgh", long_tail.toString());
	}

	@Test
	public void addressHelpers() {
		assertEquals("1122AABBCCDD", BTermDocument.getPureAddress("11:22:AA:BB:CC:DD"));
		assertEquals("A1:B2:C3:D4:E5:F6", BTermDocument.getAddressFromPureAddress("a1b2c3d4e5f6"));
		// Anything other than twelve hex digits, or null, gives null.
		assertNull(BTermDocument.getAddressFromPureAddress("a1b2c3d4e5f"));
		assertNull(BTermDocument.getAddressFromPureAddress("a1b2c3d4e5fg"));
		assertNull(BTermDocument.getAddressFromPureAddress(null));
		assertEquals("v1.4-AABBCC", BTermDocument.getDefaultDeviceName(BTermHost.adapter()));
	}

	@Test
	public void terminalSettingsRoundTripThroughSavePreferences() throws Exception {
		activity.m_document.terminal_log_size = 7;
		activity.m_document.terminal_display_size = 3;
		activity.m_document.terminal_display_line = 40;
		activity.m_document.terminal_text_size = 16f;
		activity.m_document.terminal_auto_scroll = false;
		activity.m_document.terminal_new_line_receive = 1;
		activity.m_document.terminal_new_line_transmit = 1;
		activity.m_document.terminal_color_background = BTermDocument.TERMINAL_COLOR_BACKGROUND_WHITE;
		activity.m_document.bluetooth_mode = 3;
		activity.m_document.bluetooth_response_message = false;
		activity.m_document.bluetooth_escape_sequence = false;
		// The function key settings are reached through the BTermDocument class itself. The custom
		// "\\x41B" should come back as the bytes for "AB".
		BTermDocument.KEY_F5.data_type = 2;
		BTermDocument.KEY_F5.str_custom = "\\x41B";
		BTermDocument.KEY_TAB.data_type = 0;
		activity.m_tv_func.m_checked = true;
		activity.m_tv_spcl.m_checked = true;
		activity.m_tv_alt.m_checked = true;
		// Settings are saved explicitly before finishing, and then the lifecycle is closed.
		activity.savePreferences();
		activity.finish();
		BTermHost.close();

		BTermDocument document = BTermHost.launch(true).m_document;
		// The controller now holds the relaunched activity, whose toggles are checked below.
		BTermActivity again = (BTermActivity) BTermHost.controller.get();
		assertEquals(7, document.terminal_log_size);
		assertEquals(3, document.terminal_display_size);
		assertEquals(40, document.terminal_display_line);
		assertEquals(16f, document.terminal_text_size, 0f);
		assertFalse(document.terminal_auto_scroll);
		assertEquals(1, document.terminal_new_line_receive);
		assertEquals(1, document.terminal_new_line_transmit);
		assertEquals(BTermDocument.TERMINAL_COLOR_BACKGROUND_WHITE, document.terminal_color_background);
		assertEquals(3, document.bluetooth_mode);
		assertFalse(document.bluetooth_response_message);
		assertFalse(document.bluetooth_escape_sequence);
		assertEquals(2, BTermDocument.KEY_F5.data_type);
		// \x41 is hex 41, the character 'A', followed by a literal 'B'.
		assertEquals("AB", new String(BTermDocument.KEY_F5.data_custom, "ISO-8859-1"));
		assertEquals(0, BTermDocument.KEY_TAB.data_type);
		assertTrue(again.m_tv_func.m_checked);
		assertTrue(again.m_tv_spcl.m_checked);
		assertTrue(again.m_tv_alt.m_checked);
	}
}
