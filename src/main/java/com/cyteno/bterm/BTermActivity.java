/*
 * Runs a Bluetooth serial terminal screen. It holds the adapter, the terminal view and a shared
 * BTermDocument, and funnels all screen work through one Handler so that worker threads never
 * touch views directly. The connect, master, slave and timeout threads post message codes that the
 * handler turns into appended text, redraws, renewed master or slave attempts, toasts, a password
 * dialog or applying an imported configuration. startBluetooth picks a master attempt or listening
 * from the document's bluetooth_mode. stopBluetooth cancels discovery and every running thread,
 * then resets the status. Typed input can complete an AT command, which runs once a leading escape
 * sequence is stripped.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTermActivity extends Activity {
	/* private constants */
	private final static int CONTEXT_MENU_ITEM_SELECT_DEVICE_TERMINAL	= 12;
	private final static int CONTEXT_MENU_ITEM_SELECT_DEVICE_INPUT		= 13;
	private final static int CONTEXT_MENU_ITEM_HELP						= 14;
	private final static int CONTEXT_MENU_ITEM_CLEAR_SCREEN				= 8;
	private final static int CONTEXT_MENU_ITEM_CLEAR_BUFFER				= 9;
	private final static int CONTEXT_MENU_ITEM_LOCAL_ECHO				= 10;
	private final static int CONTEXT_MENU_ITEM_AUTO_SCROLL				= 11;
	private final static int CONTEXT_MENU_ITEM_F1						= 15;
	private final static int CONTEXT_MENU_ITEM_F2						= 16;
	private final static int CONTEXT_MENU_ITEM_F3						= 17;
	private final static int CONTEXT_MENU_ITEM_F4						= 18;
	private final static int CONTEXT_MENU_ITEM_F5						= 19;
	private final static int CONTEXT_MENU_ITEM_F6						= 20;
	private final static int CONTEXT_MENU_ITEM_F7						= 21;
	private final static int CONTEXT_MENU_ITEM_F8						= 22;
	private final static int CONTEXT_MENU_ITEM_F9						= 23;
	private final static int CONTEXT_MENU_ITEM_F10						= 24;
	private final static int CONTEXT_MENU_ITEM_F11						= 25;
	private final static int CONTEXT_MENU_ITEM_F12						= 26;
	private final static int CONTEXT_MENU_ITEM_ESC						= 27;
	private final static int CONTEXT_MENU_ITEM_TAB						= 28;
	private final static int CONTEXT_MENU_ITEM_INS						= 29;
	private final static int CONTEXT_MENU_ITEM_DEL						= 30;
	private final static int CONTEXT_MENU_ITEM_HME						= 31;
	private final static int CONTEXT_MENU_ITEM_END						= 32;
	private final static int CONTEXT_MENU_ITEM_PUP						= 33;
	private final static int CONTEXT_MENU_ITEM_PDN						= 34;
	private final static int CONTEXT_MENU_ITEM_UP						= 35;
	private final static int CONTEXT_MENU_ITEM_DN						= 36;
	private final static int CONTEXT_MENU_ITEM_LT						= 37;
	private final static int CONTEXT_MENU_ITEM_RT						= 38;
	private final static int CONTEXT_MENU_ITEM_LOG_DATA					= 39;
	/**
	 * Options-menu item ids; they stay below the context-menu ids so one selection callback can
	 * tell the two menus apart by value.
	 */
	private final static int MENU_ITEM_TOOL								= 2;
	private final static int MENU_ITEM_ATCOMMAND						= 3;
	private final static int MENU_ITEM_BLUETOOTH_MANAGEMENT				= 4;
	private final static int MENU_ITEM_BLUETOOTH_CONFIGURATION			= 5;
	private final static int MENU_ITEM_TERMINAL							= 6;
	private final static int MENU_ITEM_CLOSE							= 7;
	/**
	 * Request codes for sub-activities, kept in their own 1001 and up range so results cannot
	 * collide with the menu ids.
	 */
	private final static int SUBACTIVITY_ATCOMMAND						= 1001;
	private final static int SUBACTIVITY_TERMINAL						= 1002;
	private final static int SUBACTIVITY_BLUETOOTH_MANAGEMENT			= 1003;
	private final static int SUBACTIVITY_BLUETOOTH_CONFIGURATION		= 1004;
	private final static int SUBACTIVITY_DEVICE_SELECT_INPUT			= 1005;
	private final static int SUBACTIVITY_DEVICE_SELECT_TERMINAL			= 1006;
	private final static int SUBACTIVITY_BLUETOOTH_LOG_DATA				= 1007;
	/**
	 * Dialog id that the handler passes to showDialog when the remote configuration password is
	 * needed.
	 */
	private final static int DIALOG_REMOTE_CONFIGURATION_PASSWORD		= 1;
	private final static String STRING_CONTEXT_MENU_ITEM_SELECT_DEVICE	= "Select Device";
	private final static String STRING_CONTEXT_MENU_ITEM_HELP			= "Help";
	private final static String STRING_CONTEXT_MENU_ITEM_CLEAR_SCREEN	= "Clear Screen";
	private final static String STRING_CONTEXT_MENU_ITEM_CLEAR_BUFFER	= "Clear Buffer";
	private final static String STRING_CONTEXT_MENU_ITEM_LOCAL_ECHO		= "Local Echo";
	private final static String STRING_CONTEXT_MENU_ITEM_AUTO_SCROLL	= "Auto Scroll";
	private final static String STRING_CONTEXT_MENU_ITEM_LOG_DATA		= "View Log";
	private final static String STRING_MENU_ITEM_TOOL_SHOW				= "Show Toolbox";
	private final static String STRING_MENU_ITEM_TOOL_HIDE				= "Hide Toolbox";
	private final static String STRING_MENU_ITEM_ATCOMMAND				= "AT Commands List";
	private final static String STRING_MENU_ITEM_BLUETOOTH_MANAGEMENT	= "Bluetooth Management";
	private final static String STRING_MENU_ITEM_BLUETOOTH_CONFIGURATION= "Bluetooth Configuration";
	private final static String STRING_MENU_ITEM_TERMINAL				= "Terminal Settings";
	private final static String STRING_MENU_ITEM_CLOSE					= "Exit";
	
	/* private data */
	/**
	 * Taken from BluetoothAdapter.getDefaultAdapter() near the end of onCreate; when that returns
	 * null the activity finishes before this field is used.
	 */
	BluetoothAdapter	m_bluetooth_adapter;	/* bluetooth adapter */
	/**
	 * Toolbox visibility flag, starting false.
	 */
	/**
	 * Mirrors whether m_ll_tool is visible; loaded from the "tool_visible" preference with a
	 * default of false.
	 */
	/**
	 * Whether the toolbox row is shown. The toolbox menu item flips it, both menu callbacks
	 * read it to choose the item's title and icon, and savePreferences stores it.
	 */
	/**
	 * Mirrors the toolbox layout's visibility and starts false. Case 2 flips it together with the
	 * layout, and the menu reads it to choose between "Hide Toolbox" and "Show Toolbox". The two
	 * drift apart if the layout's visibility is changed anywhere without updating this flag.
	 */
	/**
	 * Exported as tool_visible.
	 */
	/**
	 * The import sets this from "tool_visible"; a value of 1 gives true, and any other number or a
	 * value that fails to parse gives false.
	 */
	boolean				m_ll_tool_visible		= false;
	/* for nested views */
	/**
	 * Container of all the tool rows; it is shown or hidden as a whole, separately from the three
	 * rows inside it.
	 */
	LinearLayout		m_ll_tool;				/* nested view */
	/**
	 * Function-key row, shown only while the FUNC toggle is checked.
	 */
	LinearLayout		m_ll_tool_func;			/* nested view */
	/**
	 * Input-line row, shown only while the INPUT toggle is checked.
	 */
	LinearLayout		m_ll_tool_input;		/* nested view */
	/**
	 * Special-key row, shown only while the SPCL toggle is checked.
	 */
	LinearLayout		m_ll_tool_spcl;			/* nested view */
	/**
	 * Ctrl and Alt are modifier toggles that exclude each other: checking either one clears the
	 * other in the click handlers.
	 */
	/**
	 * Toolbar toggle buttons; only their m_checked flags are read here, when preferences are
	 * saved.
	 */
	/**
	 * Their m_checked flags are exported as the input_checked through lf_checked lines.
	 */
	/**
	 * Each of these seven buttons has an m_checked flag that the import sets from a matching key
	 * ending in "_checked", using the same rule where only 1 means true.
	 */
	BTermButton			m_tv_ctrl;				/* nested keyboard */
	BTermButton			m_tv_alt;				/* nested keyboard */
	/**
	 * Enter sends the input line; Clear empties it without sending anything.
	 */
	BTermButton			m_tv_enter;				/* nested keyboard */
	/**
	 * When checked, CR and LF append "\r" and then "\n" to the line the Enter button sends.
	 */
	/**
	 * Of the toolbox buttons, only CR, LF, Enter and Clear open the general menu. Each other one
	 * opens its own key editor on long press.
	 */
	BTermButton			m_tv_cr;				/* nested keyboard */
	BTermButton			m_tv_lf;				/* nested keyboard */
	BTermButton			m_tv_clear;				/* nested keyboard */
	/**
	 * Each of these buttons passes its matching BTermDocument.KEY_* object to treatSpecialKey when
	 * clicked.
	 */
	BTermButton			m_tv_f1;				/* nested keyboard */
	BTermButton			m_tv_f2;				/* nested keyboard */
	BTermButton			m_tv_f3;				/* nested keyboard */
	BTermButton			m_tv_f4;				/* nested keyboard */
	BTermButton			m_tv_f5;				/* nested keyboard */
	BTermButton			m_tv_f6;				/* nested keyboard */
	BTermButton			m_tv_f7;				/* nested keyboard */
	BTermButton			m_tv_f8;				/* nested keyboard */
	BTermButton			m_tv_f9;				/* nested keyboard */
	BTermButton			m_tv_f10;				/* nested keyboard */
	BTermButton			m_tv_f11;				/* nested keyboard */
	BTermButton			m_tv_f12;				/* nested keyboard */
	/**
	 * FUNC, SPCL and INPUT toggles control the visibility of their matching tool rows.
	 */
	BTermButton			m_tv_func;				/* nested keyboard */
	BTermButton			m_tv_esc;				/* nested keyboard */
	BTermButton			m_tv_tab;				/* nested keyboard */
	BTermButton			m_tv_ins;				/* nested keyboard */
	BTermButton			m_tv_del;				/* nested keyboard */
	BTermButton			m_tv_hme;				/* nested keyboard */
	BTermButton			m_tv_end;				/* nested keyboard */
	BTermButton			m_tv_pup;				/* nested keyboard */
	BTermButton			m_tv_pdn;				/* nested keyboard */
	BTermButton			m_tv_spcl;				/* nested keyboard */
	BTermButton			m_tv_up;				/* nested keyboard */
	BTermButton			m_tv_dn;				/* nested keyboard */
	BTermButton			m_tv_lt;				/* nested keyboard */
	BTermButton			m_tv_rt;				/* nested keyboard */
	BTermButton			m_tv_input;				/* nested keyboard */
	/**
	 * One-line editor whose text the Enter button converts and sends; its drop-down suggestions
	 * come from BTermATCommand.STR_ARRAY_ATCOMMANDS.
	 */
	/**
	 * Edit line that receives an AT command for editing (request 1001, result 2) or an appended
	 * address (request 1005).
	 */
	AutoCompleteTextView		m_et_line;				/* for keyboard input */
	/* for terminal interface */
	/**
	 * The terminal view; its apply_keyboard flag and its before/after text buffers are shared
	 * state between the TextWatcher below and the Enter button handler, so both must keep the
	 * flag's 0/1 protocol.
	 */
	/**
	 * Its apply_keyboard is set to 0 for the length of each send and then back to 1.
	 */
	/**
	 * Terminal view. Matched by equals() in onCreateContextMenu, where it selects the general menu
	 * and the device-select item id 12 rather than 13.
	 */
	/**
	 * Its sb_input_buffer also holds partial remote-configuration replies between reads, so it is
	 * shared by the reader thread and the display.
	 */
	/**
	 * Its sb_input_buffer collects the status and prompt text produced by the connection thread.
	 */
	/**
	 * Its sb_input_buffer collects the status lines about the import, such as the finished and
	 * timeout messages, before sendInputBuffer is called.
	 */
	BTermTerminal				m_asd_terminal;			/* asd terminal */
	/* for document */
	/**
	 * Shared terminal state created in onCreate from the same preferences; the handlers here read
	 * its bluetooth_status and terminal_mode, call its input log, and set bluetooth_orig_enabled.
	 */
	/**
	 * Shared terminal and Bluetooth settings and status; read by every menu launch and by
	 * savePreferences.
	 */
	/**
	 * Shared settings and status that this handler both reads and updates.
	 */
	/**
	 * Holds the echo and auto-scroll flags, the log buffer, the text size and the mode and status
	 * masks. The menu reads these fields and onContextItemSelected toggles them.
	 */
	/**
	 * Shared settings source: terminal mode, sizes, colours, Bluetooth options and logging are
	 * read from here.
	 */
	/**
	 * The import writes parsed values straight into this object's fields, so a value takes effect
	 * as soon as its line is processed.
	 */
	BTermDocument				m_document;				/* document object */
	/* for UUID */
	/**
	 * The Serial Port Profile UUID, shared by the outgoing connect and the listener so that both
	 * sides name the same service.
	 */
	private static UUID			m_uuid					= UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
	/* for thread */
	/**
	 * The Bluetooth worker threads; m_thread_connect is only written to while a connection status
	 * bit (0x20 or 0x40) is set.
	 */
	/**
	 * Current worker for each role. Each thread sets its own field to null when it ends, so null
	 * here means that role is idle.
	 */
	/**
	 * Every write path in this file checks this reference for null first, because onCreate never
	 * assigns it.
	 */
	/**
	 * A null value means no connection thread exists; the scan-mode branch of the receiver only
	 * starts slave mode in that state.
	 */
	/**
	 * The live connection thread, or null once the read loop has torn the connection down; the
	 * dialog callbacks test it before every use.
	 */
	/**
	 * Connection thread that the export routine uses to set status 6.
	 */
	ThreadConnect								m_thread_connect;							/* thread connect */
	ThreadMaster								m_thread_master;							/* thread master */
	/**
	 * Replaced with a new instance each time request 2 is granted in listening mode 3.
	 */
	ThreadSlave									m_thread_slave;								/* thread slave */
	/**
	 * Each timeout thread clears its own field when run ends, and stopBluetooth cancels and nulls
	 * any that are still set, so a non-null field means a timer is pending.
	 */
	/**
	 * Cleared by run when the remote side reports configuration enabled; during a password state,
	 * run treats a null value as no response.
	 */
	/**
	 * Started on the first remote configuration step and cancelled whenever the flow ends in
	 * failRemoteConfiguration.
	 */
	ThreadRemoteConfigurationTimeout			m_thread_remote_configuration_timeout;		/* remote configuration timeout */
	/**
	 * There is at most one live watchdog reference at a time. Each call to
	 * processImportConfiguration cancels the current watchdog, then usually replaces it with a
	 * fresh one, which restarts the ten second window.
	 */
	ThreadImportConfigurationTimeout			m_thread_import_configuration_timeout;		/* import configuration timeout */
	/**
	 * Replaced on every export line; it is cancelled and set to null before a new one is created.
	 */
	ThreadExportConfigurationTimeout			m_thread_export_configuration_timeout;		/* export configuration timeout */
	ThreadIntercharacterTimeout					m_thread_intercharacter_timeout;			/* timeout intercharacter */
	/* for receivers */
	/**
	 * Non-null only while registered: onResume assigns it and onPause unregisters it and sets it
	 * back to null.
	 */
	BroadcastReceiver							receiver_inquire_device	= null;				/* inquire devices' receiver */
	/* for handlers */
	private final int							HANDLER_ADD_STRING						= 0;	/* append String to terminal */
	/**
	 * Every value here is matched in handleMessage, so the codes must stay distinct; a duplicate
	 * would send a message to the wrong case.
	 */
	private final int							HANDLER_ADD_INPUT_BUFFER				= 1;	/* append input buffer to terminal */
	private final int							HANDLER_DO_MASTER_AGAIN					= 2;	/* Connecting Master Again */
	private final int							HANDLER_DO_SLAVE_AGAIN					= 3;	/* Listening Again */
	private final int							HANDLER_RENEW_TOOL_BUTTONS				= 4;	/* Renew Tool Buttons */
	private final int							HANDLER_SHOW_TOAST						= 5;	/* Show Toast Message */
	private final int							HANDLER_TERMINAL_DRAW					= 6;	/* Draw Terminal */
	private final int							HANDLER_REMOTE_CONFIGURATION_PASSWORD	= 7;	/* Ask Remote Configuration Password */
	private final int							HANDLER_APPLY_CONFIGURATION_IMPORTED	= 8;	/* Apply Import Configuration Completely */

	/* handler */
	/**
	 * Carries work from the reader thread to the UI thread; the codes posted here are 0 (text in
	 * obj), 1 (input arrived), 2 (connect again), 3 (listen again), 7 (password prompt) and 8
	 * (import finished).
	 */
	/**
	 * Receives what=1 to show newly buffered terminal text and what=7 after a password retry
	 * prompt.
	 */
	Handler	 	handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_ADD_STRING: {
					// msg.obj must be a String; any other type makes the cast throw.
					addStringToTerminal((String) msg.obj, false);
					break;
				}
				case HANDLER_ADD_INPUT_BUFFER: {
					// The shared input buffer is copied and only the copied text is removed, so each
					// chunk is shown once and what a worker thread appends meanwhile waits for the
					// next message; it is added with bluetooth_input set to true, unlike plain strings.
					String strToSend = m_asd_terminal.sb_input_buffer.toString();
					m_asd_terminal.sb_input_buffer.delete(0, strToSend.length());
					addStringToTerminal(strToSend, true);
					break;
				}
				case HANDLER_DO_MASTER_AGAIN: {
					// 20 is the fallback when msg.obj is null or not numeric, because parseInt
					// throws and the exception is ignored; obj "5" gives 5 call-agains, null gives
					// 20.
					int bluetooth_call_again = BTermDocument.BLUETOOTH_CONNECTING_AGAIN_TIMES;		/* do master again */
					try {
						bluetooth_call_again = Integer.parseInt((String) msg.obj);
					}
					catch (Exception exception) {
					}
					doMaster(null, bluetooth_call_again);	/* do master again */
					break;
				}
				case HANDLER_DO_SLAVE_AGAIN: {
					doSlave();	/* Listening Again */
					break;
				}
				case HANDLER_RENEW_TOOL_BUTTONS: {
					renewToolButtons();
					break;
				}
				case HANDLER_SHOW_TOAST: {
					Toast.makeText(BTermActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();	/* Show Toast Message */
					break;
				}
				case HANDLER_TERMINAL_DRAW: {/* Draw Terminal */
					// The redraw flag is cleared before the terminal is scrolled and drawn.
					m_asd_terminal.m_redraw = false;
					m_asd_terminal.scrollAndDrawCursor();	/* Draw Terminal */
					break;
				}
				case HANDLER_REMOTE_CONFIGURATION_PASSWORD: {
					showDialog(DIALOG_REMOTE_CONFIGURATION_PASSWORD);	/* Ask Remote Configuration Password */
					break;
				}
				case HANDLER_APPLY_CONFIGURATION_IMPORTED: {
					applyConfigurationImported();	/* Apply Import Configuration Completely */
					break;
				}
				default: {
					break;
				}
			}
		}
	};

	/* custom method */
	/* asd method about terminal */
	/** scroll and draw cursor of terminal */
	public void scrollAndDrawCursorOfTerminal() {
		// Posting instead of drawing directly lets any thread request a redraw; the drawing itself
		// always happens on the handler's thread.
		Message message = handler.obtainMessage();

		message.what = HANDLER_TERMINAL_DRAW;
		handler.sendMessage(message);
	}
	/** send input buffer to terminal when connected */
	public boolean sendInputBuffer() {
		boolean ret = true;		/* return value */

		// Only in terminal_mode 2 is the buffer posted. Otherwise the method returns false and the
		// buffer keeps its contents.
		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
			/* post input buffer to terminal */
			Message message;	/* message */

			message = handler.obtainMessage();
			message.what = HANDLER_ADD_INPUT_BUFFER;
			handler.sendMessage(message);
		}
		else {
			ret = false;
		}
		return ret;
	}
	/** check if remote configuration is possible or not */
	public boolean checkThreadConnectPossibleInitiateRemoteConfiguration() {
		// Requires bit 0x20 or 0x40 of bluetooth_status, a live connect thread, terminal_mode 2,
		// and no data yet written on that connection.
		return (((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0) && (m_thread_connect != null) && (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) && (!m_thread_connect.m_bool_data_written));
	}
	/** check whether can import/export configuration or not */
	public boolean checkThreadConnectPossibleExportImportConfiguration() {
		// The same status, thread and mode checks, but instead of the written-data rule it rejects
		// a connect thread whose m_status is 6 or 7.
		return (((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0) && (m_thread_connect != null) && (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) && (m_thread_connect.m_status != ThreadConnect.STATUS_EXPORT_CONFIGURATION_STARTED) && (m_thread_connect.m_status != ThreadConnect.STATUS_IMPORT_CONFIGURATION_STARTED));
	}
	/** add String to terminal */
	public int addStringToTerminal(String in, boolean bluetooth_input) {
		int ret_apply;	/* result of adding String to terminal */
		
		// apply_keyboard is lowered to 0 only for the addString call and set back to 1 afterwards;
		// a redraw is then queued and addString's result is returned unchanged.
		m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
		ret_apply = m_asd_terminal.addString(in, bluetooth_input);
		m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
		scrollAndDrawCursorOfTerminal();
		return ret_apply;
	}
	/** input String to terminal */
	public void inputStringToTerminal(StringBuilder orig, String in, boolean bFromTerm) {
		// When inputString reports true, the pending command text in the document is taken and
		// cleared, so it runs at most once.
		if (m_asd_terminal.inputString(orig, in, bFromTerm) == true) {
			String command;		/* AT command */
			String str_ppp;		/* escape sequence character three times */
			String str_dest;	/* tail of escape sequence */
			int i;

			command = new String(m_document.str_terminal_command);
			m_document.str_terminal_command = "";
			// Three copies of the configured escape character form the longest prefix to strip.
			str_ppp = "" + m_document.bluetooth_escape_sequence_character + m_document.bluetooth_escape_sequence_character + m_document.bluetooth_escape_sequence_character;
			/* strip a leading escape sequence from the command */
			for (i = 0; i < 3; i++) {
				// Suffixes of lengths 3, 2 and 1 are tried in order, and only when the command is
				// longer than three characters. With escape character '#', "##AT" loses "##" to
				// become "AT", and "#ATZ" becomes "ATZ", but "#AT" has length 3 and is left as is.
				str_dest = str_ppp.substring(i);
				if (command.startsWith(str_dest) && (command.length() > str_ppp.length())) {
					command = command.substring(str_dest.length());
					break;
				}
			}
			// Runs the command with this activity, so the command code can reach the terminal and
			// Bluetooth methods here.
			BTermATCommand.runCommand(this, command);
		}
		// A redraw is queued whether or not a command ran.
		scrollAndDrawCursorOfTerminal();
	}
	/** Start Bluetooth */
	public void startBluetooth() {
		// Reset first so that only the master branch below leaves connecting_again true.
		m_document.bluetooth_connecting_again = false;
		if (m_document.bluetooth_response_message == true) {
			addStringToTerminal("OK\r\n", false);
		}
		switch (m_document.bluetooth_mode) {
			case BTermDocument.BLUETOOTH_MODE_MASTER: {
				m_document.bluetooth_connecting_again = true;
				// The first master attempt uses 20, the same count the handler falls back to for
				// retries.
				doMaster(null, BTermDocument.BLUETOOTH_CONNECTING_AGAIN_TIMES);		/* do master for the first try */
				break;
			}
			case BTermDocument.BLUETOOTH_MODE_SLAVE_DESIGNATED: {
				// Mode 2 listens for the last connected device, and mode 3 listens with a fixed
				// address string; both then start the slave side.
				m_document.setBluetoothListening(BTermDocument.BLUETOOTH_LISTENING_MODE_PAGE, m_document.bluetooth_last_connected_device, BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE);
				doSlave();
				break;
			}
			case BTermDocument.BLUETOOTH_MODE_SLAVE: {
				m_document.setBluetoothListening(BTermDocument.BLUETOOTH_LISTENING_MODE_BOTH, BTermDocument.STR_INIT_DEVICE_ADDRESS, BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE);
				doSlave();
				break;
			}
			default: {
				// Any other mode starts nothing and sets terminal mode 1 with status 2, the same
				// values stopBluetooth leaves behind.
				setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);
				break;
			}
		}
	}
	/** stop Bluetooth inquiry, master/slave try and connection, return true if anything was stopped, false else */
	public boolean stopBluetooth(boolean discoverable) {
		boolean ret = false;	/* whether anything was stopped */
		// Status 16 is what inquireDevice(true) sets, so this catches a discovery in progress.
		if (m_document.bluetooth_status == BTermDocument.BLUETOOTH_STATUS_INQUIRING) {
			inquireDevice(false);
			ret = true;
		}
		if (m_thread_connect != null) {
			// Each running thread is cancelled and its field nulled, so later checks and
			// startThreadConnect see no stale thread.
			m_thread_connect.cancel();		/* cancel thread connect */
			m_thread_connect = null;
			ret = true;
		}
		if (m_thread_intercharacter_timeout != null) {
			m_thread_intercharacter_timeout.cancel();	/* cancel thread intercharacter timeout */
			m_thread_intercharacter_timeout = null;
			ret = true;
		}
		if (m_thread_export_configuration_timeout != null) {
			m_thread_export_configuration_timeout.cancel();
			m_thread_export_configuration_timeout = null;
			ret = true;
		}
		if (m_thread_import_configuration_timeout != null) {
			m_thread_import_configuration_timeout.cancel();
			m_thread_import_configuration_timeout = null;
			ret = true;
		}
		if (m_thread_remote_configuration_timeout != null) {
			m_thread_remote_configuration_timeout.cancel();
			m_thread_remote_configuration_timeout = null;
			ret = true;
		}
		if (m_thread_master != null) {
			// The master's call-again count is zeroed before cancelling, so the cancelled master
			// holds no remaining count.
			m_thread_master.m_call_again = 0;
			m_thread_master.cancel();		/* cancel master thread */
			m_thread_master = null;
			ret = true;
		}
		if (m_thread_slave != null) {
			m_thread_slave.cancel();		/* cancel slave thread */
			m_thread_slave = null;
			ret = true;
		}
		// Discoverable listening is only undone when the caller asks for it and a listening mode
		// is set.
		if ((discoverable == true) && (m_document.bluetooth_listening_mode > BTermDocument.BLUETOOTH_LISTENING_MODE_NONE)) {
			stopSlave(true);
			ret = true;
		}
		// The reset happens even if nothing was running; the return value only tells whether
		// anything was stopped.
		setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);
		return ret;				/* whether anything was stopped */
	}
	/** initialize Bluetooth */
	public void initBluetooth() {
		// The adapter's current name is saved before an optional replacement; a null or empty
		// successive name leaves the adapter name unchanged.
		m_document.bluetooth_orig_name = m_bluetooth_adapter.getName();		/* get bluetooth name */
		if ((m_document.bluetooth_successive_name != null) && (m_document.bluetooth_successive_name.length() > 0)) {
			m_bluetooth_adapter.setName(m_document.bluetooth_successive_name);		/* set bluetooth name */
		}
		// Thread fields are cleared before startBluetooth, so startup begins with no connect,
		// master or slave thread recorded.
		m_thread_master = null;			/* master thread */
		m_thread_slave = null;			/* slave thread */
		m_thread_connect = null;		/* connect thread */
		/* config bluetooth */
		startBluetooth();
	}
	/** inquire nearby Bluetooth devices */
	public void inquireDevice(boolean bInquire) {
		if (bInquire == true) {
			// Status 16 is set before discovery starts, which lets stopBluetooth recognise and
			// cancel it.
			setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_INQUIRING, false);
			m_bluetooth_adapter.startDiscovery();
		}
		else {
			// Cancelling does not change the status here; callers such as stopBluetooth reset it
			// afterwards.
			m_bluetooth_adapter.cancelDiscovery();
		}
	}
	/** inquire paired Bluetooth devices */
	public void inquireBondedDevices() {
		Set<BluetoothDevice> devices = m_bluetooth_adapter.getBondedDevices();

		addStringToTerminal("\r\n", false);
		// Each paired device is printed as name, a comma and the address from getPureAddress,
		// followed by a blank line; an empty set prints only the leading line break.
		if (devices.size() > 0) {
			for (BluetoothDevice device : devices) {
				addStringToTerminal(new String(device.getName() + "," + BTermDocument.getPureAddress(device.getAddress()) + "\r\n\r\n"), false);
			}
		}
		if (m_document.bluetooth_response_message == true) {
			addStringToTerminal("OK\r\n", false);
		}
	}
	/** start thread connect */
	private void startThreadConnect(BluetoothSocket socket, boolean from_master) {
		// The new thread is stored before it starts, so the timeout threads and the check methods
		// can find it at once.
		m_thread_connect = new ThreadConnect(socket, from_master);
		m_thread_connect.start();
	}
	/** Subclass - Thread intercharacter timeout */
	private class ThreadIntercharacterTimeout extends Thread {
		/* private data */
		private		int			m_timeout;		/* timeout in milliseconds */
		private		boolean		cancelled;		/* cancelled or not */

		/** Constructor */
		public ThreadIntercharacterTimeout(int to) {
			// The timeout is given in milliseconds by the creator.
			m_timeout = to;
			cancelled = false;
		}
		/** thread run handler */
		@Override
		public void run() {
			cancelled = false;
			try {
				// If cancel interrupts the sleep, the caught exception skips write_up; otherwise
				// write_up is called only while a connect thread exists.
				sleep(m_timeout);
				if ((m_thread_connect != null) && (!cancelled)) {
					m_thread_connect.write_up();
				}
			}
			catch (Exception exception) {
			}
			// The thread clears its own field when it ends, so a new intercharacter timeout can be
			// created; a newer timeout that write has stored there meanwhile is left in place.
			if (m_thread_intercharacter_timeout == this) m_thread_intercharacter_timeout = null;
		}
		/** cancel handler */
		public void cancel() {
			cancelled = true;
			interrupt();
		}
	}

	/*
	 * An Android activity that runs a Bluetooth serial terminal, with a shared BTermDocument holding
	 * the terminal mode, Bluetooth status bits, listening settings and log. The status methods decide
	 * when to start ThreadMaster (outgoing connection) or ThreadSlave (listening) and then report each
	 * change through setTerminalModeBluetoothStatus, which refreshes the tool rows and shows a toast.
	 * Keystrokes pass through processCtrlAlt, or treatSpecialKey for the special buttons, and are then
	 * sent through m_thread_connect while connected and echoed to the terminal view. Worker threads
	 * must pass status changes with is_toast_event true so the UI work goes through the handler.
	 */

	////////////////////////////////////////////////////////////////////////////////
	// BLUETOOTH STATUS MANAGEMENT SECTION
	// Status bits: 0x04 connecting, 0x08 listening, 0x10 inquiring, 0x20 connected to, 0x40 connected from
	public boolean doMaster(String address, int again_insist) {
		// Starts a connection only when neither connected bit (0x60) nor the listening or
		// inquiring bits (0x18) are set; while connecting (0x04) only a retry starts one, after
		// the failed ThreadMaster has cleared itself.
		boolean done = false;
		if (((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) <= 0) && ((m_document.bluetooth_status & 0x18) <= 0)
				&& (((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTING) <= 0) || (m_thread_master == null))) {
			m_document.bluetooth_listening_again = false;
			// Listening is switched off before connecting, and terminal mode 0 leaves the current
			// mode unchanged while the status becomes connecting.
			m_document.disableBluetoothListening();
			setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_CONNECTING, false);
			// A null address falls back to the device last connected.
			if (address == null) {
				address = BTermDocument.getAddressFromPureAddress(m_document.bluetooth_last_connected_device);
			} else {
				address = BTermDocument.getAddressFromPureAddress(address);
			}
			m_thread_master = new ThreadMaster(address, again_insist);
			m_thread_master.start();
			done = true;
		}
		return done;
	}
	public boolean stopSlave(boolean need_soothe) {
		boolean done = true;
		// Clearing the duration makes the following doSlave take its stop branch, so it resets the
		// status to 2 and returns false.
		m_document.bluetooth_listening_duration = 0;
		if (need_soothe) {
			setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);
			done = doSlave();
		}
		return done;
	}
	public boolean doSlave() {
		boolean done = false;
		// 0x7c covers every active bit from 0x04 to 0x40, so listening starts only from an idle
		// status.
		if ((m_document.bluetooth_status & 0x7c) <= 0) {
			stopBluetooth(false);

			// A duration of -1 means listen without limit, and 0 or anything below -1 means stop
			// listening.
			if (m_document.bluetooth_listening_duration == 0 || m_document.bluetooth_listening_duration < -1) {
				setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);
				m_document.disableBluetoothListening();
			} else {
				setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_LISTENING, false);

				// Listening mode bit 1: ask the system to make this device discoverable
				if ((m_document.bluetooth_listening_mode & BTermDocument.BLUETOOTH_LISTENING_MODE_INQUIRY) > 0) {
					int discoverable_time = 0;
					// Discoverability is granted in steps of at most 300 seconds and the remainder
					// is kept; for example 700 asks for 300 and leaves 400, and 120 asks for 120
					// and leaves 0.
					if (m_document.bluetooth_listening_duration == BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE) {
						discoverable_time = BTermDocument.BLUETOOTH_LISTENING_DURATION_MAX;
					} else if (m_document.bluetooth_listening_duration > BTermDocument.BLUETOOTH_LISTENING_DURATION_MAX) {
						discoverable_time = BTermDocument.BLUETOOTH_LISTENING_DURATION_MAX;
						m_document.bluetooth_listening_duration -= BTermDocument.BLUETOOTH_LISTENING_DURATION_MAX;
					} else {
						discoverable_time = m_document.bluetooth_listening_duration;
						m_document.bluetooth_listening_duration = 0;
					}
					Intent intent_btscan = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					intent_btscan.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverable_time);
					startActivityForResult(intent_btscan, BTermDocument.REQUEST_CODE_BTSCAN);
				}

				// Listening mode 2: start the slave thread
				if (m_document.bluetooth_listening_mode == BTermDocument.BLUETOOTH_LISTENING_MODE_PAGE) {
					int duration = m_document.bluetooth_listening_duration;
					if (m_document.bluetooth_listening_duration == BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE) {
						// An unlimited duration asks for listening to resume after each session.
						m_document.bluetooth_listening_again = true;
					} else {
						m_document.bluetooth_listening_again = false;
					}
					m_thread_slave = new ThreadSlave(duration);
					m_thread_slave.start();
					// The duration now belongs to the thread, so it is zeroed here to stop it
					// being used twice.
					m_document.bluetooth_listening_duration = 0;
				}

				done = true;
			}
		}
		return done;
	}

	public void treatSpecialKey(BTermSpecialKey key) {
		byte[] byte_array = null;
		// A key with data_type 0 or any other unknown type sends nothing.
		if (key.data_type == BTermSpecialKey.DATA_TYPE_DEFAULT) {
			byte_array = key.data_default;
		} else if (key.data_type == BTermSpecialKey.DATA_TYPE_CUSTOM) {
			byte_array = key.data_custom;
		} else {
			return;
		}

		String str = null;
		try {
			// ISO-8859-1 maps each byte to one char from 0 to 255, so the raw key bytes survive
			// the round trip to a String.
			str = new String(byte_array, "ISO-8859-1");
		} catch (Exception e) {
			str = new String(byte_array);
		}
		// apply_keyboard stays 0 while the key text is logged, sent and echoed, and is set back to
		// 1 afterwards.
		m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
		m_document.logInputData(str);

		// The bytes go out only while connected and in terminal mode 2; the local echo happens in
		// every case.
		if ((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0) {
			if (m_thread_connect != null && m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
				m_thread_connect.write(str);
			}
		}

		inputStringToTerminal(null, str, false);
		m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
	}
	public String processCtrlAlt(String input_original, boolean is_char) {
		String str = "";

		// Typed newlines become CR LF in mode 1, and in mode 2 become CR LF or a lone CR depending
		// on terminal_new_line_transmit.
		if (is_char) {
			if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND) {
				input_original = BTermTerminal.convertCharToString(input_original, '\n', "\r\n");
			} else if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
				if (m_document.terminal_new_line_transmit == BTermDocument.TERMINAL_NEW_LINE_CRLF) {
					input_original = BTermTerminal.convertCharToString(input_original, '\n', "\r\n");
				} else {
					input_original = BTermTerminal.convertCharToString(input_original, '\n', "\r");
				}
			}
		}

		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
			// A deletion gives an empty input, which goes through and leaves Ctrl checked.
			if (m_tv_ctrl.m_checked && input_original.length() > 0) {
				boolean disable_this = false;
				char c = input_original.charAt(0);
				// Only the first char is turned into a control code by subtracting 0x40 or 0x60;
				// for example 'C' (0x43) and 'c' (0x63) both give 0x03, and '@' gives 0.
				if ('@' <= c && c <= '_') {
					c -= ('A' - 1);
					disable_this = true;
				} else if ('a' <= c && c <= 'z') {
					c -= ('a' - 1);
					disable_this = true;
				}
				str += c;
				str += input_original.substring(1);

				// A first char outside both ranges goes through unchanged and leaves Ctrl checked.
				if (disable_this) {
					// The 'Ctrl' button applies to one key only, so switch it off
					m_tv_ctrl.m_checked = false;
					m_tv_ctrl.drawButtonAsToStatus();
				}
			} else if (m_tv_alt.m_checked) {
				str += BTermDocument.CHAR_ESC + input_original;
				m_tv_alt.m_checked = false;
				m_tv_alt.drawButtonAsToStatus();
			} else {
				str = input_original;
			}
		} else {
			str = input_original;
		}
		return str;
	}
	/**
	 * Each special-key button is disabled when its key has data_type 0, matching the case that
	 * treatSpecialKey ignores, and is then redrawn.
	 */
	public void renewSpecialKeyButtons() {
		if (BTermDocument.KEY_F1.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f1.setEnabled(false);
		} else {
			m_tv_f1.setEnabled(true);
		}
		m_tv_f1.drawButtonAsToStatus();

		if (BTermDocument.KEY_F2.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f2.setEnabled(false);
		} else {
			m_tv_f2.setEnabled(true);
		}
		m_tv_f2.drawButtonAsToStatus();

		if (BTermDocument.KEY_F3.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f3.setEnabled(false);
		} else {
			m_tv_f3.setEnabled(true);
		}
		m_tv_f3.drawButtonAsToStatus();

		if (BTermDocument.KEY_F4.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f4.setEnabled(false);
		} else {
			m_tv_f4.setEnabled(true);
		}
		m_tv_f4.drawButtonAsToStatus();

		if (BTermDocument.KEY_F5.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f5.setEnabled(false);
		} else {
			m_tv_f5.setEnabled(true);
		}
		m_tv_f5.drawButtonAsToStatus();

		if (BTermDocument.KEY_F6.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f6.setEnabled(false);
		} else {
			m_tv_f6.setEnabled(true);
		}
		m_tv_f6.drawButtonAsToStatus();

		if (BTermDocument.KEY_F7.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f7.setEnabled(false);
		} else {
			m_tv_f7.setEnabled(true);
		}
		m_tv_f7.drawButtonAsToStatus();

		if (BTermDocument.KEY_F8.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f8.setEnabled(false);
		} else {
			m_tv_f8.setEnabled(true);
		}
		m_tv_f8.drawButtonAsToStatus();

		if (BTermDocument.KEY_F9.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f9.setEnabled(false);
		} else {
			m_tv_f9.setEnabled(true);
		}
		m_tv_f9.drawButtonAsToStatus();

		if (BTermDocument.KEY_F10.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f10.setEnabled(false);
		} else {
			m_tv_f10.setEnabled(true);
		}
		m_tv_f10.drawButtonAsToStatus();

		if (BTermDocument.KEY_F11.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f11.setEnabled(false);
		} else {
			m_tv_f11.setEnabled(true);
		}
		m_tv_f11.drawButtonAsToStatus();

		if (BTermDocument.KEY_F12.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_f12.setEnabled(false);
		} else {
			m_tv_f12.setEnabled(true);
		}
		m_tv_f12.drawButtonAsToStatus();

		if (BTermDocument.KEY_ESC.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_esc.setEnabled(false);
		} else {
			m_tv_esc.setEnabled(true);
		}
		m_tv_esc.drawButtonAsToStatus();

		if (BTermDocument.KEY_INS.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_ins.setEnabled(false);
		} else {
			m_tv_ins.setEnabled(true);
		}
		m_tv_ins.drawButtonAsToStatus();

		if (BTermDocument.KEY_HME.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_hme.setEnabled(false);
		} else {
			m_tv_hme.setEnabled(true);
		}
		m_tv_hme.drawButtonAsToStatus();

		if (BTermDocument.KEY_PUP.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_pup.setEnabled(false);
		} else {
			m_tv_pup.setEnabled(true);
		}
		m_tv_pup.drawButtonAsToStatus();

		if (BTermDocument.KEY_TAB.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_tab.setEnabled(false);
		} else {
			m_tv_tab.setEnabled(true);
		}
		m_tv_tab.drawButtonAsToStatus();

		if (BTermDocument.KEY_DEL.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_del.setEnabled(false);
		} else {
			m_tv_del.setEnabled(true);
		}
		m_tv_del.drawButtonAsToStatus();

		if (BTermDocument.KEY_END.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_end.setEnabled(false);
		} else {
			m_tv_end.setEnabled(true);
		}
		m_tv_end.drawButtonAsToStatus();

		if (BTermDocument.KEY_PDN.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_pdn.setEnabled(false);
		} else {
			m_tv_pdn.setEnabled(true);
		}
		m_tv_pdn.drawButtonAsToStatus();

		if (BTermDocument.KEY_UP.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_up.setEnabled(false);
		} else {
			m_tv_up.setEnabled(true);
		}
		m_tv_up.drawButtonAsToStatus();

		if (BTermDocument.KEY_LT.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_lt.setEnabled(false);
		} else {
			m_tv_lt.setEnabled(true);
		}
		m_tv_lt.drawButtonAsToStatus();

		if (BTermDocument.KEY_RT.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_rt.setEnabled(false);
		} else {
			m_tv_rt.setEnabled(true);
		}
		m_tv_rt.drawButtonAsToStatus();

		if (BTermDocument.KEY_DN.data_type == BTermSpecialKey.DATA_TYPE_DISABLE) {
			m_tv_dn.setEnabled(false);
		} else {
			m_tv_dn.setEnabled(true);
		}
		m_tv_dn.drawButtonAsToStatus();
	}
	public void renewToolButtons() {
		// Mode 1 hides both rows, while the other modes show a row only if its toggle is checked
		// and never hide it here.
		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_COMMAND) {
			m_ll_tool_func.setVisibility(View.GONE);
			m_ll_tool_spcl.setVisibility(View.GONE);
		} else {
			if (m_tv_func.m_checked) {
				m_ll_tool_func.setVisibility(View.VISIBLE);
			}
			if (m_tv_spcl.m_checked) {
				m_ll_tool_spcl.setVisibility(View.VISIBLE);
			}
		}

		m_tv_ctrl.drawButtonAsToStatus();
		m_tv_alt.drawButtonAsToStatus();
		m_tv_func.drawButtonAsToStatus();
		m_tv_spcl.drawButtonAsToStatus();
		m_tv_input.drawButtonAsToStatus();
		m_tv_cr.drawButtonAsToStatus();
		m_tv_lf.drawButtonAsToStatus();
		m_tv_enter.drawButtonAsToStatus();
		m_tv_clear.drawButtonAsToStatus();
		renewSpecialKeyButtons();
	}
	public void toastStatus(boolean is_toast_event) {
		String toast_text = "STATUS Changed to\r\n\r\n" + BTermDocument.getBluetoothStatusFromStatus(m_document.bluetooth_status);
		String toast_tail = "";

		// The match is on the exact status value, so a value with several bits set, or 0, falls to
		// default and shows no toast; status 2 shows only the base text.
		switch (m_document.bluetooth_status) {
			case BTermDocument.BLUETOOTH_STATUS_STANDBY:
				break;

			case BTermDocument.BLUETOOTH_STATUS_CONNECTING:
				toast_text += " : On Connecting";
				break;

			case BTermDocument.BLUETOOTH_STATUS_LISTENING:
				toast_text += " : On Listening";
				break;

			case BTermDocument.BLUETOOTH_STATUS_INQUIRING:
				toast_text += " : On Inquiring";
				break;

			case BTermDocument.BLUETOOTH_STATUS_MASTER_CONNECTED:
				toast_text += " To " + m_document.bluetooth_last_connected_device;
				if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
					toast_tail = " [DATA]";
				} else {
					toast_tail = " [COMMAND]";
				}
				break;

			case BTermDocument.BLUETOOTH_STATUS_SLAVE_CONNECTED:
				toast_text += " From " + m_document.bluetooth_last_connected_device;
				if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
					toast_tail = " [DATA]";
				} else {
					toast_tail = " [COMMAND]";
				}
				break;

			default:
				return;
		}

		if (is_toast_event) {
			// Called from a worker thread: let the handler show the toast
			Message msg = handler.obtainMessage();
			// The handler treats what 5 as a toast request carrying its text in obj, and what 4 as
			// a request to refresh the tool buttons.
			msg.what = HANDLER_SHOW_TOAST;
			msg.obj = toast_text + toast_tail;
			handler.sendMessage(msg);
		} else {
			Toast toast = Toast.makeText(BTermActivity.this, toast_text + toast_tail, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	public void setTerminalModeBluetoothStatus(int terminal_mode, int bluetooth_status, boolean is_toast_event) {
		boolean do_toast = false;
		// A zero argument means leave that value unchanged, and a toast is shown only when
		// something actually changed.
		if ((terminal_mode != BTermDocument.TERMINAL_MODE_NONE) && (terminal_mode != m_document.terminal_mode)) {
			do_toast = true;
			m_document.terminal_mode = terminal_mode;
			if (is_toast_event) {
				Message msg = handler.obtainMessage();
				msg.what = HANDLER_RENEW_TOOL_BUTTONS;
				handler.sendMessage(msg);
			} else {
				renewToolButtons();
			}
			if (terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
				// Entering mode 2 resets the VT state so that earlier input does not carry over
				// into it.
				m_asd_terminal.resetVTTerminalForInput();
			}
		}
		if ((bluetooth_status != BTermDocument.BLUETOOTH_STATUS_NONE) && (bluetooth_status != m_document.bluetooth_status)) {
			do_toast = true;
			m_document.bluetooth_status = bluetooth_status;
		}

		if (do_toast) {
			toastStatus(is_toast_event);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// TERMINAL CONTROL SECTION
	public void clearScreen() {
		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
			m_asd_terminal.resetVTScreen();
			m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
			m_asd_terminal.processStringForVTTerminal();
			m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
		} else {
			String str_terminal = m_asd_terminal.getText().toString();
			String str_last = "";
			int idx_crlf = -1;
			// For example, a height of 800 with a line height of 40 gives 20 lines per page.
			int line_count_per_page = m_asd_terminal.m_terminal_height / m_asd_terminal.getLineHeight();

			if (line_count_per_page < m_asd_terminal.getLineCount()) {
				// Keep the text up to one page above the end
				int idx_start = Math.max(str_terminal.length() - 1, 0);
				// Walks back over line_count_per_page + 1 CR LF pairs; if fewer exist, idx_crlf
				// ends at -1 and the whole text is cleared.
				for (int i = 0; i < line_count_per_page + 1; i++) {
					idx_crlf = str_terminal.lastIndexOf("\r\n", idx_start);
					if (idx_crlf == -1) {
						break;
					}
					idx_start = idx_crlf - 1;
				}
				if (idx_crlf > -1) {
					// Keeps everything up to and including that CR LF, so only the last page of
					// lines is removed.
					str_last = str_terminal.substring(0, idx_crlf + 2);
				}
			}
			m_document.terminal_cursor_index = 0;

			m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
			m_asd_terminal.setText(str_last);
			m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
		}
	}
	public void clearBuffer() {
		if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
			m_asd_terminal.resetVTTerminalForInput();
		}
		m_document.terminal_cursor_index = 0;
		m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
		m_asd_terminal.setText("");
		m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;

		// Unlike clearScreen, this also empties the stored terminal log.
		m_document.sb_terminal_log.delete(0, m_document.sb_terminal_log.length());
	}

	/////////////////////////////////////
	// IMPORT SECTION
	public void applyConfigurationImported() {
		// The imported settings are saved first, then the layout, log size, text size and colours
		// are reapplied, and Bluetooth is restarted so that the new settings take effect.
		savePreferences();

		m_ll_tool.setVisibility(m_ll_tool_visible ? View.VISIBLE : View.GONE);
		m_ll_tool_input.setVisibility(m_tv_input.m_checked ? View.VISIBLE : View.GONE);
		renewToolButtons();
		// The import sets only each key's custom text; its bytes are built from it as the key's
		// constructor builds them.
		for (BTermSpecialKey key : new BTermSpecialKey[] {
				BTermDocument.KEY_F1, BTermDocument.KEY_F2, BTermDocument.KEY_F3, BTermDocument.KEY_F4,
				BTermDocument.KEY_F5, BTermDocument.KEY_F6, BTermDocument.KEY_F7, BTermDocument.KEY_F8,
				BTermDocument.KEY_F9, BTermDocument.KEY_F10, BTermDocument.KEY_F11,
				BTermDocument.KEY_F12, BTermDocument.KEY_ESC, BTermDocument.KEY_TAB,
				BTermDocument.KEY_INS, BTermDocument.KEY_DEL, BTermDocument.KEY_HME,
				BTermDocument.KEY_END, BTermDocument.KEY_PUP, BTermDocument.KEY_PDN,
				BTermDocument.KEY_UP, BTermDocument.KEY_DN, BTermDocument.KEY_LT, BTermDocument.KEY_RT}) {
			key.data_custom = BTermSpecialKey.convertStringToByteArray(key.str_custom);
		}
		m_document.fitTerminalLogSize();
		m_asd_terminal.shrinkDisplaySize();
		m_asd_terminal.applyTextSize();
		m_asd_terminal.setColor();
		scrollAndDrawCursorOfTerminal();

		stopBluetooth(true);
		startBluetooth();
	}

	/*
	 * Builds the main screen of a Bluetooth terminal and wires every control to one shared
	 * BTermDocument. Saved preferences are read first: they rebuild the static special-key objects on
	 * BTermDocument and restore the toggle buttons and tool rows, so this must happen before any
	 * handler can fire. Text typed into the terminal view goes through a TextWatcher, and text from
	 * the input line goes through the Enter button. Both paths apply Ctrl/Alt handling, log the text
	 * in the document, write it to m_thread_connect when the status bits and terminal mode allow, and
	 * echo it to the terminal. Bluetooth is set up last: without an adapter the activity closes, and
	 * if the adapter is disabled an enable request is started.
	 */
	/**
	 * The order of steps matters: preferences are read before the key objects and toggle states
	 * are built, the window feature is requested before the content view is set, views are looked
	 * up only after setContentView, and Bluetooth is set up last so an early finish() leaves the
	 * UI fully built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// GET THE SETTINGS FROM THE STORAGE
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		SharedPreferences settings = getSharedPreferences(getText(R.string.app_name).toString(), 0);
		
		// Each toggle state defaults to false when nothing has been stored, so on a first run
		// every toggle starts unchecked and every optional row starts hidden.
		boolean ctrl_checked = settings.getBoolean("ctrl_checked", false);
		boolean alt_checked = settings.getBoolean("alt_checked", false);
		boolean func_checked = settings.getBoolean("func_checked", false);
		boolean spcl_checked = settings.getBoolean("spcl checked", false);
		boolean input_checked = settings.getBoolean("input_checked", false);
		boolean cr_checked = settings.getBoolean("cr_checked", false);
		boolean lf_checked = settings.getBoolean("lf_checked", false);
		
		// Each special key is rebuilt from a display label, a stored data type (default 1), its
		// built-in DATA_* value and a stored custom data string. The statics are replaced on every
		// onCreate, so they always reflect the latest saved settings.
		BTermDocument.KEY_F1 = new BTermSpecialKey(
				getString(R.string.tv_f1) + " : " + "Function Key 1", 
				settings.getInt("key_f1_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F1, 
				settings.getString("key_f1_data", ""));
          
		// F2 through F12 follow the F1 pattern; only the preference keys ("key_fN_type",
		// "key_fN_data") and the DATA_* constant change.
		BTermDocument.KEY_F2 = new BTermSpecialKey(
				getString(R.string.tv_f2) + " : " + "Function Key 2", 
				settings.getInt("key_f2_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F2, 
				settings.getString("key_f2_data", ""));
          
		BTermDocument.KEY_F3 = new BTermSpecialKey(
				getString(R.string.tv_f3) + " : " + "Function Key 3", 
				settings.getInt("key_f3_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F3, 
				settings.getString("key_f3_data", ""));
          
		BTermDocument.KEY_F4 = new BTermSpecialKey(
				getString(R.string.tv_f4) + " : " + "Function Key 4", 
				settings.getInt("key_f4_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F4, 
				settings.getString("key_f4_data", ""));
          
		BTermDocument.KEY_F5 = new BTermSpecialKey(
				getString(R.string.tv_f5) + " : " + "Function Key 5", 
				settings.getInt("key_f5_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F5, 
				settings.getString("key_f5_data", ""));
          
		BTermDocument.KEY_F6 = new BTermSpecialKey(
				getString(R.string.tv_f6) + " : " + "Function Key 6", 
				settings.getInt("key_f6_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F6, 
				settings.getString("key_f6_data", ""));
          
		BTermDocument.KEY_F7 = new BTermSpecialKey(
				getString(R.string.tv_f7) + " : " + "Function Key 7", 
				settings.getInt("key_f7_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F7, 
				settings.getString("key_f7_data", ""));
          
		BTermDocument.KEY_F8 = new BTermSpecialKey(
				getString(R.string.tv_f8) + " : " + "Function Key 8", 
				settings.getInt("key_f8_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F8, 
				settings.getString("key_f8_data", ""));
          
		BTermDocument.KEY_F9 = new BTermSpecialKey(
				getString(R.string.tv_f9) + " : " + "Function Key 9", 
				settings.getInt("key_f9_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F9, 
				settings.getString("key_f9_data", ""));
          
		BTermDocument.KEY_F10 = new BTermSpecialKey(
				getString(R.string.tv_f10) + " : " + "Function Key 10", 
				settings.getInt("key_f10_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F10, 
				settings.getString("key_f10_data", ""));
          
		BTermDocument.KEY_F11 = new BTermSpecialKey(
				getString(R.string.tv_f11) + " : " + "Function Key 11", 
				settings.getInt("key_f11_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F11, 
				settings.getString("key_f11_data", ""));
          
		BTermDocument.KEY_F12 = new BTermSpecialKey(
				getString(R.string.tv_f12) + " : " + "Function Key 12", 
				settings.getInt("key_f12_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_F12, 
				settings.getString("key_f12_data", ""));
          
		// Escape, Tab, Insert, Delete, Home, End, Page Up and Page Down use the same layout, with
		// preference keys named after the short key codes such as "key_esc_type".
		BTermDocument.KEY_ESC = new BTermSpecialKey(
				getString(R.string.tv_esc) + " : " + "Escape Key", 
				settings.getInt("key_esc_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_ESC, 
				settings.getString("key_esc_data", ""));
          
		BTermDocument.KEY_TAB = new BTermSpecialKey(
				getString(R.string.tv_tab) + " : " + "TAB Key", 
				settings.getInt("key_tab_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_TAB, 
				settings.getString("key_tab_data", ""));
          
		BTermDocument.KEY_INS = new BTermSpecialKey(
				getString(R.string.tv_ins) + " : " + "Insert Key", 
				settings.getInt("key_ins_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_INS, 
				settings.getString("key_ins_data", ""));
          
		// KEY_DEL is also used by the hardware Delete key listener below, which overrides its data
		// type for that one event only.
		BTermDocument.KEY_DEL = new BTermSpecialKey(
				getString(R.string.tv_del) + " : " + "Delete Key", 
				settings.getInt("key_del_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_DEL, 
				settings.getString("key_del_data", ""));
          
		BTermDocument.KEY_HME = new BTermSpecialKey(
				getString(R.string.tv_hme) + " : " + "Home Key", 
				settings.getInt("key_hme_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_HME, 
				settings.getString("key_hme_data", ""));
          
		BTermDocument.KEY_END = new BTermSpecialKey(
				getString(R.string.tv_end) + " : " + "End Key", 
				settings.getInt("key_end_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_END, 
				settings.getString("key_end_data", ""));
          
		BTermDocument.KEY_PUP = new BTermSpecialKey(
				getString(R.string.tv_pup) + " : " + "Page Up Key", 
				settings.getInt("key_pup_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_PUP, 
				settings.getString("key_pup_data", ""));
          
		BTermDocument.KEY_PDN = new BTermSpecialKey(
				getString(R.string.tv_pdn) + " : " + "Page Down Key", 
				settings.getInt("key_pdn_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_PDN, 
				settings.getString("key_pdn_data", ""));

		// The arrow keys are stored under "up", "dn", "lt" and "rt"; they are built in a different
		// order from their buttons, but each object is independent, so the order has no effect.
		BTermDocument.KEY_UP = new BTermSpecialKey(
				getString(R.string.tv_up) + " : " + "Up Arrow Key", 
				settings.getInt("key_up_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_UP, 
				settings.getString("key_up_data", ""));
          
		BTermDocument.KEY_DN = new BTermSpecialKey(
				getString(R.string.tv_dn) + " : " + "Down Arrow Key", 
				settings.getInt("key_dn_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_DN, 
				settings.getString("key_dn_data", ""));

		BTermDocument.KEY_LT = new BTermSpecialKey(
				getString(R.string.tv_lt) + " : " + "Left Arrow Key", 
				settings.getInt("key_lt_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_LT, 
				settings.getString("key_lt_data", ""));
          
		BTermDocument.KEY_RT = new BTermSpecialKey(
				getString(R.string.tv_rt) + " : " + "Right Arrow Key", 
				settings.getInt("key_rt_type", BTermSpecialKey.DATA_TYPE_DEFAULT),
				BTermDocument.DATA_RT, 
				settings.getString("key_rt_data", ""));

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// SET THE REQUEST FEATURE AND LAYOUT
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Android requires requestWindowFeature to be called before content is added, so the
		// custom-title request must stay above this line.
		setContentView(R.layout.main);
		
		// The custom title layout can be installed only after setContentView; the title view it
		// inflates is looked up next.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		
		// Clicking the custom title opens the options menu.
		RelativeLayout rlMainTitle = (RelativeLayout) findViewById(R.id.rl_main_title);
		// Without setClickable the RelativeLayout would not produce clicks, and the listener below
		// would never run.
		rlMainTitle.setClickable(true);
		rlMainTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// CREATE INFORMATION DOCUMENTS FOR THE TERMINAL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_document = new BTermDocument(this, settings);
		// Runs before the input line's adapter reads BTermATCommand.STR_ARRAY_ATCOMMANDS further
		// down.
		BTermDocument.generateATCommands();
		
		// The terminal is a custom view in the layout; it receives the document before the cursor
		// view and colours are set.
		m_asd_terminal = (BTermTerminal) findViewById(R.id.asd_terminal);
		// Horizontal scrolling stops the TextView from wrapping long lines, so each terminal line
		// stays on one row.
		m_asd_terminal.setHorizontallyScrolling(true);
		m_asd_terminal.setDocument(m_document);
		// The cursor is drawn in a separate TextView from the layout, which drawCursor updates.
		m_asd_terminal.setCursorView((TextView) findViewById(R.id.tv_cursor));
		
		m_asd_terminal.setColor();
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// SET VISIBILITY OF THE TERMINAL-RELATED TOOL LINEAR LAYOUTS
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_ll_tool_func = (LinearLayout) findViewById(R.id.ll_tool_func);
		// GONE removes the row from the layout entirely rather than leaving an empty gap, so
		// hidden rows take up no space.
		m_ll_tool_func.setVisibility(func_checked ? View.VISIBLE : View.GONE);
		
		m_ll_tool_spcl = (LinearLayout) findViewById(R.id.ll_tool_spcl);
		// Restored from the "spcl checked" preference read above.
		m_ll_tool_spcl.setVisibility(spcl_checked ? View.VISIBLE : View.GONE);
		
		m_ll_tool_input = (LinearLayout) findViewById(R.id.ll_tool_input);
		m_ll_tool_input.setVisibility(input_checked ? View.VISIBLE : View.GONE);
		
		m_ll_tool = (LinearLayout) findViewById(R.id.ll_tool);
		// The outer tool container has its own preference, independent of the three row toggles.
		m_ll_tool_visible = settings.getBoolean("tool_visible", false);
		m_ll_tool.setVisibility(m_ll_tool_visible ? View.VISIBLE : View.GONE);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DECIDE ACTIONS FOR TERMINAL TEXTVIEW
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		TextWatcher watcher = new TextWatcher() {
			// apply_keyboard works as a two-pass gate. A change that arrives while it is 0 is only
			// acknowledged by setting it to 1. A change that arrives while it is 1 sets it to 0
			// before doing the work, so if the echo into the terminal below changes the view's
			// text again, that nested pass is treated as the acknowledgement and is not sent a
			// second time.
			public void afterTextChanged(Editable s) {
				if (m_asd_terminal.apply_keyboard == BTermTerminal.APPLY_KEYBOARD_NONE) {
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
				} else if (m_asd_terminal.apply_keyboard == BTermTerminal.APPLY_KEYBOARD_START) {
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
					
					// The flag true marks the keyboard path; the Enter button calls the same
					// method with false.
					m_asd_terminal.str_apply_keyboard_after =
						processCtrlAlt(m_asd_terminal.str_apply_keyboard_after, true);
					
					// Every typed chunk is logged, even when nothing is written to the connection.
					m_document.logInputData(m_asd_terminal.str_apply_keyboard_after);
					
					// The mask 0x60 checks bits 0x20 and 0x40 together; either one is enough. For
					// example, a status of 0x20 gives 0x20 & 0x60 = 0x20 > 0 and the text is sent,
					// while a status of 0x10 gives 0 and it is not. Terminal mode must also equal
					// 2.
					if ( (m_document.bluetooth_status&BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0 &&
							m_thread_connect != null &&
							m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA ) {
						m_thread_connect.write(m_asd_terminal.str_apply_keyboard_after);
					}
					
					// Passes the full text from before the edit together with the inserted
					// fragment, so the terminal can rebuild its contents from the earlier state.
					inputStringToTerminal(
							m_asd_terminal.sb_apply_keyboard_before, 
							m_asd_terminal.str_apply_keyboard_after, 
							true);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Copies the whole text as it was before the edit into the reusable StringBuilder,
				// replacing whatever the previous edit left there; this is skipped during the
				// acknowledgement pass.
				if (m_asd_terminal.apply_keyboard == BTermTerminal.APPLY_KEYBOARD_START) {
					m_asd_terminal.sb_apply_keyboard_before.replace(0, m_asd_terminal.sb_apply_keyboard_before.length(), s.toString());
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (m_asd_terminal.apply_keyboard == BTermTerminal.APPLY_KEYBOARD_START) {
					// Keeps only the inserted characters. For example, if "d" is typed at the end
					// of "abc", then start = 3 and count = 1, which gives substring(3, 4) = "d". A
					// pure deletion has count = 0 and yields an empty fragment.
					m_asd_terminal.str_apply_keyboard_after = s.toString().substring(start, start+count);
				}
			}
		};
		// Added after the document is attached, so no edit can reach the watcher before m_document
		// exists.
		m_asd_terminal.addTextChangedListener(watcher);

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DECIDE ACTIONS ON KEY LISTENING
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_asd_terminal.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release of the hardware Delete key is intercepted. The press falls to
				// the else branch and returns false, so the view still handles it in its usual
				// way.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
					// Send the DEL key with data type 1 for this key press only.
					int old_data_type = BTermDocument.KEY_DEL.data_type;
					BTermDocument.KEY_DEL.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
					treatSpecialKey(BTermDocument.KEY_DEL);
					BTermDocument.KEY_DEL.data_type = old_data_type;
					// Returning true consumes the release event so the view does not process it
					// further.
					return true;
				} else {
					// Any other key, on press or release, only re-scrolls the view and redraws the
					// cursor; the key itself is left to the view because false is returned.
					scrollAndDrawCursorOfTerminal();
				}

				return false;
			}
		});
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DECIDE ACTIONS ON TOUCH
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_asd_terminal.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// m_redraw is cleared before the cursor is drawn. Returning false keeps the touch
				// event flowing to the view, so its own touch handling and scrolling still take
				// place.
				m_asd_terminal.m_redraw = false;
				m_asd_terminal.drawCursor();
				return false;
			}
		});

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE CTRL BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_ctrl = (BTermButton) findViewById(R.id.tv_ctrl);
		
		// The saved checked state is applied after setButton, so the button's first draw does not
		// yet reflect it unless it is redrawn later.
		m_tv_ctrl.setButton(this, true, R.id.tv_ctrl, BTermButton.BUTTON_TYPE_RADIO,
				getString(R.string.tv_ctrl), 
				getString(R.string.tv_bg_r),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_ctrl.m_checked = ctrl_checked;
		
		m_tv_ctrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click flips the state and redraws the button; if Alt was also on, Alt is
				// cleared and redrawn so at most one modifier is active.
				m_tv_ctrl.m_checked = !m_tv_ctrl.m_checked ;
				m_tv_ctrl.drawButtonAsToStatus();
				
				if (m_tv_ctrl.m_checked && m_tv_alt.m_checked) {
					m_tv_alt.m_checked = false;
					m_tv_alt.drawButtonAsToStatus();
				}
			}
		});
		
		// Registering makes a long press on the button raise the activity's context menu.
		registerForContextMenu(m_tv_ctrl);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE ALT BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_alt = (BTermButton) findViewById(R.id.tv_alt);
		
		m_tv_alt.setButton(this, true, R.id.tv_alt, BTermButton.BUTTON_TYPE_RADIO, 
				getString(R.string.tv_alt), 
				getString(R.string.tv_bg_r),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_alt.m_checked = alt_checked;
		
		m_tv_alt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_alt.m_checked = !m_tv_alt.m_checked ;
				m_tv_alt.drawButtonAsToStatus();
				
				// This mirrors the Ctrl handler, so whichever of the two was checked last is the
				// one that stays checked.
				if (m_tv_alt.m_checked && m_tv_ctrl.m_checked) {
					m_tv_ctrl.m_checked = false;
					m_tv_ctrl.drawButtonAsToStatus();
				}
			}
		});
		
		registerForContextMenu(m_tv_alt);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE FUNC BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_func = (BTermButton) findViewById(R.id.tv_func);
		
		m_tv_func.setButton(this, true, R.id.tv_func, BTermButton.BUTTON_TYPE_CHECK, 
				getString(R.string.tv_func), 
				getString(R.string.tv_bg_g),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_func.m_checked = func_checked;
		
		m_tv_func.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_func.m_checked = !m_tv_func.m_checked ;
				m_tv_func.drawButtonAsToStatus();
				// The row follows the button state directly: checked shows it, unchecked removes
				// it.
				m_ll_tool_func.setVisibility(!m_tv_func.m_checked ? View.GONE : View.VISIBLE);
			}
		});
		
		registerForContextMenu(m_tv_func);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE SPCL BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_spcl = (BTermButton) findViewById(R.id.tv_spcl);
		
		m_tv_spcl.setButton(this, true, R.id.tv_spcl, BTermButton.BUTTON_TYPE_CHECK, 
				getString(R.string.tv_spcl), 
				getString(R.string.tv_bg_g),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_spcl.m_checked = spcl_checked;
		
		m_tv_spcl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_spcl.m_checked = !m_tv_spcl.m_checked;
				m_tv_spcl.drawButtonAsToStatus();
				// Same pattern as FUNC, applied to the special-key row.
				m_ll_tool_spcl.setVisibility(!m_tv_spcl.m_checked ? View.GONE : View.VISIBLE);
			}
		});
		
		registerForContextMenu(m_tv_spcl);

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE INPUT BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_input = (BTermButton) findViewById(R.id.tv_input);
		
		// Unlike FUNC and SPCL, INPUT passes false as the second setButton argument.
		m_tv_input.setButton(this, false, R.id.tv_input, BTermButton.BUTTON_TYPE_CHECK,
				getString(R.string.tv_input), 
				getString(R.string.tv_bg_g),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_input.m_checked = input_checked;
		
		m_tv_input.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_input.m_checked = !m_tv_input.m_checked ;
				m_tv_input.drawButtonAsToStatus();
				// Hiding this row hides the input line and its Enter and Clear buttons, but the
				// text typed into the line is kept.
				m_ll_tool_input.setVisibility(!m_tv_input.m_checked ? View.GONE : View.VISIBLE);
			}
		});
		
		registerForContextMenu(m_tv_input);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE CR BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_cr = (BTermButton) findViewById(R.id.tv_cr);
		
		m_tv_cr.setButton(this, false, R.id.tv_cr, BTermButton.BUTTON_TYPE_RADIO,
				getString(R.string.tv_cr), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_cr.m_checked = cr_checked;
		
		m_tv_cr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CR's state is read only when Enter is clicked; toggling it does nothing else.
				m_tv_cr.m_checked = !m_tv_cr.m_checked ;
				m_tv_cr.drawButtonAsToStatus();
			}
		});
		
		registerForContextMenu(m_tv_cr);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE LF BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_lf = (BTermButton) findViewById(R.id.tv_lf);
		
		m_tv_lf.setButton(this, false, R.id.tv_lf, BTermButton.BUTTON_TYPE_RADIO,
				getString(R.string.tv_lf), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		m_tv_lf.m_checked = lf_checked;
		
		m_tv_lf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// LF's state is likewise read only when Enter is clicked.
				m_tv_lf.m_checked = !m_tv_lf.m_checked ;
				m_tv_lf.drawButtonAsToStatus();
			}
		});
		
		registerForContextMenu(m_tv_lf);

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE INPUT EDITTEXT BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_et_line = (AutoCompleteTextView) findViewById(R.id.et_line);

		// AutoCompleteTextView filters this list against the typed prefix and shows matches in a
		// single-line drop-down.
		m_et_line.setAdapter(
				new ArrayAdapter<String>
				(
						this,
						android.R.layout.simple_dropdown_item_1line,
						BTermATCommand.STR_ARRAY_ATCOMMANDS
				)
		);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE ENTER BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_enter = (BTermButton) findViewById(R.id.tv_enter);
		
		// Enter and Clear are action buttons, not toggles: their click handlers never change
		// m_checked.
		m_tv_enter.setButton(this, false, R.id.tv_enter, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_enter), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		
		m_tv_enter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_enter.drawButtonAsToStatus();
				
				String str_line = m_et_line.getText().toString();
				// CR is appended before LF, so with both checked the input "AT" becomes "AT\r\n".
				if (m_tv_cr.m_checked) str_line += "\r";
				if (m_tv_lf.m_checked)str_line += "\n";
				
				// A null result means the line could not be converted; the user gets a toast, and
				// nothing is logged, sent or echoed.
				byte[] byte_line = BTermSpecialKey.convertStringToByteArray(str_line);
				
				if (byte_line == null) {
					CharSequence text = "Entered Data Has WRONG FORMAT! Please Fix It.";
					Toast toast = Toast.makeText(BTermActivity.this, text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL , 0, 0);
					toast.show();
				} else {
					String str_line0;

					try {
						// ISO-8859-1 maps each byte 0–255 to the character with the same code, so
						// every converted byte survives into the string one-to-one.
						str_line0 = new String(byte_line, "ISO-8859-1");
					} catch (Exception e) {
						// Named-charset decoding throws if the charset is unavailable, so the
						// platform default charset is the fallback.
						str_line0 = new String(byte_line);
					}
					
					// Setting the flag to 0 makes any text change caused by the echo below count
					// as the watcher's acknowledgement pass, so the line is not processed a second
					// time as typed input.
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
					
					// The flag false marks the Enter path, as opposed to true for typed keys.
					str_line0 = processCtrlAlt(str_line0, false);
					
					m_document.logInputData(str_line0);
					
					// Same send condition as the keyboard path: status bit 0x20 or 0x40 set, a
					// thread present, and terminal mode 2.
					if ( (m_document.bluetooth_status&BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0 &&
							m_thread_connect != null && 
							m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA ) {
						m_thread_connect.write(str_line0);
					}
					
					// There is no before-text here, unlike the watcher path, so null is passed
					// along with false.
					inputStringToTerminal(null, str_line0, false);
					
					// Whether or not the echo fired the watcher, the flag always ends at 1, ready
					// for the next keystroke.
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
				}
			}
		});
		
		registerForContextMenu(m_tv_enter);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE CLEAR BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_clear = (BTermButton) findViewById(R.id.tv_clear);
		
		m_tv_clear.setButton(this, false, R.id.tv_clear, BTermButton.BUTTON_TYPE_BUTTON, 
				getString(R.string.tv_clear), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		
		m_tv_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_clear.drawButtonAsToStatus();
				// Clearing only empties the line; nothing is logged or sent.
				m_et_line.setText("");
			}
		});
		
		registerForContextMenu(m_tv_clear);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F1 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f1 = (BTermButton) findViewById(R.id.tv_f1);
		
		m_tv_f1.setButton(this, true, R.id.tv_f1, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f1), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		// Each key button redraws itself first, then passes its key object to treatSpecialKey; the
		// object was rebuilt from preferences at the top of onCreate.
		m_tv_f1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f1.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F1);
			}
		});

		registerForContextMenu(m_tv_f1);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F2 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f2 = (BTermButton) findViewById(R.id.tv_f2);
		
		m_tv_f2.setButton(this, true, R.id.tv_f2, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f2), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		// F2 to F12 repeat this pattern, each with its own KEY_Fn object.
		m_tv_f2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f2.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F2);
			}
		});

		registerForContextMenu(m_tv_f2);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F3 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f3 = (BTermButton) findViewById(R.id.tv_f3);
		
		m_tv_f3.setButton(this, true, R.id.tv_f3, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f3), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f3.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F3);
			}
		});

		registerForContextMenu(m_tv_f3);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F4 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f4 = (BTermButton) findViewById(R.id.tv_f4);
		
		m_tv_f4.setButton(this, true, R.id.tv_f4, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f4), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f4.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F4);
			}
		});

		registerForContextMenu(m_tv_f4);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F5 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f5 = (BTermButton) findViewById(R.id.tv_f5);
		
		m_tv_f5.setButton(this, true, R.id.tv_f5, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f5), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f5.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F5);
			}
		});

		registerForContextMenu(m_tv_f5);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F6 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f6 = (BTermButton) findViewById(R.id.tv_f6);
		
		m_tv_f6.setButton(this, true, R.id.tv_f6, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f6), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f6.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F6);
			}
		});

		registerForContextMenu(m_tv_f6);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F7 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f7 = (BTermButton) findViewById(R.id.tv_f7);
		
		m_tv_f7.setButton(this, true, R.id.tv_f7, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f7), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f7.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F7);
			}
		});

		registerForContextMenu(m_tv_f7);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F8 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f8 = (BTermButton) findViewById(R.id.tv_f8);
		
		m_tv_f8.setButton(this, true, R.id.tv_f8, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f8), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f8.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F8);
			}
		});

		registerForContextMenu(m_tv_f8);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F9 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f9 = (BTermButton) findViewById(R.id.tv_f9);
		
		m_tv_f9.setButton(this, true, R.id.tv_f9, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f9), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f9.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F9);
			}
		});

		registerForContextMenu(m_tv_f9);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F10 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f10 = (BTermButton) findViewById(R.id.tv_f10);
		
		m_tv_f10.setButton(this, true, R.id.tv_f10, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f10), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f10.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F10);
			}
		});

		registerForContextMenu(m_tv_f10);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F11 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f11 = (BTermButton) findViewById(R.id.tv_f11);
		
		m_tv_f11.setButton(this, true, R.id.tv_f11, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f11), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f11.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F11);
			}
		});

		registerForContextMenu(m_tv_f11);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F12 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f12 = (BTermButton) findViewById(R.id.tv_f12);
		
		m_tv_f12.setButton(this, true, R.id.tv_f12, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_f12), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_f12.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f12.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F12);
			}
		});

		registerForContextMenu(m_tv_f12);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_ESC button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_esc = (BTermButton) findViewById(R.id.tv_esc);
		
		m_tv_esc.setButton(this, true, R.id.tv_esc, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_esc), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		// ESC follows the same pattern, using KEY_ESC.
		m_tv_esc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_esc.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_ESC);
			}
		});

		registerForContextMenu(m_tv_esc);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_INS button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_ins = (BTermButton) findViewById(R.id.tv_ins);
		
		m_tv_ins.setButton(this, true, R.id.tv_ins, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_ins), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		
		// The special-key buttons are wired in the order INS, HME, PUP, TAB, DEL, END, PDN, which
		// has no effect on behaviour because each handler is independent.
		m_tv_ins.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_ins.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_INS);
			}
		});

		registerForContextMenu(m_tv_ins);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_HME button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_hme = (BTermButton) findViewById(R.id.tv_hme);
		
		m_tv_hme.setButton(this, true, R.id.tv_hme, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_hme), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		
		m_tv_hme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_hme.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_HME);
			}
		});

		registerForContextMenu(m_tv_hme);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_PUP button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_pup = (BTermButton) findViewById(R.id.tv_pup);
		
		m_tv_pup.setButton(this, true, R.id.tv_pup, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_pup), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_pup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_pup.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_PUP);
			}
		});

		registerForContextMenu(m_tv_pup);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_TAB button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_tab = (BTermButton) findViewById(R.id.tv_tab);
		
		m_tv_tab.setButton(this, true, R.id.tv_tab, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_tab), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_tab.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_TAB);
			}
		});


		registerForContextMenu(m_tv_tab);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_DEL button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_del = (BTermButton) findViewById(R.id.tv_del);
		
		m_tv_del.setButton(this, true, R.id.tv_del, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_del), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_del.drawButtonAsToStatus();
				// Unlike the hardware Delete key path, this button sends KEY_DEL with its stored
				// data type unchanged.
				treatSpecialKey(BTermDocument.KEY_DEL);
			}
		});


		registerForContextMenu(m_tv_del);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_END button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_end = (BTermButton) findViewById(R.id.tv_end);
		
		m_tv_end.setButton(this, true, R.id.tv_end, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_end), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);
		
		m_tv_end.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_end.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_END);
			}
		});

		registerForContextMenu(m_tv_end);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_PDN button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_pdn = (BTermButton) findViewById(R.id.tv_pdn);
		
		m_tv_pdn.setButton(this, true, R.id.tv_pdn, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_pdn), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_pdn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_pdn.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_PDN);
			}
		});

		registerForContextMenu(m_tv_pdn);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_UP button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_up = (BTermButton) findViewById(R.id.tv_up);
		
		m_tv_up.setButton(this, true, R.id.tv_up, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_up), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		// The arrow buttons use the same pattern as the other special keys, with KEY_UP, KEY_LT,
		// KEY_RT and KEY_DN.
		m_tv_up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_up.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_UP);
			}
		});

		registerForContextMenu(m_tv_up);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_LT button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_lt = (BTermButton) findViewById(R.id.tv_lt);
		
		m_tv_lt.setButton(this, true, R.id.tv_lt, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_lt), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_lt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_lt.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_LT);
			}
		});

		registerForContextMenu(m_tv_lt);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_RT button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_rt = (BTermButton) findViewById(R.id.tv_rt);
		
		m_tv_rt.setButton(this, true, R.id.tv_rt, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_rt), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_rt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_rt.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_RT);
			}
		});

		registerForContextMenu(m_tv_rt);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_DN button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_dn = (BTermButton) findViewById(R.id.tv_dn);
		
		m_tv_dn.setButton(this, true, R.id.tv_dn, BTermButton.BUTTON_TYPE_BUTTON,
				getString(R.string.tv_dn), 
				getString(R.string.tv_bg_b),
				BTermButton.BACKGROUND_DISABLED_TOOL);

		m_tv_dn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_dn.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_DN);
			}
		});

		registerForContextMenu(m_tv_dn);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// SET THE BUTTONS ON THE TOOL LINEAR LAYOUT
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		renewToolButtons();
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// REGISTER CONTEXT MENUS
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		registerForContextMenu(m_asd_terminal);
		// The terminal and the input line are registered for the context menu too, so a long press
		// on either raises it.
		registerForContextMenu(m_et_line);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// INITIALIZE BLUETOOTH
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
		
		// getDefaultAdapter returns null on a device without Bluetooth. finish() does not stop
		// this method on its own, so the return is needed to skip the code that would use the
		// adapter.
		if (m_bluetooth_adapter == null) {
			Toast.makeText(
					BTermActivity.this, 
					"Bluetooth is not supported at this machine.\r\nThis program will close.",
					Toast.LENGTH_SHORT
			).show();
			finish();
			return;
		}
		
		// If bluetooth is enabled
		if (m_bluetooth_adapter.isEnabled()) {
			// Records that Bluetooth was already on before the app started, then continues
			// Bluetooth setup straight away.
			m_document.bluetooth_orig_enabled = true;
			// The status saved by the last run is reset as in the branch below, so that the
			// master or slave start is not refused.
			setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_ENABLING, false);
			initBluetooth();
		} else {
			m_document.bluetooth_orig_enabled = false;
			
			// Mode and status are set before the enable request is shown.
			setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_ENABLING, false);
			
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer comes back to onActivityResult with request code 1; this method
			// does nothing more after starting the request.
			startActivityForResult(i, BTermDocument.REQUEST_CODE_ENABLE);
		}
		
	}

	/*
	 * Runs the main screen of a Bluetooth serial terminal. While the activity is in the foreground, a
	 * broadcast receiver turns adapter discovery and scan-mode events into terminal text and status
	 * changes, and it can start slave mode. Each pause writes the toolbar state, the m_document
	 * settings and the function-key definitions to private SharedPreferences. The options menu opens
	 * the settings, management, configuration and AT-command screens, passing the current state as
	 * intent extras and giving each screen its own request code. On destroy it stops Bluetooth and
	 * returns the adapter's name and on/off state to what m_document recorded.
	 */
    protected void onResume()
    {
        // A new receiver is built on every resume because onPause discards the previous one.
        receiver_inquire_device = new BroadcastReceiver() 
        {
        	 public void onReceive(Context context, Intent intent) 
        	 {
        	   if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) 
        	   {
        		   // Marks discovery as running before any ACTION_FOUND results arrive, then
        		   // starts a new terminal line so device entries print below the current text.
        		   setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND, BTermDocument.BLUETOOTH_STATUS_INQUIRING, false);
        		   
        		   addStringToTerminal("\r\n", false);
        	   } 
        	   else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) 
        	   {
        		   if(m_document.bluetooth_response_message)
        		   {
            		   // The OK line is written only when response messages are turned on; the
            		   // status update below runs either way.
            		   addStringToTerminal("OK\r\n", false);        			   
        		   }        			   
        		   
        		   setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);
        	   } 
        	   else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) 
        	   {
        		    // Get the device's name
					String bluetoothdevice_name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);					
					
					// Each found device is printed as "name,address" followed by a blank line,
					// with the address passed through getPureAddress first. A null name prints as
					// the text "null" through string concatenation.
					BluetoothDevice bluetoothdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        		    // Get the device's address
					String discovered_address = BTermDocument.getPureAddress(bluetoothdevice.getAddress());
					
					// add found device's to terminal
        		    addStringToTerminal(bluetoothdevice_name + "," + discovered_address + "\r\n" + "\r\n", false);
        	   }
        	   else if (intent.getAction().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) 
        	   {
					// If the extra is missing, SCAN_MODE_NONE is used, so the switch does nothing.
					int scanmode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
    		   
					// Reacts only when listening mode is above zero and no connection thread
					// exists.
					if((m_document.bluetooth_listening_mode > BTermDocument.BLUETOOTH_LISTENING_MODE_NONE) && (m_thread_connect == null))
            		{
	   		    		switch(scanmode)
	   		    		{            		    		
	   		    		// Only the connectable mode starts slave mode; every other scan mode is
	   		    		// ignored here.
	   		    		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:                 		    
	   			    		setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);

	   			    		doSlave();
	   		    			break;
	   		    		}
            		}
        	   } 
			}
        };
        
		// Register the BroadcastReceiver
		registerReceiver(receiver_inquire_device, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// One receiver is registered once per action. A single unregisterReceiver call in onPause
		// removes all four registrations.
		registerReceiver(receiver_inquire_device, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(receiver_inquire_device, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(receiver_inquire_device, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));

        // The receiver is registered before the superclass resume runs.
        super.onResume();
    }
    
    protected void onStart() 
	{
    	super.onStart();
    }
    
    /**
     * Stores the toolbar state, document settings and key definitions under fixed key strings.
     * Renaming a key means a value saved under the old name is no longer read. The preference file
     * is named after the app_name string resource.
     */
    public void savePreferences()
    {
    	SharedPreferences preferences = getSharedPreferences(getText(R.string.app_name).toString(), Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	// Clearing first means each save holds exactly the keys written below and no stale
    	// entries.
    	editor.clear();
    	
    	editor.putBoolean("tool_visible", m_ll_tool_visible);
    	
		editor.putBoolean("input_checked", m_tv_input.m_checked);
    	editor.putBoolean("func_checked", m_tv_func.m_checked);
    	editor.putBoolean("spcl checked", m_tv_spcl.m_checked);
    	editor.putBoolean("ctrl_checked", m_tv_ctrl.m_checked);
    	editor.putBoolean("alt_checked", m_tv_alt.m_checked);
    	editor.putBoolean("cr_checked", m_tv_cr.m_checked);
    	editor.putBoolean("lf_checked", m_tv_lf.m_checked);
    	
    	editor.putInt("terminal_mode", m_document.terminal_mode);
    	
    	editor.putInt("log_size", m_document.terminal_log_size);
    	editor.putInt("display_size", m_document.terminal_display_size);
    	editor.putInt("display_line", m_document.terminal_display_line);
    	editor.putFloat("text_size", m_document.terminal_text_size);
    	editor.putBoolean("local_echo", m_document.terminal_local_echo);
    	editor.putBoolean("auto_scroll", m_document.terminal_auto_scroll);
    	editor.putInt("new_line_receive", m_document.terminal_new_line_receive);
    	editor.putInt("new_line_transmit", m_document.terminal_new_line_transmit);
    	editor.putInt("color_background", m_document.terminal_color_background);
    	
    	// Saves the adapter's current name, not bluetooth_orig_name.
    	editor.putString("bluetooth_device_name", m_bluetooth_adapter.getName());
    	editor.putInt("bluetooth_mode", m_document.bluetooth_mode);
    	editor.putInt("bluetooth_status", m_document.bluetooth_status);
    	editor.putString("bluetooth_last_connected_device", m_document.bluetooth_last_connected_device);
    	editor.putBoolean("bluetooth_response_message", m_document.bluetooth_response_message);
		editor.putBoolean("bluetooth_escape_sequence", m_document.bluetooth_escape_sequence);
		// SharedPreferences has no char type, so the escape character is stored as a one-character
		// String.
		editor.putString("bluetooth_escape_sequence_character", "" + m_document.bluetooth_escape_sequence_character);
		editor.putInt("bluetooth_intercharacter_timeout", m_document.bluetooth_intercharacter_timeout);
		
		// Each key is saved as a pair: its data_type and its str_custom text.
		editor.putInt("key_f1_type", BTermDocument.KEY_F1.data_type);
		editor.putString("key_f1_data", BTermDocument.KEY_F1.str_custom);
		
		editor.putInt("key_f2_type", BTermDocument.KEY_F2.data_type);
		editor.putString("key_f2_data", BTermDocument.KEY_F2.str_custom);
		
		editor.putInt("key_f3_type", BTermDocument.KEY_F3.data_type);
		editor.putString("key_f3_data", BTermDocument.KEY_F3.str_custom);
		
		editor.putInt("key_f4_type", BTermDocument.KEY_F4.data_type);
		editor.putString("key_f4_data", BTermDocument.KEY_F4.str_custom);
		
		editor.putInt("key_f5_type", BTermDocument.KEY_F5.data_type);
		editor.putString("key_f5_data", BTermDocument.KEY_F5.str_custom);
		
		editor.putInt("key_f6_type", BTermDocument.KEY_F6.data_type);
		editor.putString("key_f6_data", BTermDocument.KEY_F6.str_custom);
		
		editor.putInt("key_f7_type", BTermDocument.KEY_F7.data_type);
		editor.putString("key_f7_data", BTermDocument.KEY_F7.str_custom);
		
		editor.putInt("key_f8_type", BTermDocument.KEY_F8.data_type);
		editor.putString("key_f8_data", BTermDocument.KEY_F8.str_custom);
		
		editor.putInt("key_f9_type", BTermDocument.KEY_F9.data_type);
		editor.putString("key_f9_data", BTermDocument.KEY_F9.str_custom);
		
		editor.putInt("key_f10_type", BTermDocument.KEY_F10.data_type);
		editor.putString("key_f10_data", BTermDocument.KEY_F10.str_custom);
		
		editor.putInt("key_f11_type", BTermDocument.KEY_F11.data_type);
		editor.putString("key_f11_data", BTermDocument.KEY_F11.str_custom);
		
		editor.putInt("key_f12_type", BTermDocument.KEY_F12.data_type);
		editor.putString("key_f12_data", BTermDocument.KEY_F12.str_custom);
		
		editor.putInt("key_esc_type", BTermDocument.KEY_ESC.data_type);
		editor.putString("key_esc_data", BTermDocument.KEY_ESC.str_custom);

		editor.putInt("key_tab_type", BTermDocument.KEY_TAB.data_type);
		editor.putString("key_tab_data", BTermDocument.KEY_TAB.str_custom);
		
		editor.putInt("key_ins_type", BTermDocument.KEY_INS.data_type);
		editor.putString("key_ins_data", BTermDocument.KEY_INS.str_custom);
		
		editor.putInt("key_del_type", BTermDocument.KEY_DEL.data_type);
		editor.putString("key_del_data", BTermDocument.KEY_DEL.str_custom);
		
		editor.putInt("key_hme_type", BTermDocument.KEY_HME.data_type);
		editor.putString("key_hme_data", BTermDocument.KEY_HME.str_custom);
		
		editor.putInt("key_end_type", BTermDocument.KEY_END.data_type);
		editor.putString("key_end_data", BTermDocument.KEY_END.str_custom);
		
		editor.putInt("key_pup_type", BTermDocument.KEY_PUP.data_type);
		editor.putString("key_pup_data", BTermDocument.KEY_PUP.str_custom);

		editor.putInt("key_pdn_type", BTermDocument.KEY_PDN.data_type);
		editor.putString("key_pdn_data", BTermDocument.KEY_PDN.str_custom);

		editor.putInt("key_up_type", BTermDocument.KEY_UP.data_type);
		editor.putString("key_up_data", BTermDocument.KEY_UP.str_custom);

		editor.putInt("key_dn_type", BTermDocument.KEY_DN.data_type);
		editor.putString("key_dn_data", BTermDocument.KEY_DN.str_custom);

		editor.putInt("key_lt_type", BTermDocument.KEY_LT.data_type);
		editor.putString("key_lt_data", BTermDocument.KEY_LT.str_custom);

		editor.putInt("key_rt_type", BTermDocument.KEY_RT.data_type);
		editor.putString("key_rt_data", BTermDocument.KEY_RT.str_custom);
		
		// commit writes to storage synchronously on the calling thread before returning.
		editor.commit();
    }
    
    protected void onPause() 
    {
        // The null check prevents a second unregister, which would throw IllegalArgumentException
        // for a receiver that is not registered.
        if (receiver_inquire_device != null)
        {        	
        	unregisterReceiver(receiver_inquire_device);       	
        	receiver_inquire_device = null;
        }
		
        // Saving on every pause keeps the settings even if the process is later killed without
        // onStop or onDestroy.
        savePreferences();
        
    	super.onPause();
    }
    
    protected void onStop() 
	{
    	super.onStop();
    }
    
    /**
     * Item ids 2 to 7 are the values onOptionsItemSelected switches on. All items use order 0, so
     * they appear in the order they are added.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	if(m_ll_tool_visible)
    	{
        	// This sets only the first title; onPrepareOptionsMenu refreshes it each time the menu
        	// opens.
        	menu.add(0, MENU_ITEM_TOOL, 0, STRING_MENU_ITEM_TOOL_HIDE).setIcon(R.drawable.hide_tool_box);
    	}
    	else
    	{
        	menu.add(0, MENU_ITEM_TOOL, 0, STRING_MENU_ITEM_TOOL_SHOW).setIcon(R.drawable.show_tool_box);
    	}
    	
    	menu.add(0, MENU_ITEM_TERMINAL, 0, STRING_MENU_ITEM_TERMINAL).setIcon(R.drawable.terminal_settings);

    	menu.add(0, MENU_ITEM_BLUETOOTH_MANAGEMENT, 0, STRING_MENU_ITEM_BLUETOOTH_MANAGEMENT).setIcon(R.drawable.bluetooth_management);
    	menu.add(0, MENU_ITEM_BLUETOOTH_CONFIGURATION, 0, STRING_MENU_ITEM_BLUETOOTH_CONFIGURATION).setIcon(R.drawable.bluetooth_configuration);
 	
    	menu.add(0, MENU_ITEM_ATCOMMAND, 0, STRING_MENU_ITEM_ATCOMMAND).setIcon(R.drawable.atcommand);
    	
       	menu.add(0, MENU_ITEM_CLOSE, 0, STRING_MENU_ITEM_CLOSE).setIcon(R.drawable.close);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Returns true only for the toolbox toggle; the other items start an activity or finish and
     * return false. Request codes 1001 to 1004 tell the results of the four launched screens
     * apart.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// The superclass result is ignored; the switch below decides the return value.
		super.onOptionsItemSelected(item);
		
    	
    	boolean return_value = false;
    	
		switch(item.getItemId())
		{
			case MENU_ITEM_TERMINAL:
			{				
		    	// The terminal settings screen receives only the terminal_* values and returns
		    	// under request code 1002.
		    	Intent intent = new Intent(BTermActivity.this, BTermTerminalActivity.class);
		    
		    	intent.putExtra("log_size", m_document.terminal_log_size);
		    	intent.putExtra("display_size", m_document.terminal_display_size);
		    	intent.putExtra("display_line", m_document.terminal_display_line);
		    	intent.putExtra("text_size", m_document.terminal_text_size);
		    	intent.putExtra("local_echo", m_document.terminal_local_echo);
		    	intent.putExtra("auto_scroll", m_document.terminal_auto_scroll);
		    	intent.putExtra("new_line_receive", m_document.terminal_new_line_receive);
		    	intent.putExtra("new_line_transmit", m_document.terminal_new_line_transmit);
		    	intent.putExtra("color_background", m_document.terminal_color_background);
		    	
		    	startActivityForResult(intent, SUBACTIVITY_TERMINAL);
				break;
			}
			
			case MENU_ITEM_CLOSE:
			{            	
            	// Finishing leads through onPause and onDestroy, so preferences are saved and the
            	// adapter state is restored.
            	finish();
				
            	break;
			}				            		
			case MENU_ITEM_BLUETOOTH_CONFIGURATION:
			{				
		    	Intent intent = new Intent(BTermActivity.this, BTermBluetoothConfigurationActivity.class);
		    
		    	// This block always runs and adds the adapter's current name and normalized
		    	// address.
		    	if(true)
				{				    	
			    	String strDeviceName = m_bluetooth_adapter.getName();
			     	    	
			    	intent.putExtra("bluetooth_device_name", strDeviceName);
			    	intent.putExtra("bluetooth_bdaddress", BTermDocument.getPureAddress(m_bluetooth_adapter.getAddress()));
				}
			
		    	intent.putExtra("bluetooth_mode", m_document.bluetooth_mode);
		    	intent.putExtra("bluetooth_status", m_document.bluetooth_status);
		    	intent.putExtra("terminal_mode", m_document.terminal_mode);
		    	intent.putExtra("bluetooth_last_connected_device", m_document.bluetooth_last_connected_device);
		    	intent.putExtra("bluetooth_response_message", m_document.bluetooth_response_message);
		    	intent.putExtra("bluetooth_escape_sequence", m_document.bluetooth_escape_sequence);
		    	intent.putExtra("bluetooth_escape_sequence_character", m_document.bluetooth_escape_sequence_character);
		    	intent.putExtra("bluetooth_intercharacter_timeout", m_document.bluetooth_intercharacter_timeout);

				// The configuration screen's result returns under request code 1004.
				startActivityForResult(intent, SUBACTIVITY_BLUETOOTH_CONFIGURATION);
				
				break;
			}     
			
			case MENU_ITEM_BLUETOOTH_MANAGEMENT:
			{				
		    	Intent intent = new Intent(BTermActivity.this, BTermBluetoothManagementActivity.class);
		    
		    	if(true)
				{				    	
			    	String strDeviceName = m_bluetooth_adapter.getName();
			     	    	
			    	intent.putExtra("bluetooth_device_name", strDeviceName);
			    	intent.putExtra("bluetooth_bdaddress", BTermDocument.getPureAddress(m_bluetooth_adapter.getAddress()));
				}
			
		    	intent.putExtra("bluetooth_mode", m_document.bluetooth_mode);
		    	intent.putExtra("bluetooth_status", m_document.bluetooth_status);
		    	intent.putExtra("terminal_mode", m_document.terminal_mode);
		    	intent.putExtra("bluetooth_last_connected_device", m_document.bluetooth_last_connected_device);
		    	intent.putExtra("bluetooth_response_message", m_document.bluetooth_response_message);
		    	intent.putExtra("bluetooth_escape_sequence", m_document.bluetooth_escape_sequence);
		    	intent.putExtra("bluetooth_escape_sequence_character", m_document.bluetooth_escape_sequence_character);
		    	intent.putExtra("bluetooth_intercharacter_timeout", m_document.bluetooth_intercharacter_timeout);
		    	
		    	{
		    		boolean enable;
		    		
		    		if(true)
					{
		    			enable = true;
		    			
		    			// Remote configuration is offered only when the check method returns true;
		    			// otherwise the flag is false.
		    			if(!checkThreadConnectPossibleInitiateRemoteConfiguration())
		    			{
		    				enable = false;
		    			}
					}
		    		
		    		// The extra key contains spaces and must match the string the launched screen
		    		// reads.
		    		intent.putExtra("bluetooth remote configuration enable", enable);
		    	}
		    	
		    	{
		    		boolean enable;
		    		
		    		// The export/import flag comes straight from its check method.
		    		enable = checkThreadConnectPossibleExportImportConfiguration();
		    		
		    		intent.putExtra("bluetooth export import configuration enable", enable);
		    	}
		    	
				// The management screen's result returns under request code 1003.
				startActivityForResult(intent, SUBACTIVITY_BLUETOOTH_MANAGEMENT);
				
				break;
			}
			
			case MENU_ITEM_ATCOMMAND:
			{
		    	Intent intent = new Intent(BTermActivity.this, BTermATCommandActivity.class);
		    	// The AT command screen needs only the mode, the status and the escape-sequence
		    	// settings, and returns under 1001.
		    	intent.putExtra("terminal_mode", m_document.terminal_mode);
		    	intent.putExtra("bluetooth_status", m_document.bluetooth_status);
		    	intent.putExtra("bluetooth_escape_sequence", m_document.bluetooth_escape_sequence);
		    	intent.putExtra("bluetooth_escape_sequence_character", m_document.bluetooth_escape_sequence_character);
				startActivityForResult(intent, SUBACTIVITY_ATCOMMAND);
				
				break;				
			}
			
			case MENU_ITEM_TOOL:
			{				
				if(m_ll_tool_visible) // tools just started and is visible
				{
					// INVISIBLE hides the row but keeps its layout space, so the surrounding views
					// do not shift.
					m_ll_tool.setVisibility(View.INVISIBLE);
				}
				else // tools started and is invisible
				{
					m_ll_tool.setVisibility(View.VISIBLE);
				}
				
				// The flag flips after the view changes, so each selection alternates between
				// showing and hiding.
				m_ll_tool_visible = !m_ll_tool_visible;			
				
				// Returning true marks the toolbox toggle as handled by this activity.
				return_value = true;
				
				break;
			}
				
			default:
				break;
		}	
		
    	return return_value;
    }
    
    /**
     * Runs before each menu display. It keeps item 2's title and icon matched to m_ll_tool_visible
     * after a toggle, and relies on onCreateOptionsMenu having added item 2.
     */
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	MenuItem m = menu.findItem(MENU_ITEM_TOOL);

    	if(m_ll_tool_visible) // tools just started and is visible
		{
    		m.setTitle(STRING_MENU_ITEM_TOOL_HIDE);
    		m.setIcon(R.drawable.hide_tool_box);
		}
		else // tools started and is invisible
		{
			m.setTitle(STRING_MENU_ITEM_TOOL_SHOW);
			m.setIcon(R.drawable.show_tool_box);
		}
    	
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onDestroy() 
    {
    	super.onDestroy();
    	
    	// Both again flags are cleared before listening is disabled and Bluetooth is stopped.
    	m_document.bluetooth_connecting_again = false;
    	m_document.bluetooth_listening_again = false;
    	
        m_document.disableBluetoothListening();
    	
    	stopBluetooth(true);
    	
	    // A null adapter skips all restoring.
	    if(m_bluetooth_adapter != null)
	    {	    
	    	// restore bluetooth properties
	    	if(m_document.bluetooth_orig_name.length() > 0)
		    {	    		    	
	    		if(!m_document.bluetooth_orig_name.equals(m_bluetooth_adapter.getName()))
	    		{
		    		m_bluetooth_adapter.setName(m_document.bluetooth_orig_name);	    		    		
	    		}	    		    	   
	    	}
	    
	    	// Turns the adapter off only if it was off when bluetooth_orig_enabled was recorded.
	    	if(!m_document.bluetooth_orig_enabled)
		    {
		    	m_bluetooth_adapter.disable();
		    }
	    }
    }

	/*
	 * Routes the results of activities started from this screen back into the terminal. Depending on
	 * the request code, it starts Bluetooth or closes the app, starts a listening thread, sends text
	 * to the remote device and echoes it locally, or applies changed settings to the shared document
	 * and the terminal view. m_document holds the settings and status that are read and changed here,
	 * m_asd_terminal draws them, and m_thread_connect carries writes and configuration work. Every
	 * send follows the same order: clear apply_keyboard, run processCtrlAlt, log the text, write it if
	 * connected, echo it, then restore apply_keyboard.
	 */
	/*
	 * Handles the results of the activities started from here: special keys,
	 * AT commands, terminal settings and Bluetooth remote configuration requests.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Stays null for every request code except 15 to 38; the key is applied after the switch.
		BTermSpecialKey special_key = null;

		switch (requestCode) {
		case BTermDocument.REQUEST_CODE_ENABLE:
			// Any result other than RESULT_OK ends the activity.
			if (resultCode == RESULT_OK) {
				initBluetooth();
			} else {
				Toast.makeText(this, "This program will close.", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case BTermDocument.REQUEST_CODE_BTSCAN:
			// Only a positive result counts as granted; RESULT_OK (-1) and RESULT_CANCELED (0)
			// both take the denied branch, while a result of 300 passes.
			if (resultCode > 0) {
				// The slave thread starts only in listening mode 3; in other modes a grant does
				// nothing here.
				if (m_document.bluetooth_listening_mode == BTermDocument.BLUETOOTH_LISTENING_MODE_BOTH) {
					// A duration of -1 sets bluetooth_listening_again; any other duration clears
					// it before the thread starts.
					if (m_document.bluetooth_listening_duration == BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE) {
						m_document.bluetooth_listening_again = true;
					} else {
						m_document.bluetooth_listening_again = false;
					}
					m_thread_slave = new ThreadSlave(BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE);
					m_thread_slave.start();
				}
			} else {
				// ERROR is printed only when response messages are enabled; the toast and status
				// update always happen.
				if (m_document.bluetooth_response_message) {
					addStringToTerminal("ERROR\r\n", false);
				}
				Toast.makeText(this, "Page Scanning Denied.", Toast.LENGTH_SHORT).show();
                setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_NONE, BTermDocument.BLUETOOTH_STATUS_STANDBY, false);
			}
			break;

		// Request codes map one to one onto special keys, so request 27 selects KEY_ESC.
		case CONTEXT_MENU_ITEM_F1:	special_key = BTermDocument.KEY_F1;		break;
		case CONTEXT_MENU_ITEM_F2:	special_key = BTermDocument.KEY_F2;		break;
		case CONTEXT_MENU_ITEM_F3:	special_key = BTermDocument.KEY_F3;		break;
		case CONTEXT_MENU_ITEM_F4:	special_key = BTermDocument.KEY_F4;		break;
		case CONTEXT_MENU_ITEM_F5:	special_key = BTermDocument.KEY_F5;		break;
		case CONTEXT_MENU_ITEM_F6:	special_key = BTermDocument.KEY_F6;		break;
		case CONTEXT_MENU_ITEM_F7:	special_key = BTermDocument.KEY_F7;		break;
		case CONTEXT_MENU_ITEM_F8:	special_key = BTermDocument.KEY_F8;		break;
		case CONTEXT_MENU_ITEM_F9:	special_key = BTermDocument.KEY_F9;		break;
		case CONTEXT_MENU_ITEM_F10:	special_key = BTermDocument.KEY_F10;	break;
		case CONTEXT_MENU_ITEM_F11:	special_key = BTermDocument.KEY_F11;	break;
		case CONTEXT_MENU_ITEM_F12:	special_key = BTermDocument.KEY_F12;	break;
		case CONTEXT_MENU_ITEM_ESC:	special_key = BTermDocument.KEY_ESC;	break;
		case CONTEXT_MENU_ITEM_TAB:	special_key = BTermDocument.KEY_TAB;	break;
		case CONTEXT_MENU_ITEM_INS:	special_key = BTermDocument.KEY_INS;	break;
		case CONTEXT_MENU_ITEM_DEL:	special_key = BTermDocument.KEY_DEL;	break;

		case CONTEXT_MENU_ITEM_HME:	special_key = BTermDocument.KEY_HME;	break;
		case CONTEXT_MENU_ITEM_END:	special_key = BTermDocument.KEY_END;	break;
		case CONTEXT_MENU_ITEM_PUP:	special_key = BTermDocument.KEY_PUP;	break;
		case CONTEXT_MENU_ITEM_PDN:	special_key = BTermDocument.KEY_PDN;	break;

		case CONTEXT_MENU_ITEM_UP:	special_key = BTermDocument.KEY_UP;		break;
		case CONTEXT_MENU_ITEM_DN:	special_key = BTermDocument.KEY_DN;		break;
		case CONTEXT_MENU_ITEM_LT:	special_key = BTermDocument.KEY_LT;		break;
		case CONTEXT_MENU_ITEM_RT:	special_key = BTermDocument.KEY_RT;		break;

		case SUBACTIVITY_ATCOMMAND:
			switch (resultCode) {
			case BTermATCommandActivity.RESULT_TO_TERMINAL:
				// Result 1 sends the command; data is read without a null check.
				String str_atcommand = data.getExtras().getString("atcommand");
				if (str_atcommand != null && str_atcommand.length() > 0) {
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
					str_atcommand = processCtrlAlt(str_atcommand, false);
					m_document.logInputData(str_atcommand);
					// The text goes to the remote device only when a status bit within 0x60 is set
					// (for example status 0x20), a connect thread exists and terminal_mode is 2.
					// Otherwise it is still logged and shown locally.
					if ((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0
							&& m_thread_connect != null && m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
						m_thread_connect.write(str_atcommand);
					}
					inputStringToTerminal(null, str_atcommand, false);
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
				}
				break;
			case BTermATCommandActivity.RESULT_TO_INPUT:
				// Result 2 only places the command in the edit line, so the user can change it
				// before sending.
				str_atcommand = data.getExtras().getString("atcommand");
				if (str_atcommand != null && str_atcommand.length() > 0) {
					m_et_line.setText(str_atcommand);
				}
				break;
			default:
				break;
			}
			break;
		case SUBACTIVITY_TERMINAL:
			switch (resultCode) {
			case RESULT_OK:
				Bundle extras = data.getExtras();
				// Each default is the current value, so a missing extra leaves that setting as it
				// is.
				int new_terminal_log_size = extras.getInt("log_size", m_document.terminal_log_size);
				int new_terminal_display_size = extras.getInt("display_size", m_document.terminal_display_size);
				int new_terminal_display_line = extras.getInt("display_line", m_document.terminal_display_line);
				float new_terminal_text_size = extras.getFloat("text_size", m_document.terminal_text_size);
				m_document.terminal_local_echo = extras.getBoolean("local_echo", m_document.terminal_local_echo);
				m_document.terminal_auto_scroll = extras.getBoolean("auto_scroll", m_document.terminal_auto_scroll);
				m_document.terminal_new_line_receive = extras.getInt("new_line_receive", m_document.terminal_new_line_receive);
				m_document.terminal_new_line_transmit = extras.getInt("new_line_transmit", m_document.terminal_new_line_transmit);
				int new_terminal_color_background = extras.getInt("color_background", m_document.terminal_color_background);

				// terminal display line and log size
				if (m_document.terminal_display_line != new_terminal_display_line) {
					m_document.terminal_display_line = new_terminal_display_line;
				}
				// A smaller log size trims the stored log through fitTerminalLogSize; a larger one
				// is only recorded.
				if (m_document.terminal_log_size > new_terminal_log_size) {
					m_document.terminal_log_size = new_terminal_log_size;
					m_document.fitTerminalLogSize();
				} else if (m_document.terminal_log_size < new_terminal_log_size) {
					m_document.terminal_log_size = new_terminal_log_size;
				}

				// terminal display size
				if (m_document.terminal_display_size > new_terminal_display_size) {
					m_document.terminal_display_size = new_terminal_display_size;
					m_asd_terminal.shrinkDisplaySize();
					scrollAndDrawCursorOfTerminal();
				} else if (m_document.terminal_display_size < new_terminal_display_size) {
					m_document.terminal_display_size = new_terminal_display_size;
				}

				// terminal text size
				if (m_document.terminal_text_size != new_terminal_text_size) {
					m_document.terminal_text_size = new_terminal_text_size;
					m_asd_terminal.applyTextSize();
				}

				// terminal color scheme
				if (m_document.terminal_color_background != new_terminal_color_background) {
					m_document.terminal_color_background = new_terminal_color_background;
					m_asd_terminal.setColor();
				}
				break;
			// Results 1 to 3 are actions rather than settings: clear the screen, clear the buffer,
			// or view the log.
			case BTermTerminalActivity.RESULT_CLEAN_SCREEN:
				clearScreen();
				break;
			case BTermTerminalActivity.RESULT_CLEAN_BUFFER:
				clearBuffer();
				break;
			case BTermTerminalActivity.RESULT_VIEW_LOG:
				viewLogData();
				break;
			default:
				break;
			}
			break;
		case SUBACTIVITY_BLUETOOTH_MANAGEMENT:
			if (resultCode == RESULT_OK) {
				String str_atcommand = data.getExtras().getString("atcommand");
				if (str_atcommand != null && str_atcommand.length() > 0) {
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
					str_atcommand = processCtrlAlt(str_atcommand, false);
					m_document.logInputData(str_atcommand);
					if ((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0
							&& m_thread_connect != null && m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
						m_thread_connect.write(str_atcommand);
					}
					inputStringToTerminal(null, str_atcommand, false);
					m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
				}
			} else if (resultCode == BTermBluetoothManagementActivity.RESULT_REMOTE_CONFIGURATION) {
				// The connect thread's m_status is set to 1 before it processes the string, and
				// only if the readiness check passes.
				String str_string = data.getExtras().getString("bluetooth remote configuration enable");
				if (str_string != null && str_string.length() > 0) {
					if (checkThreadConnectPossibleInitiateRemoteConfiguration()) {
						m_thread_connect.m_status = ThreadConnect.STATUS_REMOTE_CONFIGURATION_STARTED;
						m_thread_connect.processRemoteConfiguration(str_string);
					}
				}
			} else if (resultCode == BTermBluetoothManagementActivity.RESULT_EXPORT_CONFIGURATION) {
				// Export (result 2) and import (result 3) share one readiness check.
				if (checkThreadConnectPossibleExportImportConfiguration()) {
					m_thread_connect.processExportConfigurations();
				}
			} else if (resultCode == BTermBluetoothManagementActivity.RESULT_IMPORT_CONFIGURATION) {
				if (checkThreadConnectPossibleExportImportConfiguration()) {
					m_thread_connect.processImportConfigurations();
				}
			}
			break;
		case SUBACTIVITY_BLUETOOTH_CONFIGURATION:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// The count is stored under "atcommand" and the commands under "atcommand0"
				// onward, so a count of 3 sends atcommand0, atcommand1 and atcommand2 in that
				// order. Missing or empty entries are skipped.
				int atcommand_count = extras.getInt("atcommand", 0);
				for (int i = 0; i < atcommand_count; i++) {
					String str_atcommand = extras.getString("atcommand" + i);
					if (str_atcommand != null && str_atcommand.length() > 0) {
						m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
						str_atcommand = processCtrlAlt(str_atcommand, false);
						m_document.logInputData(str_atcommand);
						if ((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0
								&& m_thread_connect != null && m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
							m_thread_connect.write(str_atcommand);
						}
						inputStringToTerminal(null, str_atcommand, false);
						m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
					}
				}
			}
			break;
		case SUBACTIVITY_DEVICE_SELECT_INPUT:
		case SUBACTIVITY_DEVICE_SELECT_TERMINAL:
			if (resultCode == RESULT_OK) {
				String str_device = data.getExtras().getString("bluetooth_bdaddress");
				if (str_device != null) {
					// Request 1005 appends the address to the edit line; request 1006 sends it
					// through the same path as an AT command.
					if (requestCode == SUBACTIVITY_DEVICE_SELECT_INPUT) {
						m_et_line.append(str_device);
					} else {
						m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_NONE;
						str_device = processCtrlAlt(str_device, false);
						m_document.logInputData(str_device);
						if ((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED) > 0
								&& m_thread_connect != null && m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
							m_thread_connect.write(str_device);
						}
						inputStringToTerminal(null, str_device, false);
						m_asd_terminal.apply_keyboard = BTermTerminal.APPLY_KEYBOARD_START;
					}
				}
			}
			break;
		case SUBACTIVITY_BLUETOOTH_LOG_DATA:
			// RESULT_OK clears the buffer, and result 1 shows the log data.
			if (resultCode == RESULT_OK) {
				clearBuffer();
			} else if (resultCode == BTermLogDataActivity.RESULT_RELOAD) {
				viewLogData();
			}
			break;

		default:
			// Unhandled request codes are passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
		if (special_key != null) {
			// On RESULT_OK the returned extras configure the chosen key; any other result only
			// refreshes the key buttons.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				setSpecialKey(extras, special_key);
			} else {
				renewSpecialKeyButtons();
			}
		}
	}


	/*
	 * Builds and handles the context menus of a terminal screen. A long press on the input line, the
	 * terminal view or the CR, LF, Enter or Clear button opens a general menu of terminal actions. A
	 * long press on any other special-key button goes straight to that key's editor; any other view
	 * gets a list of all special keys. Menu item ids 15–38 are passed on as request codes to
	 * startActivityForResult, so each editor result can be matched back to its key. setSpecialKey
	 * writes the returned settings into the static BTermDocument key objects, which the whole app
	 * shares, and optionally into a whole key group before the buttons are refreshed.
	 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The super call runs first so the base class's menu handling is kept before this method
        // adds its own items.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // These six views share one general menu; every other view falls through to a key-specific
        // branch or to the key list at the end.
        if(v.equals(m_et_line) || v.equals(m_asd_terminal) || v.equals(m_tv_cr) || v.equals(m_tv_lf) || v.equals(m_tv_enter) || v.equals(m_tv_clear))
        {
            menu.setHeaderTitle("Select Context Menu");

            // Item ids here are the cases switched on in onContextItemSelected, so an id changed
            // in one place must be changed in the other.
            menu.add(0, CONTEXT_MENU_ITEM_LOG_DATA, 0, STRING_CONTEXT_MENU_ITEM_LOG_DATA);
            
            menu.add(0, CONTEXT_MENU_ITEM_CLEAR_SCREEN, 0, STRING_CONTEXT_MENU_ITEM_CLEAR_SCREEN);
            menu.add(0, CONTEXT_MENU_ITEM_CLEAR_BUFFER, 0, STRING_CONTEXT_MENU_ITEM_CLEAR_BUFFER);
            MenuItem mi;
            mi = menu.add(0, CONTEXT_MENU_ITEM_LOCAL_ECHO, 0, STRING_CONTEXT_MENU_ITEM_LOCAL_ECHO);
            mi.setCheckable(true);
            // The checkmark is rebuilt from the document flag each time the menu opens. Case 10
            // only toggles the flag and does not touch this item.
            mi.setChecked(m_document.terminal_local_echo);
            mi = menu.add(0, CONTEXT_MENU_ITEM_AUTO_SCROLL, 0, STRING_CONTEXT_MENU_ITEM_AUTO_SCROLL);
            mi.setCheckable(true);
            mi.setChecked(m_document.terminal_auto_scroll);
            // The label follows m_ll_tool_visible. Both labels use id 2, and case 2 toggles
            // whatever the current state is.
            if(m_ll_tool_visible)
                menu.add(0, MENU_ITEM_TOOL, 0, STRING_MENU_ITEM_TOOL_HIDE);
            else
                menu.add(0, MENU_ITEM_TOOL, 0, STRING_MENU_ITEM_TOOL_SHOW);
            // "Select Device" is offered only when the device-selection command is allowed in the current state
            if((m_document.terminal_mode & BTermDocument.at_commands[BTermATCommand.IDX_ATD].terminal_mode)!=0 &&
               (m_document.bluetooth_status & BTermDocument.at_commands[BTermATCommand.IDX_ATD].bluetooth_status)!=0)
            {
                // The two ids differ only in the request code later passed to selectDevice. From
                // the terminal view the path is 12 → 1006, and from the other views it is 13 →
                // 1005, so the result can tell which view asked.
                if(v.equals(m_asd_terminal))
                    menu.add(0, CONTEXT_MENU_ITEM_SELECT_DEVICE_TERMINAL, 0, STRING_CONTEXT_MENU_ITEM_SELECT_DEVICE);
                else
                    menu.add(0, CONTEXT_MENU_ITEM_SELECT_DEVICE_INPUT, 0, STRING_CONTEXT_MENU_ITEM_SELECT_DEVICE);
            }
            // Help and Exit are always added last, whatever the mode and status bits are.
            menu.add(0, CONTEXT_MENU_ITEM_HELP, 0, STRING_CONTEXT_MENU_ITEM_HELP);
            menu.add(0, MENU_ITEM_CLOSE, 0, STRING_MENU_ITEM_CLOSE);
        }
        else if(v.equals(m_tv_f1))
        {
            // No menu items are added in this branch; the F1 editor is launched at once with
            // request code 15. That is the same id the full key list gives F1, so both paths
            // return through the same request code.
            customizeSpecialKey(CONTEXT_MENU_ITEM_F1, BTermDocument.KEY_F1);
        }
        else if(v.equals(m_tv_f2))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F2, BTermDocument.KEY_F2);
        }
        else if(v.equals(m_tv_f3))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F3, BTermDocument.KEY_F3);
        }
        else if(v.equals(m_tv_f4))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F4, BTermDocument.KEY_F4);
        }
        else if(v.equals(m_tv_f5))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F5, BTermDocument.KEY_F5);
        }
        else if(v.equals(m_tv_f6))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F6, BTermDocument.KEY_F6);
        }
        else if(v.equals(m_tv_f7))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F7, BTermDocument.KEY_F7);
        }
        else if(v.equals(m_tv_f8))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F8, BTermDocument.KEY_F8);
        }
        else if(v.equals(m_tv_f9))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F9, BTermDocument.KEY_F9);
        }
        else if(v.equals(m_tv_f10))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F10, BTermDocument.KEY_F10);
        }
        else if(v.equals(m_tv_f11))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F11, BTermDocument.KEY_F11);
        }
        else if(v.equals(m_tv_f12))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_F12, BTermDocument.KEY_F12);
        }

        else if(v.equals(m_tv_esc))
        {
            // The ESC to RT branches continue the numbering 27–38 in the same order as the list
            // below and the switch in onContextItemSelected.
            customizeSpecialKey(CONTEXT_MENU_ITEM_ESC, BTermDocument.KEY_ESC);
        }
        else if(v.equals(m_tv_tab))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_TAB, BTermDocument.KEY_TAB);
        }
        else if(v.equals(m_tv_ins))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_INS, BTermDocument.KEY_INS);
        }
        else if(v.equals(m_tv_del))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_DEL, BTermDocument.KEY_DEL);
        }
        else if(v.equals(m_tv_hme))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_HME, BTermDocument.KEY_HME);
        }
        else if(v.equals(m_tv_end))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_END, BTermDocument.KEY_END);
        }
        else if(v.equals(m_tv_pup))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_PUP, BTermDocument.KEY_PUP);
        }
        else if(v.equals(m_tv_pdn))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_PDN, BTermDocument.KEY_PDN);
        }
        else if(v.equals(m_tv_up))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_UP, BTermDocument.KEY_UP);
        }
        else if(v.equals(m_tv_dn))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_DN, BTermDocument.KEY_DN);
        }
        else if(v.equals(m_tv_lt))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_LT, BTermDocument.KEY_LT);
        }
        else if(v.equals(m_tv_rt))
        {
            customizeSpecialKey(CONTEXT_MENU_ITEM_RT, BTermDocument.KEY_RT);
        }
        else
        {
            // Fallback for any other view that has a context menu. It lists all 24 special keys
            // under ids 15–38, in the same order as the direct branches above.
            menu.setHeaderTitle("Customize Special Keys");
            menu.add(0, CONTEXT_MENU_ITEM_F1, 0, BTermDocument.KEY_F1.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F2, 0, BTermDocument.KEY_F2.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F3, 0, BTermDocument.KEY_F3.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F4, 0, BTermDocument.KEY_F4.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F5, 0, BTermDocument.KEY_F5.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F6, 0, BTermDocument.KEY_F6.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F7, 0, BTermDocument.KEY_F7.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F8, 0, BTermDocument.KEY_F8.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F9, 0, BTermDocument.KEY_F9.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F10, 0, BTermDocument.KEY_F10.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F11, 0, BTermDocument.KEY_F11.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_F12, 0, BTermDocument.KEY_F12.context_menu_title);
            
            menu.add(0, CONTEXT_MENU_ITEM_ESC, 0, BTermDocument.KEY_ESC.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_TAB, 0, BTermDocument.KEY_TAB.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_INS, 0, BTermDocument.KEY_INS.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_DEL, 0, BTermDocument.KEY_DEL.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_HME, 0, BTermDocument.KEY_HME.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_END, 0, BTermDocument.KEY_END.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_PUP, 0, BTermDocument.KEY_PUP.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_PDN, 0, BTermDocument.KEY_PDN.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_UP, 0, BTermDocument.KEY_UP.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_DN, 0, BTermDocument.KEY_DN.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_LT, 0, BTermDocument.KEY_LT.context_menu_title);
            menu.add(0, CONTEXT_MENU_ITEM_RT, 0, BTermDocument.KEY_RT.context_menu_title);
        }
    }

    /**
     * The caller picks the request code (1005 or 1006) so the sub-activity's result can be told
     * apart by where the request came from.
     */
    public void selectDevice(int subactivity)
    {
        Intent intent = new Intent(this, BTermSelectDeviceActivity.class);
        startActivityForResult(intent, subactivity);
    }

    public void viewLogData()
    {
        Intent intent = new Intent(this, BTermLogDataActivity.class);
        // The whole terminal log is flattened to one String extra, and the text size goes with it,
        // so the viewer does not depend on this activity's state. The request code is 1007.
        intent.putExtra("log_data", m_document.sb_terminal_log.toString());
        intent.putExtra("text_size", m_document.terminal_text_size);
        startActivityForResult(intent, SUBACTIVITY_BLUETOOTH_LOG_DATA);
    }

    /**
     * "what" becomes the request code, and onContextItemSelected always passes ids 15–38 here. The
     * editor receives the key's title and current data type. It also gets the custom string, but
     * only for type 2, plus the default bytes rendered as hex with a "\x[" prefix and "]" suffix.
     */
    public void customizeSpecialKey(int what, BTermSpecialKey sp)
    {
        Intent intent = new Intent(this, BTermSpecialKeyActivity.class);
        intent.putExtra("key_title", sp.context_menu_title);
        intent.putExtra("key_type", sp.data_type);
        // data type 2 carries user-defined data
        if(sp.data_type == BTermSpecialKey.DATA_TYPE_CUSTOM)
            intent.putExtra("key_data", sp.str_custom);
        intent.putExtra("key_default", BTermSpecialKey.convertByteArrayToHexDecimal(sp.data_default, "\\x[", "]"));
        startActivityForResult(intent, what);
    }

    /**
     * Applies an editor result to one key and, optionally, to every F-key or every navigation and
     * editing key. Both flags default to false when missing from the Bundle, so normally only
     * special_key changes. The buttons are re-rendered at the end.
     */
    public void setSpecialKey(Bundle extras, BTermSpecialKey special_key)
    {
        boolean apply_function = extras.getBoolean("key_apply_function", false);
        boolean apply_special = extras.getBoolean("key_apply_special", false);
        int data_type = extras.getInt("key_type");
        String data = null;
        byte[] bytes_data = null;
        // Custom data is read only for type 2. For any other type, data and bytes_data stay null
        // and are never assigned, so keys keep their earlier custom text and bytes.
        if(data_type == BTermSpecialKey.DATA_TYPE_CUSTOM)
        {
            data = extras.getString("key_data");
            bytes_data = extras.getByteArray("key_data_byte_array");
        }
        // Sets all twelve F-keys to the same type. Their custom text and bytes are overwritten
        // only when that type is 2.
        if(apply_function)
        {
            BTermDocument.KEY_F1.data_type = data_type;
            BTermDocument.KEY_F2.data_type = data_type;
            BTermDocument.KEY_F3.data_type = data_type;
            BTermDocument.KEY_F4.data_type = data_type;
            BTermDocument.KEY_F5.data_type = data_type;
            BTermDocument.KEY_F6.data_type = data_type;
            BTermDocument.KEY_F7.data_type = data_type;
            BTermDocument.KEY_F8.data_type = data_type;
            BTermDocument.KEY_F9.data_type = data_type;
            BTermDocument.KEY_F10.data_type = data_type;
            BTermDocument.KEY_F11.data_type = data_type;
            BTermDocument.KEY_F12.data_type = data_type;
            if(data_type == BTermSpecialKey.DATA_TYPE_CUSTOM)
            {
                BTermDocument.KEY_F1.str_custom = data;
                BTermDocument.KEY_F2.str_custom = data;
                BTermDocument.KEY_F3.str_custom = data;
                BTermDocument.KEY_F4.str_custom = data;
                BTermDocument.KEY_F5.str_custom = data;
                BTermDocument.KEY_F6.str_custom = data;
                BTermDocument.KEY_F7.str_custom = data;
                BTermDocument.KEY_F8.str_custom = data;
                BTermDocument.KEY_F9.str_custom = data;
                BTermDocument.KEY_F10.str_custom = data;
                BTermDocument.KEY_F11.str_custom = data;
                BTermDocument.KEY_F12.str_custom = data;
                // By Java reference semantics, every key in the group is given the same byte array
                // object, not a copy. Changing the array's contents in place would change all
                // twelve keys.
                BTermDocument.KEY_F1.data_custom = bytes_data;
                BTermDocument.KEY_F2.data_custom = bytes_data;
                BTermDocument.KEY_F3.data_custom = bytes_data;
                BTermDocument.KEY_F4.data_custom = bytes_data;
                BTermDocument.KEY_F5.data_custom = bytes_data;
                BTermDocument.KEY_F6.data_custom = bytes_data;
                BTermDocument.KEY_F7.data_custom = bytes_data;
                BTermDocument.KEY_F8.data_custom = bytes_data;
                BTermDocument.KEY_F9.data_custom = bytes_data;
                BTermDocument.KEY_F10.data_custom = bytes_data;
                BTermDocument.KEY_F11.data_custom = bytes_data;
                BTermDocument.KEY_F12.data_custom = bytes_data;
            }
        }
        // Same group update as above, for ESC, TAB, INS, DEL, HME, END, PUP, PDN and the four
        // arrow keys.
        if(apply_special)
        {
            BTermDocument.KEY_ESC.data_type = data_type;
            BTermDocument.KEY_TAB.data_type = data_type;
            BTermDocument.KEY_INS.data_type = data_type;
            BTermDocument.KEY_DEL.data_type = data_type;
            BTermDocument.KEY_HME.data_type = data_type;
            BTermDocument.KEY_END.data_type = data_type;
            BTermDocument.KEY_PUP.data_type = data_type;
            BTermDocument.KEY_PDN.data_type = data_type;
            BTermDocument.KEY_UP.data_type = data_type;
            BTermDocument.KEY_DN.data_type = data_type;
            BTermDocument.KEY_LT.data_type = data_type;
            BTermDocument.KEY_RT.data_type = data_type;
            if(data_type == BTermSpecialKey.DATA_TYPE_CUSTOM)
            {
                BTermDocument.KEY_ESC.str_custom = data;
                BTermDocument.KEY_TAB.str_custom = data;
                BTermDocument.KEY_INS.str_custom = data;
                BTermDocument.KEY_DEL.str_custom = data;
                BTermDocument.KEY_HME.str_custom = data;
                BTermDocument.KEY_END.str_custom = data;
                BTermDocument.KEY_PUP.str_custom = data;
                BTermDocument.KEY_PDN.str_custom = data;
                BTermDocument.KEY_UP.str_custom = data;
                BTermDocument.KEY_DN.str_custom = data;
                BTermDocument.KEY_LT.str_custom = data;
                BTermDocument.KEY_RT.str_custom = data;
                BTermDocument.KEY_ESC.data_custom = bytes_data;
                BTermDocument.KEY_TAB.data_custom = bytes_data;
                BTermDocument.KEY_INS.data_custom = bytes_data;
                BTermDocument.KEY_DEL.data_custom = bytes_data;
                BTermDocument.KEY_HME.data_custom = bytes_data;
                BTermDocument.KEY_END.data_custom = bytes_data;
                BTermDocument.KEY_PUP.data_custom = bytes_data;
                BTermDocument.KEY_PDN.data_custom = bytes_data;
                BTermDocument.KEY_UP.data_custom = bytes_data;
                BTermDocument.KEY_DN.data_custom = bytes_data;
                BTermDocument.KEY_LT.data_custom = bytes_data;
                BTermDocument.KEY_RT.data_custom = bytes_data;
            }
        }
        // The key being edited is always updated, even when neither group flag is set. If it
        // belongs to an updated group, this repeats the values already written.
        special_key.data_type = data_type;

        if(data_type == BTermSpecialKey.DATA_TYPE_CUSTOM)
        {
            special_key.str_custom = data;
            special_key.data_custom = bytes_data;
        }

        // Runs after every static key object has been changed, so the buttons show the final state
        // and never a partial one.
        renewSpecialKeyButtons();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Stays null for the general actions, so only ids 15–38 reach customizeSpecialKey below.
        BTermSpecialKey special_key = null;
        switch (item.getItemId()) 
        {
            case CONTEXT_MENU_ITEM_LOG_DATA:
                viewLogData();
                break;

            case CONTEXT_MENU_ITEM_CLEAR_SCREEN:
                clearScreen();
                break;
            case CONTEXT_MENU_ITEM_CLEAR_BUFFER:
                clearBuffer();
                break;
            case CONTEXT_MENU_ITEM_LOCAL_ECHO:
                // Only the flag is flipped. The "Local Echo" checkmark picks up the change the
                // next time the menu is built.
                m_document.terminal_local_echo = !m_document.terminal_local_echo;
                break;
            case CONTEXT_MENU_ITEM_AUTO_SCROLL:
                m_document.terminal_auto_scroll = !m_document.terminal_auto_scroll;
                break;
            case MENU_ITEM_TOOL:
                // INVISIBLE hides the toolbox but keeps its space in the layout, so the terminal
                // area does not resize when it is toggled.
                if(m_ll_tool_visible)
                    m_ll_tool.setVisibility(LinearLayout.INVISIBLE);
                else
                    m_ll_tool.setVisibility(LinearLayout.VISIBLE);
                m_ll_tool_visible = !m_ll_tool_visible;
                break;
            case CONTEXT_MENU_ITEM_SELECT_DEVICE_TERMINAL:
                // Id 12 comes only from the terminal view and maps to request 1006; id 13, from
                // the other general-menu views, maps to 1005.
                selectDevice(SUBACTIVITY_DEVICE_SELECT_TERMINAL);
                break;
            case CONTEXT_MENU_ITEM_SELECT_DEVICE_INPUT:
                selectDevice(SUBACTIVITY_DEVICE_SELECT_INPUT);
                break;
            case CONTEXT_MENU_ITEM_HELP:
                {
                    // Help opens a fixed page through an ACTION_VIEW intent, so it is shown by
                    // whichever app on the device handles that URI.
                    String str_uri = "http://www.vendor.example/download/manual_bterm/overview.html";

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(str_uri));

                    startActivity(intent);
                }
                break;
            case MENU_ITEM_CLOSE:
                // Exit ends this activity, the same as returning from it.
                finish();
                break;

            case CONTEXT_MENU_ITEM_F1:
                // Ids 15–38 map back to the shared static key objects. The id itself is reused as
                // the request code, for example 15 for F1 and 38 for RT.
                special_key = BTermDocument.KEY_F1;
                break;
            case CONTEXT_MENU_ITEM_F2:
                special_key = BTermDocument.KEY_F2;
                break;
            case CONTEXT_MENU_ITEM_F3:
                special_key = BTermDocument.KEY_F3;
                break;
            case CONTEXT_MENU_ITEM_F4:
                special_key = BTermDocument.KEY_F4;
                break;
            case CONTEXT_MENU_ITEM_F5:
                special_key = BTermDocument.KEY_F5;
                break;
            case CONTEXT_MENU_ITEM_F6:
                special_key = BTermDocument.KEY_F6;
                break;
            case CONTEXT_MENU_ITEM_F7:
                special_key = BTermDocument.KEY_F7;
                break;
            case CONTEXT_MENU_ITEM_F8:
                special_key = BTermDocument.KEY_F8;
                break;
            case CONTEXT_MENU_ITEM_F9:
                special_key = BTermDocument.KEY_F9;
                break;
            case CONTEXT_MENU_ITEM_F10:
                special_key = BTermDocument.KEY_F10;
                break;
            case CONTEXT_MENU_ITEM_F11:
                special_key = BTermDocument.KEY_F11;
                break;
            case CONTEXT_MENU_ITEM_F12:
                special_key = BTermDocument.KEY_F12;
                break;

            case CONTEXT_MENU_ITEM_ESC:
                special_key = BTermDocument.KEY_ESC;
                break;
            case CONTEXT_MENU_ITEM_TAB:
                special_key = BTermDocument.KEY_TAB;
                break;
            case CONTEXT_MENU_ITEM_INS:
                special_key = BTermDocument.KEY_INS;
                break;
            case CONTEXT_MENU_ITEM_DEL:
                special_key = BTermDocument.KEY_DEL;
                break;
            case CONTEXT_MENU_ITEM_HME:
                special_key = BTermDocument.KEY_HME;
                break;
            case CONTEXT_MENU_ITEM_END:
                special_key = BTermDocument.KEY_END;
                break;
            case CONTEXT_MENU_ITEM_PUP:
                special_key = BTermDocument.KEY_PUP;
                break;
            case CONTEXT_MENU_ITEM_PDN:
                special_key = BTermDocument.KEY_PDN;
                break;
            case CONTEXT_MENU_ITEM_UP:
                special_key = BTermDocument.KEY_UP;
                break;
            case CONTEXT_MENU_ITEM_DN:
                special_key = BTermDocument.KEY_DN;
                break;
            case CONTEXT_MENU_ITEM_LT:
                special_key = BTermDocument.KEY_LT;
                break;
            case CONTEXT_MENU_ITEM_RT:
                special_key = BTermDocument.KEY_RT;
                break;
            default:
                // Unknown ids go to the base class, and its return value is passed through
                // unchanged.
                return super.onContextItemSelected(item);
        }

        // Runs after the switch for every handled id. Only the key ids have set special_key, so
        // the general actions skip this call.
        if(special_key != null)
            customizeSpecialKey(item.getItemId(), special_key);
       
        // Returning true tells the framework the selection was consumed. Every handled id reaches
        // this line, including general actions and key ids.
        return true;
    }

	/*
	 * Runs a Bluetooth serial terminal session: a ThreadConnect reads the socket on its own thread,
	 * decodes each chunk as ISO-8859-1, appends it to m_asd_terminal's input buffer and posts numbered
	 * messages to handler so the UI thread can redraw or react. During remote configuration the same
	 * loop acts as a state machine on m_status. It holds partial replies in the input buffer until a
	 * whole expected line has arrived. Dialog 1 asks for the password and hands AT+PASS= plus the
	 * entry to the thread's processRemoteConfiguration. When a read fails, the thread closes its
	 * streams and socket, clears m_thread_connect and posts disconnect, reconnect or relisten requests
	 * according to m_document's flags.
	 */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Reads and writes the enclosing activity's document, buttons, timeout threads, handler and
     * terminal directly, so these must be set up before any of its methods run.
     */
	/**
	 * Wraps the streams of one connected socket; m_status is read and changed by the timeout
	 * threads, and m_bool_data_written is set on every write.
	 */
    private class ThreadConnect extends Thread {	
        private BluetoothSocket m_socket;  
        private boolean m_from_master;
        private InputStream m_input_stream;
        private OutputStream m_output_stream;
        
        /**
         * Set to true just before each password write.
         */
        public boolean m_bool_data_written;
        
        /**
         * The import runs only while this is 7. The end line, a timeout or an exception sets it to
         * 0.
         */
        /**
         * Current step of the connection state machine, read by run on every chunk and by the
         * password dialog to pick its title.
         */
        public int m_status; // 0 = idle, 1..5 = remote configuration steps, 6 = exporting configurations
        
        /**
         * The values are consecutive, so m_status++ moves from STARTED (1) to the first password
         * attempt (2); ENTER_1 to ENTER_3 (2 to 4) count attempts, which onPrepareDialog shows as
         * status minus 1.
         */
        public static final int STATUS_CONNECTED = 0;
        public static final int STATUS_REMOTE_CONFIGURATION_STARTED = 1;
        public static final int STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_1 = 2;
        public static final int STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_2 = 3;
        public static final int STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_3 = 4;
        public static final int STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE = 5;
        public static final int STATUS_EXPORT_CONFIGURATION_STARTED = 6;
        public static final int STATUS_IMPORT_CONFIGURATION_STARTED = 7;
        
        /**
         * Index 0 is both the prompt line expected from the remote side and the first-attempt
         * dialog title; index 1 is the title for later attempts.
         */
        /**
         * Index 0 is the first prompt; index 1 is the retry prompt, which failRemoteConfiguration
         * prints with a "[2]" or "[3]" suffix for the step being retried.
         */
        public final String[] STR_REMOTE_CONFIGURATION_PASSWORD_ENTER = {"Please Enter Password","Wrong Password! Enter Password Again"};
        public static final String STR_REMOTE_CONFIGURATION_ENABLED = "Remote Configuration Enabled";
        /**
         * The dialog sends this prefix followed by the password and CRLF; Cancel or an empty entry
         * sends "AT+PASS=\r\n" with nothing after the prefix.
         */
        public final String STR_REMOTE_CONFIGURATION_COMMAND = "AT+PASS=";
        public static final String STR_READY_FOR_EXPORTING = "Ready For Exporting Configurations";
        public static final String STR_START_IMPORT_EXPORT = "START IMPORT/EXPORT-CONFIGURATION";
        public static final String STR_END_IMPORT_EXPORT = "END IMPORT/EXPORT-CONFIGURATION";
        public static final String STR_FINISH_EXPORTING = "Finish Exporting Configurations";
        public static final String STR_READY_FOR_IMPORTING = "Ready For Importing Configurations";
        public static final String STR_FINISH_IMPORTING = "Finish Importing Configurations";
        
        /**
         * Holds the export lines in send order. It is cleared and refilled on every export, so it
         * must be non-null before processExportConfigurations is called.
         */
        ArrayList<String> m_exportConfigurations;
        /**
         * Position of the next line to send; the send step compares it against the list size to
         * decide between sending and finishing.
         */
        /**
         * Advanced once per received chunk while exporting, just before processExportConfiguration
         * runs.
         */
        public int          m_exportConfigurationIndex;
        
        /**
         * The two FINISH results make run post message 8; the two RECEIVED_DATA results post
         * nothing extra.
         */
        public static final int RESULT_PROCESS_IMPORT_CONFIGURATION_FINISH_ERROR = -1;
        public static final int RESULT_PROCESS_IMPORT_CONFIGURATION_FINISH_OK = 0;
        public static final int RESULT_PROCESS_IMPORT_CONFIGURATION_RECEIVED_DATA_OK = 1;
        public static final int RESULT_PROCESS_IMPORT_CONFIGURATION_RECEIVED_DATA_ERROR = 2;
 
        /**
         * Must be built after m_asd_terminal is set, because it empties that terminal's input and
         * output buffers so a new connection starts clean; the status starts at CONNECTED.
         */
        public ThreadConnect(BluetoothSocket socket, boolean from_master) {        	
            m_socket = socket;
            m_from_master = from_master;        	
        	InputStream tmp_in = null;
            OutputStream tmp_out = null;

            try {
                tmp_in = socket.getInputStream();
                tmp_out = socket.getOutputStream();
            } catch (IOException e) { }

            // Null if the socket could not give its streams; the first read in run then throws and
            // goes straight to the disconnect path.
            m_input_stream = tmp_in;
            m_output_stream = tmp_out;
            
            m_asd_terminal.sb_input_buffer.delete(0, m_asd_terminal.sb_input_buffer.length());
            m_asd_terminal.sb_output_buffer.delete(0, m_asd_terminal.sb_output_buffer.length());
            
            m_bool_data_written = false;
            
            m_status = STATUS_CONNECTED;
            
            m_exportConfigurations = new ArrayList<String>();
        }
 
        public void run() {
            // Records the peer's address, passed through BTermDocument.getPureAddress, before
            // anything else so the CONNECT line below can include it.
            m_document.bluetooth_last_connected_device = BTermDocument.getPureAddress(m_socket.getRemoteDevice().getAddress());

            if(m_document.bluetooth_response_message) {
                Message message = handler.obtainMessage();
                message.what = HANDLER_ADD_STRING;            
                message.obj = "CONNECT "+m_document.bluetooth_last_connected_device+"\r\n";
                handler.sendMessage(message);
            }

            // The values 32 for master and 64 for slave together make up the 0x60 mask that
            // onCreateDialog tests; a slave connection calls stopSlave(false) first.
            if(m_from_master)
                BTermActivity.this.setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_DATA,BTermDocument.BLUETOOTH_STATUS_MASTER_CONNECTED,true);
            else {
                BTermActivity.this.stopSlave(false);
                BTermActivity.this.setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_DATA,BTermDocument.BLUETOOTH_STATUS_SLAVE_CONNECTED,true);
            }
            
            // Each read takes at most 1024 bytes; ISO-8859-1 maps every byte to exactly one char,
            // so n bytes become n chars and no multi-byte sequence can be split across reads.
            byte[] buffer = new byte[1024];
            int bytes = 0;

            while (true) {
                try {
                	// At end of stream read returns -1, and new String with a length of -1 throws,
                	// so the loop leaves through the catch block just as it does for an I/O error.
                	bytes = m_input_stream.read(buffer);
                    String str_buffer =  new String( buffer, 0, bytes, "ISO-8859-1");
                    
                    switch(m_status) {
                    // Plain terminal traffic: the chunk falls through to be appended and shown.
                    case STATUS_CONNECTED:
                    	break;
                    	
                    case STATUS_REMOTE_CONFIGURATION_STARTED:
                    	{
                    		// A reply can arrive split over several reads, so the held text is
                    		// joined with the new chunk and compared as a whole; for example
                    		// "Please Enter " fails to match and is held, then "Password\r\n"
                    		// completes the match on the next read.
                    		str_buffer = m_asd_terminal.sb_input_buffer.toString() + str_buffer;
                    		m_asd_terminal.sb_input_buffer.delete(0, m_asd_terminal.sb_input_buffer.length());
                    		
                    		if(str_buffer.equalsIgnoreCase(STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[0] + "\r\n")) {
                    			m_status++;
                    			// т.е. 1-->2
                        		Message message_input = handler.obtainMessage();
                                message_input.what = HANDLER_REMOTE_CONFIGURATION_PASSWORD;
                                handler.sendMessage(message_input);
                    		} else {
                    			// With no timeout thread left, the state becomes NO_RESPONSE and
                    			// failRemoteConfiguration runs; otherwise the text is held, and
                    			// continue skips both the append below and the redraw message.
                    			if(m_thread_remote_configuration_timeout == null) {
                        			m_status = STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE;
                        			m_asd_terminal.sb_input_buffer.append(str_buffer);
                            		failRemoteConfiguration();
                            		continue;
                            	}

                            	m_asd_terminal.sb_input_buffer.append(str_buffer);
                            	continue;
                    		}
                    	}
                    	break;
                    case STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_1:
                    	{
                    		str_buffer = m_asd_terminal.sb_input_buffer.toString() + str_buffer;
                    		m_asd_terminal.sb_input_buffer.delete(0, m_asd_terminal.sb_input_buffer.length());
                    		
                    		// On success the timeout thread is cancelled and cleared, a leading
                    		// CRLF is added to the reply for display, and the session returns to
                    		// plain CONNECTED traffic.
                    		if(str_buffer.equalsIgnoreCase(STR_REMOTE_CONFIGURATION_ENABLED + "\r\n")) {
                    			
                    			if(m_thread_remote_configuration_timeout != null) {
                                	m_thread_remote_configuration_timeout.cancel();
                                    m_thread_remote_configuration_timeout = null;
                            	}
                    			
                    			str_buffer = "\r\n" + str_buffer;
                    			
                    			m_status = STATUS_CONNECTED;
                    			
                    		} else if(str_buffer.equalsIgnoreCase("\r\nERROR\r\n")) {
                    			m_asd_terminal.sb_input_buffer.append(str_buffer);
                    			failRemoteConfiguration();
                    			continue;
                            } else {
                            	if(m_thread_remote_configuration_timeout == null) {
                            		m_status = STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE;
                        			m_asd_terminal.sb_input_buffer.append(str_buffer);
                            		failRemoteConfiguration();
                            		continue;
                            	}

                            	m_asd_terminal.sb_input_buffer.append(str_buffer);
                            	continue;
                            }
                    	}
                    	break;
                    // Handled exactly like ENTER_1; the three states differ only in the attempt
                    // number the password dialog shows.
                    case STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_2:
                    	{
                    		str_buffer = m_asd_terminal.sb_input_buffer.toString() + str_buffer;
                    		m_asd_terminal.sb_input_buffer.delete(0, m_asd_terminal.sb_input_buffer.length());
                    		
                    		if(str_buffer.equalsIgnoreCase(STR_REMOTE_CONFIGURATION_ENABLED + "\r\n")) {
                    			
                    			if(m_thread_remote_configuration_timeout != null) {
                                	m_thread_remote_configuration_timeout.cancel();
                                    m_thread_remote_configuration_timeout = null;
                            	}
                    			
                    			str_buffer = "\r\n" + str_buffer;
                    			
                    			m_status = STATUS_CONNECTED;
                    			
                    		} else if(str_buffer.equalsIgnoreCase("\r\nERROR\r\n")) {
                    			m_asd_terminal.sb_input_buffer.append(str_buffer);
                    			failRemoteConfiguration();
                    			continue;
                            } else {
                            	if(m_thread_remote_configuration_timeout == null) {
                            		m_status = STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE;
                        			m_asd_terminal.sb_input_buffer.append(str_buffer);
                            		failRemoteConfiguration();
                            		continue;
                            	}

                            	m_asd_terminal.sb_input_buffer.append(str_buffer);
                            	continue;
                            }
                    	}
                    	break;
                    case STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_3:
                    	{
                    		str_buffer = m_asd_terminal.sb_input_buffer.toString() + str_buffer;
                    		m_asd_terminal.sb_input_buffer.delete(0, m_asd_terminal.sb_input_buffer.length());
                    		
                    		if(str_buffer.equalsIgnoreCase(STR_REMOTE_CONFIGURATION_ENABLED + "\r\n")) {
                    			
                    			if(m_thread_remote_configuration_timeout != null) {
                                	m_thread_remote_configuration_timeout.cancel();
                                    m_thread_remote_configuration_timeout = null;
                            	}
                    			
                    			str_buffer = "\r\n" + str_buffer;
                    			
                    			m_status = STATUS_CONNECTED;
                    			
                    		} else if(str_buffer.equalsIgnoreCase("\r\nERROR\r\n")) {
                    			m_asd_terminal.sb_input_buffer.append(str_buffer);
                    			failRemoteConfiguration();
                    			continue;
                            } else {
                            	if(m_thread_remote_configuration_timeout == null) {
                            		m_status = STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE;
                        			m_asd_terminal.sb_input_buffer.append(str_buffer);
                            		failRemoteConfiguration();
                            		continue;
                            	}

                            	m_asd_terminal.sb_input_buffer.append(str_buffer);
                            	continue;
                            }
                    	}
                    	break;
                    // Every chunk received while exporting advances the index by one and runs
                    // processExportConfiguration; the chunk itself still falls through to be
                    // shown.
                    case STATUS_EXPORT_CONFIGURATION_STARTED:
                    	m_exportConfigurationIndex++;
                		processExportConfiguration();
                    	break;
                    case STATUS_IMPORT_CONFIGURATION_STARTED:
                    	{
                    		// Only a FINISH result, OK or error, posts message 8; data results
                    		// leave the state as it is for the next chunk.
                    		int result = processImportConfiguration(str_buffer);
                    		if (result == RESULT_PROCESS_IMPORT_CONFIGURATION_FINISH_OK
                    			|| result == RESULT_PROCESS_IMPORT_CONFIGURATION_FINISH_ERROR)
                    		{
                    			Message message = handler.obtainMessage();
                    			message.what = HANDLER_APPLY_CONFIGURATION_IMPORTED;
                    			handler.sendMessage(message); 
                    		}
                    	}
                    	break;
                    default:
                    	break;
                    }
                    
                    // Reached by every case that breaks; cases that continue have already put
                    // their text into this same buffer but skip the redraw message.
                    m_asd_terminal.sb_input_buffer.append(str_buffer);
                    
                    // A redraw is requested only in terminal mode 2; in other modes data still
                    // accumulates in the buffer.
                    if(m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
                    	Message message_input = handler.obtainMessage();
                    	message_input.what = HANDLER_ADD_INPUT_BUFFER;
                    	handler.sendMessage(message_input);                        
                    }
                } catch (Exception e) {
                    // Closes the input stream, output stream and socket in that order, nulling
                    // each, then clears m_thread_connect so the dialog callbacks stop using this
                    // thread.
                    try {
                        if(m_input_stream != null) {
                            m_input_stream.close();
                            m_input_stream = null;
                        }
                        if(m_output_stream != null) {
                            m_output_stream.close();
                            m_output_stream = null;
                        }
                        if(m_socket != null) {
                            m_socket.close();
                            m_socket = null;
                        }
                        m_thread_connect = null;

                        // Marks the link down before the notifications below, each of which is
                        // sent only when its m_document flag is set.
                        BTermActivity.this.setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND,BTermDocument.BLUETOOTH_STATUS_STANDBY,true);

                        if(m_document.bluetooth_response_message) {
                            Message message_disconnect = handler.obtainMessage();
                            message_disconnect.what = HANDLER_ADD_STRING;            
                            message_disconnect.obj = "DISCONNECT\r\n";
                            handler.sendMessage(message_disconnect);
                        }
                        if(m_document.bluetooth_connecting_again) {
                        	Message message = handler.obtainMessage();
                			message.what = HANDLER_DO_MASTER_AGAIN;            
                			handler.sendMessage(message);
                        }
                        if(m_document.bluetooth_listening_again) {
                        	// The listening duration is reset to -1 before message 3 asks for
                        	// listening to start again.
                        	m_document.bluetooth_listening_duration = BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE;
                            Message message = handler.obtainMessage();
                            message.what = HANDLER_DO_SLAVE_AGAIN;            
                            handler.sendMessage(message);
                        }
                    } catch (Exception e2) { }
                    // Ends the loop and with it the thread; a new ThreadConnect is needed for the
                    // next connection.
                    break;
                } 
            } 
        } 

	/*
	 * Drives a connected session through two status-coded flows that share m_status: a
	 * password-guarded remote configuration exchange, and an export that streams the terminal's
	 * settings to the remote side one line at a time. Password text goes to the output stream while
	 * only asterisks are logged. A wrong answer either moves to the next retry step or resets to idle
	 * and cancels the remote configuration timeout thread. Export builds key=value lines from toggle
	 * buttons, document fields and function-key definitions, then sends each line with a fresh timeout
	 * thread until the list runs out. All user-visible text is appended to the terminal's input buffer
	 * and announced through handler messages.
	 */
        /**
         * Handles a failed step according to m_status. Steps 2 and 3 are retries: each prints the
         * retry prompt, advances the status and posts message 7, leaving the timeout running. For
         * example, a failure at 2 prints "...Again[2]" and moves to 3, a second failure prints
         * "[3]" and moves to 4, and a third failure prints the disconnect notice and returns to 0.
         * Every other status cancels the timeout and resets to idle.
         */
        public void failRemoteConfiguration() {
            String str_message = "";
            
            switch (m_status) {
                // Step 1 failing means the link is up but the remote side never entered
                // configuration mode, so the session is ended at once.
                case STATUS_REMOTE_CONFIGURATION_STARTED:
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    str_message = "\r\nConnected BUT NOT In Remote Configuration Mode\r\n";
                    m_status = STATUS_CONNECTED;
                    break;
                case STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_1:                        
                    str_message = "\r\n" + STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[1] + "[2]\r\n";
                    m_status++;                 
                    Message message_input = handler.obtainMessage();
                    message_input.what = HANDLER_REMOTE_CONFIGURATION_PASSWORD;
                    handler.sendMessage(message_input);
                    break;
                case STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_2:                        
                    str_message = "\r\n" + STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[1] + "[3]\r\n";
                    m_status++;                 
                    Message message_input2 = handler.obtainMessage();
                    message_input2.what = HANDLER_REMOTE_CONFIGURATION_PASSWORD;
                    handler.sendMessage(message_input2);
                    break;
                case STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_3:
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    str_message = "\r\nWrong Password! To Be Disconnected Soon By Remote Device.\r\n";
                    m_status = STATUS_CONNECTED;
                    break;
                case STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE:
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    str_message = "\r\nWrong Response! To Be Disconnected Soon By Remote Device.\r\n";
                    m_status = STATUS_CONNECTED;
                    break;
                // Any other status, including idle and export, gets no message; only the timeout
                // is cleared and the status reset.
                default: 
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    m_status = STATUS_CONNECTED;
                    break;
            }    
            
            // Only the default branch leaves the message empty, so the buffer is left alone in
            // that case. The what=1 redraw message is posted only when terminal_mode is 2; in
            // other modes the text just waits in the buffer.
            if (str_message.length() > 0) {
                m_asd_terminal.sb_input_buffer.append(str_message);
                if (m_document.terminal_mode == BTermDocument.TERMINAL_MODE_DATA) {
                    Message message_input = handler.obtainMessage();
                    message_input.what = HANDLER_ADD_INPUT_BUFFER;
                    handler.sendMessage(message_input);
                }
            }
        }
                
        /**
         * Sends one configuration answer to the remote device. Any failure, including a write
         * error, drops the status to idle without printing a message.
         */
        public void processRemoteConfiguration(String str_string) {            
            String str_blind_string;         
            try {
                str_blind_string = "";
                // One asterisk per character, so the log shows the answer's length but not its
                // content; "abc" is logged as "***".
                for (int ii = 0; ii < str_string.length(); ii++) str_blind_string += "*";
                m_document.logInputData(str_blind_string);
                
                m_bool_data_written = true;
                // ISO-8859-1 encodes every character as exactly one byte, so the byte count always
                // equals str_string.length().
                m_output_stream.write(str_string.getBytes("ISO-8859-1"), 0, str_string.length());
                
                // The timeout thread starts only on the first step; later steps reuse it until
                // failRemoteConfiguration cancels it.
                if (m_status == STATUS_REMOTE_CONFIGURATION_STARTED) {
                    m_thread_remote_configuration_timeout = new ThreadRemoteConfigurationTimeout();
                    m_thread_remote_configuration_timeout.start();
                }                
            } catch (Exception e) { m_status = STATUS_CONNECTED; }
        }
        
        public void processExportConfiguration() { 
            processExportConfigurationWithRepeat(0);
        }
        
        /**
         * Sends the current export line and arms a timeout thread that carries n_repeat. Any
         * earlier timeout is cancelled first, so at most one is ever live.
         */
        public void processExportConfigurationWithRepeat(int n_repeat) { 
            String str_configuration;
            
            try {
                if (m_thread_export_configuration_timeout != null) { m_thread_export_configuration_timeout.cancel(); m_thread_export_configuration_timeout = null; }
                
                // Throwing here routes any non-export status into the catch, which ends the export
                // with the exception message and resets to idle.
                if (m_status != STATUS_EXPORT_CONFIGURATION_STARTED) throw new Exception(); //Notify Error Anyway.
                
                // Once the index reaches the list size, the export is complete; an index of 0 with
                // the full list sends the "START" line first.
                if (m_exportConfigurationIndex < m_exportConfigurations.size()) {
                    str_configuration = m_exportConfigurations.get(m_exportConfigurationIndex);        
                    write(str_configuration);
                    
                    // The new timeout is created after the write, so it times the reply to the
                    // line just sent.
                    m_thread_export_configuration_timeout = new ThreadExportConfigurationTimeout(n_repeat);
                    m_thread_export_configuration_timeout.start(); 
                }
                else {
                    m_asd_terminal.sb_input_buffer.append("Finish Exporting Configurations\r\n");                              
                    sendInputBuffer();                    
                    m_status = STATUS_CONNECTED;
                }                
            } catch (Exception e) { 
                // Covers both a status other than 6 and any error while writing or starting the
                // timeout.
                m_asd_terminal.sb_input_buffer.append("Finish Exporting Configurations With Exception\r\n");                
                sendInputBuffer();
                m_status = STATUS_CONNECTED; 
            }
        }
        
        /**
         * Sets status 6 through the activity's m_thread_connect field, rebuilds the full list of
         * lines and starts sending from the first one.
         */
        public void processExportConfigurations() {
            m_thread_connect.m_status = STATUS_EXPORT_CONFIGURATION_STARTED; //export configurations
            m_asd_terminal.sb_input_buffer.append("Ready For Exporting Configurations\r\n");
            sendInputBuffer();
            
            //Create Configurations
            m_exportConfigurations.clear();
            // Resetting the index means a new export always begins at the "START" marker, even if
            // an earlier export stopped partway through.
            m_exportConfigurationIndex = 0;
            //--------------------------------------------------------------
            m_exportConfigurations.add("START IMPORT/EXPORT-CONFIGURATION\r\n");
            
            // Booleans are written as 1 or 0, so a visible tool bar gives "tool_visible=1".
            m_exportConfigurations.add(String.format("tool_visible=%d\r\n", m_ll_tool_visible?1:0));
            
            m_exportConfigurations.add(String.format("input_checked=%d\r\n", m_tv_input.m_checked?1:0));
            m_exportConfigurations.add(String.format("func_checked=%d\r\n", m_tv_func.m_checked?1:0));
            m_exportConfigurations.add(String.format("spcl checked=%d\r\n", m_tv_spcl.m_checked?1:0));
            m_exportConfigurations.add(String.format("ctrl_checked=%d\r\n", m_tv_ctrl.m_checked?1:0));
            m_exportConfigurations.add(String.format("alt_checked=%d\r\n", m_tv_alt.m_checked?1:0));
            m_exportConfigurations.add(String.format("cr_checked=%d\r\n", m_tv_cr.m_checked?1:0));
            m_exportConfigurations.add(String.format("lf_checked=%d\r\n", m_tv_lf.m_checked?1:0));
                        
            m_exportConfigurations.add(String.format("log_size=%d\r\n", m_document.terminal_log_size));
            m_exportConfigurations.add(String.format("display_size=%d\r\n", m_document.terminal_display_size));
            m_exportConfigurations.add(String.format("display_line=%d\r\n", m_document.terminal_display_line));
            // With %f the value is written to six decimals, so 14.0 becomes "14.000000". Because
            // no Locale is given, the decimal separator follows the device's default locale.
            m_exportConfigurations.add(String.format("text_size=%f\r\n", m_document.terminal_text_size));            
            m_exportConfigurations.add(String.format("local_echo=%d\r\n", m_document.terminal_local_echo?1:0));
            m_exportConfigurations.add(String.format("auto_scroll=%d\r\n", m_document.terminal_auto_scroll?1:0));
            m_exportConfigurations.add(String.format("new_line_receive=%d\r\n", m_document.terminal_new_line_receive));
            m_exportConfigurations.add(String.format("new_line_transmit=%d\r\n", m_document.terminal_new_line_transmit));
            m_exportConfigurations.add(String.format("color_background=%d\r\n", m_document.terminal_color_background));
            
            m_exportConfigurations.add(String.format("bluetooth_mode=%d\r\n", m_document.bluetooth_mode));
            m_exportConfigurations.add(String.format("bluetooth_response_message=%d\r\n", m_document.bluetooth_response_message?1:0));
            m_exportConfigurations.add(String.format("bluetooth_escape_sequence=%d\r\n", m_document.bluetooth_escape_sequence?1:0));
            // Built by concatenation, so the character is written exactly as it is held, with no
            // formatting.
            m_exportConfigurations.add("bluetooth_escape_sequence_character="+(m_document.bluetooth_escape_sequence_character)+"\r\n");
            m_exportConfigurations.add(String.format("bluetooth_intercharacter_timeout=%d\r\n", m_document.bluetooth_intercharacter_timeout));
            
            // Each key is written as a pair of lines, its type number and then its custom string,
            // always in this fixed order.
            m_exportConfigurations.add(String.format("key_f1_type=%d\r\n", BTermDocument.KEY_F1.data_type));
            m_exportConfigurations.add("key_f1_data="+(BTermDocument.KEY_F1.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f2_type=%d\r\n", BTermDocument.KEY_F2.data_type));
            m_exportConfigurations.add("key_f2_data="+(BTermDocument.KEY_F2.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f3_type=%d\r\n", BTermDocument.KEY_F3.data_type));
            m_exportConfigurations.add("key_f3_data="+(BTermDocument.KEY_F3.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f4_type=%d\r\n", BTermDocument.KEY_F4.data_type));
            m_exportConfigurations.add("key_f4_data="+(BTermDocument.KEY_F4.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f5_type=%d\r\n", BTermDocument.KEY_F5.data_type));
            m_exportConfigurations.add("key_f5_data="+(BTermDocument.KEY_F5.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f6_type=%d\r\n", BTermDocument.KEY_F6.data_type));
            m_exportConfigurations.add("key_f6_data="+(BTermDocument.KEY_F6.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f7_type=%d\r\n", BTermDocument.KEY_F7.data_type));
            m_exportConfigurations.add("key_f7_data="+(BTermDocument.KEY_F7.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f8_type=%d\r\n", BTermDocument.KEY_F8.data_type));
            m_exportConfigurations.add("key_f8_data="+(BTermDocument.KEY_F8.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f9_type=%d\r\n", BTermDocument.KEY_F9.data_type));
            m_exportConfigurations.add("key_f9_data="+(BTermDocument.KEY_F9.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f10_type=%d\r\n", BTermDocument.KEY_F10.data_type));
            m_exportConfigurations.add("key_f10_data="+(BTermDocument.KEY_F10.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f11_type=%d\r\n", BTermDocument.KEY_F11.data_type));
            m_exportConfigurations.add("key_f11_data="+(BTermDocument.KEY_F11.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_f12_type=%d\r\n", BTermDocument.KEY_F12.data_type));
            m_exportConfigurations.add("key_f12_data="+(BTermDocument.KEY_F12.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_esc_type=%d\r\n", BTermDocument.KEY_ESC.data_type));
            m_exportConfigurations.add("key_esc_data="+(BTermDocument.KEY_ESC.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_tab_type=%d\r\n", BTermDocument.KEY_TAB.data_type));
            m_exportConfigurations.add("key_tab_data="+(BTermDocument.KEY_TAB.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_ins_type=%d\r\n", BTermDocument.KEY_INS.data_type));
            m_exportConfigurations.add("key_ins_data="+(BTermDocument.KEY_INS.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_del_type=%d\r\n", BTermDocument.KEY_DEL.data_type));
            m_exportConfigurations.add("key_del_data="+(BTermDocument.KEY_DEL.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_hme_type=%d\r\n", BTermDocument.KEY_HME.data_type));
            m_exportConfigurations.add("key_hme_data="+(BTermDocument.KEY_HME.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_end_type=%d\r\n", BTermDocument.KEY_END.data_type));
            m_exportConfigurations.add("key_end_data="+(BTermDocument.KEY_END.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_pup_type=%d\r\n", BTermDocument.KEY_PUP.data_type));
            m_exportConfigurations.add("key_pup_data="+(BTermDocument.KEY_PUP.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_pdn_type=%d\r\n", BTermDocument.KEY_PDN.data_type));
            m_exportConfigurations.add("key_pdn_data="+(BTermDocument.KEY_PDN.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_up_type=%d\r\n", BTermDocument.KEY_UP.data_type));
            m_exportConfigurations.add("key_up_data="+(BTermDocument.KEY_UP.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_dn_type=%d\r\n", BTermDocument.KEY_DN.data_type));
            m_exportConfigurations.add("key_dn_data="+(BTermDocument.KEY_DN.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_lt_type=%d\r\n", BTermDocument.KEY_LT.data_type));
            m_exportConfigurations.add("key_lt_data="+(BTermDocument.KEY_LT.str_custom)+"\r\n");
            m_exportConfigurations.add(String.format("key_rt_type=%d\r\n", BTermDocument.KEY_RT.data_type));
            m_exportConfigurations.add("key_rt_data="+(BTermDocument.KEY_RT.str_custom)+"\r\n");      
            
            //--------------------------------------------------------------
            m_exportConfigurations.add("END IMPORT/EXPORT-CONFIGURATION\r\n");
                        
            // Sends the first line with a repeat count of 0.
            processExportConfiguration();
        }        

	/*
	 * Imports settings that arrive as text in "key=value" lines, framed by a start line and an end
	 * line, and stores each recognised value in the activity's toggle buttons, in the shared document
	 * fields or in the static key definitions. While a connect thread's status is 7, its
	 * processImportConfiguration method handles each chunk of text and passes it to write. Every call
	 * cancels the pending watchdog thread, and unless the import ended or failed, it starts a new one.
	 * The watchdog sleeps ten seconds and, if nothing cancelled it, reports a timeout to the terminal,
	 * resets the status to 0 and posts message 8 to the handler, so an import ends on the end line, on
	 * an exception, or after ten seconds without input.
	 */
		// Returns 1 when a line was applied, 0 when the import ended,
		// 2 when nothing was applied and -1 on failure.
		public int processImportConfiguration(String input) {
			// The default 2 is returned whenever a watchdog is restarted without any setting being
			// applied, for example for input without "\r\n" or for an unknown key.
			int result = RESULT_PROCESS_IMPORT_CONFIGURATION_RECEIVED_DATA_ERROR;
			
			try {
				// Cancelling first means every call, including one that then fails the status
				// check, stops the old countdown before anything else happens.
				if (m_thread_import_configuration_timeout != null) {
					m_thread_import_configuration_timeout.cancel();
					m_thread_import_configuration_timeout = null;
				}
				
				// Thrown so that the shared catch at the end reports the failure, sets status 0
				// and returns -1. No new watchdog is started on this path.
				if (m_status != STATUS_IMPORT_CONFIGURATION_STARTED) {
					throw new Exception();
				}
				
				// A null chunk applies nothing. It only keeps the import alive for another ten
				// seconds.
				if (input == null) {
					m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
					m_thread_import_configuration_timeout.start();
				} else {
					// The raw input goes to write before any parsing, even when it holds no
					// complete line.
					write(input);
					// Only the last "\r\n" is searched. For "log_size=3\r\n" it is at index 10, so
					// the line is "log_size=3".
					int pos_return_sign = input.lastIndexOf("\r\n");
					if (pos_return_sign < 0) {
						m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
						m_thread_import_configuration_timeout.start();
					} else {
						// If one chunk holds several lines, such as "a=1\r\nb=2\r\n", the command
						// is "a=1\r\nb=2". Its first '=' is at index 1, so the key is "a" and the
						// rest, "1\r\nb=2", becomes the value.
						String str_line_command = input.substring(0, pos_return_sign);
						
						// Check Start
						int pos_equal_sign = str_line_command.indexOf("=");
						// Lines without '=' are framing lines. Only the exact start and end texts
						// are recognised, and any other line just restarts the watchdog and
						// returns 2.
						if (pos_equal_sign < 0) {
							if (str_line_command.equals("START IMPORT/EXPORT-CONFIGURATION")) {
								// Start importing
								m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
								// The start line applies no setting, but it still returns 1 and
								// keeps the import alive like a data line does.
								m_thread_import_configuration_timeout.start();
								
								result = RESULT_PROCESS_IMPORT_CONFIGURATION_RECEIVED_DATA_OK;
							} else if (str_line_command.equals("END IMPORT/EXPORT-CONFIGURATION")) {
								// This is the only path that ends an import normally. It starts no
								// new watchdog, so nothing fires afterwards.
								m_asd_terminal.sb_input_buffer.append("Finish Importing Configurations\r\n");
								sendInputBuffer();
								
								result = RESULT_PROCESS_IMPORT_CONFIGURATION_FINISH_OK;
								m_status = STATUS_CONNECTED;
							} else {
								// An unknown line without '=' is ignored, but it still counts as
								// activity and restarts the ten second window.
								m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
								m_thread_import_configuration_timeout.start();
							}
						} else {
							// Process data
							if (pos_equal_sign > str_line_command.length()) {
								// indexOf never returns a position past the end of the string, so
								// every line that contains '=' goes on to the else branch.
								m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
								m_thread_import_configuration_timeout.start();
							} else {
								String str_data, str_value;
								
								// The key is everything before the first '=' and the value is
								// everything after it. For "log_size=3", '=' is at index 8, which
								// gives "log_size" and "3".
								str_data = str_line_command.substring(0, pos_equal_sign);
								// A line ending in '=' gives an empty value. Number parsing then
								// fails and the catch stores that key's default, for example 1 for
								// log_size.
								str_value = str_line_command.substring(pos_equal_sign + 1);
								
								// The keys are compared exactly and with case, so a key that
								// differs in spelling or spacing falls through to the final else
								// and is not applied.
								if (str_data.equals("tool_visible")) {
									try {
										m_ll_tool_visible = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_ll_tool_visible = false;
									}
								} else if (str_data.equals("input_checked")) {
									try {
										m_tv_input.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_input.m_checked = false;
									}
								} else if (str_data.equals("func_checked")) {
									try {
										m_tv_func.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_func.m_checked = false;
									}
								} else if (str_data.equals("spcl checked")) {
									try {
										m_tv_spcl.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_spcl.m_checked = false;
									}
								} else if (str_data.equals("ctrl_checked")) {
									try {
										m_tv_ctrl.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_ctrl.m_checked = false;
									}
								} else if (str_data.equals("alt_checked")) {
									try {
										m_tv_alt.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_alt.m_checked = false;
									}
								} else if (str_data.equals("cr_checked")) {
									try {
										m_tv_cr.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_cr.m_checked = false;
									}
								} else if (str_data.equals("lf_checked")) {
									try {
										m_tv_lf.m_checked = ((Integer.parseInt(str_value) == 1) ? true : false);
									} catch (Exception e) {
										m_tv_lf.m_checked = false;
									}
								} else if (str_data.equals("log_size")) {
									try {
										// Any whole number that parses is stored without a range
										// check. A non-numeric value falls back to 1.
										m_document.terminal_log_size = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_log_size = BTermDocument.TERMINAL_LOG_SIZE;
									}
								} else if (str_data.equals("display_size")) {
									try {
										m_document.terminal_display_size = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_display_size = BTermDocument.TERMINAL_DISPLAY_SIZE;
									}
								} else if (str_data.equals("display_line")) {
									try {
										m_document.terminal_display_line = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_display_line = BTermDocument.TERMINAL_DISPLAY_LINE;
									}
								} else if (str_data.equals("text_size")) {
									try {
										// Parsed as a float, so values such as "14.5" are kept as
										// they are. On failure the size falls back to 12.0.
										m_document.terminal_text_size = Float.parseFloat(str_value);
									} catch (Exception e) {
										m_document.terminal_text_size = BTermDocument.TERMINAL_TEXT_SIZE;
									}
								} else if (str_data.equals("local_echo")) {
									try {
										m_document.terminal_local_echo = (Integer.parseInt(str_value) == 1) ? true : false;
									} catch (Exception e) {
										m_document.terminal_local_echo = false;
									}
								} else if (str_data.equals("auto_scroll")) {
									try {
										m_document.terminal_auto_scroll = (Integer.parseInt(str_value) == 1) ? true : false;
									} catch (Exception e) {
										m_document.terminal_auto_scroll = true;
									}
								} else if (str_data.equals("new_line_receive")) {
									try {
										m_document.terminal_new_line_receive = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_new_line_receive = BTermDocument.TERMINAL_NEW_LINE_CR;
									}
								} else if (str_data.equals("new_line_transmit")) {
									try {
										m_document.terminal_new_line_transmit = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_new_line_transmit = BTermDocument.TERMINAL_NEW_LINE_CR;
									}
								} else if (str_data.equals("color_background")) {
									try {
										m_document.terminal_color_background = Integer.parseInt(str_value);
									} catch (Exception e) {
										// The default is the literal stored when the value does
										// not parse as an int.
										m_document.terminal_color_background = -16777216;
									}
								} else if (str_data.equals("bluetooth_mode")) {
									try {
										m_document.bluetooth_mode = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.bluetooth_mode = BTermDocument.BLUETOOTH_MODE_DEFAULT;
									}
								} else if (str_data.equals("bluetooth_response_message")) {
									try {
										m_document.bluetooth_response_message =
												(Integer.parseInt(str_value) == 1) ? true : false;
									} catch (Exception e) {
										m_document.bluetooth_response_message = true;
									}
								} else if (str_data.equals("bluetooth_escape_sequence")) {
									try {
										m_document.bluetooth_escape_sequence =
												(Integer.parseInt(str_value) == 1) ? true : false;
									} catch (Exception e) {
										m_document.bluetooth_escape_sequence = true;
									}
								} else if (str_data.equals("bluetooth_escape_sequence_character")) {
									// Only the first character of the value is kept, so "+x"
									// stores '+'. An empty value also falls back to '+'.
									if ((str_value != null) && (str_value.length() > 0)) {
										m_document.bluetooth_escape_sequence_character = str_value.charAt(0);
									} else {
										m_document.bluetooth_escape_sequence_character = '+';
									}
								} else if (str_data.equals("bluetooth_intercharacter_timeout")) {
									try {
										m_document.bluetooth_intercharacter_timeout =
												Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.bluetooth_intercharacter_timeout = 0;
									}
								} else if (str_data.equals("key_f1_type")) {
									try {
										// The function and editing keys are static fields of
										// BTermDocument, so the import changes them for every user
										// of that class and not only for m_document.
										BTermDocument.KEY_F1.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F1.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f1_data")) {
									// substring never returns null, so the value is stored as
									// given. An empty value stores an empty custom string.
									if (str_value == null) {
										BTermDocument.KEY_F1.str_custom = "";
									} else {
										BTermDocument.KEY_F1.str_custom = str_value;
									}
								} else if (str_data.equals("key_f2_type")) {
									try {
										BTermDocument.KEY_F2.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F2.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f2_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F2.str_custom = "";
									} else {
										BTermDocument.KEY_F2.str_custom = str_value;
									}
								} else if (str_data.equals("key_f3_type")) {
									try {
										BTermDocument.KEY_F3.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F3.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f3_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F3.str_custom = "";
									} else {
										BTermDocument.KEY_F3.str_custom = str_value;
									}
								} else if (str_data.equals("key_f4_type")) {
									try {
										BTermDocument.KEY_F4.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F4.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f4_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F4.str_custom = "";
									} else {
										BTermDocument.KEY_F4.str_custom = str_value;
									}
								} else if (str_data.equals("key_f5_type")) {
									try {
										BTermDocument.KEY_F5.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F5.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f5_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F5.str_custom = "";
									} else {
										BTermDocument.KEY_F5.str_custom = str_value;
									}
								} else if (str_data.equals("key_f6_type")) {
									try {
										BTermDocument.KEY_F6.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F6.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f6_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F6.str_custom = "";
									} else {
										BTermDocument.KEY_F6.str_custom = str_value;
									}
								} else if (str_data.equals("key_f7_type")) {
									try {
										BTermDocument.KEY_F7.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F7.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f7_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F7.str_custom = "";
									} else {
										BTermDocument.KEY_F7.str_custom = str_value;
									}
								} else if (str_data.equals("key_f8_type")) {
									try {
										BTermDocument.KEY_F8.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F8.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f8_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F8.str_custom = "";
									} else {
										BTermDocument.KEY_F8.str_custom = str_value;
									}
								} else if (str_data.equals("key_f9_type")) {
									try {
										BTermDocument.KEY_F9.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F9.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f9_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F9.str_custom = "";
									} else {
										BTermDocument.KEY_F9.str_custom = str_value;
									}
								} else if (str_data.equals("key_f10_type")) {
									try {
										BTermDocument.KEY_F10.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F10.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f10_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F10.str_custom = "";
									} else {
										BTermDocument.KEY_F10.str_custom = str_value;
									}
								} else if (str_data.equals("key_f11_type")) {
									try {
										BTermDocument.KEY_F11.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F11.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f11_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F11.str_custom = "";
									} else {
										BTermDocument.KEY_F11.str_custom = str_value;
									}
								} else if (str_data.equals("key_f12_type")) {
									try {
										BTermDocument.KEY_F12.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_F12.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_f12_data")) {
									if (str_value == null) {
										BTermDocument.KEY_F12.str_custom = "";
									} else {
										BTermDocument.KEY_F12.str_custom = str_value;
									}
								} else if (str_data.equals("key_esc_type")) {
									try {
										BTermDocument.KEY_ESC.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_ESC.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_esc_data")) {
									if (str_value == null) {
										BTermDocument.KEY_ESC.str_custom = "";
									} else {
										BTermDocument.KEY_ESC.str_custom = str_value;
									}
								} else if (str_data.equals("key_tab_type")) {
									try {
										BTermDocument.KEY_TAB.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_TAB.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_tab_data")) {
									if (str_value == null) {
										BTermDocument.KEY_TAB.str_custom = "";
									} else {
										BTermDocument.KEY_TAB.str_custom = str_value;
									}
								} else if (str_data.equals("key_ins_type")) {
									try {
										BTermDocument.KEY_INS.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_INS.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_ins_data")) {
									if (str_value == null) {
										BTermDocument.KEY_INS.str_custom = "";
									} else {
										BTermDocument.KEY_INS.str_custom = str_value;
									}
								} else if (str_data.equals("key_del_type")) {
									try {
										BTermDocument.KEY_DEL.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_DEL.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_del_data")) {
									if (str_value == null) {
										BTermDocument.KEY_DEL.str_custom = "";
									} else {
										BTermDocument.KEY_DEL.str_custom = str_value;
									}
								} else if (str_data.equals("key_hme_type")) {
									try {
										BTermDocument.KEY_HME.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_HME.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_hme_data")) {
									if (str_value == null) {
										BTermDocument.KEY_HME.str_custom = "";
									} else {
										BTermDocument.KEY_HME.str_custom = str_value;
									}
								} else if (str_data.equals("key_end_type")) {
									try {
										BTermDocument.KEY_END.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_END.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_end_data")) {
									if (str_value == null) {
										BTermDocument.KEY_END.str_custom = "";
									} else {
										BTermDocument.KEY_END.str_custom = str_value;
									}
								} else if (str_data.equals("key_pup_type")) {
									try {
										BTermDocument.KEY_PUP.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_PUP.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_pup_data")) {
									if (str_value == null) {
										BTermDocument.KEY_PUP.str_custom = "";
									} else {
										BTermDocument.KEY_PUP.str_custom = str_value;
									}
								} else if (str_data.equals("key_pdn_type")) {
									try {
										BTermDocument.KEY_PDN.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_PDN.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_pdn_data")) {
									if (str_value == null) {
										BTermDocument.KEY_PDN.str_custom = "";
									} else {
										BTermDocument.KEY_PDN.str_custom = str_value;
									}
								} else if (str_data.equals("key_up_type")) {
									try {
										BTermDocument.KEY_UP.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_UP.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_up_data")) {
									if (str_value == null) {
										BTermDocument.KEY_UP.str_custom = "";
									} else {
										BTermDocument.KEY_UP.str_custom = str_value;
									}
								} else if (str_data.equals("key_dn_type")) {
									try {
										BTermDocument.KEY_DN.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_DN.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_dn_data")) {
									if (str_value == null) {
										BTermDocument.KEY_DN.str_custom = "";
									} else {
										BTermDocument.KEY_DN.str_custom = str_value;
									}
								} else if (str_data.equals("key_lt_type")) {
									try {
										BTermDocument.KEY_LT.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_LT.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_lt_data")) {
									if (str_value == null) {
										BTermDocument.KEY_LT.str_custom = "";
									} else {
										BTermDocument.KEY_LT.str_custom = str_value;
									}
								} else if (str_data.equals("key_rt_type")) {
									try {
										BTermDocument.KEY_RT.data_type = Integer.parseInt(str_value);
									} catch (Exception e) {
										BTermDocument.KEY_RT.data_type = BTermSpecialKey.DATA_TYPE_DEFAULT;
									}
								} else if (str_data.equals("key_rt_data")) {
									if (str_value == null) {
										BTermDocument.KEY_RT.str_custom = "";
									} else {
										BTermDocument.KEY_RT.str_custom = str_value;
									}
								} else {
									// An unrecognised key applies nothing. The early return skips
									// the shared restart below and leaves result at 2.
									m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
									m_thread_import_configuration_timeout.start();
									return result;
								}

								// Every recognised key ends here, including one whose value failed
								// to parse and fell back to its default. The window is restarted
								// and 1 is returned.
								m_thread_import_configuration_timeout = new ThreadImportConfigurationTimeout();
								m_thread_import_configuration_timeout.start();
								
								result = RESULT_PROCESS_IMPORT_CONFIGURATION_RECEIVED_DATA_OK;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the steps above, including the status check, ends the import
				// here. The message is written to the terminal and no new watchdog is started.
				m_asd_terminal.sb_input_buffer.append("Finish Importing Configurations With Exception\r\n");
				sendInputBuffer();
				// Resetting the status makes later calls fail fast until the import is started
				// again with status 7.
				m_status = STATUS_CONNECTED;
				result = RESULT_PROCESS_IMPORT_CONFIGURATION_FINISH_ERROR;
			}
			
			// Reached on every path except the unknown-key early return.
			return result;
		}

	/*
	 * Runs a Bluetooth RFCOMM serial terminal from an Android activity, using one worker thread per
	 * role. ThreadMaster connects out to a remote address and ThreadSlave listens for an incoming
	 * device; either one passes the connected socket to startThreadConnect. ThreadConnect collects
	 * outgoing text in the terminal's shared output buffer. It flushes that text at once, after 1024
	 * characters, or when a ThreadIntercharacterTimeout fires, and it watches for a trailing escape
	 * sequence. The configuration timeout threads sleep and then, unless cancelled, report through the
	 * terminal's input buffer and reset m_status. Each thread clears its own field in the activity
	 * when it finishes, and results reach the UI as handler messages.
	 */
		/**
		 * Updates the activity's current connection through m_thread_connect rather than through
		 * this instance, then starts the import with a null argument.
		 */
		public void processImportConfigurations() {
			m_thread_connect.m_status = STATUS_IMPORT_CONFIGURATION_STARTED;//import configurations
			m_asd_terminal.sb_input_buffer.append("Ready For Importing Configurations\r\n");
			sendInputBuffer();
			processImportConfiguration(null);
		}
		
		/**
		 * When the configured intercharacter timeout is 0, the timer delay falls back to 100 ms;
		 * that timer is still used to flush leftover escape characters.
		 */
		public synchronized void write(final String message) {
			try{
				int to=(m_document.bluetooth_intercharacter_timeout==BTermDocument.BLUETOOTH_INTERCHARACTER_TIMEOUT_NONE)?BTermDocument.BLUETOOTH_INTERCHARACTER_TIMEOUT_FOR_ESCAPE_SEQUENCE:m_document.bluetooth_intercharacter_timeout;				

				int i, start, count_escape_sequence = 0;				
				
				m_asd_terminal.sb_output_buffer.append(message);
				m_bool_data_written=true;
				
				// Taken after the append, so the scan below checks the end of all pending text,
				// not only the new message.
				start=m_asd_terminal.sb_output_buffer.length();
				
				// count trailing escape characters (at most three)
				if (m_document.bluetooth_escape_sequence) {
					// Stops at the first character that is not the escape character and never
					// indexes below zero. With '+' as the escape character, "ab+++" counts 3 and
					// "a+b" counts 0.
					for (i=0 ;i<3 ;i++) {
						if (start-1-i>=0 && m_asd_terminal.sb_output_buffer.charAt(start-1-i)==m_document.bluetooth_escape_sequence_character) {
							count_escape_sequence ++;
						} else break;
					}
				}
				
				// Any pending flush timer is dropped first, so at most one timer is live and its
				// delay runs from the latest write.
				if (m_thread_intercharacter_timeout!=null) {
					m_thread_intercharacter_timeout.cancel();
					m_thread_intercharacter_timeout=null;
				}
				
				switch (count_escape_sequence) {
					// Sends everything except the three escape characters, then clears the whole
					// buffer, escapes included. For "ab+++" that is 5-3 = 2 bytes, "ab".
					// ISO-8859-1 gives one byte per char, so the char length matches the byte
					// count.
					case 3:
						m_output_stream.write(m_asd_terminal.sb_output_buffer.toString().getBytes("ISO-8859-1"),0,m_asd_terminal.sb_output_buffer.toString().length()-count_escape_sequence);
						m_asd_terminal.sb_output_buffer.delete(0,m_asd_terminal.sb_output_buffer.toString().length());
						
						m_document.str_terminal_command="";

						if (m_document.bluetooth_response_message) {
							final Message handle_message = handler.obtainMessage();
							handle_message.what = HANDLER_ADD_STRING;
							handle_message.obj = "\r\nOK\r\n";
							handler.sendMessage(handle_message);
						}
						
						setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND,BTermDocument.BLUETOOTH_STATUS_NONE,true);
						break;
					// One or two trailing escapes may begin a sequence. With a timeout set,
					// nothing is sent until the timer flushes. With no timeout, the text before
					// the escapes is sent and only the escapes stay buffered: "ab+" sends "ab" and
					// keeps "+".
					case 1:
					case 2:
						if (m_document.bluetooth_intercharacter_timeout>0) {
							m_thread_intercharacter_timeout=new ThreadIntercharacterTimeout(to);
							m_thread_intercharacter_timeout.start();
						} else {
							m_output_stream.write(m_asd_terminal.sb_output_buffer.toString().getBytes("ISO-8859-1"),0,m_asd_terminal.sb_output_buffer.toString().length()-count_escape_sequence);
							m_asd_terminal.sb_output_buffer.delete(0,m_asd_terminal.sb_output_buffer.toString().length()-count_escape_sequence);
							
							m_thread_intercharacter_timeout=new ThreadIntercharacterTimeout(to);
							m_thread_intercharacter_timeout.start();
						}
						break;
					// No trailing escapes, or escape detection is off. With a timeout set, output
					// collects until 1024 characters or until the timer expires; without one it is
					// sent at once.
					default:
						if (m_document.bluetooth_intercharacter_timeout>0) {
							if (m_asd_terminal.sb_output_buffer.toString().length()>=1024) {
								write_up();
							} else {
								m_thread_intercharacter_timeout=new ThreadIntercharacterTimeout(to);
								m_thread_intercharacter_timeout.start();
							}
						} else {
							write_up();
						}
						break;
				}				
			}catch (Exception e){}			
		}
		
		/**
		 * Sends and clears the whole output buffer. It is called both from write and from the
		 * timer thread, so the two are synchronized and a character typed meanwhile is not lost.
		 */
		public synchronized void write_up() {
			try {
				m_output_stream.write(m_asd_terminal.sb_output_buffer.toString().getBytes("ISO-8859-1"),0,m_asd_terminal.sb_output_buffer.toString().length());
				m_asd_terminal.sb_output_buffer.delete(0,m_asd_terminal.sb_output_buffer.toString().length());
			}catch (Exception e){}
		}
		
		/**
		 * Flushes pending output before closing. The fields are nulled before the close calls, so
		 * later callers find no streams.
		 */
		public void cancel() {
			write_up();
			try {
				final BluetoothSocket tmp_socket = m_socket;
				final InputStream tmp_input_stream=m_input_stream;
				final OutputStream tmp_output_stream=m_output_stream;
				m_socket = null;
				m_input_stream=null;
				m_output_stream=null;
				
				if (tmp_input_stream!=null) tmp_input_stream.close();
				if (tmp_output_stream!=null) tmp_output_stream.close();
				if (tmp_socket != null) tmp_socket.close();
			} catch (IOException e) {}
		}
    }
    
	/**
	 * Dialog 1 is the remote-configuration password box; Activity builds it once per id, and
	 * onPrepareDialog updates it on each showing.
	 */
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
		
        switch(id) {
        case DIALOG_REMOTE_CONFIGURATION_PASSWORD:
        	LayoutInflater factory = LayoutInflater.from(this);
        	final View view = factory.inflate(R.layout.input_text_dialog, null);
        	// connected as master or as slave
        	if((m_document.bluetooth_status & BTermDocument.BLUETOOTH_STATUS_CONNECTED)>0 && m_thread_connect!=null) {
                // Subtracting ENTER_1 turns status 2 into index 0 ("Please Enter Password") and
                // statuses 3 and 4 into 1 and 2, which Math.min caps at 1 for the retry title.
                String str_title = m_thread_connect.STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[Math.min(m_thread_connect.m_status-BTermActivity.ThreadConnect.STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_1,1)];
                
	            dialog = new AlertDialog.Builder(this)
                .setTitle(str_title)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The view is final so that this listener can read the EditText from the
                        // inflated layout when OK is pressed.
                        EditText et_input = (EditText) view.findViewById(R.id.et_input_text_dialog);
                        String str_string = et_input.getText().toString();
                        // An empty entry shows a toast and still answers the remote side, with an
                        // empty AT+PASS= command.
                        if(str_string==null || str_string.length()<1) {
                        	Toast toast = Toast.makeText(BTermActivity.this, "Invalid Password", Toast.LENGTH_SHORT);
        					toast.setGravity(Gravity.CENTER, 0, 0);
        					toast.show();
        					
        					// Read once, as the reader thread clears the field when the link drops.
        					ThreadConnect thread_connect = m_thread_connect;
        					if(thread_connect != null) {
        						thread_connect.processRemoteConfiguration(thread_connect.STR_REMOTE_CONFIGURATION_COMMAND+"\r\n");
                            }
        					
                        } else {
                            ThreadConnect thread_connect = m_thread_connect;
                            if(thread_connect != null) {
                                thread_connect.processRemoteConfiguration(thread_connect.STR_REMOTE_CONFIGURATION_COMMAND+str_string+"\r\n");
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel sends the same empty command as an empty entry.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ThreadConnect thread_connect = m_thread_connect;
                        if(thread_connect != null) {
                            thread_connect.processRemoteConfiguration(thread_connect.STR_REMOTE_CONFIGURATION_COMMAND+"\r\n");
                        }
                    }
                })
                .create();
        		break;
        	}
        // Also reached from case 1 when the session is not connected or m_thread_connect is null,
        // since that path has no break, so the superclass result is returned.
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
 
	}
	
	/**
	 * Runs before every showing of a dialog, so the title reflects the current attempt and the
	 * field starts empty.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
        case DIALOG_REMOTE_CONFIGURATION_PASSWORD:
        	if(m_thread_connect != null) {
        		// Appends the attempt number as status minus 1: status 3 gives "Wrong Password!
        		// Enter Password Again[2]".
        		String str_title = m_thread_connect.STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[Math.min(m_thread_connect.m_status-BTermActivity.ThreadConnect.STATUS_REMOTE_CONFIGURATION_PASSWORD_ENTER_1,1)]+"["+(m_thread_connect.m_status-1)+"]";
        		dialog.setTitle(str_title);
        	}
	        // Cleared even when there is no connection thread, so a previous password never
	        // reappears in the field.
	        EditText et_input = (EditText)dialog.findViewById(R.id.et_input_text_dialog);
	        et_input.setText("");
        	break;
        default:
            super.onPrepareDialog(id, dialog);
    	}
	}

	// Import configuration
	private class ThreadImportConfigurationTimeout extends Thread {
		
		/**
		 * It is set to 10000 before the sleep and to 0 by cancel, but the sleep length is read
		 * only once, when the sleep starts.
		 */
		private int m_timeout;
		/**
		 * Set by cancel so that a thread which still wakes up after being cancelled does not
		 * report a timeout.
		 */
		private boolean cancelled;

		@Override
		public void run() {
			// Reset at the start of run, so a cancel that arrives before the thread starts running
			// is lost. The interrupt it sent still ends the sleep.
			cancelled = false;
			
			try {
				m_timeout = 10000;
				// An interrupt from cancel makes sleep throw, and the empty catch below takes that
				// exit, so nothing is reported.
				sleep(m_timeout);
				// The timeout is reported only if a connect thread still exists and this watchdog
				// was not cancelled while it slept.
				if ((m_thread_connect != null) && (cancelled == false)) {
					m_asd_terminal.sb_input_buffer.append("Finish Importing Configurations With Timeout\r\n");
					sendInputBuffer();
					// Status 0 takes the connect thread out of the import state, so a later call
					// to processImportConfiguration fails its status 7 check and returns -1.
					m_thread_connect.m_status = ThreadConnect.STATUS_CONNECTED;

					// The message goes through the handler rather than being acted on here, so
					// whatever handles what == 8 runs on the handler's thread and not on this one.
					Message message = handler.obtainMessage();
					message.what = HANDLER_APPLY_CONFIGURATION_IMPORTED;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				
			}
			
			// Runs on every exit, whether by timeout or interrupt, and clears the shared reference
			// unless a newer watchdog has since been stored there.
			if (m_thread_import_configuration_timeout == this) m_thread_import_configuration_timeout = null;
		}
		
		/**
		 * The caller must still drop its own reference. processImportConfiguration does this
		 * straight after calling cancel.
		 */
		public void cancel() {
			cancelled = true;
			m_timeout = 0;
			interrupt();
		}
	}

	/**
	 * Waits 3 s while m_exportConfigurationIndex is 0, otherwise 10 s. At index 0 it retries with
	 * an incremented count: starting from 0, retries 1 to 4 are made and the fifth timeout ends
	 * the export.
	 */
	private class ThreadExportConfigurationTimeout extends Thread {
		private boolean cancelled;
		private int m_timeout;
		private final int MAX_REPEAT_COUNT=5;
		private int m_repeat;
		
		public ThreadExportConfigurationTimeout(int repeat) {
			m_repeat=repeat;
		}
		
		public void run() {
			cancelled=false;
			
			try {
				// Jumps to the catch so that the field below is still cleared.
				if (m_thread_connect==null) throw new Exception();
				
				m_timeout=(m_thread_connect.m_exportConfigurationIndex == 0)?3000:10000;				
				
				sleep(m_timeout);
				
				if (m_thread_connect!=null && !cancelled) {
					if (m_thread_connect.m_exportConfigurationIndex == 0) {
						m_repeat++;
						if (m_repeat < MAX_REPEAT_COUNT) {
							m_thread_connect.processExportConfigurationWithRepeat(m_repeat);
						} else {
							m_asd_terminal.sb_input_buffer.append("Finish Exporting Configurations With Timeout\r\n");
							sendInputBuffer();
							m_thread_connect.m_status = ThreadConnect.STATUS_CONNECTED;
						}					
					} else {
						m_asd_terminal.sb_input_buffer.append("Finish Exporting Configurations With Timeout\r\n");
						sendInputBuffer();
						m_thread_connect.m_status = ThreadConnect.STATUS_CONNECTED;
					}
				}
			} catch (Exception e) {}
			
			// Reached on every path, including cancellation, because interrupt makes sleep throw
			// and that exception is caught above; a newer timeout stored meanwhile stays.
			if (m_thread_export_configuration_timeout==this) m_thread_export_configuration_timeout=null;
		}
		
		public void cancel() {
			cancelled=true;
			m_timeout=0;
			// The interrupt wakes the sleep, and the flag covers the case where the sleep has
			// already returned.
			interrupt();
		}
	};

	/**
	 * Connects out to m_slave_address. m_call_again is the number of further attempts left after a
	 * failure.
	 */
	private class ThreadMaster extends Thread {
		String m_slave_address=null;
		BluetoothDevice m_device=null;
		BluetoothSocket m_socket=null;
		int m_call_again=0;
		
		public ThreadMaster(String address, int again) {
			m_slave_address=address;
			m_call_again=again;
		}
		
		public void run() {
			try {
				m_device=m_bluetooth_adapter.getRemoteDevice(m_slave_address);
				m_socket=m_device.createRfcommSocketToServiceRecord(m_uuid);
				m_socket.connect();
				
			} catch (Exception e) {
				try {
					if (m_socket!=null) {m_socket.close();m_socket=null;}					
				} catch (Exception e2) {}
				closeMaster();
				return;
			}
			
			// The socket is null here if cancel cleared it while connect was running.
			if (m_socket == null) closeMaster();
			else startThreadConnect(m_socket, true);
		}
		
		/**
		 * With retries left, posts message 2 carrying the reduced count as text: again=2 posts
		 * "1". At 0 it sets the failed status, posts "ERROR" if response messages are on, and
		 * posts message 5 with the failure text.
		 */
		public void closeMaster() {
			m_thread_master=null;
			if (m_call_again>0) {
				m_call_again--;
				
				final Message handle_message = handler.obtainMessage();
				handle_message.what = HANDLER_DO_MASTER_AGAIN;
				handle_message.obj="" + m_call_again;
				handler.sendMessage(handle_message);
			} else {
				setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND,BTermDocument.BLUETOOTH_STATUS_STANDBY,true);
				m_document.bluetooth_connecting_again=false;
				
				if (m_document.bluetooth_response_message) {
					final Message handle_message = handler.obtainMessage();
					handle_message.what = HANDLER_ADD_STRING;
					handle_message.obj = "ERROR\r\n";
					handler.sendMessage(handle_message);
				}

				Message handle_message = handler.obtainMessage();
				handle_message.what = HANDLER_SHOW_TOAST;
				handle_message.obj ="Failed In Connecting To Remote Device.";
				handler.sendMessage(handle_message);				
			}
		}
		
		public void cancel() {
			try {
				final BluetoothSocket tmp_socket = m_socket;
				m_socket = null;
				
				if (tmp_socket!=null) tmp_socket.close();
			} catch (IOException e) {}
		}
	};
	
	/**
	 * After 1 s, if m_status is still 1, fails at once. Otherwise it waits a further 119 s, 120 s
	 * in all, then sets status 5 and fails.
	 */
	private class ThreadRemoteConfigurationTimeout extends Thread {
		private boolean cancelled;
		private int m_timeout;
		
		public void run() {
			cancelled=false;
			
			try {				
				m_timeout=1000;
				
				sleep(m_timeout);
				
				if (!cancelled) {
					if (m_thread_connect != null && m_thread_connect.m_status==ThreadConnect.STATUS_REMOTE_CONFIGURATION_STARTED) {
						m_thread_connect.failRemoteConfiguration();
						m_timeout=0;
					} else {
						m_timeout=119000;
					}

					if (m_timeout>0) {
						sleep(m_timeout);

						if (m_thread_connect!=null && !cancelled) {
							m_thread_connect.m_status = ThreadConnect.STATUS_REMOTE_CONFIGURATION_PASSWORD_NO_RESPONSE;
							m_thread_connect.failRemoteConfiguration();
						}						
					}
				}
			} catch (Exception e) {}
			
			m_thread_remote_configuration_timeout=null;
		}
		
		public void cancel() {
			cancelled=true;
			m_timeout=0;
			interrupt();
		}
	};
	
	private class ThreadSlave extends Thread {
		private BluetoothServerSocket m_server_socket;
		private int m_duration;	
		
		/**
		 * If listening throws, m_server_socket stays null, so run skips the accept loop and
		 * reports that listening stopped.
		 */
		public ThreadSlave(int duration) {
			m_duration = duration;
			BluetoothServerSocket tmp_server_socket = null;
			
			try {
				tmp_server_socket = m_bluetooth_adapter.listenUsingRfcommWithServiceRecord("v1.4", m_uuid);
			} catch (Exception e) {}
			
			m_server_socket = tmp_server_socket;
		}
		
		public void run() {
			try {
				while (m_server_socket != null) {
					BluetoothSocket socket;
					
					if (m_duration > 0) {
						// m_duration is in seconds, so 30 gives accept(30000); 0 or less waits
						// with no limit.
						socket = m_server_socket.accept(m_duration*1000);
					} else {
						socket = m_server_socket.accept();
					}
					
					// "000000000000" accepts any device; any other value must match the remote
					// address from getPureAddress, ignoring case. A non-matching socket is closed
					// and listening goes on.
					if (m_document.bluetooth_listening_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS) || m_document.bluetooth_listening_device.equalsIgnoreCase(BTermDocument.getPureAddress(socket.getRemoteDevice().getAddress()))) {
						startThreadConnect(socket, false);

						// Closing the server socket after a match limits this thread to one
						// connection. The return skips clearing m_thread_slave and skips the stop
						// message.
						if (m_server_socket != null) {
							m_server_socket.close();
							m_server_socket = null;
						}
						return;
					} else {
						if (socket!=null) socket.close();
					}
				}
				
				// Reached only when m_server_socket is null at the loop test, for example when
				// listening failed in the constructor.
				m_thread_slave=null;
				setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND,BTermDocument.BLUETOOTH_STATUS_STANDBY,true);
				Message handle_message = handler.obtainMessage();
				handle_message.what = HANDLER_SHOW_TOAST;
				handle_message.obj ="Stopped Listening To Remote Device.";
				handler.sendMessage(handle_message);
				return;
			} catch (Exception e) {
				try {
					if (m_server_socket != null) {
						m_server_socket.close();
						m_server_socket = null;
					}
				} catch (Exception e2) {}
			}
			
			m_thread_slave=null;
			setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_COMMAND,BTermDocument.BLUETOOTH_STATUS_STANDBY,true);
			Message handle_message = handler.obtainMessage();
			handle_message.what = HANDLER_SHOW_TOAST;
			handle_message.obj ="Stopped Accepting Remote Device.";
			handler.sendMessage(handle_message);			
		}
		
		public void cancel() {
			try {
				final BluetoothServerSocket tmp_server_socket = m_server_socket;
				m_server_socket = null;

				if (tmp_server_socket != null) {
					tmp_server_socket.close();
				}
			} catch (Exception e) {}
		}
	};
}
