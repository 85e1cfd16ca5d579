/*
 * Robolectric tests that drive BTermActivity the way a user would, by typing AT commands, sending
 * Bluetooth broadcasts and playing the other end through BTermHost.Remote, then check the terminal
 * screen text, toasts and the document's bluetooth_status and terminal_mode. Each test starts from
 * a fresh activity made in start(), and restartInMode and a few tests replace that activity with a
 * relaunch. Connecting, listening and reading run on the activity's own threads, so tests wait
 * with BTermHost.await or awaitScreen before asserting. The vt helper skips the link and feeds
 * text straight into the VT100 emulation.
 */
package com.cyteno.bterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J6 to J10: discovery, connecting as master or slave, data mode and leaving or ending a link. */
@RunWith(RobolectricTestRunner.class)
public class BTermLinkTest {
	/**
	 * Toast expected once a master link reaches data mode; the address appears with its colons
	 * removed.
	 */
	static final String CONNECTED_TOAST = "STATUS Changed to\r\n\r\nCONNECT To 112233445566 [DATA]";
	BTermActivity activity;

	@Before
	public void start() throws Exception {
		activity = BTermHost.launchAccepted();
	}

	String typed(String keys) {
		return BTermHost.typed(activity, keys);
	}

	/**
	 * Runs the main looper after sending so the activity's receivers have handled the intent
	 * before the caller asserts.
	 */
	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		BTermHost.idle();
	}

	/** A remote device connecting to the phone's listening socket. */
	BTermHost.Remote dialIn(String address) throws Exception {
		// The listening thread starts apart from the typed command, so the test waits for it
		// before reading its server socket through reflection; deviceConnected hands back the
		// socket the phone's accept will return, paired with the device in a Remote.
		BTermHost.await(() -> activity.m_thread_slave != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(activity.m_thread_slave, "m_server_socket");
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		return new BTermHost.Remote(device, ((ShadowBluetoothServerSocket) shadowOf(server)).deviceConnected(device));
	}

	@Test
	public void j6DiscoveryAndPairedDevices() {
		// The inquiry prints nothing at first; the found devices and OK appear only after
		// discovery has finished.
		assertEquals("", typed("AT+BTINQ?\n"));
		assertTrue(BTermHost.adapter().isDiscovering());
		assertEquals(BTermDocument.BLUETOOTH_STATUS_INQUIRING, activity.m_document.bluetooth_status);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"))
				.putExtra(BluetoothDevice.EXTRA_NAME, "meter"));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Each found device is written as name, a comma and the address without colons, then a
		// blank line and OK.
		assertTrue(BTermHost.screen(activity).endsWith("\r\nmeter,112233445566\r\n\r\nOK\r\n"));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);

		typed("AT+BTINQ?\n");
		// Cancelling an inquiry that is running stops discovery and returns to standby.
		typed("AT+BTCANCEL\n");
		assertFalse(BTermHost.adapter().isDiscovering());
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);

		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(paired).setName("printer");
		shadowOf(BTermHost.adapter()).setBondedDevices(Collections.singleton(paired));
		// The bonded-device list is answered at once, in the same name,address form as the
		// inquiry.
		assertEquals("\r\nprinter,AABBCCDDEEFF\r\n\r\nOK\r\n", typed("AT+BTSD?\n"));
	}

	@Test
	public void j7ConnectAsMasterAndFailAfterTheRetries() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		assertTrue(BTermHost.screen(activity).endsWith("\r\nOK\r\nCONNECT 112233445566\r\n"));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_MASTER_CONNECTED, activity.m_document.bluetooth_status);
		assertEquals(CONNECTED_TOAST, ShadowToast.getTextOfLatestToast());
		assertEquals("112233445566", activity.m_document.bluetooth_last_connected_device);
		remote.hangUp();
		BTermHost.awaitScreen(activity, "DISCONNECT");

		// With the remote at the same address now unreachable, ATD ends in ERROR, a failure toast
		// and standby rather than a second CONNECT.
		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS).unreachable();
		typed("ATD\n");
		BTermHost.awaitScreen(activity, "ERROR");
		assertTrue(BTermHost.screen(activity).endsWith("DISCONNECT\r\n\r\nOK\r\nERROR\r\n"));
		assertEquals("Failed In Connecting To Remote Device.", ShadowToast.getTextOfLatestToast());
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
	}

	@Test
	public void j8ListenAsSlave() throws Exception {
		// With no arguments AT+BTSCAN asks to be discoverable, using request code 2 and 30
		// seconds.
		assertEquals("\r\nOK\r\n", typed("AT+BTSCAN\n"));
		ShadowActivity.IntentForResult discoverable = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		assertEquals(2, discoverable.requestCode);
		assertEquals(30, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// The result code given for a discoverability request is the number of seconds granted, so
		// 30 stands for acceptance.
		BTermHost.answer(activity, 30);
		BTermHost.Remote remote = dialIn("66:55:44:33:22:11");
		BTermHost.awaitScreen(activity, "CONNECT 665544332211");
		// terminal_mode 2 is data mode, the one the toast labels [DATA]; 1 is command mode.
		BTermHost.await(() -> activity.m_document.terminal_mode == 2);
		assertEquals(BTermDocument.BLUETOOTH_STATUS_SLAVE_CONNECTED, activity.m_document.bluetooth_status);
		assertEquals("STATUS Changed to\r\n\r\nCONNECT From 665544332211 [DATA]", ShadowToast.getTextOfLatestToast());
		typed("hi\n");
		// With the default transmit setting a typed newline goes out as a lone carriage return.
		assertEquals("hi\r", remote.receive("hi\r"));
	}

	@Test
	public void refusedDiscoverabilityGivesErrorAndToast() {
		typed("AT+BTSCAN,3,60\n");
		// Refusing the request leaves the OK already printed, adds ERROR and a toast, and returns
		// to standby.
		BTermHost.answer(activity, Activity.RESULT_CANCELED);
		assertTrue(BTermHost.screen(activity).endsWith("\r\nOK\r\nERROR\r\n"));
		assertTrue(ShadowToast.showedToast("Page Scanning Denied."));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
	}

	@Test
	public void listeningForAnAddressAcceptsOnlyThatDevice() throws Exception {
		// Listening for one address does not ask to be discoverable, and a device at another
		// address is never shown as connected.
		assertEquals("\r\nOK\r\n", typed("AT+BTSCANA1B2C3D4E5F6,60\n"));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		BTermHost.Remote stranger = dialIn("11:11:11:11:11:11");
		BTermHost.Remote expected = dialIn("A1:B2:C3:D4:E5:F6");
		BTermHost.awaitScreen(activity, "CONNECT A1B2C3D4E5F6");
		assertFalse(BTermHost.screen(activity).contains("111111111111"));
		assertNotNull(expected.socket.getRemoteDevice());
	}

	@Test
	public void scanCommandsCheckModeTimeoutAndAddress() {
		// A mode of 4, a negative timeout, a missing timeout and a short address are each refused
		// with ERROR, and none of them leaves standby.
		assertEquals("\r\nERROR\r\n", typed("AT+BTSCAN,4,30\n"));
		assertEquals("\r\nERROR\r\n", typed("AT+BTSCAN,2,-1\n"));
		assertEquals("\r\nERROR\r\n", typed("AT+BTSCAN,2\n"));
		assertEquals("\r\nERROR\r\n", typed("AT+BTSCAN1122,30\n"));
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
		// A timeout of 0 is accepted and also sets bluetooth_listening_again.
		assertEquals("\r\nOK\r\n", typed("AT+BTSCAN,2,0\n"));
		assertTrue(activity.m_document.bluetooth_listening_again);
		assertEquals(BTermDocument.BLUETOOTH_STATUS_LISTENING, activity.m_document.bluetooth_status);
	}

	@Test
	public void intercharacterTimeoutBatchesOutputUntilTheLineIsQuiet() throws Exception {
		// ATS23=600 sets a 600 ms quiet time; each key comes 200 ms after the last, so nothing is
		// sent while typing goes on, and after 900 ms without a key all six characters arrive
		// together.
		typed("ATS23=600\n");
		BTermHost.Remote remote = BTermHost.connect(activity);
		for (int i = 0; i < 6; i++) {
			typed("x");
			Thread.sleep(200);
			assertEquals("", remote.received());
		}
		Thread.sleep(900);
		assertEquals("xxxxxx", remote.received());
	}

	@Test
	public void j9DataModeSendsInputAndShowsWhatArrives() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		typed("ls\n");
		assertEquals("ls\r", remote.receive("ls\r"));
		// Switching the transmit newline to CRLF makes the next Enter send both characters.
		activity.m_document.terminal_new_line_transmit = BTermDocument.TERMINAL_NEW_LINE_CRLF;
		typed("cd\n");
		assertEquals("cd\r\n", remote.receive("cd\r\n"));
		// Tapping the input control brings up the line editor; its text is sent as written with
		// the escape notation turned into its byte and no newline added.
		BTermHost.tap(activity.m_tv_input);
		activity.m_et_line.setText("go\\x1B");
		BTermHost.tap(activity.m_tv_enter);
		assertEquals("go\u001b", remote.receive("go\u001b"));
		BTermHost.tap(activity.m_tv_f1);
		// F1 sends its VT key sequence rather than any text.
		assertEquals("\u001b[11~", remote.receive("\u001b[11~"));
		assertTrue(BTermHost.screen(activity).endsWith("CONNECT 112233445566\r\n"));

		// The cursor move to row 1, column 2 lands on the n of one, so rows count from the first
		// line the remote wrote, and X overwrites that character.
		remote.send("one\r\ntwo\u001b[1;2HX");
		BTermHost.awaitScreen(activity, "two");
		assertTrue(BTermHost.screen(activity).endsWith("CONNECT 112233445566\r\noXe\r\ntwo"));
		// The terminal log keeps the received bytes raw, escape sequence included, while the
		// screen shows the result.
		assertTrue(activity.m_document.sb_terminal_log.toString().endsWith("one\r\ntwo\u001b[1;2HX"));
	}

	@Test
	public void j10EscapeToCommandModeBackWithAtoAndHangUp() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		// The escape string after ab switches to command mode and prints OK; only ab reaches the
		// remote.
		assertEquals("\r\nOK\r\n", typed("ab+++"));
		assertEquals(1, activity.m_document.terminal_mode);
		assertEquals("ab", remote.receive("ab"));
		// Data that arrives in command mode is not shown, and it only appears on screen once ATO
		// returns to data mode.
		remote.send("late");
		Thread.sleep(200);
		assertFalse(BTermHost.screen(activity).contains("late"));
		typed("ATO\n");
		BTermHost.awaitScreen(activity, "late");
		assertEquals(2, activity.m_document.terminal_mode);
		// Escaping to command mode before ATH means the hang-up is taken as a command and not sent
		// as data.
		typed("+++");
		typed("ATH\n");
		remote.hangUp();
		BTermHost.awaitScreen(activity, "DISCONNECT");
		assertNull(activity.m_thread_connect);
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
		// With no link left, a second ATH is refused.
		assertEquals("\r\nERROR\r\n", typed("ATH\n"));
	}

	@Test
	public void theRemoteClosingEndsTheLink() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		remote.hangUp();
		BTermHost.awaitScreen(activity, "DISCONNECT\r\n");
		// When the remote closes the link, the terminal goes back to command mode and standby.
		assertEquals(1, activity.m_document.terminal_mode);
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
	}

	/** Sets the Bluetooth mode and last device by AT commands and starts the app again with the radio on. */
	BTermActivity restartInMode(int mode) throws Exception {
		// ATS46 stores the last connected device that modes 1 and 2 use when the app starts.
		typed("ATS46=112233445566\n");
		typed("AT+BTMODE," + mode + "\n");
		// The activity is finished and the host closed before relaunching, so the new activity
		// reads the saved mode and device.
		activity.finish();
		BTermHost.close();
		return activity = BTermHost.launch(true);
	}

	@Test
	public void mode1ConnectsToTheLastDeviceAtStartAndAgainAfterItCloses() throws Exception {
		// The remote has to exist before the relaunch, because mode 1 connects while the activity
		// is starting.
		BTermHost.Remote first = new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		restartInMode(1);
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
		// After the hang-up, a new remote at the same address lets mode 1's automatic reconnect
		// succeed, so DISCONNECT is followed at once by a new CONNECT.
		first.hangUp();
		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		BTermHost.awaitScreen(activity, "DISCONNECT\r\nCONNECT 112233445566\r\n");
		assertEquals(BTermDocument.BLUETOOTH_STATUS_MASTER_CONNECTED, activity.m_document.bluetooth_status);
	}

	@Test
	public void aStartWithTheRadioOnAfterARunThatEndedConnectedConnectsAgain() throws Exception {
		// A remote is set up before each launch, because every start with the radio on tries to
		// connect.
		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		restartInMode(1);
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
		activity.finish();
		BTermHost.close();
		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		activity = BTermHost.launch(true);
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
	}

	@Test
	public void mode2ListensForTheLastDeviceAndAgainAfterItCloses() throws Exception {
		restartInMode(2);
		// Mode 2 listens for the stored device without asking to be discoverable.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals(BTermDocument.BLUETOOTH_STATUS_LISTENING, activity.m_document.bluetooth_status);
		BTermHost.Remote remote = dialIn(BTermHost.REMOTE_ADDRESS);
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
		remote.hangUp();
		BTermHost.awaitScreen(activity, "DISCONNECT");
		// The second dial-in has to wait until listening has started again after the disconnect.
		BTermHost.await(() -> activity.m_document.bluetooth_status == BTermDocument.BLUETOOTH_STATUS_LISTENING);
		dialIn(BTermHost.REMOTE_ADDRESS);
		BTermHost.awaitScreen(activity, "DISCONNECT\r\nCONNECT 112233445566\r\n");
	}

	@Test
	public void mode3AsksToBeDiscoverableAndListensForAnyDevice() throws Exception {
		restartInMode(3);
		// Mode 3 asks to be discoverable for 300 seconds and then accepts any address.
		ShadowActivity.IntentForResult request = BTermHost.answer(activity, 300);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		dialIn("99:88:77:66:55:44");
		BTermHost.awaitScreen(activity, "CONNECT 998877665544");
	}

	@Test
	public void noAdapterEndsTheScreen() throws Exception {
		// With Bluetooth reported as unsupported, creating the activity shows a toast and finishes
		// it.
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BTermActivity without = org.robolectric.Robolectric.buildActivity(BTermActivity.class).create().get();
		assertTrue(without.isFinishing());
		assertEquals("Bluetooth is not supported at this machine.\r\nThis program will close.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void doMasterAndDoSlaveStartOnlyFromAQuietStatus() throws Exception {
		// By the toast texts, 0x08 to 0x40 are listening, inquiring, connected as master and
		// connected as slave; doMaster refuses each of them and starts no thread.
		for (int busy : new int[] {0x08, 0x10, 0x20, 0x40}) {
			activity.m_document.bluetooth_status = busy;
			assertFalse(activity.doMaster("112233445566", 0));
			assertNull(activity.m_thread_master);
		}
		// doSlave also refuses 0x04, the connecting status.
		for (int busy : new int[] {0x04, 0x08, 0x10, 0x20, 0x40}) {
			activity.m_document.bluetooth_status = busy;
			activity.m_document.setBluetoothListening(2, "000000000000", 30);
			assertFalse(activity.doSlave());
			assertNull(activity.m_thread_slave);
		}
		activity.m_document.bluetooth_status = BTermDocument.BLUETOOTH_STATUS_STANDBY;
		// In standby a duration of 0 makes doSlave return false and reset the listening mode to 0.
		activity.m_document.setBluetoothListening(2, "000000000000", 0);
		assertFalse(activity.doSlave());
		assertEquals(0, activity.m_document.bluetooth_listening_mode);

		BTermHost.Remote remote = new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		// While the connect is blocked the first doMaster stays pending, and a second call during
		// that time is refused.
		remote.shadow().blockConnect();
		assertTrue(activity.doMaster("112233445566", 0));
		assertFalse(activity.doMaster("112233445566", 0));
		remote.shadow().unblockConnect();
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
	}

	/** Starts listening in inquiry-scan mode for the duration and returns the discoverable time asked for. */
	int discoverableTimeFor(int duration) {
		// Listening mode 1 asks to be discoverable; stopBluetooth(false) ends the listening so the
		// next call starts again from standby.
		activity.m_document.setBluetoothListening(1, "000000000000", duration);
		assertTrue(activity.doSlave());
		int asked = shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
		activity.stopBluetooth(false);
		return asked;
	}

	@Test
	public void discoverableTimeIsAskedInStepsOfAtMost300Seconds() {
		// A 700 second duration asks for 300 now and leaves 400 to ask for later.
		assertEquals(300, discoverableTimeFor(700));
		assertEquals(400, activity.m_document.bluetooth_listening_duration);
		// A duration of 300 or less is asked for whole, leaving 0.
		assertEquals(120, discoverableTimeFor(120));
		assertEquals(0, activity.m_document.bluetooth_listening_duration);
		// A duration of -1 asks for 300 each time and stays -1, so it never runs out.
		assertEquals(300, discoverableTimeFor(-1));
		assertEquals(-1, activity.m_document.bluetooth_listening_duration);
	}

	@Test
	public void discoverabilityIsAskedAgainUntilTheDurationIsUsed() {
		// 700 seconds is asked for as 300, 300 and 100.
		typed("AT+BTSCAN,1,700\n");
		int[] steps = {300, 300, 100};
		for (int step : steps) {
			ShadowActivity.IntentForResult request = BTermHost.answer(activity, step);
			assertEquals(step, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
			// Each change back to connectable-only scan mode, meaning discoverability has ended,
			// leads to the next request, until the duration is spent.
			broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		}
		// Once the last step is spent no further request is made and the status returns to
		// standby.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals(BTermDocument.BLUETOOTH_STATUS_STANDBY, activity.m_document.bluetooth_status);
	}

	@Test
	public void aFailedConnectTriesAgainWhileItsCountLasts() throws Exception {
		typed("ATS46=112233445566\n");
		BTermHost.Remote remote = new BTermHost.Remote(BTermHost.REMOTE_ADDRESS).unreachable();
		// A null address takes the device stored by ATS46, and a count of 1 allows one more try
		// after a failure.
		assertTrue(activity.doMaster(null, 1));
		// The first attempt fails against the unreachable remote; the retry finds the reachable
		// one and connects without printing ERROR.
		BTermHost.awaitThreads(() -> activity.m_thread_master == null);
		remote = new BTermHost.Remote(BTermHost.REMOTE_ADDRESS);
		BTermHost.awaitScreen(activity, "CONNECT 112233445566");
		assertFalse(BTermHost.screen(activity).contains("ERROR"));
		remote.hangUp();
		BTermHost.awaitScreen(activity, "DISCONNECT");

		new BTermHost.Remote(BTermHost.REMOTE_ADDRESS).unreachable();
		// With a count of 0 a failure prints ERROR at once and bluetooth_connecting_again stays
		// false.
		assertTrue(activity.doMaster(null, 0));
		BTermHost.awaitScreen(activity, "ERROR");
		assertFalse(activity.m_document.bluetooth_connecting_again);
	}

	@Test
	public void writeHoldsTrailingEscapeCharacters() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		// A plus followed by other text is sent as it stands.
		typed("a+b");
		assertEquals("a+b", remote.receive("a+b"));
		// A trailing plus is held back for a moment but is sent when no further plus follows.
		typed("c+");
		assertEquals("c+", remote.receive("c+"));
		// A full escape string switches to command mode; d goes out and none of the pluses ever
		// do.
		typed("d+++");
		assertEquals(1, activity.m_document.terminal_mode);
		assertEquals("d", remote.receive("d"));
		Thread.sleep(200);
		assertEquals("", remote.received());
		// After ATS11=0 and ATO, the same three pluses go out as data and the terminal stays in
		// data mode.
		typed("ATS11=0\nATO\n");
		typed("+++");
		assertEquals("+++", remote.receive("+++"));
		assertEquals(2, activity.m_document.terminal_mode);
	}

	@Test
	public void aFullOutputBufferIsSentAtOnce() throws Exception {
		// The quiet time is set to 5000 ms, yet a 1024-character line reaches the remote without
		// that wait.
		typed("ATS23=5000\n");
		BTermHost.Remote remote = BTermHost.connect(activity);
		StringBuilder block = new StringBuilder();
		for (int i = 0; i < 1024; i++) {
			block.append((char) ('a' + i % 26));
		}
		activity.m_et_line.setText(block);
		BTermHost.tap(activity.m_tv_enter);
		assertEquals(block.toString(), remote.receive(block.toString()));
	}

	@Test
	public void statusToastTexts() {
		String[][] cases = {
			{"4", "1", "STATUS Changed to\r\n\r\nPENDING : On Connecting"},
			{"8", "1", "STATUS Changed to\r\n\r\nPENDING : On Listening"},
			{"16", "1", "STATUS Changed to\r\n\r\nPENDING : On Inquiring"},
			{"32", "1", "STATUS Changed to\r\n\r\nCONNECT To 112233445566 [COMMAND]"},
			{"64", "2", "STATUS Changed to\r\n\r\nCONNECT From 112233445566 [DATA]"},
			{"2", "1", "STATUS Changed to\r\n\r\nSTANDBY"},
		};
		activity.m_document.bluetooth_last_connected_device = "112233445566";
		for (String[] c : cases) {
			activity.m_document.bluetooth_status = Integer.parseInt(c[0]);
			activity.m_document.terminal_mode = Integer.parseInt(c[1]);
			activity.toastStatus(false);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		// 0x24 sets two status bits at once and matches none of the cases, so no toast is shown.
		activity.m_document.bluetooth_status = 0x24;
		activity.toastStatus(false);
		assertNull(ShadowToast.getLatestToast());
	}

	/** What the VT100 emulation shows for bytes from the remote device, on a cleared data-mode screen. */
	String vt(String received) {
		// Data mode is set, the screen is cleared and the text is added as if received; the first
		// two characters of the cleared screen are dropped from the result.
		activity.m_document.terminal_mode = 2;
		activity.clearBuffer();
		activity.addStringToTerminal(received, true);
		return BTermHost.screen(activity).substring(2);
	}

	@Test
	public void vt100CursorMovesAndPositions() {
		// From column 6, moving back 3 puts the cursor on d, which X overwrites.
		assertEquals("abcXef", vt("abcdef\u001b[3DX"));
		// Moving forward past the end of the line pads with spaces, so X lands in column 5.
		assertEquals("ab   X", vt("ab\u001b[3CX"));
		assertEquals("abcX\r\ndef", vt("abc\r\ndef\u001b[1AX"));
		// Moving down beyond the last line adds empty lines and keeps column 3, padding it with
		// spaces.
		assertEquals("abc\r\n\r\n   X", vt("abc\u001b[2BX"));
		assertEquals("line1\r\nliXe2\r\nline3", vt("line1\r\nline2\r\nline3\u001b[2;3HX"));
		assertEquals("line1\r\nliXe2", vt("line1\r\nline2\u001b[2;3fX"));
		assertEquals("Xine1\r\nline2", vt("line1\r\nline2\u001b[HX"));
		// Row 5 lies below the three lines, so an empty row 4 is added and column 3 is padded with
		// two spaces.
		assertEquals("l1\r\nl2\r\nl3\r\n\r\n  X", vt("l1\r\nl2\r\nl3\u001b[1;1H\u001b[5;3HX"));
		// Tabs go to the next multiple of 8, so a is followed by 7 spaces.
		assertEquals("a       b       c", vt("a\tb\tc"));
	}

	@Test
	public void vt100ParametersAndFinalCharactersAreNotShown() {
		// Parameters, private-mode marks and final letters of unhandled sequences are dropped and
		// never shown.
		assertEquals("abcd", vt("ab\u001b[1;31;40mcd"));
		assertEquals("abcd", vt("ab\u001b[?25lcd"));
		assertEquals("abcd", vt("ab\u001b[4hcd"));
		assertEquals("abcd", vt("ab\u001b[2Pcd"));
		assertEquals("abcd", vt("ab\u001b[1;mcd"));
	}

	@Test
	public void vt100EraseInLineAndScreen() {
		assertEquals("abc", vt("abcdef\u001b[3D\u001b[K"));
		assertEquals("abc", vt("abcdef\u001b[3D\u001b[0K"));
		// Erasing to the start of the line from the d leaves def on screen.
		assertEquals("def", vt("abcdef\u001b[3D\u001b[1K"));
		assertEquals("X", vt("abcdef\u001b[3D\u001b[2KX"));
		// Erasing to the end of the screen from row 2 clears l2 and l3 but keeps the row break
		// after l1.
		assertEquals("l1\r\n", vt("l1\r\nl2\r\nl3\u001b[2;1H\u001b[J"));
		assertEquals("2\r\nl3", vt("l1\r\nl2\r\nl3\u001b[2;2H\u001b[1J"));
		assertEquals("l1\r\nl2\r\n", vt("l1\r\nl2\u001b[H\u001b[2J"));
		assertEquals(1, activity.m_asd_terminal.m_vt_line_count);
	}

	@Test
	public void vt100ScrollRegionAndKeypadModes() {
		// Setting the scroll region to rows 2 to 3 shows only those rows and stores the bounds.
		assertEquals("l2\r\nl3", vt("l1\r\nl2\r\nl3\r\nl4\u001b[2;3r"));
		assertEquals(2, activity.m_asd_terminal.m_vt_line_number_top);
		assertEquals(3, activity.m_asd_terminal.m_vt_line_number_bottom);
		assertEquals("l2\r\nl3X", vt("l1\r\nl2\r\nl3\r\nl4\u001b[2;3rX"));
		// Row 3 inside the region is l3, so moving forward 1 from column 1 puts X over its 3.
		assertEquals("l2\r\nlX", vt("l1\r\nl2\r\nl3\r\nl4\u001b[2;3r\u001b[3;1H\u001b[1CX"));
		// A region whose top is below its bottom clears the region and the full screen shows
		// again.
		assertEquals("l1\r\nl2\r\nl3\r\nl4", vt("l1\r\nl2\r\nl3\r\nl4\u001b[2;3r\u001b[5;3r"));
		// Leaving cursor-key application mode also clears the scroll region.
		assertEquals("l1\r\nl2\r\nl3\r\nl4", vt("l1\r\nl2\r\nl3\r\nl4\u001b[2;3r\u001b[?1l"));
		// ESC = switches the key tables to application keypad sequences; KEY_UP and KEY_F1 are
		// static, so the change is seen by all of the activity's keys.
		vt("\u001b=");
		assertEquals("\u001bOA", new String(BTermDocument.KEY_UP.data_default));
		assertEquals("\u001bOP", new String(BTermDocument.KEY_F1.data_default));
		vt("\u001b>");
		assertEquals("\u001b[A", new String(BTermDocument.KEY_UP.data_default));
		vt("\u001b[?1h");
		assertFalse(activity.m_asd_terminal.m_vt_cursor_key_to_cursor);
		vt("\u001b[?1l");
		assertTrue(activity.m_asd_terminal.m_vt_cursor_key_to_cursor);
		assertEquals(0, activity.m_asd_terminal.m_vt_line_number_top);
	}

	@Test
	public void vt100CarriageReturnLineFeedAndBackspace() {
		assertEquals("abc\r\ndef", vt("abc\r\ndef"));
		// A lone CR returns to column 0, so X overwrites a.
		assertEquals("Xbc", vt("abc\rX"));
		// A lone LF moves down a row and keeps the column, so X lands at column 3.
		assertEquals("abc\r\n   X", vt("abc\nX"));
		assertEquals("abX", vt("abc\bX"));
		activity.m_document.terminal_new_line_receive = BTermDocument.TERMINAL_NEW_LINE_CRLF;
		// With the receive newline set to CRLF, a lone CR starts a new line.
		assertEquals("abc\r\nX", vt("abc\rX"));
		activity.m_document.terminal_display_line = 10;
		// A display width of 10 wraps the line after its tenth character.
		assertEquals("0123456789\r\nAB", vt("0123456789AB"));
	}

	@Test
	public void anEscapeSequenceSplitOverTwoReadsIsShownWhole() throws Exception {
		BTermHost.Remote remote = BTermHost.connect(activity);
		// The escape sequence is cut after its first parameter; the remainder in the next read
		// still moves the cursor rather than being printed.
		remote.send("one\r\ntwo\u001b[1");
		BTermHost.awaitScreen(activity, "two");
		remote.send(";2HX");
		BTermHost.awaitScreen(activity, "oXe");
		assertTrue(BTermHost.screen(activity).endsWith("oXe\r\ntwo"));
	}
}
