/*
 * Lets the user pick one management action for a remote Bluetooth device, hands it back to the
 * launching activity as the result, and closes. onCreate reads the device status and configuration
 * from the launching intent's extras. It wires five collapsible sections whose header buttons act
 * as an accordion through callbackOnClick, then calls displayStatus and displayConfiguration to
 * fill in text and enable only the actions the current terminal mode and Bluetooth status allow.
 * Each action reuses the launching intent as the result, strips its input extras with
 * removeExtras, adds an "atcommand" string or picks a custom result code, and finishes. Addresses
 * and timeouts are edited through managed dialogs or a device-picker sub-activity whose answer
 * arrives in onActivityResult.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every field is filled once in onCreate and never written back. Values edited in the dialogs live
 * only in button labels, which the click handlers read when they build the command string.
 */
public class BTermBluetoothManagementActivity extends Activity {
	/**
	 * Derived from RESULT_FIRST_USER, which is 1 on Android, so these are 1, 2 and 3 and never
	 * collide with RESULT_OK (-1) or RESULT_CANCELED (0). Every AT-command action returns
	 * RESULT_OK instead, so the caller tells the two kinds apart by resultCode.
	 */
	static final int RESULT_REMOTE_CONFIGURATION = RESULT_FIRST_USER;
	static final int RESULT_EXPORT_CONFIGURATION = RESULT_FIRST_USER + 1;
	static final int RESULT_IMPORT_CONFIGURATION = RESULT_FIRST_USER + 2;
	
	/**
	 * Request codes for the device picker. onActivityResult uses them to decide whether the picked
	 * address goes to the CONNECT section or the LISTEN section.
	 */
	private static final int SUBACTIVITY_DEVICE_SELECT_CONNECT = 1005;
	private static final int SUBACTIVITY_DEVICE_SELECT_LISTEN = 1006;
    
	/**
	 * Ids passed to showDialog. Each one selects a case in both onCreateDialog and
	 * onPrepareDialog, so a new dialog needs a case in both switches.
	 */
	private static final int DIALOG_BLUETOOTH_CONNECT_LAST_CONNECTED_DEVICE = 1;
	private static final int DIALOG_BLUETOOTH_LISTEN_ATPBTSCANNTO_TIMEOUT = 2;
	private static final int DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_LAST_CONNECTED_DEVICE = 3;
	private static final int DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_TIMEOUT = 4;
	private static final int DIALOG_BLUETOOTH_MISCELLANEOUS_REMOTE_CONFIGURATION_STRING = 5;

	/**
	 * Starts the device picker. The chosen address is applied in onActivityResult only when the
	 * request code is one of the two SUBACTIVITY constants.
	 */
	public void selectDevice(int subactivity) {
		// Execute the Device List Activity
		Intent intent = new Intent(this, BTermSelectDeviceActivity.class);
		// Returns at once; the picker's answer is delivered later to onActivityResult.
		startActivityForResult(intent, subactivity);
	}

	/**
	 * Copies the five status fields into the given views. bluetooth_mode and terminal_mode are
	 * used directly as array indexes, so they must lie inside STR_BLUETOOTH_MODE and
	 * STR_TERMINAL_MODE or this throws.
	 */
	public void displayStatus(
			TextView tv_bluetooth_device_name,
			TextView tv_bluetooth_bdaddress,
			TextView tv_bluetooth_mode,
			TextView tv_bluetooth_status,
			TextView tv_terminal_mode)
	{
		tv_bluetooth_device_name.setText(bluetooth_device_name);
		tv_bluetooth_bdaddress.setText(bluetooth_bdaddress);
		tv_bluetooth_mode.setText(BTermBluetoothConfigurationActivity.STR_BLUETOOTH_MODE[bluetooth_mode]);
		// Unlike the two mode lines, the status is turned into text through a BTermDocument method
		// rather than an array index.
		tv_bluetooth_status.setText(BTermDocument.getBluetoothStatusFromStatus(bluetooth_status));
		tv_terminal_mode.setText(BTermBluetoothConfigurationActivity.STR_TERMINAL_MODE[terminal_mode]);
	}
	
	/**
	 * Enables each action only when both masks of its at_commands entry match: terminal_mode AND
	 * the entry's terminal_mode, and bluetooth_status AND its bluetooth_status, must both be
	 * non-zero. For example, terminal_mode 2 against a mask of 6 gives 2 and passes, while against
	 * a mask of 4 it gives 0 and disables the button. The command-mode label's literal "+++"
	 * becomes three escape characters, so '$' gives "$$$". onCreate calls this last, after every
	 * lookup.
	 */
	public void displayConfiguration() {
		// update last connected device in "CONNECT" section
		m_bt_connect_last_connected_device.setText(bluetooth_last_connected_device);
		
		// update last connected device in "LISTEN" section
		m_bt_listen_atpbtscanbdto_last_connected_device.setText(bluetooth_last_connected_device);
		
		// update escape sequence
		m_bt_miscellaneous_command_mode.setText(m_bt_miscellaneous_command_mode.getText().toString().replace("+++", 
				"" + bluetooth_escape_sequence_character 
				+ bluetooth_escape_sequence_character 
				+ bluetooth_escape_sequence_character));

		// enable items as to terminal mode and bluetooth status
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATZ].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATZ].bluetooth_status) != 0)) {
			// Entry 0 both gates this button and is the command it sends, so enabling and sending
			// stay tied to one table slot.
			m_bt_reboot_atz.setEnabled(true);
		} else {
			m_bt_reboot_atz.setEnabled(false);
		}

		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATaF].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATaF].bluetooth_status) != 0)) {
			m_bt_reboot_ataf.setEnabled(true);
		} else {
			m_bt_reboot_ataf.setEnabled(false);
		}
		
		// Entry 13 gates the whole CONNECT section, and both connect buttons send that same entry.
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATD].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATD].bluetooth_status) != 0)) {
			// Quick connect needs a stored address. The twelve-zero value, which the field comment
			// documents as no device, leaves it disabled.
			if(bluetooth_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
				m_bt_connect_connect_to_last_connected_device.setEnabled(false);
			} else {
				m_bt_connect_connect_to_last_connected_device.setEnabled(true);
			}
			// In the allowed mode the address can always be edited or picked, even when no address
			// is stored yet.
			m_bt_connect_last_connected_device.setEnabled(true);
			m_bt_connect_last_connected_select.setEnabled(true);
			// Tests the label just set from the same field. onActivityResult and the address
			// dialog repeat this test whenever the label changes later.
			if(m_bt_connect_last_connected_device.getText().equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
				m_bt_connect_connect.setEnabled(false);
			} else {
				m_bt_connect_connect.setEnabled(true);
			}
			
		} else {
			// Outside the allowed mode every CONNECT control is disabled, including the address
			// and picker buttons, so no parameter can be edited either.
			m_bt_connect_connect_to_last_connected_device.setEnabled(false);
			m_bt_connect_last_connected_device.setEnabled(false);
			m_bt_connect_last_connected_select.setEnabled(false);
			m_bt_connect_connect.setEnabled(false);
		}
		
		// Entry 12 gates the entire LISTEN section. All three scan variants send that entry, each
		// with a different suffix.
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN].bluetooth_status) != 0)) {
			m_bt_listen_atpbtscan.setEnabled(true);
			m_sp_listen_atpbtscannto_type.setEnabled(true);
			m_bt_listen_atpbtscannto_timeout.setEnabled(true);
			m_bt_listen_atpbtscannto.setEnabled(true);
			m_bt_listen_atpbtscanbdto_last_connected_device.setEnabled(true);
			m_bt_listen_atpbtscanbdto_last_connected_select.setEnabled(true);
			m_bt_listen_atpbtscanbdto_timeout.setEnabled(true);
			// Same twelve-zero rule as CONNECT: the address-plus-timeout scan stays off until a
			// real address is in the label.
			if(m_bt_listen_atpbtscanbdto_last_connected_device.getText().equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
				m_bt_listen_atpbtscanbdto.setEnabled(false);
			} else {
				m_bt_listen_atpbtscanbdto.setEnabled(true);
			}
		} else {
			m_bt_listen_atpbtscan.setEnabled(false);
			m_sp_listen_atpbtscannto_type.setEnabled(false);
			m_bt_listen_atpbtscannto_timeout.setEnabled(false);
			m_bt_listen_atpbtscannto.setEnabled(false);
			m_bt_listen_atpbtscanbdto_last_connected_device.setEnabled(false);
			m_bt_listen_atpbtscanbdto_last_connected_select.setEnabled(false);
			m_bt_listen_atpbtscanbdto_timeout.setEnabled(false);
			m_bt_listen_atpbtscanbdto.setEnabled(false);
		}
		
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTCANCEL].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATpBTCANCEL].bluetooth_status) != 0)) {
			m_bt_miscellaneous_cancel.setEnabled(true);
		} else {
			m_bt_miscellaneous_cancel.setEnabled(false);
		}
		
		// Command mode needs both the entry 8 mask check and bluetooth_escape_sequence. With the
		// escape sequence off, the button stays disabled even where the mode allows it.
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_PPP].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_PPP].bluetooth_status) != 0)) {
			if(bluetooth_escape_sequence) {
				m_bt_miscellaneous_command_mode.setEnabled(true);
			} else {
				m_bt_miscellaneous_command_mode.setEnabled(false);
			}
		} else {
			m_bt_miscellaneous_command_mode.setEnabled(false);
		}
		
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATO].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATO].bluetooth_status) != 0)) {
			m_bt_miscellaneous_data_mode.setEnabled(true);
		} else {
			m_bt_miscellaneous_data_mode.setEnabled(false);
		}
		
		if(((terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATH].terminal_mode) != 0) &&
		   ((bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATH].bluetooth_status) != 0)) {
			m_bt_miscellaneous_disconnect.setEnabled(true);
		} else {
			m_bt_miscellaneous_disconnect.setEnabled(false);
		}
		
		// Export, import and remote configuration ignore the mode masks. They follow only the two
		// flags from the extras, which default to false when absent.
		m_bt_miscellaneous_export_configuration.setEnabled(bluetooth_export_import_configuration_enable);
		m_bt_miscellaneous_import_configuration.setEnabled(bluetooth_export_import_configuration_enable);
		m_bt_miscellaneous_remote_configuration.setEnabled(bluetooth_remote_configuration_enable);
		m_bt_miscellaneous_remote_configuration_string.setEnabled(bluetooth_remote_configuration_enable);
	}
	
	/**
	 * Makes the section headers an accordion: at most one header is checked and only its layout is
	 * visible. The clicked header is toggled first, then the previous selection is unchecked and
	 * hidden, and the clicked one becomes the selection only if it ended up checked. With STATUS
	 * open, clicking CONNECT shows CONNECT and hides STATUS. Clicking STATUS while it is open
	 * turns it off, and the selection becomes null.
	 */
	public void callbackOnClick(BTermButton tv, LinearLayout ll) {
		// Stay null when the click unchecks the header, which leaves every section collapsed.
		BTermButton new_tv_selected = null;
		LinearLayout new_ll_selected = null;
		
		// button behaviour
		tv.m_checked = !tv.m_checked;
		// Redraw after the flag flips so the header shows its new state.
		tv.drawButtonAsToStatus();

		// take actions
		if(tv.m_checked) {
			ll.setVisibility(View.VISIBLE);
			new_tv_selected = tv;
			new_ll_selected = ll;
		} else {
			ll.setVisibility(View.GONE);
		}
		
		// deselect previous
		if(m_tv_selected != null) {
			// Relies on the selected header always being checked. If it is the header just
			// clicked, the toggle above has already turned it off, so unchecking and hiding it
			// again changes nothing.
			m_tv_selected.m_checked = false;
			m_tv_selected.drawButtonAsToStatus();
			m_ll_selected.setVisibility(View.GONE);
		}
		
		// update selected
		m_tv_selected = new_tv_selected;
		// m_ll_selected always pairs with m_tv_selected: both are set together, or both are null.
		m_ll_selected = new_ll_selected;
	}

    /** Removes the extras passed in to this activity from the intent **/
	public void removeExtras(Intent result) {
		// Strips every key that onCreate read, so the result carries only what the handler adds.
		// The two keys containing spaces must match the spelling used in onCreate exactly.
		result.removeExtra("bluetooth_device_name");
		result.removeExtra("bluetooth_bdaddress");
		result.removeExtra("bluetooth_mode");
		result.removeExtra("bluetooth_status");
		result.removeExtra("terminal_mode");
		result.removeExtra("bluetooth_last_connected_device");
		result.removeExtra("bluetooth_response_message");
		result.removeExtra("bluetooth_escape_sequence");
		result.removeExtra("bluetooth_escape_sequence_character");
		result.removeExtra("bluetooth_intercharacter_timeout");
		result.removeExtra("bluetooth remote configuration enable");
		result.removeExtra("bluetooth export import configuration enable");
	}
	
    // data from Status Bar
	String bluetooth_device_name;					// Bluetooth Device Name of the Remote Device
	String bluetooth_bdaddress;						// BDAddress of the Remote Device
	int bluetooth_mode;								// Mode of the Remote Device (strings: STR_BLUETOOTH_MODE)
	int bluetooth_status;							// Status of the Remote Device (strings: getBluetoothStatusFromStatus)
	int terminal_mode;								// Mode of the Terminal (strings: STR_TERMINAL_MODE)
	// data from Configuration
	String bluetooth_last_connected_device;			// BDAddress to Connect To/Listen To or 000000000000 if None
	boolean bluetooth_response_message;				// Responses View Messages
	/**
	 * Combined with the entry 8 mask check in displayConfiguration to decide whether the
	 * command-mode button is enabled.
	 */
	boolean bluetooth_escape_sequence;				// Escape Sequence active
	/**
	 * Defaults to '+' when the extra is missing. The command-mode button sends it three times with
	 * no line ending.
	 */
	char bluetooth_escape_sequence_character;		// Escape Sequence character
	int bluetooth_intercharacter_timeout;			// Intercharacter Timeout
	boolean bluetooth_remote_configuration_enable;	// Remote Configuration/Status enabling
	boolean bluetooth_export_import_configuration_enable;
													// Export/Import Configuration enabling
	
	// management items
	BTermButton m_tv_status;
	LinearLayout m_ll_status;
    BTermButton m_tv_reboot;
	LinearLayout m_ll_reboot;
	BTermButton m_tv_connect;
	LinearLayout m_ll_connect;
	BTermButton m_tv_listen;
	LinearLayout m_ll_listen;
	BTermButton m_tv_miscellaneous;
	LinearLayout m_ll_miscellaneous;
    /**
     * Currently open header and its layout, or null when every section is collapsed. onCreate
     * starts with STATUS selected.
     */
    BTermButton m_tv_selected;
	LinearLayout m_ll_selected;
	
	// reboot items
	Button m_bt_reboot_atz;
	Button m_bt_reboot_ataf;
	
	// connect items
	Button m_bt_connect_connect_to_last_connected_device;
	/**
	 * Its label, not a field, holds the address used by the explicit connect command. Both the
	 * dialog and the picker write to it.
	 */
	Button m_bt_connect_last_connected_device;
	Button m_bt_connect_last_connected_select;
	Button m_bt_connect_connect;

	// listen items
	Button m_bt_listen_atpbtscan;
	Spinner m_sp_listen_atpbtscannto_type;
	/**
	 * Label holds the non-negative timeout accepted by its dialog, and it is appended verbatim to
	 * the scan command.
	 */
	Button m_bt_listen_atpbtscannto_timeout;
	Button m_bt_listen_atpbtscannto;
	/**
	 * Label holds the address used by the address-plus-timeout scan.
	 */
	Button m_bt_listen_atpbtscanbdto_last_connected_device;
	Button m_bt_listen_atpbtscanbdto_last_connected_select;
	Button m_bt_listen_atpbtscanbdto_timeout;
	Button m_bt_listen_atpbtscanbdto;
	
	// miscellaneous items
	Button m_bt_miscellaneous_cancel;
	/**
	 * Label shows the escape sequence, with the configured character substituted into it by
	 * displayConfiguration.
	 */
	Button m_bt_miscellaneous_command_mode;
	Button m_bt_miscellaneous_data_mode;
	Button m_bt_miscellaneous_disconnect;
	Button m_bt_miscellaneous_export_configuration;
	Button m_bt_miscellaneous_import_configuration;
	/**
	 * Label stores the initiative string (at least three characters) that the remote configuration
	 * action returns.
	 */
	Button m_bt_miscellaneous_remote_configuration_string;
	Button m_bt_miscellaneous_remote_configuration;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, or the lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_management);

        // data from Status Bar
        Intent intent = getIntent();
        // Missing extras fall back to the given defaults. The string extras have no default and
        // are null when absent.
        Bundle extras = intent.getExtras();
        bluetooth_device_name = extras.getString("bluetooth_device_name");
        bluetooth_bdaddress = extras.getString("bluetooth_bdaddress");
        // Used later as array indexes in displayStatus, so 0 is the fallback index.
        bluetooth_mode = extras.getInt("bluetooth_mode", BTermDocument.BLUETOOTH_MODE_DEFAULT);
        bluetooth_status = extras.getInt("bluetooth_status", BTermDocument.BLUETOOTH_STATUS_NONE);
        terminal_mode = extras.getInt("terminal_mode", BTermDocument.TERMINAL_MODE_NONE);
        // data from Configuration
        bluetooth_last_connected_device = extras.getString("bluetooth_last_connected_device");
        bluetooth_response_message = extras.getBoolean("bluetooth_response_message", true);
        bluetooth_escape_sequence = extras.getBoolean("bluetooth_escape_sequence", true);
        bluetooth_escape_sequence_character = extras.getChar("bluetooth_escape_sequence_character", '+');
        bluetooth_intercharacter_timeout = extras.getInt("bluetooth_intercharacter_timeout", BTermDocument.BLUETOOTH_INTERCHARACTER_TIMEOUT_NONE);
        // These two keys use spaces instead of underscores, and removeExtras and the remote
        // configuration handler use the same spelling.
        bluetooth_remote_configuration_enable = extras.getBoolean("bluetooth remote configuration enable", false);
        bluetooth_export_import_configuration_enable = extras.getBoolean("bluetooth export import configuration enable", false);
        
        // STATUS
        m_tv_status = (BTermButton) findViewById(R.id.tv_bluetooth_management_status);
        // STATUS starts checked, visible and recorded as the selection, so it is the only open
        // section when the screen appears.
        m_tv_status.m_checked = true;
        m_tv_status.setButton(
        		null, false, 
        		R.id.tv_bluetooth_management_status, 
        		BTermButton.BUTTON_TYPE_CHECK, 
        		m_tv_status.getText().toString(), 
        		getString(R.string.tv_bg_b),
        		0x99999999);
    	// The listener refers to m_ll_status, which is assigned only below. This works because the
    	// field is read at click time, not when the listener is created.
    	m_tv_status.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			callbackOnClick(m_tv_status, m_ll_status);
    		}
    	});
    	m_tv_status.drawButtonAsToStatus();
    	m_ll_status = (LinearLayout) findViewById(R.id.ll_bluetooth_management_status);
    	m_ll_status.setVisibility(View.VISIBLE);
    	// Seeds the accordion state so the first click on another header closes STATUS.
    	m_tv_selected = m_tv_status;
    	m_ll_selected = m_ll_status;
    	
        // REBOOT
        m_tv_reboot = (BTermButton) findViewById(R.id.tv_bluetooth_management_reboot);
        // The other four sections start unchecked and collapsed.
        m_tv_reboot.m_checked = false;
        m_tv_reboot.setButton(
        		null, false, 
        		R.id.tv_bluetooth_management_reboot, 
        		BTermButton.BUTTON_TYPE_CHECK, 
        		m_tv_reboot.getText().toString(), 
        		getString(R.string.tv_bg_b),
        		0x99999999);
    	m_tv_reboot.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			callbackOnClick(m_tv_reboot, m_ll_reboot);
    		}
    	});
    	m_tv_reboot.drawButtonAsToStatus();
    	m_ll_reboot = (LinearLayout) findViewById(R.id.ll_bluetooth_management_reboot);
    	m_ll_reboot.setVisibility(View.GONE);
        
        // CONNECT
        m_tv_connect = (BTermButton) findViewById(R.id.tv_bluetooth_management_connect);
        m_tv_connect.m_checked = false;
        m_tv_connect.setButton(
        		null, false, 
        		R.id.tv_bluetooth_management_connect, 
        		BTermButton.BUTTON_TYPE_CHECK, 
        		m_tv_connect.getText().toString(), 
        		getString(R.string.tv_bg_b),
        		0x99999999);
    	m_tv_connect.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			callbackOnClick(m_tv_connect, m_ll_connect);
    		}
    	});
    	m_tv_connect.drawButtonAsToStatus();
    	m_ll_connect = (LinearLayout) findViewById(R.id.ll_bluetooth_management_connect);
    	m_ll_connect.setVisibility(View.GONE);
    	
        // LISTEN
        m_tv_listen = (BTermButton) findViewById(R.id.tv_bluetooth_management_listen);
        m_tv_listen.m_checked = false;
        m_tv_listen.setButton(
        		null, false, 
        		R.id.tv_bluetooth_management_listen, 
        		BTermButton.BUTTON_TYPE_CHECK, 
        		m_tv_listen.getText().toString(), 
        		getString(R.string.tv_bg_b),
        		0x99999999);
    	m_tv_listen.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			callbackOnClick(m_tv_listen, m_ll_listen);
    		}
    	});
    	m_tv_listen.drawButtonAsToStatus();
    	m_ll_listen = (LinearLayout) findViewById(R.id.ll_bluetooth_management_listen);
    	m_ll_listen.setVisibility(View.GONE);
    	
        // MISCELLANEOUS
        m_tv_miscellaneous = (BTermButton) findViewById(R.id.tv_bluetooth_management_miscellaneous);
        m_tv_miscellaneous.m_checked = false;
        m_tv_miscellaneous.setButton(
        		null, false, 
        		R.id.tv_bluetooth_management_miscellaneous, 
        		BTermButton.BUTTON_TYPE_CHECK, 
        		m_tv_miscellaneous.getText().toString(), 
        		getString(R.string.tv_bg_b),
        		0x99999999);
    	m_tv_miscellaneous.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			callbackOnClick(m_tv_miscellaneous, m_ll_miscellaneous);
    		}
    	});
    	m_tv_miscellaneous.drawButtonAsToStatus();
    	m_ll_miscellaneous = (LinearLayout) findViewById(R.id.ll_bluetooth_management_miscellaneous);
    	m_ll_miscellaneous.setVisibility(View.GONE);
    	
    	// update status
    	TextView tv_bluetooth_device_name = (TextView) findViewById(R.id.tv_bluetooth_management_status_device_name);
    	TextView tv_bluetooth_bdaddress = (TextView) findViewById(R.id.tv_bluetooth_management_status_bdaddress);
    	TextView tv_bluetooth_mode = (TextView) findViewById(R.id.tv_bluetooth_management_status_bluetooth_mode);
    	TextView tv_bluetooth_status = (TextView) findViewById(R.id.tv_bluetooth_management_status_bluetooth_status);
    	TextView tv_terminal_mode = (TextView) findViewById(R.id.tv_bluetooth_management_status_terminal_mode);
    	// Status text is written only here; nothing in this class refreshes it later.
    	displayStatus(
    			tv_bluetooth_device_name,
    			tv_bluetooth_bdaddress,
    			tv_bluetooth_mode,
    			tv_bluetooth_status,
    			tv_terminal_mode);
    	
    	// REBOOT
    	m_bt_reboot_atz = (Button) findViewById(R.id.bt_bluetooth_management_reboot_atz);
    	m_bt_reboot_atz.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send reboot command Result
    	    	Intent result = getIntent();
    	    	// The launching intent is reused as the result, with its inputs stripped so that
    	    	// only the command goes back.
    	    	removeExtras(result);
    	    	// The entry's command text is uppercased and ended with carriage return and line
    	    	// feed, as every AT result here is except the escape sequence.
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATZ].at_command.toUpperCase() + "\r\n");
    	    	// finish right after setResult delivers the result to the caller's
    	    	// onActivityResult.
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});
    	
    	m_bt_reboot_ataf = (Button) findViewById(R.id.bt_bluetooth_management_reboot_ataf);
    	m_bt_reboot_ataf.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send reboot command Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATaF].at_command.toUpperCase() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});
    	
    	// CONNECT
    	m_bt_connect_connect_to_last_connected_device = (Button) findViewById(R.id.bt_bluetooth_management_connect_connect_to_last_connected_device);
    	m_bt_connect_connect_to_last_connected_device.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send connect command Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Without an address, only entry 13 and the line ending are sent.
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATD].at_command.toUpperCase() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});
    	
    	m_bt_connect_last_connected_device = (Button) findViewById(R.id.bt_bluetooth_management_connect_last_connected_device);
    	m_bt_connect_last_connected_device.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// showDialog builds this dialog once through onCreateDialog and refills it through
    	    	// onPrepareDialog every time it is shown.
    	    	showDialog(DIALOG_BLUETOOTH_CONNECT_LAST_CONNECTED_DEVICE);
    	    }
    	});

    	m_bt_connect_last_connected_select = (Button) findViewById(R.id.bt_bluetooth_management_connect_last_connected_select);
    	m_bt_connect_last_connected_select.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	selectDevice(SUBACTIVITY_DEVICE_SELECT_CONNECT);
    	    }
    	});
    	
    	m_bt_connect_connect = (Button) findViewById(R.id.bt_bluetooth_management_connect_connect);
    	m_bt_connect_connect.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send connect command with device Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Appends the address label directly to entry 13 with no separator. An address
    	    	// label of 112233445566 gives the uppercased command, then 112233445566, then
    	    	// "\r\n".
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATD].at_command.toUpperCase() +
    	    								 m_bt_connect_last_connected_device.getText() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});

    	// LISTEN
    	m_bt_listen_atpbtscan = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscan);
    	m_bt_listen_atpbtscan.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send AT+PBTSCAN Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Bare scan command without parameters.
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN].at_command.toUpperCase() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});
    	
    	m_sp_listen_atpbtscannto_type = (Spinner) findViewById(R.id.sp_bluetooth_management_listen_atpbtscannto_type);
    	// The spinner's choices come from the scan_type_options array resource.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    	            this, R.array.scan_type_options, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	m_sp_listen_atpbtscannto_type.setAdapter(adapter);
    	// Position 2 is preselected, and the send handler adds 1, so by default 3 goes out.
    	m_sp_listen_atpbtscannto_type.setSelection(2);
    	
    	m_bt_listen_atpbtscannto_timeout = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscannto_timeout);
    	m_bt_listen_atpbtscannto_timeout.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    			showDialog(DIALOG_BLUETOOTH_LISTEN_ATPBTSCANNTO_TIMEOUT);
    	    }
    	});

    	m_bt_listen_atpbtscannto = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscannto);
    	m_bt_listen_atpbtscannto.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send AT+PBTSCAN with NTO Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Builds command,type,timeout with the spinner position made 1-based. With the
    	    	// default position 2 and a timeout label of 0, the string ends in ",3,0\r\n".
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN].at_command.toUpperCase() + "," + 
    					 (m_sp_listen_atpbtscannto_type.getSelectedItemPosition()+1) + "," + 
    	    					 m_bt_listen_atpbtscannto_timeout.getText() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});
    	
    	m_bt_listen_atpbtscanbdto_last_connected_device = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscanbdto_last_connected_device);
    	m_bt_listen_atpbtscanbdto_last_connected_device.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	showDialog(DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_LAST_CONNECTED_DEVICE);
    	    }
    	});

    	m_bt_listen_atpbtscanbdto_last_connected_select = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscanbdto_last_connected_select);
    	m_bt_listen_atpbtscanbdto_last_connected_select.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	selectDevice(SUBACTIVITY_DEVICE_SELECT_LISTEN);
    	    }
    	});
    	
    	m_bt_listen_atpbtscanbdto_timeout = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscanbdto_timeout);
    	m_bt_listen_atpbtscanbdto_timeout.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    			showDialog(DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_TIMEOUT);
    	    }
    	});
    	
    	m_bt_listen_atpbtscanbdto = (Button) findViewById(R.id.bt_bluetooth_management_listen_atpbtscanbdto);
    	m_bt_listen_atpbtscanbdto.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send AT+PBTSCAN with BDTO Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Puts the address label straight after the command, then a comma and the timeout.
    	    	// Address 112233445566 and timeout 30 give the command followed by
    	    	// "112233445566,30\r\n".
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN].at_command.toUpperCase() + 
    	    			m_bt_listen_atpbtscanbdto_last_connected_device.getText() + "," +
    	    			m_bt_listen_atpbtscanbdto_timeout.getText() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});

    	// MISCELLANEOUS
    	m_bt_miscellaneous_cancel = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_cancel);
    	m_bt_miscellaneous_cancel.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send cancel command Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATpBTCANCEL].at_command.toUpperCase() + "\r\n");
    	    	setResult(RESULT_OK, result);
        		finish();
    	    }
    	});
    	
    	m_bt_miscellaneous_command_mode = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_command_mode);
    	m_bt_miscellaneous_command_mode.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send escape sequence Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Three copies of the escape character with no line ending, so '+' gives "+++".
    	    	result.putExtra("atcommand", 
    	    			"" + bluetooth_escape_sequence_character +
    	    			bluetooth_escape_sequence_character + 
    	    			bluetooth_escape_sequence_character);
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});
    	
    	m_bt_miscellaneous_data_mode = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_data_mode);
    	m_bt_miscellaneous_data_mode.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send data mode command Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATO].at_command.toUpperCase() + "\r\n");
    	    	setResult(RESULT_OK, result);
    			finish();
    	    }
    	});

    	m_bt_miscellaneous_disconnect = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_disconnect);
    	m_bt_miscellaneous_disconnect.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send disconnect command Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	result.putExtra("atcommand", BTermDocument.at_commands[BTermATCommand.IDX_ATH].at_command.toUpperCase() + "\r\n");
    	    	setResult(RESULT_OK, result);
        		finish();
    	    }
    	});

    	m_bt_miscellaneous_export_configuration = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_export_configuration);
    	m_bt_miscellaneous_export_configuration.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send Export Configuration Result
    	    	Intent result = getIntent();
    	    	// Export and import add no extra; the result code alone tells the caller which
    	    	// action was chosen.
    	    	removeExtras(result);
    	    	setResult(RESULT_EXPORT_CONFIGURATION, result);
    			finish();
    	    }
    	});
    	
    	m_bt_miscellaneous_import_configuration = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_import_configuration);
    	m_bt_miscellaneous_import_configuration.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send Import Configuration Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	setResult(RESULT_IMPORT_CONFIGURATION, result);
    			finish();
    	    }
    	});
    	
    	m_bt_miscellaneous_remote_configuration_string = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_remote_configuration_string);
    	m_bt_miscellaneous_remote_configuration_string.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    			showDialog(DIALOG_BLUETOOTH_MISCELLANEOUS_REMOTE_CONFIGURATION_STRING);
    	    }
    	});
    	
    	m_bt_miscellaneous_remote_configuration = (Button) findViewById(R.id.bt_bluetooth_management_miscellaneous_remote_configuration);
    	m_bt_miscellaneous_remote_configuration.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// send Remote Configuration Result
    	    	Intent result = getIntent();
    	    	removeExtras(result);
    	    	// Returns the initiative string from the button label under the key "bluetooth
    	    	// remote configuration enable", replacing the boolean that removeExtras has just
    	    	// removed.
    	    	result.putExtra("bluetooth remote configuration enable", m_bt_miscellaneous_remote_configuration_string.getText());
    	    	setResult(RESULT_REMOTE_CONFIGURATION, result);
    			finish();
    	    }
    	});
    	
        // Update Configuration View
        displayConfiguration();
    }
    
    /**
     * Applies an address chosen in the device picker to the section that asked for it. Only
     * RESULT_OK is acted on, so a cancelled picker, whose data may be null, never reaches
     * getExtras. A null address is ignored as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
	    	case SUBACTIVITY_DEVICE_SELECT_CONNECT:
	    	case SUBACTIVITY_DEVICE_SELECT_LISTEN:
		        // when the subactivity returns RESULT_OK, the
		        // device has been selected by the user.
		        if (resultCode == Activity.RESULT_OK) {
		            // Get the device MAC address
		            String str_device = data.getExtras().getString("bluetooth_bdaddress");
		            
		            // Update the correspondent device BDAddress
		            if(str_device != null) {
		            	// The request code picks the target: CONNECT updates its address label and
		            	// connect button, LISTEN its address label and address scan button. A
		            	// twelve-zero address is still shown but leaves the send button disabled.
		            	if(requestCode == SUBACTIVITY_DEVICE_SELECT_CONNECT) {
		            		// button connect to last connected device
		            		if(str_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
		            			m_bt_connect_connect.setEnabled(false);
		                	} else { 
		                		m_bt_connect_connect.setEnabled(true);
		                	}
		                	m_bt_connect_last_connected_device.setText(str_device);
		            	} else {
		            		// button listen to last connected device
		            		if(str_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
		            			m_bt_listen_atpbtscanbdto.setEnabled(false);
		                	} else { 
		                		m_bt_listen_atpbtscanbdto.setEnabled(true);
		                	}
		                	m_bt_listen_atpbtscanbdto_last_connected_device.setText(str_device);
		            	}
		            }
		        }
	        	break;
	        
	        // Any other request code goes to the framework.
	        default:
	        	// an unknown request code
	            super.onActivityResult(requestCode, resultCode, data);
        }
    }
  
    /**
     * Builds each managed dialog once per id. The framework reuses it, so values that must be
     * current when it is shown are filled in by onPrepareDialog. Each OK button validates the
     * input and, on success, writes it only into a button label. On failure it shows a centred
     * toast and leaves the label unchanged. Cancel does nothing.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog ret = null;
    	switch(id) {
	        case DIALOG_BLUETOOTH_CONNECT_LAST_CONNECTED_DEVICE:
		    	LayoutInflater factory = LayoutInflater.from(this);
		        // Captured as final so the OK handler can find the EditText inside this view
		        // later.
		        final View view = factory.inflate(R.layout.input_text_dialog, null);
		    	ret = new AlertDialog.Builder(BTermBluetoothManagementActivity.this)
		        	.setTitle("Change Device To Connect To (112233445566)")
		        	.setView(view)
		        	.setPositiveButton("OK", 
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        					EditText et_input = (EditText)view.findViewById(R.id.et_input_text_dialog);
		        					String str_last_connected_device = et_input.getText().toString();
		        					
		        					// A null return from BTermDocument is treated as rejection,
		        					// and nothing is stored.
		        					if(BTermDocument.getAddressFromPureAddress(str_last_connected_device) == null) {
		        			        	Toast toast = Toast.makeText(
		        			        			BTermBluetoothManagementActivity.this, 
		        			        			"Invalid Device To Connect To (112233445566)", 
		        			        			Toast.LENGTH_SHORT);
		        			        	toast.setGravity(Gravity.CENTER, 0, 0);
		        			        	toast.show();
		        					} else {
		        			        	// update button connect to last connected device
		        			        	if(str_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
		        			        		// Repeats the twelve-zero test from
		        			        		// displayConfiguration so the connect button matches
		        			        		// the new label at once.
		        			        		m_bt_connect_connect.setEnabled(false);
		        			        	} else {
		        			        		m_bt_connect_connect.setEnabled(true);
		        			        	}
		        			        	m_bt_connect_last_connected_device.setText(str_last_connected_device);
		        					}
		        				}
		        			})
		        	.setNegativeButton("Cancel",
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        			}
		        	})
		        	.create();
		    	break;
	    
	        case DIALOG_BLUETOOTH_LISTEN_ATPBTSCANNTO_TIMEOUT:
		    	LayoutInflater factory2 = LayoutInflater.from(this);
		        final View view2 = factory2.inflate(R.layout.input_dialog, null);
		        ret = new AlertDialog.Builder(BTermBluetoothManagementActivity.this)
		        	.setTitle("Change Scan Timeout (0 For Infinite)")
		        	.setView(view2)
		        	.setPositiveButton("OK", 
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        					// -1 marks failure: a parse exception, including a value
		        					// beyond int range, leaves it in place, and negative input
		        					// fails the same test. "abc" and "-5" are rejected, "0" is
		        					// accepted for the infinite case, and "007" is stored as "7"
		        					// because it is parsed and printed back.
		        					int scan_timeout = -1;
		        					EditText et_input = (EditText)view2.findViewById(R.id.et_input_dialog);
		        					try {
		        						scan_timeout = Integer.parseInt(et_input.getText().toString());
		        					} catch(Exception e) {
		        						// do nothing. Just keep "scan_timeout = -1"
		        					}
		        					if(scan_timeout < 0) {
		        			        	Toast toast = Toast.makeText(
		        			        			BTermBluetoothManagementActivity.this, 
		        			        			"Invalid Scan Timeout (0 Or Greater Than 0)", 
		        			        			Toast.LENGTH_SHORT);
		        			        	toast.setGravity(Gravity.CENTER, 0, 0);
		        			        	toast.show();
		        					} else {
		        			        	// update button scan timeout
		        						m_bt_listen_atpbtscannto_timeout.setText(Integer.toString(scan_timeout));
		        					}
		        				}
		        			})
		        	.setNegativeButton("Cancel",
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        			}
		        	})
		        	.create();
		        break;
		    
	        case DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_LAST_CONNECTED_DEVICE:
		    	LayoutInflater factory3 = LayoutInflater.from(this);
		        // Same flow as the CONNECT address dialog, but updates the LISTEN address label
		        // and the address scan button.
		        final View view3 = factory3.inflate(R.layout.input_text_dialog, null);
		    	ret = new AlertDialog.Builder(BTermBluetoothManagementActivity.this)
		        	.setTitle("Change Device To Listen To (112233445566)")
		        	.setView(view3)
		        	.setPositiveButton("OK", 
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        					EditText et_input = (EditText)view3.findViewById(R.id.et_input_text_dialog);
		        					String str_last_connected_device = et_input.getText().toString();
		        					
		        					if(BTermDocument.getAddressFromPureAddress(str_last_connected_device) == null) {
		        			        	Toast toast = Toast.makeText(
		        			        			BTermBluetoothManagementActivity.this, 
		        			        			"Invalid Device To Listen To (112233445566)", 
		        			        			Toast.LENGTH_SHORT);
		        			        	toast.setGravity(Gravity.CENTER, 0, 0);
		        			        	toast.show();
		        					} else {
		        			        	// update button listen to last connected device
		        			        	if(str_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS)) {
		        			        		m_bt_listen_atpbtscanbdto.setEnabled(false);
		        			        	} else {
		        			        		m_bt_listen_atpbtscanbdto.setEnabled(true);
		        			        	}
		        			        	m_bt_listen_atpbtscanbdto_last_connected_device.setText(str_last_connected_device);
		        					}
		        				}
		        			})
		        	.setNegativeButton("Cancel",
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        			}
		        	})
		        	.create();
		    	break;
	        
	        case DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_TIMEOUT:
		    	LayoutInflater factory4 = LayoutInflater.from(this);
		        final View view4 = factory4.inflate(R.layout.input_dialog, null);
		        // Same parsing and range check as the other timeout dialog, but writes the
		        // address-scan timeout label.
		        ret = new AlertDialog.Builder(BTermBluetoothManagementActivity.this)
		        	.setTitle("Change Scan Timeout (0 For Infinite)")
		        	.setView(view4)
		        	.setPositiveButton("OK", 
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        					int scan_timeout = -1;
		        					EditText et_input = (EditText)view4.findViewById(R.id.et_input_dialog);
		        					try {
		        						scan_timeout = Integer.parseInt(et_input.getText().toString());
		        					} catch(Exception e) {
		        						// do nothing. Just keep "scan_timeout = -1"
		        					}
		        					if(scan_timeout < 0) {
		        			        	Toast toast = Toast.makeText(
		        			        			BTermBluetoothManagementActivity.this, 
		        			        			"Invalid Scan Timeout (0 Or Greater Than 0)", 
		        			        			Toast.LENGTH_SHORT);
		        			        	toast.setGravity(Gravity.CENTER, 0, 0);
		        			        	toast.show();
		        					} else {
		        			        	// update button scan timeout
		        			        	m_bt_listen_atpbtscanbdto_timeout.setText(Integer.toString(scan_timeout));
		        					}
		        				}
		        			})
		        	.setNegativeButton("Cancel",
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        			}
		        	})
		        	.create();
		        break;
		    
	        case DIALOG_BLUETOOTH_MISCELLANEOUS_REMOTE_CONFIGURATION_STRING:
		    	LayoutInflater factory5 = LayoutInflater.from(this);
		        final View view5 = factory5.inflate(R.layout.input_text_dialog, null);
		    	ret = new AlertDialog.Builder(BTermBluetoothManagementActivity.this)
		        	.setTitle("Enter Initiative String For Remote Configuration (+++)")
		        	.setView(view5)
		        	.setPositiveButton("OK", 
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        					EditText et_input = (EditText)view5.findViewById(R.id.et_input_text_dialog);
		        					String str_string = et_input.getText().toString();
		        					
		        					// Accepts any text of three or more characters with no other
		        					// check, so "++" is rejected and "+++" accepted.
		        					if((str_string == null) ||
		        					   (str_string.length() < 3)) {
		        			        	Toast toast = Toast.makeText(
		        			        			BTermBluetoothManagementActivity.this, 
		        			        			"Invalid Initiative String", 
		        			        			Toast.LENGTH_SHORT);
		        			        	toast.setGravity(Gravity.CENTER, 0, 0);
		        			        	toast.show();
		        					} else {
		        			        	// update button remote configuration string
		        			        	m_bt_miscellaneous_remote_configuration_string.setText(str_string);
		        					}
		        				}
		        			})
		        	.setNegativeButton("Cancel",
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int whichButton) {
		        			}
		        	})
		        	.create();
		    	break;
	        
	        default:
	        	// Unknown ids fall back to the framework's handling.
	        	ret = super.onCreateDialog(id);
    	}
    	
    	return(ret);
    }

    /**
     * Runs before every show of a managed dialog and copies the current button label into its
     * EditText. The dialog therefore starts from what is on screen, not from text typed earlier,
     * and selectAll lets typing replace the whole value.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
	    	case DIALOG_BLUETOOTH_CONNECT_LAST_CONNECTED_DEVICE:
		    	// The two layouts use different EditText ids: input_text_dialog has
		    	// et_input_text_dialog and input_dialog has et_input_dialog. Each lookup must
		    	// match the layout inflated for that id in onCreateDialog.
		    	EditText et_input = (EditText)dialog.findViewById(R.id.et_input_text_dialog);
		    	et_input.setText(m_bt_connect_last_connected_device.getText().toString());
		    	et_input.selectAll();
		    	break;
	    	
	    	case DIALOG_BLUETOOTH_LISTEN_ATPBTSCANNTO_TIMEOUT:
		    	EditText et_input2 = (EditText)dialog.findViewById(R.id.et_input_dialog);
		    	et_input2.setText(m_bt_listen_atpbtscannto_timeout.getText().toString());
		    	et_input2.selectAll();
		    	break;
		    
	    	case DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_LAST_CONNECTED_DEVICE:
		    	EditText et_input3 = (EditText)dialog.findViewById(R.id.et_input_text_dialog);
		    	et_input3.setText(m_bt_listen_atpbtscanbdto_last_connected_device.getText().toString());
		    	et_input3.selectAll();
		    	break;
	    	
	    	case DIALOG_BLUETOOTH_LISTEN_ATPBTSCANBDTO_TIMEOUT:
		    	EditText et_input4 = (EditText)dialog.findViewById(R.id.et_input_dialog);
		    	et_input4.setText(m_bt_listen_atpbtscanbdto_timeout.getText().toString());
		    	et_input4.selectAll();
		    	break;
		    
	    	case DIALOG_BLUETOOTH_MISCELLANEOUS_REMOTE_CONFIGURATION_STRING:
		    	EditText et_input5 = (EditText)dialog.findViewById(R.id.et_input_text_dialog);
		    	et_input5.setText(m_bt_miscellaneous_remote_configuration_string.getText().toString());
		    	et_input5.selectAll();
		    	break;
		    
	    	default:
	    		super.onPrepareDialog(id, dialog);
    	}
    }
}
