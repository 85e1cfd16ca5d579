/*
 * Presents a device's Bluetooth settings and turns the user's edits into numbered command strings
 * returned to the caller. onCreate reads the settings from the launching intent's extras into two
 * copies: working fields that the dialogs and spinner change, and init_ fields that stay as the
 * baseline. displayConfiguration fills the widgets and enables each one only when the current
 * terminal_mode and bluetooth_status share a bit with that setting's entry in
 * BTermDocument.at_commands. Save, Apply and Reset reuse the launching intent as the result, strip
 * the setting extras, add "atcommand0".."atcommandN-1" strings plus an "atcommand" count, and
 * finish with RESULT_OK.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BTermBluetoothConfigurationActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on the same
	 * values, so each id must stay unique among them.
	 */
	private static final int DIALOG_BLUETOOTH_DEVICE_NAME = 1;
	private static final int DIALOG_BLUETOOTH_ESCAPE_SEQUENCE_CHARACTER = 2;
	private static final int DIALOG_BLUETOOTH_INTERCHARACTER_TIMEOUT = 3;
	private static final int DIALOG_BLUETOOTH_LAST_CONNECTED_DEVICE = 4;
	/**
	 * Request code for the device-picker sub-activity; onActivityResult handles only this code and
	 * passes any other to the superclass.
	 */
	private static final int SUBACTIVITY_DEVICE_SELECT = 1005;
	/**
	 * Indexed directly by bluetooth_mode in displayStatus, so the mode must be 0..3;
	 * makeBluetoothModeOptions also reuses these labels as the spinner item text.
	 */
	static final String[] STR_BLUETOOTH_MODE = { "0: Command",
			"1: Connect To The Last", "2: Listen To The Last", "3: Listen To Any" };
	/**
	 * Indexed directly by terminal_mode in displayStatus, so terminal_mode must be 0..2;
	 * displayConfiguration treats 1 as the only value that allows Save and Reset.
	 */
	static final String[] STR_TERMINAL_MODE = {	"NONE", "COMMAND", "DATA" };

	LinearLayout m_ll_status;
	LinearLayout m_ll_configuration;
	BTermButton m_tv_status;
	BTermButton m_tv_configuration;
	/**
	 * The section header that is currently expanded, paired with m_ll_selected; both are null when
	 * every section is collapsed, and callbackOnClick keeps them in step.
	 */
	BTermButton m_tv_selected;
	LinearLayout m_ll_selected;

	Button m_bt_bluetooth_device_name;
	Button m_bt_bluetooth_escape_sequence_character;
	Button m_bt_bluetooth_intercharacter_timeout;
	Button m_bt_bluetooth_last_connected_device;
	Button m_bt_bluetooth_last_connected_device_select;
	Button m_bt_save;
	Button m_bt_reset;
	Button m_bt_apply;
	CheckBox m_cb_bluetooth_response_message;
	CheckBox m_cb_bluetooth_escape_sequence;
	Spinner m_sp_bluetooth_mode;

	/**
	 * Working values: they start equal to the init_ copies and change only through the dialogs,
	 * the spinner listener and the device picker; Save and Apply compare them with the init_
	 * copies.
	 */
	String bluetooth_device_name;
	String bluetooth_bdaddress;
	int bluetooth_mode;
	int bluetooth_status;
	int terminal_mode;
	String bluetooth_last_connected_device;
	boolean bluetooth_response_message;
	boolean bluetooth_escape_sequence;
	char bluetooth_escape_sequence_character;
	int bluetooth_intercharacter_timeout;

	/**
	 * Baseline copies written once in onCreate and never changed afterwards, so a setting is sent
	 * only if it differs from what the activity was launched with.
	 */
	String init_bluetooth_device_name;
	String init_bluetooth_bdaddress;
	int init_bluetooth_mode;
	int init_bluetooth_status;
	int init_terminal_mode;
	String init_bluetooth_last_connected_device;
	boolean init_bluetooth_response_message;
	boolean init_bluetooth_escape_sequence;
	char init_bluetooth_escape_sequence_character;
	int init_bluetooth_intercharacter_timeout;

	/**
	 * Spinner items for bluetooth_mode, rebuilt with either two or four entries depending on
	 * bluetooth_last_connected_device; the spinner position maps to a mode only through this
	 * array.
	 */
	BTermSpinnerItem array_items[];

	/**
	 * Opens BTermSelectDeviceActivity for a result; the chosen address arrives in onActivityResult
	 * under SUBACTIVITY_DEVICE_SELECT.
	 */
	public void selectDevice() {
		Intent i = new Intent(this, BTermSelectDeviceActivity.class);
		startActivityForResult(i, SUBACTIVITY_DEVICE_SELECT);
	}

	/**
	 * Fills the read-only status rows once from the launch values; mode and terminal labels come
	 * from array lookups, so an out-of-range value from the extras throws here rather than showing
	 * a blank.
	 */
	public void displayStatus(TextView tv_bluetooth_device_name, TextView tv_bluetooth_bdaddress,
			TextView tv_bluetooth_mode, TextView tv_bluetooth_status, TextView tv_terminal_mode) {
		tv_bluetooth_device_name.setText(bluetooth_device_name);
		tv_bluetooth_bdaddress.setText(bluetooth_bdaddress);
		tv_bluetooth_mode.setText(STR_BLUETOOTH_MODE[this.bluetooth_mode]);
		tv_bluetooth_status.setText(BTermDocument.getBluetoothStatusFromStatus(this.bluetooth_status));
		tv_terminal_mode.setText(STR_TERMINAL_MODE[this.terminal_mode]);
	}

	/**
	 * Copies the working fields into the editors, then sets each editor's enabled state; it must
	 * run after makeBluetoothModeOptions because the mode selection step reads array_items and the
	 * spinner's adapter.
	 */
	public void displayConfiguration() {
		// Device Name
		m_bt_bluetooth_device_name.setText(this.bluetooth_device_name);

		// Response Message
		m_cb_bluetooth_response_message.setChecked(this.bluetooth_response_message);

		// Escape Sequence
		m_cb_bluetooth_escape_sequence.setChecked(this.bluetooth_escape_sequence);

		// Escape Sequence Character
		m_bt_bluetooth_escape_sequence_character.setText(Character.toString(this.bluetooth_escape_sequence_character));

		// Intercharacter Timeout
		m_bt_bluetooth_intercharacter_timeout.setText(Integer.toString(this.bluetooth_intercharacter_timeout));

		// Bluetooth Mode
		setBluetoothModeSelection();

		// Last Connected Device
		m_bt_bluetooth_last_connected_device.setText(this.bluetooth_last_connected_device);

		// Save and Reset Buttons (command mode only)
		if (this.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND) {
			// Save and Reset are usable only when terminal_mode is exactly 1, unlike the other
			// controls, which test bit masks.
			m_bt_save.setEnabled(true);
			m_bt_reset.setEnabled(true);
		} else {
			m_bt_save.setEnabled(false);
			m_bt_reset.setEnabled(false);
		}

		// Bluetooth Device Name
		if (((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTNAME].terminal_mode) != 0) &&
			((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTNAME].bluetooth_status) != 0)) {
			// Apply is enabled together with the device-name button, so it follows the mask of
			// at_commands[16] and not that of any other setting. For example, if terminal_mode is
			// 1 and that entry's terminal_mode mask has bit 1 set, the first test is nonzero.
			m_bt_bluetooth_device_name.setEnabled(true);
			m_bt_apply.setEnabled(true);
		} else {
			m_bt_bluetooth_device_name.setEnabled(false);
			m_bt_apply.setEnabled(false);
		}

		// Response Message
		if (((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATS10].terminal_mode) != 0) &&
			((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATS10].bluetooth_status) != 0)) {
			m_cb_bluetooth_response_message.setEnabled(true);
		} else {
			m_cb_bluetooth_response_message.setEnabled(false);
		}

		// Escape Sequence
		if (((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATS11].terminal_mode) != 0) &&
			((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATS11].bluetooth_status) != 0)) {
			// The escape-character button needs three conditions together: the escape-sequence
			// entry allows it, the working flag is true, and the entry at index 20 allows it too.
			m_cb_bluetooth_escape_sequence.setEnabled(true);

			// Escape Sequence Character
			if (this.bluetooth_escape_sequence &&
				((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATS28].terminal_mode) != 0) &&
				((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATS28].bluetooth_status) != 0)) {
				m_bt_bluetooth_escape_sequence_character.setEnabled(true);
			} else {
				m_bt_bluetooth_escape_sequence_character.setEnabled(false);
			}
		} else {
			// When the escape-sequence entry is disallowed, the character button is turned off as
			// well, whatever the flag says.
			m_cb_bluetooth_escape_sequence.setEnabled(false);
			m_bt_bluetooth_escape_sequence_character.setEnabled(false);
		}

		// Intercharacter Timeout
		if (((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATS23].terminal_mode) != 0) &&
			((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATS23].bluetooth_status) != 0)) {
			m_bt_bluetooth_intercharacter_timeout.setEnabled(true);
		} else {
			m_bt_bluetooth_intercharacter_timeout.setEnabled(false);
		}

		// Bluetooth Mode
		if (((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTMODE].terminal_mode) != 0) &&
			((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTMODE].bluetooth_status) != 0)) {
			m_sp_bluetooth_mode.setEnabled(true);
		} else {
			m_sp_bluetooth_mode.setEnabled(false);
		}

		// Last Connected Device
		if (((this.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATS46].terminal_mode) != 0) &&
			((this.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATS46].bluetooth_status) != 0)) {
			m_bt_bluetooth_last_connected_device.setEnabled(true);
			m_bt_bluetooth_last_connected_device_select.setEnabled(true);
		} else {
			m_bt_bluetooth_last_connected_device.setEnabled(false);
			m_bt_bluetooth_last_connected_device_select.setEnabled(false);
		}
	}

	/**
	 * Treats the section headers as an accordion: the clicked one is toggled and the previously
	 * selected one is always collapsed. Example: with Status open, clicking Configuration checks
	 * it and shows its layout, then unchecks and hides Status, and Configuration becomes selected.
	 * Clicking Configuration again unchecks and hides it, the step for the old selection repeats
	 * the same on that header, and the selection becomes null.
	 */
	public void callbackOnClick(BTermButton tv, LinearLayout ll) {
		BTermButton new_tv_selected = null;
		LinearLayout new_ll_selected = null;

		// Flip and redraw first, so the collapse step below, which may target this same header,
		// leaves it unchecked and hidden when it was the selected one.
		tv.m_checked = !tv.m_checked;
		tv.drawButtonAsToStatus();
		if (tv.m_checked) {
			ll.setVisibility(View.VISIBLE);
			new_tv_selected = tv;
			new_ll_selected = ll;
		} else {
			ll.setVisibility(View.GONE);
		}

		// Runs even when tv is the selected header; because the selected header is always checked,
		// that case only happens when the click just turned it off, so hiding it again is
		// harmless.
		if (m_tv_selected != null) {
			m_tv_selected.m_checked = false;
			m_tv_selected.drawButtonAsToStatus();
			m_ll_selected.setVisibility(View.GONE);
		}

		m_tv_selected = new_tv_selected;
		m_ll_selected = new_ll_selected;
	}

	/**
	 * Reports whether array_items is missing or its size no longer matches
	 * bluetooth_last_connected_device: two items are expected when the value equals the literal
	 * compared here, four otherwise. Callers rebuild only on true, which keeps the current adapter
	 * when the size is already right. Throws if bluetooth_last_connected_device is null.
	 */
	boolean needToMakeBluetoothModeOptions() {
		if (this.array_items == null) { return true; }
		if (this.bluetooth_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
			if (this.array_items.length != 2) { return true; }
		} else {
			if (this.array_items.length != 4) { return true; }
		}
		return false;
	}

	/**
	 * Builds the mode list. When the device value equals the literal, the array is [mode 0, mode
	 * 3]; otherwise it is [0, 1, 2, 3]. Mode 3 is always written to the last slot, so it sits at
	 * position 1 in the short list and at position 3 in the long one.
	 */
	void makeBluetoothModeOptions() {
		if (this.bluetooth_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
			this.array_items = new BTermSpinnerItem[2];
		} else {
			this.array_items = new BTermSpinnerItem[4];
		}
		this.array_items[0] = new BTermSpinnerItem(0, STR_BLUETOOTH_MODE[0]);
		if (!this.bluetooth_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
			this.array_items[1] = new BTermSpinnerItem(1, STR_BLUETOOTH_MODE[1]);
			this.array_items[2] = new BTermSpinnerItem(2, STR_BLUETOOTH_MODE[2]);
		}
		this.array_items[this.array_items.length - 1] = new BTermSpinnerItem(3, STR_BLUETOOTH_MODE[3]);

		ArrayAdapter<BTermSpinnerItem> adapter = new ArrayAdapter<BTermSpinnerItem>(this,
				android.R.layout.simple_spinner_item, this.array_items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.m_sp_bluetooth_mode.setAdapter(adapter);

		// Positions are translated through array_items with getPK rather than stored as is,
		// because in the two-item list position 1 stands for mode 3.
		this.m_sp_bluetooth_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				BTermBluetoothConfigurationActivity.this.bluetooth_mode = BTermSpinnerItem.getPK(BTermBluetoothConfigurationActivity.this.array_items, position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Moves the spinner to the item whose value matches bluetooth_mode. If the mode is not in the
	 * current list, for example mode 2 when only two items exist, index -1 falls back to position
	 * 0, and the listener may then replace bluetooth_mode with that item's value.
	 */
	void setBluetoothModeSelection() {
		int index = BTermSpinnerItem.getIndex(this.array_items, this.bluetooth_mode);
		if (index == -1) { index = 0; }
		this.m_sp_bluetooth_mode.setSelection(index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or they return null.
		setContentView(R.layout.bluetooth_configuration);

		Intent i = getIntent();
		// Extras are required: getExtras is dereferenced at once, and the string values have no
		// defaults. A missing bluetooth_last_connected_device stays null and later fails in
		// equals().
		Bundle extras = i.getExtras();

		// Each chained assignment sets the working value and its init_ baseline to the same launch
		// value; defaults apply only to primitives: mode 0, status 0, terminal 0, both flags true,
		// '+' and timeout 0.
		this.bluetooth_device_name = this.init_bluetooth_device_name = extras.getString("bluetooth_device_name");
		this.bluetooth_bdaddress = this.init_bluetooth_bdaddress = extras.getString("bluetooth_bdaddress");
		this.bluetooth_mode = this.init_bluetooth_mode = extras.getInt("bluetooth_mode", BTermDocument.BLUETOOTH_MODE_DEFAULT);
		this.bluetooth_status = this.init_bluetooth_status = extras.getInt("bluetooth_status", BTermDocument.BLUETOOTH_STATUS_NONE);
		this.terminal_mode = this.init_terminal_mode = extras.getInt("terminal_mode", BTermDocument.TERMINAL_MODE_NONE);
		this.bluetooth_last_connected_device = this.init_bluetooth_last_connected_device = extras.getString("bluetooth_last_connected_device");
		this.bluetooth_response_message = this.init_bluetooth_response_message = extras.getBoolean("bluetooth_response_message", true);
		this.bluetooth_escape_sequence = this.init_bluetooth_escape_sequence = extras.getBoolean("bluetooth_escape_sequence", true);
		this.bluetooth_escape_sequence_character = this.init_bluetooth_escape_sequence_character = extras.getChar("bluetooth_escape_sequence_character", '+');
		this.bluetooth_intercharacter_timeout = this.init_bluetooth_intercharacter_timeout = extras.getInt("bluetooth_intercharacter_timeout", BTermDocument.BLUETOOTH_INTERCHARACTER_TIMEOUT_NONE);

		m_tv_status = (BTermButton) this.findViewById(R.id.tv_bluetooth_configuration_status);
		// Status starts expanded and Configuration collapsed; m_tv_selected is then pointed at
		// Status so that the first click on Configuration collapses it.
		m_tv_status.m_checked = true;
		m_tv_status.setButton(
			null
			, false, R.id.tv_bluetooth_configuration_status, BTermButton.BUTTON_TYPE_CHECK, m_tv_status.getText().toString()
			, getString(R.string.tv_bg_b), 0x99999999
		);
		m_tv_status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener reads m_ll_status when clicked, not now, so assigning that field a
				// few lines later is fine.
				BTermBluetoothConfigurationActivity.this.callbackOnClick(BTermBluetoothConfigurationActivity.this.m_tv_status, BTermBluetoothConfigurationActivity.this.m_ll_status);
			}
		});
		m_tv_status.drawButtonAsToStatus();
		m_ll_status = (LinearLayout) this.findViewById(R.id.ll_bluetooth_configuration_status);
		m_ll_status.setVisibility(View.VISIBLE);

		m_tv_selected = m_tv_status;
		m_ll_selected = m_ll_status;

		m_tv_configuration = (BTermButton) this.findViewById(R.id.tv_bluetooth_configuration_configuration);
		m_tv_configuration.m_checked = false;
		m_tv_configuration.setButton(
			null
			, false, R.id.tv_bluetooth_configuration_configuration, BTermButton.BUTTON_TYPE_CHECK, m_tv_configuration.getText().toString()
			, getString(R.string.tv_bg_b), 0x99999999
		);
		m_tv_configuration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BTermBluetoothConfigurationActivity.this.callbackOnClick(BTermBluetoothConfigurationActivity.this.m_tv_configuration, BTermBluetoothConfigurationActivity.this.m_ll_configuration);
			}
		});
		m_tv_configuration.drawButtonAsToStatus();
		m_ll_configuration = (LinearLayout) this.findViewById(R.id.ll_bluetooth_configuration_configuration);
		m_ll_configuration.setVisibility(View.GONE);

		TextView tv_bluetooth_device_name = (TextView) this.findViewById(R.id.tv_bluetooth_configuration_status_device_name);
		TextView tv_bluetooth_bdaddress = (TextView) this.findViewById(R.id.tv_bluetooth_configuration_status_bdaddress);
		TextView tv_bluetooth_mode = (TextView) this.findViewById(R.id.tv_bluetooth_configuration_status_bluetooth_mode);
		TextView tv_bluetooth_status = (TextView) this.findViewById(R.id.tv_bluetooth_configuration_status_bluetooth_status);
		TextView tv_terminal_mode = (TextView) this.findViewById(R.id.tv_bluetooth_configuration_status_terminal_mode);
		// Status rows are filled once here and never refreshed, so later edits change only the
		// configuration widgets.
		displayStatus(tv_bluetooth_device_name, tv_bluetooth_bdaddress, tv_bluetooth_mode, tv_bluetooth_status, tv_terminal_mode);

		this.m_bt_bluetooth_device_name = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_device_name);
		this.m_bt_bluetooth_device_name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BTermBluetoothConfigurationActivity.this.showDialog(DIALOG_BLUETOOTH_DEVICE_NAME);
			}
		});

		this.m_bt_bluetooth_escape_sequence_character = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_escape_sequence_character);
		this.m_bt_bluetooth_escape_sequence_character.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BTermBluetoothConfigurationActivity.this.showDialog(DIALOG_BLUETOOTH_ESCAPE_SEQUENCE_CHARACTER);
			}
		});

		this.m_bt_bluetooth_intercharacter_timeout = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_intercharacter_timeout);
		this.m_bt_bluetooth_intercharacter_timeout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BTermBluetoothConfigurationActivity.this.showDialog(DIALOG_BLUETOOTH_INTERCHARACTER_TIMEOUT);
			}
		});

		this.m_bt_bluetooth_last_connected_device = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_last_connected_device);
		this.m_bt_bluetooth_last_connected_device.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BTermBluetoothConfigurationActivity.this.showDialog(DIALOG_BLUETOOTH_LAST_CONNECTED_DEVICE);
			}
		});

		// Save sends only the settings that differ from the launch values, in a fixed order: name,
		// response, escape flag, escape character, timeout, last device, mode. It finishes with
		// the count under "atcommand". Example: name changed to "Dev" and timeout changed from 0
		// to 100 gives atcommand0 = the uppercased at_commands[16] text + "=Dev\r\n", atcommand1 =
		// the uppercased at_commands[19] text + "=100\r\n", and atcommand = 2.
		m_bt_save = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_save);
		m_bt_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int idx = 0;
				// The launching intent is reused as the result; removing the setting extras leaves
				// mostly the command keys for the receiver.
				Intent i = BTermBluetoothConfigurationActivity.this.getIntent();

				i.removeExtra("bluetooth_device_name");
				i.removeExtra("bluetooth_bdaddress");
				i.removeExtra("bluetooth_mode");
				i.removeExtra("bluetooth_status");
				i.removeExtra("terminal_mode");
				i.removeExtra("bluetooth_last_connected_device");
				i.removeExtra("bluetooth_response_message");
				i.removeExtra("bluetooth_escape_sequence");
				i.removeExtra("bluetooth_escape_sequence_character");
				i.removeExtra("bluetooth_intercharacter_timeout");

				// bluetooth device name
				if (!BTermBluetoothConfigurationActivity.this.bluetooth_device_name.equals(BTermBluetoothConfigurationActivity.this.init_bluetooth_device_name)) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATpBTNAME].at_command.toUpperCase()) + "=" + BTermBluetoothConfigurationActivity.this.bluetooth_device_name + "\r\n") ;
					idx++;
				}
				// response message
				if (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_response_message.isChecked() != BTermBluetoothConfigurationActivity.this.init_bluetooth_response_message) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS10].at_command.toUpperCase()) + "=" + (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_response_message.isChecked() ? "1" : "0") + "\r\n") ;
					idx++;
				}
				// escape sequence
				if (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_escape_sequence.isChecked() != BTermBluetoothConfigurationActivity.this.init_bluetooth_escape_sequence) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS11].at_command.toUpperCase()) + "=" + (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_escape_sequence.isChecked() ? "1" : "0") + "\r\n") ;
					idx++;
				}
				// escape sequence character
				if (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_escape_sequence.isChecked() && (BTermBluetoothConfigurationActivity.this.bluetooth_escape_sequence_character != BTermBluetoothConfigurationActivity.this.init_bluetooth_escape_sequence_character)) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATpSETESC].at_command.toUpperCase()) + "," + BTermBluetoothConfigurationActivity.this.bluetooth_escape_sequence_character + "\r\n") ;
					idx++;
				}
				// intercharacter timeout
				if (BTermBluetoothConfigurationActivity.this.bluetooth_intercharacter_timeout != BTermBluetoothConfigurationActivity.this.init_bluetooth_intercharacter_timeout) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS23].at_command.toUpperCase()) + "=" + BTermBluetoothConfigurationActivity.this.bluetooth_intercharacter_timeout + "\r\n") ;
					idx++;
				}
				// last connected device
				if (!BTermBluetoothConfigurationActivity.this.bluetooth_last_connected_device.equals(BTermBluetoothConfigurationActivity.this.init_bluetooth_last_connected_device)) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS46].at_command.toUpperCase()) + "=" + BTermBluetoothConfigurationActivity.this.bluetooth_last_connected_device + "\r\n") ;
					idx++;
				}
				// bluetooth mode
				if (BTermBluetoothConfigurationActivity.this.bluetooth_mode != BTermBluetoothConfigurationActivity.this.init_bluetooth_mode) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATpBTMODE].at_command.toUpperCase()) + "," + BTermBluetoothConfigurationActivity.this.bluetooth_mode + "\r\n") ;
					idx++;
				}

				// The count tells the receiver how many numbered keys to read; zero means nothing
				// changed, yet the result is still RESULT_OK.
				i.putExtra("atcommand", idx);

				BTermBluetoothConfigurationActivity.this.setResult(RESULT_OK, i);
				BTermBluetoothConfigurationActivity.this.finish();
			}
		});

		// Apply builds the same changed-only list as Save, then always appends at_commands[0], so
		// its count is at least 1.
		m_bt_apply = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_apply);
		m_bt_apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int idx = 0;
				Intent i = BTermBluetoothConfigurationActivity.this.getIntent();

				i.removeExtra("bluetooth_device_name");
				i.removeExtra("bluetooth_bdaddress");
				i.removeExtra("bluetooth_mode");
				i.removeExtra("bluetooth_status");
				i.removeExtra("terminal_mode");
				i.removeExtra("bluetooth_last_connected_device");
				i.removeExtra("bluetooth_response_message");
				i.removeExtra("bluetooth_escape_sequence");
				i.removeExtra("bluetooth_escape_sequence_character");
				i.removeExtra("bluetooth_intercharacter_timeout");

				// bluetooth device name
				if (!BTermBluetoothConfigurationActivity.this.bluetooth_device_name.equals(BTermBluetoothConfigurationActivity.this.init_bluetooth_device_name)) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATpBTNAME].at_command.toUpperCase()) + "=" + BTermBluetoothConfigurationActivity.this.bluetooth_device_name + "\r\n") ;
					idx++;
				}
				// response message
				if (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_response_message.isChecked() != BTermBluetoothConfigurationActivity.this.init_bluetooth_response_message) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS10].at_command.toUpperCase()) + "=" + (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_response_message.isChecked() ? "1" : "0") + "\r\n") ;
					idx++;
				}
				// escape sequence
				if (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_escape_sequence.isChecked() != BTermBluetoothConfigurationActivity.this.init_bluetooth_escape_sequence) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS11].at_command.toUpperCase()) + "=" + (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_escape_sequence.isChecked() ? "1" : "0") + "\r\n") ;
					idx++;
				}
				// escape sequence character
				if (BTermBluetoothConfigurationActivity.this.m_cb_bluetooth_escape_sequence.isChecked() && (BTermBluetoothConfigurationActivity.this.bluetooth_escape_sequence_character != BTermBluetoothConfigurationActivity.this.init_bluetooth_escape_sequence_character)) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATpSETESC].at_command.toUpperCase()) + "," + BTermBluetoothConfigurationActivity.this.bluetooth_escape_sequence_character + "\r\n") ;
					idx++;
				}
				// intercharacter timeout
				if (BTermBluetoothConfigurationActivity.this.bluetooth_intercharacter_timeout != BTermBluetoothConfigurationActivity.this.init_bluetooth_intercharacter_timeout) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS23].at_command.toUpperCase()) + "=" + BTermBluetoothConfigurationActivity.this.bluetooth_intercharacter_timeout + "\r\n") ;
					idx++;
				}
				// last connected device
				if (!BTermBluetoothConfigurationActivity.this.bluetooth_last_connected_device.equals(BTermBluetoothConfigurationActivity.this.init_bluetooth_last_connected_device)) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATS46].at_command.toUpperCase()) + "=" + BTermBluetoothConfigurationActivity.this.bluetooth_last_connected_device + "\r\n") ;
					idx++;
				}
				// bluetooth mode
				if (BTermBluetoothConfigurationActivity.this.bluetooth_mode != BTermBluetoothConfigurationActivity.this.init_bluetooth_mode) {
					i.putExtra("atcommand" + idx
						, (BTermDocument.at_commands[BTermATCommand.IDX_ATpBTMODE].at_command.toUpperCase()) + "," + BTermBluetoothConfigurationActivity.this.bluetooth_mode + "\r\n") ;
					idx++;
				}
				// The trailing at_commands[0] command is added after all settings, so it always
				// has the highest index.
				i.putExtra("atcommand" + idx, (BTermDocument.at_commands[BTermATCommand.IDX_ATZ].at_command.toUpperCase()) + "\r\n") ; idx++;

				i.putExtra("atcommand", idx);

				BTermBluetoothConfigurationActivity.this.setResult(RESULT_OK, i);
				BTermBluetoothConfigurationActivity.this.finish();
			}
		});

		// Reset ignores every edit and returns a single command, at_commands[1], with a count of
		// 1.
		m_bt_reset = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_reset);
		m_bt_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int idx = 0;
				Intent i = BTermBluetoothConfigurationActivity.this.getIntent();

				i.removeExtra("bluetooth_device_name");
				i.removeExtra("bluetooth_bdaddress");
				i.removeExtra("bluetooth_mode");
				i.removeExtra("bluetooth_status");
				i.removeExtra("terminal_mode");
				i.removeExtra("bluetooth_last_connected_device");
				i.removeExtra("bluetooth_response_message");
				i.removeExtra("bluetooth_escape_sequence");
				i.removeExtra("bluetooth_escape_sequence_character");
				i.removeExtra("bluetooth_intercharacter_timeout");

				i.putExtra("atcommand" + idx, (BTermDocument.at_commands[BTermATCommand.IDX_ATaF].at_command.toUpperCase()) + "\r\n") ; idx++;
				i.putExtra("atcommand", idx);

				BTermBluetoothConfigurationActivity.this.setResult(RESULT_OK, i);
				BTermBluetoothConfigurationActivity.this.finish();
			}
		});

		Button bt_cancel = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns no data, so the caller receives only RESULT_CANCELED and the
				// launching intent's extras are left untouched.
				BTermBluetoothConfigurationActivity.this.setResult(RESULT_CANCELED, null);
				BTermBluetoothConfigurationActivity.this.finish();
			}
		});

		this.m_bt_bluetooth_last_connected_device_select = (Button) this.findViewById(R.id.bt_bluetooth_configuration_configuration_last_connected_device_select);
		this.m_bt_bluetooth_last_connected_device_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BTermBluetoothConfigurationActivity.this.selectDevice();
			}
		});

		m_cb_bluetooth_response_message = (CheckBox) this.findViewById(R.id.cb_bluetooth_configuration_configuration_response_message);
		m_cb_bluetooth_escape_sequence = (CheckBox) this.findViewById(R.id.cb_bluetooth_configuration_configuration_escape_sequence);
		// Keeps the character button in step with the checkbox. This listener already exists when
		// displayConfiguration calls setChecked, so it can fire then, and displayConfiguration's
		// own setEnabled calls, which come later, decide the starting state.
		m_cb_bluetooth_escape_sequence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BTermBluetoothConfigurationActivity.this.m_bt_bluetooth_escape_sequence_character.setEnabled(isChecked);
			}

		});
		m_sp_bluetooth_mode = (Spinner) this.findViewById(R.id.sp_bluetooth_configuration_configuration_mode);

		// array_items is cleared and rebuilt before displayConfiguration, which needs the adapter
		// in place to select the mode.
		this.array_items = null;
		makeBluetoothModeOptions();

		this.displayConfiguration();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case builds its dialog once; onPrepareDialog refills the input on every showing, so
		// the OK handlers read the view captured here.
		Dialog dialog;
		LayoutInflater factory;

		switch(id) {
		case DIALOG_BLUETOOTH_DEVICE_NAME: {
			factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.input_text_dialog, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle("Change Device Name")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText et_input = (EditText) view.findViewById(R.id.et_input_text_dialog);
						// The name is trimmed before validation, so input of only spaces counts as
						// empty and is rejected with a toast, leaving the field unchanged.
						String str_device_name = et_input.getText().toString().trim();

						if (str_device_name == null || str_device_name.length() < 1) {
							Toast toast = Toast.makeText(BTermBluetoothConfigurationActivity.this, "Invalid Device Name", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							BTermBluetoothConfigurationActivity.this.m_bt_bluetooth_device_name.setText(str_device_name);
							BTermBluetoothConfigurationActivity.this.bluetooth_device_name = str_device_name;
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		}
		case DIALOG_BLUETOOTH_ESCAPE_SEQUENCE_CHARACTER: {
			factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.input_text_dialog, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle("Change Escape Sequence Character")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText et_input = (EditText) view.findViewById(R.id.et_input_text_dialog);
						String str_escape_sequence_character = et_input.getText().toString().trim();

						// After trimming, exactly one character is accepted: "" and "ab" are
						// rejected, and " x " becomes 'x'.
						if (str_escape_sequence_character == null || str_escape_sequence_character.length() != 1) {
							Toast toast = Toast.makeText(BTermBluetoothConfigurationActivity.this, "Invalid Escape Sequence Character", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							BTermBluetoothConfigurationActivity.this.m_bt_bluetooth_escape_sequence_character.setText(str_escape_sequence_character);
							BTermBluetoothConfigurationActivity.this.bluetooth_escape_sequence_character = str_escape_sequence_character.charAt(0);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		}
		case DIALOG_BLUETOOTH_INTERCHARACTER_TIMEOUT: {
			final View view = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle("Change Intercharacter Timeout (0 ~ 60000)")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// -1 is the result when parsing fails, so non-numeric or empty input falls
						// into the range check and is rejected like an out-of-range number.
						// Example: "abc" stays -1 and "70000" is above 60000; both show the toast.
						int intercharacter_timeout = -1;

						EditText et_input = (EditText) view.findViewById(R.id.et_input_dialog);

						try { intercharacter_timeout = Integer.parseInt(et_input.getText().toString()); } catch (Exception e) { }
						if ((intercharacter_timeout < 0) || (intercharacter_timeout > 60000)) {
							Toast toast = Toast.makeText(BTermBluetoothConfigurationActivity.this, "Invalid Intercharacter Timeout (0 ~ 60000)", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							BTermBluetoothConfigurationActivity.this.m_bt_bluetooth_intercharacter_timeout.setText(Integer.toString(intercharacter_timeout));
							BTermBluetoothConfigurationActivity.this.bluetooth_intercharacter_timeout = intercharacter_timeout;
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		}
		case DIALOG_BLUETOOTH_LAST_CONNECTED_DEVICE: {
			factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.input_text_dialog, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle("Change Last Connected Device (112233445566)")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText et_input = (EditText) view.findViewById(R.id.et_input_text_dialog);
						// The address is not trimmed; getAddressFromPureAddress returning null is
						// the only rejection test, and the raw text is stored as entered.
						String str_last_connected_device = et_input.getText().toString();

						if (BTermDocument.getAddressFromPureAddress(str_last_connected_device) == null) {
							Toast toast = Toast.makeText(BTermBluetoothConfigurationActivity.this, "Invalid Last Connected Device (112233445566)", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							BTermBluetoothConfigurationActivity.this.m_bt_bluetooth_last_connected_device.setText(str_last_connected_device);
							BTermBluetoothConfigurationActivity.this.bluetooth_last_connected_device = str_last_connected_device;

							// Changing the device can switch the mode list between two and four
							// items, for example away from the literal value to a real address.
							// When it does, the adapter is rebuilt and the current mode is
							// reselected, falling back to position 0 if it is no longer offered.
							if (BTermBluetoothConfigurationActivity.this.needToMakeBluetoothModeOptions()) {
								BTermBluetoothConfigurationActivity.this.makeBluetoothModeOptions();
								BTermBluetoothConfigurationActivity.this.setBluetoothModeSelection();
							}
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Prefills each input from the button text, not from the working field, then selects it
		// all so that typing replaces the old value.
		switch(id) {
		case DIALOG_BLUETOOTH_DEVICE_NAME:
			EditText et_input = (EditText) dialog.findViewById(R.id.et_input_text_dialog);
			et_input.setText(this.m_bt_bluetooth_device_name.getText().toString());
			et_input.selectAll();
			break;
		case DIALOG_BLUETOOTH_ESCAPE_SEQUENCE_CHARACTER:
			et_input = (EditText) dialog.findViewById(R.id.et_input_text_dialog);
			et_input.setText(this.m_bt_bluetooth_escape_sequence_character.getText().toString());
			et_input.selectAll();
			break;
		case DIALOG_BLUETOOTH_INTERCHARACTER_TIMEOUT:
			et_input = (EditText) dialog.findViewById(R.id.et_input_dialog);
			et_input.setText(this.m_bt_bluetooth_intercharacter_timeout.getText().toString());
			et_input.selectAll();
			break;
		case DIALOG_BLUETOOTH_LAST_CONNECTED_DEVICE:
			et_input = (EditText) dialog.findViewById(R.id.et_input_text_dialog);
			et_input.setText(this.m_bt_bluetooth_last_connected_device.getText().toString());
			et_input.selectAll();
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case SUBACTIVITY_DEVICE_SELECT:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// The picker's result is read under "bluetooth_bdaddress"; a null value is ignored
				// and leaves the current device unchanged.
				String str_device = extras.getString("bluetooth_bdaddress");

				if (str_device != null) {
					this.m_bt_bluetooth_last_connected_device.setText(str_device);
					// Unlike the dialog path, the returned value is stored without passing through
					// getAddressFromPureAddress, but it goes through the same mode-list rebuild
					// check.
					this.bluetooth_last_connected_device = str_device;

					if (this.needToMakeBluetoothModeOptions()) {
						this.makeBluetoothModeOptions();
						this.setBluetoothModeSelection();
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
