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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Message;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Toast;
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
	BluetoothAdapter	m_bluetooth_adapter;	/* bluetooth adapter */
	/**
	 * Toolbox visibility flag, starting false.
	 */
	boolean				m_ll_tool_visible		= false;
	/* for nested views */
	LinearLayout		m_ll_tool;				/* nested view */
	LinearLayout		m_ll_tool_func;			/* nested view */
	LinearLayout		m_ll_tool_input;		/* nested view */
	LinearLayout		m_ll_tool_spcl;			/* nested view */
	BTermButton			m_tv_ctrl;				/* nested keyboard */
	BTermButton			m_tv_alt;				/* nested keyboard */
	BTermButton			m_tv_enter;				/* nested keyboard */
	BTermButton			m_tv_cr;				/* nested keyboard */
	BTermButton			m_tv_lf;				/* nested keyboard */
	BTermButton			m_tv_clear;				/* nested keyboard */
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
	AutoCompleteTextView		m_et_line;				/* for keyboard input */
	/* for terminal interface */
	BTermTerminal				m_asd_terminal;			/* asd terminal */
	/* for document */
	BTermDocument				m_document;				/* document object */
	/* for UUID */
	private static UUID			m_uuid					= UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
	/* for thread */
	ThreadConnect								m_thread_connect;							/* thread connect */
	ThreadMaster								m_thread_master;							/* thread master */
	ThreadSlave									m_thread_slave;								/* thread slave */
	/**
	 * Each timeout thread clears its own field when run ends, and stopBluetooth cancels and nulls
	 * any that are still set, so a non-null field means a timer is pending.
	 */
	ThreadRemoteConfigurationTimeout			m_thread_remote_configuration_timeout;		/* remote configuration timeout */
	ThreadImportConfigurationTimeout			m_thread_import_configuration_timeout;		/* import configuration timeout */
	ThreadExportConfigurationTimeout			m_thread_export_configuration_timeout;		/* export configuration timeout */
	ThreadIntercharacterTimeout					m_thread_intercharacter_timeout;			/* timeout intercharacter */
	/* for receivers */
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
					// The shared input buffer is copied and then emptied, so each chunk is shown
					// once; it is added with bluetooth_input set to true, unlike plain strings.
					String strToSend = m_asd_terminal.sb_input_buffer.toString();
					m_asd_terminal.sb_input_buffer.delete(0, m_asd_terminal.sb_input_buffer.length());
					addStringToTerminal(strToSend, true);
					break;
				}
				case HANDLER_DO_MASTER_AGAIN: {
					// 20 is the fallback when msg.obj is null or not numeric, because parseInt
					// throws and the exception is ignored; obj "5" gives 5 call-agains, null gives
					// 20.
					int bluetooth_call_again = 20;		/* do master again */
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
		if (m_document.terminal_mode == 2) {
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
		return (((m_document.bluetooth_status & 0x60) > 0) && (m_thread_connect != null) && (m_document.terminal_mode == 2) && (!m_thread_connect.m_bool_data_written));
	}
	/** check whether can import/export configuration or not */
	public boolean checkThreadConnectPossibleExportImportConfiguration() {
		// The same status, thread and mode checks, but instead of the written-data rule it rejects
		// a connect thread whose m_status is 6 or 7.
		return (((m_document.bluetooth_status & 0x60) > 0) && (m_thread_connect != null) && (m_document.terminal_mode == 2) && (m_thread_connect.m_status != 6) && (m_thread_connect.m_status != 7));
	}
	/** add String to terminal */
	public int addStringToTerminal(String in, boolean bluetooth_input) {
		int ret_apply;	/* result of adding String to terminal */
		
		// apply_keyboard is lowered to 0 only for the addString call and set back to 1 afterwards;
		// a redraw is then queued and addString's result is returned unchanged.
		m_asd_terminal.apply_keyboard = 0;
		ret_apply = m_asd_terminal.addString(in, bluetooth_input);
		m_asd_terminal.apply_keyboard = 1;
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
			case 1: {
				m_document.bluetooth_connecting_again = true;
				// The first master attempt uses 20, the same count the handler falls back to for
				// retries.
				doMaster(null, 20);		/* do master for the first try */
				break;
			}
			case 2: {
				// Mode 2 listens for the last connected device, and mode 3 listens with a fixed
				// address string; both then start the slave side.
				m_document.setBluetoothListening(2, m_document.bluetooth_last_connected_device, -1);
				doSlave();
				break;
			}
			case 3: {
				m_document.setBluetoothListening(3, "000000000000", -1);
				doSlave();
				break;
			}
			default: {
				// Any other mode starts nothing and sets terminal mode 1 with status 2, the same
				// values stopBluetooth leaves behind.
				setTerminalModeBluetoothStatus(1, 2, false);
				break;
			}
		}
	}
	/** stop Bluetooth inquiry, master/slave try and connection, return true if anything was stopped, false else */
	public boolean stopBluetooth(boolean discoverable) {
		boolean ret = false;	/* whether anything was stopped */
		// Status 16 is what inquireDevice(true) sets, so this catches a discovery in progress.
		if (m_document.bluetooth_status == 16) {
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
		if ((discoverable == true) && (m_document.bluetooth_listening_mode > 0)) {
			stopSlave(true);
			ret = true;
		}
		// The reset happens even if nothing was running; the return value only tells whether
		// anything was stopped.
		setTerminalModeBluetoothStatus(1, 2, false);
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
			setTerminalModeBluetoothStatus(0, 16, false);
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
	/** Subclass - Thread import configuration timeout */
	private class ThreadImportConfigurationTimeout extends Thread {
		/* private data */
		private		boolean		cancelled;		/* cancelled or not */
		private		int			m_timeout;		/* timeout in milliseconds */

		/** thread run handler */
		@Override
		public void run() {
			// run waits a fixed 10000 ms. If the connect thread still exists and no cancel came,
			// it reports the timeout through the input buffer, sets the connect thread's m_status
			// to 0, and asks the handler to apply the imported configuration.
			cancelled = false;
			try {
				m_timeout = 10000;
				// An interrupt from cancel ends the sleep with an exception, which is caught, so
				// none of the timeout actions run.
				sleep(m_timeout);
				if ((m_thread_connect != null) && (!cancelled)) {
					m_asd_terminal.sb_input_buffer.append("Finish Importing Configurations With Timeout\r\n");
					sendInputBuffer();
					m_thread_connect.m_status = 0;
					Message message;	/* message */

					message = handler.obtainMessage();
					message.what = HANDLER_APPLY_CONFIGURATION_IMPORTED;
					handler.sendMessage(message);
				}
			}
			catch (Exception exception) {
			}
			// The field is cleared on every exit, whether the wait timed out or was cancelled.
			m_thread_import_configuration_timeout = null;
		}
		/** cancel handler */
		public void cancel() {
			cancelled = true;
			m_timeout = 0;
			// interrupt wakes the sleeping thread; the cancelled flag also covers a wake-up that
			// happens just before the connect-thread check.
			interrupt();
		}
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
			// created.
			m_thread_intercharacter_timeout = null;
		}
		/** cancel handler */
		public void cancel() {
			cancelled = true;
			interrupt();
		}
	}
}
