package com.cyteno.bterm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, played under Robolectric: the phone's radio, the launcher that starts the
 * activity the manifest names, the user's taps and answers to the system's requests, and the
 * remote device at the other end of the RFCOMM socket.
 */
final class BTermHost {
	static final String PHONE_ADDRESS = "00:11:22:AA:BB:CC";
	static final String REMOTE_ADDRESS = "11:22:33:44:55:66";

	private BTermHost() {
	}

	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity with the radio off or on. */
	static BTermActivity launch(boolean bluetooth_on) throws Exception {
		shadowOf(adapter()).setAddress(PHONE_ADDRESS);
		shadowOf(adapter()).setEnabled(bluetooth_on);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(launcher, main).setup();
		idle();
		return (BTermActivity) controller.get();
	}

	/** The last launched activity's lifecycle, which the host drives. */
	static ActivityController<? extends Activity> controller;

	/** Lets a finished activity go through onPause, onStop and onDestroy, as the system does. */
	static void close() {
		controller.pause().stop().destroy();
		idle();
	}

	/** Answers the next request the activity started for a result, as the user and the system would. */
	static ShadowActivity.IntentForResult answer(Activity activity, int result_code) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()) && result_code == Activity.RESULT_OK) {
			shadowOf(adapter()).setEnabled(true);
		}
		shadowOf(activity).receiveResult(request.intent, result_code, null);
		idle();
		return request;
	}

	/** Starts with the radio off and accepts the enable request. */
	static BTermActivity launchAccepted() throws Exception {
		BTermActivity activity = launch(false);
		answer(activity, Activity.RESULT_OK);
		return activity;
	}

	/** Types keys into the terminal as the keyboard does, one character at the cursor at a time. */
	static void type(BTermActivity activity, String keys) {
		for (char c : keys.toCharArray()) {
			BTermTerminal terminal = activity.m_asd_terminal;
			terminal.getText().insert(Math.max(terminal.getSelectionStart(), 0), String.valueOf(c));
			idle();
		}
	}

	/** Types keys and returns what the terminal added to its text. */
	static String typed(BTermActivity activity, String keys) {
		int before = screen(activity).length();
		type(activity, keys);
		return screen(activity).substring(before);
	}

	/** Opens the options menu by clicking the title, picks the item and returns the screen it started. */
	static <T extends Activity> T menu(BTermActivity activity, int item, Class<T> type) {
		tap(activity.findViewById(R.id.rl_main_title));
		shadowOf(activity).clickMenuItem(item);
		return opened(activity, type);
	}

	/** A finger's tap: down and up on the view, so touch listeners see it as they would on a phone. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Long-presses the view and picks the context menu item with the given title. */
	static void contextMenu(View view, String title) {
		assertTrue(view.performLongClick());
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** The lifecycle of the screen that opened built last. */
	static ActivityController<? extends Activity> screen_controller;

	/** Builds and starts the screen that the activity asked for with startActivityForResult. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
		assertTrue(type.getName().equals(request.intent.getComponent().getClassName()));
		ActivityController<T> screen = Robolectric.buildActivity(type, request.intent).setup();
		screen_controller = screen;
		idle();
		return screen.get();
	}

	/** Hands the finished screen's result back to the activity that started it, as the system does. */
	static void returnResult(Activity from, Activity screen) {
		assertTrue(screen.isFinishing());
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(BTermActivity activity) {
		idle();
		return activity.m_asd_terminal.getText().toString();
	}

	/** Waits, a bounded time, for the app's worker threads to bring the condition about. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The same, with the main looper held: what worker threads post waits until the test runs it. */
	static void awaitThreads(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void awaitScreen(BTermActivity activity, String text) throws InterruptedException {
		await(() -> screen(activity).contains(text));
	}

	/** The remote device: the other end of the one RFCOMM socket that Robolectric's radio hands out. */
	static final class Remote {
		final BluetoothDevice device;
		final BluetoothSocket socket;

		/** The device the phone will dial next: the radio's one shared socket is made anew and gets the device. */
		Remote(String address) throws Exception {
			ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
			device = ShadowBluetoothDevice.newInstance(address);
			socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
			ReflectionHelpers.setField(socket, "mDevice", device);
		}

		/** A device that dialed in: the socket that the phone's listening socket accepted. */
		Remote(BluetoothDevice device, BluetoothSocket socket) {
			this.device = device;
			this.socket = socket;
		}

		ShadowBluetoothSocket shadow() {
			return shadowOf(socket);
		}

		void send(String data) throws Exception {
			shadow().getInputStreamFeeder().write(data.getBytes("ISO-8859-1"));
			shadow().getInputStreamFeeder().flush();
		}

		/** Makes the device out of reach: Robolectric's socket fails to connect once it is closed. */
		Remote unreachable() throws Exception {
			shadow().setConnectException(new java.io.IOException("out of range"));
			socket.close();
			return this;
		}

		/** Closes the link from the remote side. */
		void hangUp() throws Exception {
			shadow().getInputStreamFeeder().close();
		}

		/** What the app has sent so far, read without blocking. */
		String received() {
			try {
				byte[] data = new byte[shadow().getOutputStreamSink().available()];
				shadow().getOutputStreamSink().read(data);
				return new String(data, "ISO-8859-1");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}

		/** Reads until the app has sent the expected text, a bounded time. */
		String receive(String expected) throws Exception {
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < 200 && !got.toString().contains(expected); i++) {
				got.append(received());
				if (!got.toString().contains(expected)) {
					Thread.sleep(25);
					idle();
				}
			}
			return got.toString();
		}
	}

	/** Connects as master with ATD to the remote device and waits for CONNECT. */
	static Remote connect(BTermActivity activity) throws Exception {
		Remote remote = new Remote(REMOTE_ADDRESS);
		type(activity, "ATD" + REMOTE_ADDRESS.replace(":", "") + "\n");
		awaitScreen(activity, "CONNECT 112233445566");
		await(() -> activity.m_document.terminal_mode == 2);
		return remote;
	}
}
