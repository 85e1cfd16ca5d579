/*
 * Holds the shared constants and the per-session state of a Bluetooth serial terminal: status bit
 * values, AT command definitions, key escape sequences, preference keys and default settings. The
 * constructor calls init(true, ...), which loads terminal and Bluetooth settings from
 * SharedPreferences and creates the log buffer; later init(false, ...) calls reload settings and
 * empty that same buffer in place. Text added with logData is trimmed after each append to
 * terminal_log_size kilobytes by fitDataToLimit. The static at_commands table holds nulls until
 * generateATCommands has filled it.
 */
package com.cyteno.bterm;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

public class BTermDocument {

	
	
	/**
	 * Prefix of the name built by getDefaultDeviceName, so changing it changes that default name.
	 */
	final static String VER = "v1.4";
	
	
	
	final static int REQUEST_CODE_ENABLE = 1;
	final static int REQUEST_CODE_BTSCAN = 2;
	
	
	
	final static int BLUETOOTH_MODE_DEFAULT = 0;
	final static int BLUETOOTH_MODE_MASTER = 1;
	final static int BLUETOOTH_MODE_SLAVE_DESIGNATED = 2;
	final static int BLUETOOTH_MODE_SLAVE = 3;

	final static int BLUETOOTH_LISTENING_MODE_NONE = 0;
	final static int BLUETOOTH_LISTENING_MODE_INQUIRY = 1;
	final static int BLUETOOTH_LISTENING_MODE_PAGE = 2;
	final static int BLUETOOTH_LISTENING_MODE_BOTH = 3;
	
	final static int BLUETOOTH_LISTENING_DURATION_MAX = 300;
	final static int BLUETOOTH_LISTENING_DURATION_INFINITE = -1;
	final static int BLUETOOTH_LISTENING_DURATION_DEFAULT = 30;
	
	/**
	 * Each single status is its own bit (0x01 to 0x40), so the sums below act like bitwise ORs and
	 * a combined value can be tested with a mask.
	 */
	final static int BLUETOOTH_STATUS_NONE = 0;
	final static int BLUETOOTH_STATUS_ENABLING = 0x01;
	final static int BLUETOOTH_STATUS_STANDBY = 0x02;
	final static int BLUETOOTH_STATUS_INQUIRING = 0x10;
	final static int BLUETOOTH_STATUS_LISTENING = 0x08;
	final static int BLUETOOTH_STATUS_CONNECTING = 0x04;
	/**
	 * 0x04 + 0x08 + 0x10 = 0x1C; any connecting, listening or inquiring bit counts as pending.
	 */
	final static int BLUETOOTH_STATUS_PENDING = BLUETOOTH_STATUS_CONNECTING + BLUETOOTH_STATUS_LISTENING + BLUETOOTH_STATUS_INQUIRING;
		
	final static int BLUETOOTH_STATUS_MASTER_CONNECTED = 0x20;
	final static int BLUETOOTH_STATUS_SLAVE_CONNECTED = 0x40;
	/**
	 * 0x20 + 0x40 = 0x60, covering both master and slave connections.
	 */
	final static int BLUETOOTH_STATUS_CONNECTED = BLUETOOTH_STATUS_MASTER_CONNECTED + BLUETOOTH_STATUS_SLAVE_CONNECTED;

	/**
	 * 0x02 + 0x1C = 0x1E: standby plus every pending bit, with neither connected bit.
	 */
	final static int BLUETOOTH_STATUS_COMMAND = BLUETOOTH_STATUS_STANDBY + BLUETOOTH_STATUS_PENDING;

	
	
	final static int BLUETOOTH_CONNECTING_AGAIN_TIMES = 20;
	
	
	/**
	 * Defaults applied by both init and setFactoryDefault when no stored value overrides them.
	 */
	final static boolean BLUETOOTH_RESPONSE_MESSAGE = true;
	final static boolean BLUETOOTH_ESCAPE_SEQUENCE = true;
	final static int BLUETOOTH_INTERCHARACTER_TIMEOUT_NONE = 0;
	final static int BLUETOOTH_INTERCHARACTER_TIMEOUT_FOR_ESCAPE_SEQUENCE = 100;
	
	
	
	
	
	/**
	 * init falls back to TERMINAL_MODE_COMMAND when no terminal mode is stored.
	 */
	final static int TERMINAL_MODE_NONE = 0;
	final static int TERMINAL_MODE_COMMAND = 1;
	final static int TERMINAL_MODE_DATA = 2;
	
	/**
	 * Both the receive and transmit new-line settings default to CR in init.
	 */
	final static int TERMINAL_NEW_LINE_CR = 0;
	final static int TERMINAL_NEW_LINE_CRLF = 1;

	
	/**
	 * Counted in kilobytes; kbytesToBytes turns the default 1 into a 1024-character cap on the log
	 * buffer.
	 */
	final static int TERMINAL_LOG_SIZE = 1; 
	final static int TERMINAL_DISPLAY_SIZE = 5;
	final static int TERMINAL_DISPLAY_LINE = 80;
	
	final static float TERMINAL_TEXT_SIZE = 12.0f;
	final static boolean TERMINAL_LOCAL_ECHO = false;
	final static boolean TERMINAL_AUTO_SCROLL = true;
	/**
	 * Colours are ARGB ints with full 0xff alpha, while the two cursor colours use partial alpha
	 * (0x44 and 0xaa) so text under the cursor stays visible.
	 */
	final static int TERMINAL_COLOR_BACKGROUND_BLACK = 0xff000000;
	final static int TERMINAL_COLOR_BACKGROUND_WHITE = 0xffffffff;
	final static int TERMINAL_COLOR_TEXT_BLACK = 0xff000000;
	final static int TERMINAL_COLOR_TEXT_WHITE = 0xffffffff;
	final static int TERMINAL_COLOR_CURSOR_BLACK = 0x44000000;
	final static int TERMINAL_COLOR_CURSOR_WHITE = 0xaaffffff; 
	
	
	
	
	final static String STR_CRLF = "\r\n";
	final static String STR_CR = "\r";
	final static String STR_LF = "\n";
	
	final static String STR_CONNECT = "CONNECT";
	final static String STR_DISCONNECT = "DISCONNECT";
	final static String STR_STANDBY = "STANDBY";
	final static String STR_PENDING = "PENDING";
	final static String STR_OK = "OK";
	final static String STR_ERROR = "ERROR";
	
	final static String STR_ALT_CHECKED = "alt_checked";
	final static String STR_CTRL_CHECKED = "ctrl_checked";
	final static String STR_FUNC_CHECKED = "func_checked";
	/**
	 * Unlike most keys here, this one contains a space; stored entries are found only through this
	 * exact text.
	 */
	final static String STR_SPCL_CHECKED = "spcl checked";

	final static String STR_PP = "++";
	final static String STR_PPP = "+++";
	final static String STR_COMMA = ",";
	final static String STR_EQUAL = "=";
	final static String STR_PLUS = "+";
	final static String STR_QUESTION = "?";

		
		
	
	/**
	 * Keys for the stored AT command text and log data, looked up by name in preferences.
	 */
	final static String STR_ATCOMMAND = "atcommand";
	final static String STR_LOG_DATA = "log_data";

	final static String STR_BLUETOOTH_DEVICE_NAME = "bluetooth_device_name";
	final static String STR_BLUETOOTH_STATUS = "bluetooth_status";
	final static String STR_BLUETOOTH_BDADDRESS = "bluetooth_bdaddress";
	final static String STR_BLUETOOTH_MODE = "bluetooth_mode";
	final static String STR_BLUETOOTH_LAST_CONNECTED_DEVICE = "bluetooth_last_connected_device";

	final static String STR_BLUETOOTH_RESPONSE_MESSAGE = "bluetooth_response_message";
	final static String STR_BLUETOOTH_ESCAPE_SEQUENCE = "bluetooth_escape_sequence";
	final static String STR_BLUETOOTH_ESCAPE_SEQUENCE_CHARACTER = "bluetooth_escape_sequence_character";
	final static String STR_BLUETOOTH_INTERCHARACTER_TIMEOUT = "bluetooth_intercharacter_timeout";

	/**
	 * These two keys also contain spaces, so they must be matched exactly as written.
	 */
	final static String STR_BLUETOOTH_REMOTE_CONFIGURATION_ENABLE = "bluetooth remote configuration enable";
	final static String STR_BLUETOOTH_EXPORT_IMPORT_CONFIGURATION_ENABLE = "bluetooth export import configuration enable";

	
	
	/**
	 * Preference keys read by init, each paired with its default constant above.
	 */
	final static String STR_TERMINAL_MODE = "terminal_mode";
	final static String STR_TERMINAL_LOG_SIZE = "log_size";
	final static String STR_TERMINAL_DISPLAY_SIZE = "display_size";
	final static String STR_TERMINAL_DISPLAY_LINE = "display_line";
	final static String STR_TERMINAL_TEXT_SIZE = "text_size";
	final static String STR_TERMINAL_LOCAL_ECHO = "local_echo";
	final static String STR_TERMINAL_AUTO_SCROLL = "auto_scroll";
	final static String STR_TERMINAL_NEW_LINE_RECEIVE = "new_line_receive";
	final static String STR_TERMINAL_NEW_LINE_TRANSMIT = "new_line_transmit";
	final static String STR_TERMINAL_COLOR_BACKGROUND = "color_background";

	
	
	final static String STR_TOOL_VISIBLE = "tool_visible";
	final static String STR_CR_CHECKED = "cr_checked";
	final static String STR_LF_CHECKED = "lf_checked";
	final static String STR_INPUT_CHECKED = "input_checked";

	
	
	
	/**
	 * Twelve characters with no colons, the same form getPureAddress produces; used as the default
	 * for the last connected device and the listening device.
	 */
	final static String STR_INIT_DEVICE_ADDRESS = "000000000000";
	
	
	
	
	final static char CHAR_EQUAL = '=';
	final static char CHAR_COMMA = ',';
	final static char CHAR_PLUS = '+';
	final static char CHAR_LPR = '(';
	final static char CHAR_RPR = ')';
	final static char CHAR_LBR = '[';
	final static char CHAR_GT = '>';
	final static char CHAR_PND = '#';
	
	
	
	
	/**
	 * Control characters written as raw code points so they can be placed directly into the byte
	 * arrays below.
	 */
	final static char CHAR_ESC = 0x1b;
	
	final static char CHAR_TAB = 0x09;
	
	final static char CHAR_LF = 0x0a;
	
	final static char CHAR_CR = 0x0d;
	
	final static char CHAR_DEL = 0x7f;
	
	final static char CHAR_BS = 0x08;


	
	
	/**
	 * Multiplier used by kbytesToBytes to turn the kilobyte log size into a character limit.
	 */
	final static int KBYTES_TO_BYTES = 1024;

		
		
	/**
	 * Preference keys for the special-key settings; each key below pairs a _type entry with a
	 * _data entry.
	 */
	final static String STR_KEY_TITLE = "key_title";
	final static String STR_KEY_APPLY_SPECIAL = "key_apply_special";
	final static String STR_KEY_APPLY_FUNCTION = "key_apply_function";
	final static String STR_KEY_DEFAULT = "key_default";

	final static String STR_KEY_TYPE = "key_type";
	final static String STR_KEY_DATA = "key_data";
	final static String STR_KEY_DATA_BYTE_ARRAY = "key_data_byte_array";
	
	final static String STR_KEY_F1_TYPE = "key_f1_type";
	final static String STR_KEY_F1_DATA = "key_f1_data";
	final static String STR_KEY_F2_TYPE = "key_f2_type";
	final static String STR_KEY_F2_DATA = "key_f2_data";
	final static String STR_KEY_F3_TYPE = "key_f3_type";
	final static String STR_KEY_F3_DATA = "key_f3_data";
	final static String STR_KEY_F4_TYPE = "key_f4_type";
	final static String STR_KEY_F4_DATA = "key_f4_data";
	final static String STR_KEY_F5_TYPE = "key_f5_type";
	final static String STR_KEY_F5_DATA = "key_f5_data";
	final static String STR_KEY_F6_TYPE = "key_f6_type";
	final static String STR_KEY_F6_DATA = "key_f6_data";
	final static String STR_KEY_F7_TYPE = "key_f7_type";
	final static String STR_KEY_F7_DATA = "key_f7_data";
	final static String STR_KEY_F8_TYPE = "key_f8_type";
	final static String STR_KEY_F8_DATA = "key_f8_data";
	final static String STR_KEY_F9_TYPE = "key_f9_type";
	final static String STR_KEY_F9_DATA = "key_f9_data";
	final static String STR_KEY_F10_TYPE = "key_f10_type";
	final static String STR_KEY_F10_DATA = "key_f10_data";
	final static String STR_KEY_F11_TYPE = "key_f11_type";
	final static String STR_KEY_F11_DATA = "key_f11_data";
	final static String STR_KEY_F12_TYPE = "key_f12_type";
	final static String STR_KEY_F12_DATA = "key_f12_data";
	
	final static String STR_KEY_ESC_TYPE = "key_esc_type";
	final static String STR_KEY_ESC_DATA = "key_esc_data";
	
	final static String STR_KEY_INS_TYPE = "key_ins_type";
	final static String STR_KEY_INS_DATA = "key_ins_data";
	final static String STR_KEY_HME_TYPE = "key_hme_type";
	final static String STR_KEY_HME_DATA = "key_hme_data";
	final static String STR_KEY_PUP_TYPE = "key_pup_type";
	final static String STR_KEY_PUP_DATA = "key_pup_data";
	
	final static String STR_KEY_TAB_TYPE = "key_tab_type";
	final static String STR_KEY_TAB_DATA = "key_tab_data";
	
	final static String STR_KEY_DEL_TYPE = "key_del_type";
	final static String STR_KEY_DEL_DATA = "key_del_data";
	final static String STR_KEY_END_TYPE = "key_end_type";
	final static String STR_KEY_END_DATA = "key_end_data";
	final static String STR_KEY_PDN_TYPE = "key_pdn_type";
	final static String STR_KEY_PDN_DATA = "key_pdn_data";
	
	final static String STR_KEY_UP_TYPE = "key_up_type";
	final static String STR_KEY_UP_DATA = "key_up_data";
	final static String STR_KEY_LT_TYPE = "key_lt_type";
	final static String STR_KEY_LT_DATA = "key_lt_data";
	final static String STR_KEY_RT_TYPE = "key_rt_type";
	final static String STR_KEY_RT_DATA = "key_rt_data";
	final static String STR_KEY_DN_TYPE = "key_dn_type";
	final static String STR_KEY_DN_DATA = "key_dn_data";
	
	
	/**
	 * Static, so one set is shared by every BTermDocument; these fields start as null and are not
	 * assigned in this class.
	 */
	static BTermSpecialKey KEY_F1;
	static BTermSpecialKey KEY_F2;
	static BTermSpecialKey KEY_F3;
	static BTermSpecialKey KEY_F4;
	static BTermSpecialKey KEY_F5;
	static BTermSpecialKey KEY_F6;
	static BTermSpecialKey KEY_F7;
	static BTermSpecialKey KEY_F8;
	static BTermSpecialKey KEY_F9;
	static BTermSpecialKey KEY_F10;
	static BTermSpecialKey KEY_F11;
	static BTermSpecialKey KEY_F12;
	
	static BTermSpecialKey KEY_ESC;
	
	static BTermSpecialKey KEY_INS;
	static BTermSpecialKey KEY_HME;
	static BTermSpecialKey KEY_PUP;
	
	static BTermSpecialKey KEY_TAB;
	
	static BTermSpecialKey KEY_DEL;
	static BTermSpecialKey KEY_END;
	static BTermSpecialKey KEY_PDN;
	
	static BTermSpecialKey KEY_UP;
	static BTermSpecialKey KEY_LT;
	static BTermSpecialKey KEY_RT;
	static BTermSpecialKey KEY_DN;
	
	
	/**
	 * F1 to F4 each have a second ESC O form alongside the ESC [ nn ~ form.
	 */
	final static byte[] DATA_F1 = { CHAR_ESC, '[', '1', '1', '~' };
	final static byte[] DATA_F1_ALT = { CHAR_ESC, 'O', 'P' };
	final static byte[] DATA_F2 = { CHAR_ESC, '[', '1', '2', '~' };
	final static byte[] DATA_F2_ALT = { CHAR_ESC, 'O', 'Q' };
	final static byte[] DATA_F3 = { CHAR_ESC, '[', '1', '3', '~' };
	final static byte[] DATA_F3_ALT = { CHAR_ESC, 'O', 'R' };
	final static byte[] DATA_F4 = { CHAR_ESC, '[', '1', '4', '~' };
	final static byte[] DATA_F4_ALT = { CHAR_ESC, 'O', 'S' };
	final static byte[] DATA_F5 = { CHAR_ESC, '[', '1', '5', '~' };
	/**
	 * The numbering jumps from 15 to 17 here and later from 21 to 23, so F6 is sent as 17 and F11
	 * as 23.
	 */
	final static byte[] DATA_F6 = { CHAR_ESC, '[', '1', '7', '~' };
	final static byte[] DATA_F7 = { CHAR_ESC, '[', '1', '8', '~' };
	final static byte[] DATA_F8 = { CHAR_ESC, '[', '1', '9', '~' };
	final static byte[] DATA_F9 = { CHAR_ESC, '[', '2', '0', '~' };
	final static byte[] DATA_F10 = { CHAR_ESC, '[', '2', '1', '~' };
	final static byte[] DATA_F11 = { CHAR_ESC, '[', '2', '3', '~' };
	final static byte[] DATA_F12 = { CHAR_ESC, '[', '2', '4', '~' };
	
	final static byte[] DATA_ESC = { CHAR_ESC };
	
	final static byte[] DATA_INS = { CHAR_ESC, '[', '2', '~' };
	final static byte[] DATA_HME = { CHAR_ESC, '[', '1', '~' };
	final static byte[] DATA_PUP = { CHAR_ESC, '[', '5', '~' };
	
	final static byte[] DATA_TAB = { CHAR_TAB };
	
	final static byte[] DATA_DEL = { CHAR_DEL };
	final static byte[] DATA_END = { CHAR_ESC, '[', '4', '~' };
	final static byte[] DATA_PDN = { CHAR_ESC, '[', '6', '~' };
	
	/**
	 * Arrow keys come in ESC [ x and ESC O x variants that share the same final letter.
	 */
	final static byte[] DATA_UP = { CHAR_ESC, '[', 'A' };
	final static byte[] DATA_UP_ALT = { CHAR_ESC, 'O', 'A' };
	final static byte[] DATA_LT = { CHAR_ESC, '[', 'D' };
	final static byte[] DATA_LT_ALT = { CHAR_ESC, 'O', 'D' };
	final static byte[] DATA_RT = { CHAR_ESC, '[', 'C' };
	final static byte[] DATA_RT_ALT = { CHAR_ESC, 'O', 'C' };
	final static byte[] DATA_DN = { CHAR_ESC, '[', 'B' };
	final static byte[] DATA_DN_ALT = { CHAR_ESC, 'O', 'B' };

	/**
	 * Strips colons and keeps the characters from index 6 on, e.g. "00:11:22:AA:BB:CC" becomes
	 * "001122AABBCC", then "AABBCC", then "v1.4-AABBCC"; a stripped address shorter than six
	 * characters makes substring throw.
	 */
	public static String getDefaultDeviceName(BluetoothAdapter bluetooth_adapter) {
		return VER + "-" + getPureAddress(bluetooth_adapter.getAddress()).substring(6);
	}
	/**
	 * Copies every character except ':' into a new string, so "00:11" becomes "0011"; a string
	 * without colons comes back unchanged.
	 */
	public static String getPureAddress(String address) {
		String strRet = "";
		for (int i=0;i<address.length();i++) {
			char ch = address.charAt(i);
			if (ch != ':') {
				strRet += ch;
			}
		}
		return strRet;
	}
	/**
	 * Plain int multiplication, so any kbytes of 2097152 or more overflows.
	 */
	public static int kbytesToBytes(int kbytes) {
		return kbytes * KBYTES_TO_BYTES;
	}
	/**
	 * Inverse of getPureAddress: returns null unless the input is exactly 12 characters that
	 * Long.parseLong accepts in base 16.
	 */
	public static String getAddressFromPureAddress(String pure_address) {
		String address = "";
		
		if (pure_address == null || pure_address.length() != 12) return null;
		// rejects anything that is not a hexadecimal number
		try {
			Long.parseLong(pure_address, 16);
		} catch (Exception e) {
			return null;
		}

		// A colon goes before every even index except 0, so "0011aabbccdd" becomes
		// "00:11:aa:bb:cc:dd", and then toUpperCase gives "00:11:AA:BB:CC:DD".
		for (int i=0;i<pure_address.length();i++) {
			if (i>0 && i%2 == 0) {
				address += ':';
			}
			address += pure_address.charAt(i);
		}
		
		return address.toUpperCase();
	}
	
	/**
	 * Sized by BTermATCommand.COUNT_COMMANDS; generateATCommands writes 22 slots, so a smaller
	 * count makes it throw ArrayIndexOutOfBoundsException.
	 */
	static final BTermATCommand[] at_commands = new BTermATCommand[BTermATCommand.COUNT_COMMANDS];
	public static void generateATCommands() {
		// The array index is taken from count++ before the constructor arguments run, so count - 1
		// equals the slot being filled: the first entry lands in slot 0 and receives 0. Reordering
		// lines therefore changes the index each command carries.
		int count = 0;
		at_commands[count++] = new BTermATCommand("atz", count - 1, false, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("at&f", count - 1, false, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("at", count - 1, false, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("at+btinfo?", count - 1, false, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("at+btinq?", count - 1, false, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
		at_commands[count++] = new BTermATCommand("at+btlast?", count - 1, false, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("at+btver?", count - 1, false, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("at+btmode", count - 1, true, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
		// The only entry given TERMINAL_MODE_DATA rather than TERMINAL_MODE_COMMAND.
		at_commands[count++] = new BTermATCommand(STR_PPP, count - 1, false, TERMINAL_MODE_DATA, BLUETOOTH_STATUS_CONNECTED);
		at_commands[count++] = new BTermATCommand("at+setesc", count - 1, true, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("ato", count - 1, false, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_CONNECTED);
		at_commands[count++] = new BTermATCommand("at+btcancel", count - 1, false, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_PENDING);
		at_commands[count++] = new BTermATCommand("at+btscan", count - 1, true, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
		at_commands[count++] = new BTermATCommand("atd", count - 1, true, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
		at_commands[count++] = new BTermATCommand("ath", count - 1, false, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_CONNECTED);
		at_commands[count++] = new BTermATCommand("at+btsd?", count - 1, false, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
		at_commands[count++] = new BTermATCommand("at+btname", count - 1, true, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
		at_commands[count++] = new BTermATCommand("ats10", count - 1, true, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("ats11", count - 1, true, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("ats23", count - 1, true, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("ats28", count - 1, true, TERMINAL_MODE_COMMAND, -1);
		at_commands[count++] = new BTermATCommand("ats46", count - 1, true, TERMINAL_MODE_COMMAND, BLUETOOTH_STATUS_STANDBY);
	}
	
	/**
	 * Created by init on the first call and emptied, not replaced, on later calls, so references
	 * to it stay valid.
	 */
	StringBuilder sb_terminal_log;
	/**
	 * The limit is compared with StringBuilder.length(), so it counts chars, not encoded bytes;
	 * returns the length left after trimming.
	 */
	public int fitTerminalLogSize() {
		return fitDataToLimit(sb_terminal_log, kbytesToBytes(terminal_log_size));
	}
	// drops whole lines from the start until the rest fits; without a line break, cuts to the last size chars
	public static int fitDataToLimit(StringBuilder sb, int size) {
		// Example with sb "ab\ncd\nef" (8 chars) and size 4: the first LF at 2 leaves 5 chars,
		// which is still too many; the LF at 5 leaves 2, so indices 0 to 5 are deleted and "ef"
		// remains. Whole lines are dropped, so the result can be shorter than size.
		if (sb.length() > size) {
			int index_start = 0;
			while (true) {
				int index_lf = sb.indexOf(STR_LF, index_start);
				
				// No further LF: always deletes from index 0, not from index_start, keeping
				// exactly the last size chars even if earlier lines were already skipped.
				if (index_lf < 0) {
					sb.delete(0, sb.length() - size);
					break;
				}
				
				index_start = index_lf + 1;
				if ((sb.length() - index_start) <= size) {
					sb.delete(0, index_start);
					break;
				}
			}
		}
		return sb.length();
	}
	

	
	String bluetooth_successive_name;
	/**
	 * Holds one of the BLUETOOTH_STATUS_ values; init loads it from preferences.
	 */
	int bluetooth_status; 
	/**
	 * init resets these two to false and "".
	 */
	boolean bluetooth_orig_enabled; 
	String bluetooth_orig_name; 
	String bluetooth_last_connected_device;
	int bluetooth_mode; 				
	String bluetooth_listening_device;
	int bluetooth_listening_mode;
	int bluetooth_listening_duration;
	boolean bluetooth_connecting_again; 
	boolean bluetooth_listening_again;
	boolean bluetooth_response_message;
	boolean bluetooth_escape_sequence;
	/**
	 * Defaults to '+' in both init and setFactoryDefault.
	 */
	char bluetooth_escape_sequence_character;
	int bluetooth_intercharacter_timeout;
	
	
	
	/**
	 * Matches only single status values: 0x02 gives "STANDBY", 0x04, 0x08 or 0x10 gives "PENDING",
	 * 0x20 or 0x40 gives "CONNECT". NONE, ENABLING and combined masks such as 0x1C or 0x60 give
	 * "".
	 */
	public static String getBluetoothStatusFromStatus(int status) {
		String strRet = "";
		
		switch (status) {
		case BLUETOOTH_STATUS_STANDBY:
			strRet = STR_STANDBY;
			break;
		case BLUETOOTH_STATUS_CONNECTING:
		case BLUETOOTH_STATUS_LISTENING:
		case BLUETOOTH_STATUS_INQUIRING:
			strRet = STR_PENDING;
			break;
		case BLUETOOTH_STATUS_MASTER_CONNECTED:
		case BLUETOOTH_STATUS_SLAVE_CONNECTED:
			strRet = STR_CONNECT;
			break;			
		}
		
		return strRet;
	}
	public String getBluetoothStatus() {
		return BTermDocument.getBluetoothStatusFromStatus(bluetooth_status);
	}
		
	
	
	int terminal_mode;
	/**
	 * Reset to 0 on every init call, not read from preferences.
	 */
	int terminal_cursor_index;
	int terminal_log_size;
	int terminal_display_size;
	int terminal_display_line;
	float terminal_text_size;
	/**
	 * Not assigned in this class.
	 */
	float terminal_text_width_in_pixel;
	boolean terminal_local_echo;
	boolean terminal_auto_scroll;
	int terminal_new_line_receive;
	int terminal_new_line_transmit;
	int terminal_color_background;
	
	/**
	 * Reset to "" on every init call.
	 */
	String str_terminal_command;

	/**
	 * Calls init with first_call true so the log buffer exists before anything else touches it.
	 */
	public BTermDocument(BTermActivity activity, SharedPreferences pref) {
		init(true, activity, pref);
	}
	public void setBluetoothListening(int mode, String device, int duration) {
		bluetooth_listening_mode = mode;
		bluetooth_listening_device = device;
		bluetooth_listening_duration = duration;
	}
	
	public void disableBluetoothListening() {
		// Mode NONE, the all-zero address form and duration 0.
		setBluetoothListening(BLUETOOTH_LISTENING_MODE_NONE, STR_INIT_DEVICE_ADDRESS, 0);
	}
	/**
	 * Trims after each append, so the buffer stays within the configured limit once this returns,
	 * though early lines may be lost.
	 */
	public void logData(String str) {
		sb_terminal_log.append(str);
		fitTerminalLogSize();
	}
	/**
	 * Input is logged only when local echo is on; otherwise the call does nothing.
	 */
	public void logInputData(String str) {
		if (terminal_local_echo) {
			logData(str);
		}
	}
	
	/**
	 * Resets only the Bluetooth mode, last device, listening, response-message and escape
	 * settings; terminal settings and bluetooth_status are left as they are, and nothing is
	 * written back to preferences.
	 */
	public void setFactoryDefault() {
		
		bluetooth_mode = BLUETOOTH_MODE_DEFAULT;
		bluetooth_last_connected_device = STR_INIT_DEVICE_ADDRESS;
		
		disableBluetoothListening();
		
		bluetooth_response_message = BLUETOOTH_RESPONSE_MESSAGE;
		bluetooth_escape_sequence = BLUETOOTH_ESCAPE_SEQUENCE;
		bluetooth_escape_sequence_character = '+';
		bluetooth_intercharacter_timeout = BLUETOOTH_INTERCHARACTER_TIMEOUT_NONE;
	}
	
	/**
	 * Each setting is read with its matching constant as the fallback, so a missing key yields the
	 * compiled default.
	 */
	public void init(boolean first_call, BTermActivity activity, SharedPreferences pref) {

		terminal_mode = pref.getInt(STR_TERMINAL_MODE, TERMINAL_MODE_COMMAND); 
		terminal_cursor_index = 0; 
		terminal_log_size = pref.getInt(STR_TERMINAL_LOG_SIZE, TERMINAL_LOG_SIZE); 
		terminal_display_size = pref.getInt(STR_TERMINAL_DISPLAY_SIZE, TERMINAL_DISPLAY_SIZE); 
		terminal_display_line = pref.getInt(STR_TERMINAL_DISPLAY_LINE, TERMINAL_DISPLAY_LINE); 
		terminal_text_size = pref.getFloat(STR_TERMINAL_TEXT_SIZE, TERMINAL_TEXT_SIZE); 
		terminal_local_echo = pref.getBoolean(STR_TERMINAL_LOCAL_ECHO, TERMINAL_LOCAL_ECHO); 
		terminal_auto_scroll = pref.getBoolean(STR_TERMINAL_AUTO_SCROLL, TERMINAL_AUTO_SCROLL);
		terminal_new_line_receive = pref.getInt(STR_TERMINAL_NEW_LINE_RECEIVE, TERMINAL_NEW_LINE_CR);
		terminal_new_line_transmit = pref.getInt(STR_TERMINAL_NEW_LINE_TRANSMIT, TERMINAL_NEW_LINE_CR);
		terminal_color_background = pref.getInt(STR_TERMINAL_COLOR_BACKGROUND, TERMINAL_COLOR_BACKGROUND_BLACK);

		// Only the constructor passes true; calling with false on an object whose buffer was never
		// created would throw NullPointerException.
		if (first_call) {
			sb_terminal_log = new StringBuilder("");
		} else {
			sb_terminal_log.delete(0, sb_terminal_log.length());
		}
		str_terminal_command = "";

		bluetooth_successive_name = pref.getString(STR_BLUETOOTH_DEVICE_NAME, "");	
		// Falls back to ENABLING, not NONE, when no status is stored.
		bluetooth_status = pref.getInt(STR_BLUETOOTH_STATUS, BLUETOOTH_STATUS_ENABLING); 
		bluetooth_orig_enabled = false; 
		bluetooth_orig_name = ""; 
		bluetooth_mode = pref.getInt(STR_BLUETOOTH_MODE, BLUETOOTH_MODE_DEFAULT);
		bluetooth_last_connected_device = pref.getString(STR_BLUETOOTH_LAST_CONNECTED_DEVICE, STR_INIT_DEVICE_ADDRESS);
		
		bluetooth_response_message = pref.getBoolean(BTermDocument.STR_BLUETOOTH_RESPONSE_MESSAGE, BLUETOOTH_RESPONSE_MESSAGE);
		bluetooth_escape_sequence = pref.getBoolean(BTermDocument.STR_BLUETOOTH_ESCAPE_SEQUENCE, BLUETOOTH_ESCAPE_SEQUENCE);
		// The escape character is stored as a String and only its first char is used; a stored
		// empty string makes charAt(0) throw StringIndexOutOfBoundsException.
		bluetooth_escape_sequence_character = pref.getString(BTermDocument.STR_BLUETOOTH_ESCAPE_SEQUENCE_CHARACTER, STR_PLUS).charAt(0);
		bluetooth_intercharacter_timeout = pref.getInt(BTermDocument.STR_BLUETOOTH_INTERCHARACTER_TIMEOUT, BLUETOOTH_INTERCHARACTER_TIMEOUT_NONE);
	}
}
