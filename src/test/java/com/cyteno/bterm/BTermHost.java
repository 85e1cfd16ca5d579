package com.cyteno.bterm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, played under Robolectric: the phone's radio, the launcher that starts the
 * activity the manifest names, and the user's answers to the system's requests.
 */
final class BTermHost {
	static final String PHONE_ADDRESS = "00:11:22:AA:BB:CC";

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
		return (BTermActivity) Robolectric.buildActivity(launcher, main).setup().get();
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(BTermActivity activity) {
		idle();
		return activity.m_asd_terminal.getText().toString();
	}
}
