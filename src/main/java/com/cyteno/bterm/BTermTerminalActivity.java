/*
 * Lets the user adjust terminal settings (log and display buffer sizes, characters per line, text
 * size, local echo, auto scroll, receive and transmit new-line modes, background colour) and
 * returns them to the caller in the result Intent, or asks the caller to view the log or clear the
 * screen or buffer. Values come in through the launching Intent's extras. Each value is kept
 * twice: an initial snapshot and a working copy that the widgets and numeric dialogs edit. Set
 * copies the working values back into the same Intent and finishes with RESULT_OK. Two toggle
 * headers show one panel at a time, management or configuration.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * A settings screen meant to be started for a result; every exit path calls setResult before
 * finish.
 */
public class BTermTerminalActivity extends Activity {
	/**
	 * Custom result codes start at 1, so they never collide with RESULT_OK (-1) or RESULT_CANCELED
	 * (0), which the set and cancel buttons return.
	 */
	static final int RESULT_CLEAN_SCREEN = 1;
	static final int RESULT_CLEAN_BUFFER = 2;
	static final int RESULT_VIEW_LOG = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog; each one edits a single numeric
	 * setting.
	 */
	private static final int DIALOG_LOG_SIZE = 1;
	private static final int DIALOG_DISPLAY_SIZE = 2;
	private static final int DIALOG_DISPLAY_LINE = 3;
	private static final int DIALOG_TEXT_SIZE = 4;

	/**
	 * Widgets showing the working values; they are looked up in onCreate, and displayValues writes
	 * into them.
	 */
	Button m_bt_log_size;
	Button m_bt_display_size;
	Button m_bt_display_line;
	Button m_bt_text_size;
	CheckBox m_cb_local_echo;
	CheckBox m_cb_auto_scroll;
	Spinner m_sp_new_line_receive;
	Spinner m_sp_new_line_transmit;
	RadioButton m_rb_background_black;
	RadioButton m_rb_background_white;

	/**
	 * Header buttons and the panels they show; m_tv_selected and m_ll_selected track the header
	 * that is open and its panel, or null when both are closed.
	 */
	BTermButton m_tv_management;
	LinearLayout m_ll_management;
	BTermButton m_tv_configuration;
	LinearLayout m_ll_configuration;
	BTermButton m_tv_selected;
	LinearLayout m_ll_selected;

	/**
	 * Values as received from the Intent, kept so that the back button can undo edits without
	 * leaving the screen.
	 */
	int init_terminal_log_size;
	int init_terminal_display_size;
	int init_terminal_display_line;
	float init_terminal_text_size;
	boolean init_terminal_local_echo;
	boolean init_terminal_auto_scroll;
	int init_terminal_new_line_receive;
	int init_terminal_new_line_transmit;
	int init_terminal_color_background;

	/**
	 * Working values edited on this screen and sent back by the set button; the numeric ones
	 * change as soon as a dialog accepts input.
	 */
	int terminal_log_size;
	int terminal_display_size;
	int terminal_display_line;
	float terminal_text_size;
	boolean terminal_local_echo;
	boolean terminal_auto_scroll;
	int terminal_new_line_receive;
	int terminal_new_line_transmit;
	int terminal_color_background;

	/**
	 * Pushes every working value into its widget; called at the end of onCreate and after back or
	 * reset replace the values.
	 */
	public void displayValues() {
		m_bt_log_size.setText(Integer.toString(terminal_log_size));
		m_bt_display_size.setText(Integer.toString(terminal_display_size));
		m_bt_display_line.setText(Integer.toString(terminal_display_line));
		// The float is truncated for display, so 12.5 shows as "12"; onPrepareDialog then seeds
		// the text-size dialog from this truncated text.
		m_bt_text_size.setText(Integer.toString((int) terminal_text_size));

		m_cb_local_echo.setChecked(terminal_local_echo);
		m_cb_auto_scroll.setChecked(terminal_auto_scroll);
		// Spinner position and stored new-line value are treated as the same number, so the stored
		// value must be a valid index into new_line_options.
		m_sp_new_line_receive.setSelection(terminal_new_line_receive);
		m_sp_new_line_transmit.setSelection(terminal_new_line_transmit);

		// Any colour other than exactly Color.BLACK shows as the white option.
		if (terminal_color_background == Color.BLACK) {
			m_rb_background_black.setChecked(true);
			m_rb_background_white.setChecked(false);
		} else {
			m_rb_background_black.setChecked(false);
			m_rb_background_white.setChecked(true);
		}
	}

	/**
	 * Toggles the tapped header. It opens that header's panel and closes the one open before, so
	 * at most one panel is visible. Tapping the open header closes it and leaves nothing selected.
	 */
	public void callbackOnClick(BTermButton tv, LinearLayout ll) {
		BTermButton new_tv_selected = null;
		LinearLayout new_ll_selected = null;
		// Flip first so the branch below sees the new state; if tv was the open header it is now
		// unchecked.
		tv.m_checked = !tv.m_checked;
		tv.drawButtonAsToStatus();

		if (tv.m_checked == true) {
			ll.setVisibility(View.VISIBLE);
			new_tv_selected = tv;
			new_ll_selected = ll;
		} else {
			ll.setVisibility(View.GONE);
		}

		// Closes whatever was open before. When tv was itself the open header this just repeats
		// the unchecking, which is harmless, and the selection ends as null.
		if (m_tv_selected != null) {
			m_tv_selected.m_checked = false;
			m_tv_selected.drawButtonAsToStatus();
			m_ll_selected.setVisibility(View.GONE);
		}

		// Example: management open, tap configuration: configuration opens, management closes, and
		// configuration becomes the selection.
		m_tv_selected = new_tv_selected;
		m_ll_selected = new_ll_selected;
	}

	/**
	 * Loads the initial values, connects each button, sets up the two panels with management open,
	 * then fills the widgets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminal);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Each getInt, getFloat or getBoolean returns its default when the key is absent, e.g. 80
		// characters per line or a black background. The chained assignment fills the snapshot and
		// the working copy with the same value.
		terminal_log_size = init_terminal_log_size = extras.getInt(
				"log_size", 1);
		terminal_display_size = init_terminal_display_size = extras.getInt(
				"display_size", 5);
		terminal_display_line = init_terminal_display_line = extras.getInt(
				"display_line", 80);
		terminal_text_size = init_terminal_text_size = extras.getFloat(
				"text_size", 12);
		terminal_local_echo = init_terminal_local_echo = extras.getBoolean(
				"local_echo", false);
		terminal_auto_scroll = init_terminal_auto_scroll = extras.getBoolean(
				"auto_scroll", true);
		terminal_new_line_receive = init_terminal_new_line_receive = extras
				.getInt("new_line_receive", BTermDocument.TERMINAL_NEW_LINE_CR);
		terminal_new_line_transmit = init_terminal_new_line_transmit = extras
				.getInt("new_line_transmit", BTermDocument.TERMINAL_NEW_LINE_CR);
		terminal_color_background = init_terminal_color_background = extras
				.getInt("color_background", Color.BLACK);

		// These three buttons end the screen with a custom code and no data, leaving the action to
		// the caller.
		Button bt_view_log = (Button) findViewById(R.id.bt_terminal_view_log);
		bt_view_log.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing null data means the caller gets no Intent for these codes.
				setResult(RESULT_VIEW_LOG, null);
				finish();
			}
		});

		Button bt_clear_screen = (Button) findViewById(R.id.bt_terminal_clear_screen);
		bt_clear_screen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CLEAN_SCREEN, null);
				finish();
			}
		});

		Button bt_clear_buffer = (Button) findViewById(R.id.bt_terminal_clear_buffer);
		bt_clear_buffer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CLEAN_BUFFER, null);
				finish();
			}
		});

		// Each radio handler records the colour and unchecks the other button itself, so only the
		// tapped one stays checked.
		m_rb_background_black = (RadioButton) findViewById(R.id.rb_background_black);
		m_rb_background_black.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				terminal_color_background = Color.BLACK;
				m_rb_background_white.setChecked(false);
			}
		});

		m_rb_background_white = (RadioButton) findViewById(R.id.rb_background_white);
		m_rb_background_white.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				terminal_color_background = Color.WHITE;
				m_rb_background_black.setChecked(false);
			}
		});

		// These buttons open the numeric input dialogs; the buttons' own text shows the current
		// value.
		m_bt_log_size = (Button) findViewById(R.id.bt_log_size);
		m_bt_log_size.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_LOG_SIZE);
			}
		});

		m_bt_display_size = (Button) findViewById(R.id.bt_display_size);
		m_bt_display_size.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_DISPLAY_SIZE);
			}
		});

		m_bt_display_line = (Button) findViewById(R.id.bt_display_line);
		m_bt_display_line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_DISPLAY_LINE);
			}
		});

		m_bt_text_size = (Button) findViewById(R.id.bt_text_size);
		m_bt_text_size.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_TEXT_SIZE);
			}
		});

		m_cb_local_echo = (CheckBox) findViewById(R.id.cb_local_echo);
		m_cb_auto_scroll = (CheckBox) findViewById(R.id.cb_auto_scroll);

		m_sp_new_line_receive = (Spinner) findViewById(R.id.sp_new_line_receive);
		// One adapter is shared by both spinners, so both offer the same new-line options in the
		// same order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.new_line_options,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_sp_new_line_receive.setAdapter(adapter);

		m_sp_new_line_transmit = (Spinner) findViewById(R.id.sp_new_line_transmit);
		m_sp_new_line_transmit.setAdapter(adapter);

		m_tv_management = (BTermButton) findViewById(R.id.tv_terminal_management);
		// The management header starts checked and its panel visible, matching the selection set a
		// few lines below.
		m_tv_management.m_checked = true;
		m_tv_management.setButton(null, false, R.id.tv_terminal_management,
				BTermButton.BUTTON_TYPE_CHECK,
				m_tv_management.getText().toString(),
				getString(R.string.tv_bg_g), 0x99999999);
		// m_ll_management is assigned a few lines below, but the listener reads the field only
		// when clicked, after onCreate has finished.
		m_tv_management.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callbackOnClick(m_tv_management, m_ll_management);
			}
		});
		m_tv_management.drawButtonAsToStatus();

		m_ll_management = (LinearLayout) findViewById(R.id.ll_terminal_management);
		m_ll_management.setVisibility(View.VISIBLE);

		// Sets the starting state callbackOnClick relies on: management is the open header.
		m_tv_selected = m_tv_management;
		m_ll_selected = m_ll_management;

		m_tv_configuration = (BTermButton) findViewById(R.id.tv_terminal_configuration);
		m_tv_configuration.m_checked = false;
		m_tv_configuration.setButton(null, false,
				R.id.tv_terminal_configuration,
				BTermButton.BUTTON_TYPE_CHECK,
				m_tv_configuration.getText().toString(),
				getString(R.string.tv_bg_g), 0x99999999);
		m_tv_configuration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callbackOnClick(m_tv_configuration, m_ll_configuration);
			}
		});
		m_tv_configuration.drawButtonAsToStatus();

		m_ll_configuration = (LinearLayout) findViewById(R.id.ll_terminal_configuration);
		// Configuration starts closed, so only one panel is visible at first.
		m_ll_configuration.setVisibility(View.GONE);

		// Back discards edits on this screen by restoring the snapshot taken from the Intent, but
		// it stays on the screen.
		Button bt_back = (Button) findViewById(R.id.bt_terminal_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				terminal_log_size = init_terminal_log_size;
				terminal_display_size = init_terminal_display_size;
				terminal_display_line = init_terminal_display_line;
				terminal_text_size = init_terminal_text_size;
				terminal_local_echo = init_terminal_local_echo;
				terminal_auto_scroll = init_terminal_auto_scroll;
				terminal_new_line_receive = init_terminal_new_line_receive;
				terminal_new_line_transmit = init_terminal_new_line_transmit;
				terminal_color_background = init_terminal_color_background;
				displayValues();
			}
		});

		// Reset loads the program defaults from BTermDocument plus a CR new-line mode and a black
		// background; nothing is saved until set is pressed.
		Button bt_reset = (Button) findViewById(R.id.bt_terminal_reset);
		bt_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				terminal_log_size = BTermDocument.TERMINAL_LOG_SIZE;
				terminal_display_size = BTermDocument.TERMINAL_DISPLAY_SIZE;
				terminal_display_line = BTermDocument.TERMINAL_DISPLAY_LINE;
				terminal_text_size = BTermDocument.TERMINAL_TEXT_SIZE;
				terminal_local_echo = BTermDocument.TERMINAL_LOCAL_ECHO;
				terminal_auto_scroll = BTermDocument.TERMINAL_AUTO_SCROLL;
				terminal_new_line_receive = BTermDocument.TERMINAL_NEW_LINE_CR;
				terminal_new_line_transmit = BTermDocument.TERMINAL_NEW_LINE_CR;
				terminal_color_background = Color.BLACK;
				displayValues();
			}
		});

		// Set returns the working values to the caller.
		Button bt_set = (Button) findViewById(R.id.bt_terminal_set);
		bt_set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checkbox and spinner values are read only here, unlike the numeric values, which
				// the dialogs store as soon as they are accepted.
				terminal_local_echo = m_cb_local_echo.isChecked();
				terminal_auto_scroll = m_cb_auto_scroll.isChecked();
				terminal_new_line_receive = m_sp_new_line_receive
						.getSelectedItemPosition();
				terminal_new_line_transmit = m_sp_new_line_transmit
						.getSelectedItemPosition();

				// The launching Intent is reused as the result, so extras this screen does not
				// rewrite go back to the caller unchanged.
				Intent result = getIntent();
				result.removeExtra("log_size");
				result.putExtra("log_size", terminal_log_size);
				result.removeExtra("display_size");
				result.putExtra("display_size", terminal_display_size);
				result.removeExtra("display_line");
				result.putExtra("display_line", terminal_display_line);
				result.removeExtra("text_size");
				result.putExtra("text_size", terminal_text_size);
				result.removeExtra("local_echo");
				result.putExtra("local_echo", terminal_local_echo);
				result.putExtra("auto_scroll", terminal_auto_scroll);
				result.removeExtra("new_line_receive");
				result.putExtra("new_line_receive", terminal_new_line_receive);
				result.removeExtra("new_line_transmit");
				result.putExtra("new_line_transmit", terminal_new_line_transmit);
				result.removeExtra("color_background");
				result.putExtra("color_background", terminal_color_background);

				// The caller receives RESULT_OK together with the updated extras.
				setResult(RESULT_OK, result);
				finish();
			}
		});

		// Cancel returns no data, so the caller keeps its old settings.
		Button bt_cancel = (Button) findViewById(R.id.bt_terminal_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});

		// Fills the widgets last, after every field and widget reference has been set.
		displayValues();
	}

	/**
	 * Managed-dialog hook: Android calls it once per id and then reuses the dialog, so the content
	 * for each showing is set in onPrepareDialog. The four cases share a pattern: inflate
	 * input_dialog, parse an integer, check its range, then store it and update the button text,
	 * or show a toast.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog alert_dialog = null;

		switch (id) {
		case DIALOG_LOG_SIZE:
			LayoutInflater factory = LayoutInflater.from(this);
			// Each case inflates its own view and the OK handler keeps a reference to it, so the
			// handler reads the EditText that belongs to this dialog.
			final View logview = factory.inflate(R.layout.input_dialog, null);

			alert_dialog = new AlertDialog.Builder(this)
					.setTitle("Change Log Buffer Size (1 ~ 50)")
					.setView(logview)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// -1 is outside every accepted range, so empty or non-numeric input
							// that parseInt rejects ends up on the toast path.
							int buffer_size = -1;
							EditText et_input = (EditText) logview
									.findViewById(R.id.et_input_dialog);

							// parseInt throws NumberFormatException for "", "abc" or values too
							// large for an int; the catch leaves -1 in place.
							try {
								buffer_size = Integer.parseInt(et_input
										.getText().toString());
							} catch (Exception e) {
							}

							// Example: "25" is stored and shown; "0", "60" or "x" give a toast and
							// keep the old value.
							if ((buffer_size < 1) || (buffer_size > 50)) {
								Toast toast = Toast.makeText(
										BTermTerminalActivity.this,
										"Invalid Log Buffer Size (1 ~ 50)",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {
								// The button text is updated too, since onPrepareDialog seeds the
								// next showing from it.
								m_bt_log_size.setText(Integer.toString(buffer_size));
								terminal_log_size = buffer_size;
							}
						}})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}})
					.create();
			break;

		case DIALOG_DISPLAY_SIZE:
			factory = LayoutInflater.from(this);
			final View displayview = factory
					.inflate(R.layout.input_dialog, null);

			alert_dialog = new AlertDialog.Builder(this)
					.setTitle("Change Display Buffer Size (1 ~ 50)")
					.setView(displayview)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							int display_size = -1;
							EditText et_input = (EditText) displayview
									.findViewById(R.id.et_input_dialog);

							try {
								display_size = Integer.parseInt(et_input
										.getText().toString());
							} catch (Exception e) {
							}

							// Display buffer size accepts the same range as the log buffer, 1 to
							// 50.
							if ((display_size < 1) || (display_size > 50)) {
								Toast toast = Toast.makeText(
										BTermTerminalActivity.this,
										"Invalid Display Buffer Size (1 ~ 50)",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {
								m_bt_display_size.setText(Integer
										.toString(display_size));
								terminal_display_size = display_size;
							}
						}})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}})
					.create();
			break;

		case DIALOG_DISPLAY_LINE:
			factory = LayoutInflater.from(this);
			final View displaylineview = factory.inflate(R.layout.input_dialog, null);

			alert_dialog = new AlertDialog.Builder(this)
					.setTitle("Change Characters A Line (10 ~ 160)")
					.setView(displaylineview)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							int display_line = -1;
							EditText et_input = (EditText) displaylineview
									.findViewById(R.id.et_input_dialog);

							try {
								display_line = Integer.parseInt(et_input
										.getText().toString());
							} catch (Exception e) {
							}

							// Characters per line accept 10 to 160; e.g. "8" is rejected and "120"
							// is accepted.
							if ((display_line < 10) || (display_line > 160)) {
								Toast toast = Toast.makeText(
										BTermTerminalActivity.this,
										"Invalid Characters A Line (10 ~ 160)",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {
								m_bt_display_line.setText(Integer
										.toString(display_line));
								terminal_display_line = display_line;
							}
						}})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}})
					.create();
			break;

		case DIALOG_TEXT_SIZE:
			factory = LayoutInflater.from(this);
			final View textview = factory.inflate(R.layout.input_dialog, null);

			alert_dialog = new AlertDialog.Builder(this)
					.setTitle("Change Text Size (8 ~ 20)")
					.setView(textview)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							int text_size = -1;
							EditText et_input = (EditText) textview
									.findViewById(R.id.et_input_dialog);

							try {
								text_size = Integer.parseInt(et_input.getText()
										.toString());
							} catch (Exception e) {
							}

							// Text size accepts whole numbers from 8 to 20 only, although the
							// field is a float.
							if ((text_size < 8) || (text_size > 20)) {
								Toast toast = Toast.makeText(
										BTermTerminalActivity.this,
										"Invalid Text Size (8 ~ 20)",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {
								m_bt_text_size.setText(Integer.toString(text_size));
								// The int widens to a float here, so a size set through this
								// dialog never has a fraction.
								terminal_text_size = text_size;
							}
						}})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}})
					.create();
			break;

		// Ids this activity does not handle go to the platform's default handler.
		default:
			alert_dialog = super.onCreateDialog(id);
		}

		return alert_dialog;
	}

	/**
	 * Runs before each showing of a managed dialog: it copies the current button text into the
	 * input box and selects it, so typing replaces the old value.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LOG_SIZE:
			EditText et_log_size = (EditText) dialog
					.findViewById(R.id.et_input_dialog);
			// The dialog opens with the value now shown on the button, which may already include
			// earlier edits on this screen.
			et_log_size.setText(m_bt_log_size.getText().toString());
			et_log_size.selectAll();
			break;

		case DIALOG_DISPLAY_SIZE:
			EditText et_display_size = (EditText) dialog
					.findViewById(R.id.et_input_dialog);
			et_display_size.setText(m_bt_display_size.getText().toString());
			et_display_size.selectAll();
			break;

		case DIALOG_DISPLAY_LINE:
			EditText et_display_line = (EditText) dialog
					.findViewById(R.id.et_input_dialog);
			et_display_line.setText(m_bt_display_line.getText().toString());
			et_display_line.selectAll();
			break;

		case DIALOG_TEXT_SIZE:
			EditText et_text_size = (EditText) dialog
					.findViewById(R.id.et_input_dialog);
			et_text_size.setText(m_bt_text_size.getText().toString());
			et_text_size.selectAll();
			break;

		default:
			super.onPrepareDialog(id, dialog);
		}
	}
}
