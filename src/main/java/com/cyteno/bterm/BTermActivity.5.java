/*
 * Routes the results of activities started from this screen back into the terminal. Depending on
 * the request code, it starts Bluetooth or closes the app, starts a listening thread, sends text
 * to the remote device and echoes it locally, or applies changed settings to the shared document
 * and the terminal view. m_document holds the settings and status that are read and changed here,
 * m_asd_terminal draws them, and m_thread_connect carries writes and configuration work. Every
 * send follows the same order: clear apply_keyboard, run processCtrlAlt, log the text, write it if
 * connected, echo it, then restore apply_keyboard.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

public class BTermActivity extends Activity
{
	/**
	 * Edit line that receives an AT command for editing (request 1001, result 2) or an appended
	 * address (request 1005).
	 */
	AutoCompleteTextView m_et_line;
	/**
	 * Shared settings and status that this handler both reads and updates.
	 */
	BTermDocument m_document;
	ThreadConnect m_thread_connect;
	/**
	 * Replaced with a new instance each time request 2 is granted in listening mode 3.
	 */
	ThreadSlave m_thread_slave;
	/**
	 * Its apply_keyboard is set to 0 for the length of each send and then back to 1.
	 */
	BTermTerminal m_asd_terminal;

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
		case 1:
			// Any result other than RESULT_OK ends the activity.
			if (resultCode == RESULT_OK) {
				initBluetooth();
			} else {
				Toast.makeText(this, "This program will close.", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case 2:
			// Only a positive result counts as granted; RESULT_OK (-1) and RESULT_CANCELED (0)
			// both take the denied branch, while a result of 300 passes.
			if (resultCode > 0) {
				// The slave thread starts only in listening mode 3; in other modes a grant does
				// nothing here.
				if (m_document.bluetooth_listening_mode == 3) {
					// A duration of -1 sets bluetooth_listening_again; any other duration clears
					// it before the thread starts.
					if (m_document.bluetooth_listening_duration == -1) {
						m_document.bluetooth_listening_again = true;
					} else {
						m_document.bluetooth_listening_again = false;
					}
					m_thread_slave = new ThreadSlave(-1);
					m_thread_slave.start();
				}
			} else {
				// ERROR is printed only when response messages are enabled; the toast and status
				// update always happen.
				if (m_document.bluetooth_response_message) {
					addStringToTerminal("ERROR\r\n", false);
				}
				Toast.makeText(this, "Page Scanning Denied.", Toast.LENGTH_SHORT).show();
                setTerminalModeBluetoothStatus(0, 2, false);
			}
			break;

		// Request codes map one to one onto special keys, so request 27 selects KEY_ESC.
		case 15:	special_key = BTermDocument.KEY_F1;		break;
		case 16:	special_key = BTermDocument.KEY_F2;		break;
		case 17:	special_key = BTermDocument.KEY_F3;		break;
		case 18:	special_key = BTermDocument.KEY_F4;		break;
		case 19:	special_key = BTermDocument.KEY_F5;		break;
		case 20:	special_key = BTermDocument.KEY_F6;		break;
		case 21:	special_key = BTermDocument.KEY_F7;		break;
		case 22:	special_key = BTermDocument.KEY_F8;		break;
		case 23:	special_key = BTermDocument.KEY_F9;		break;
		case 24:	special_key = BTermDocument.KEY_F10;	break;
		case 25:	special_key = BTermDocument.KEY_F11;	break;
		case 26:	special_key = BTermDocument.KEY_F12;	break;
		case 27:	special_key = BTermDocument.KEY_ESC;	break;
		case 28:	special_key = BTermDocument.KEY_TAB;	break;
		case 29:	special_key = BTermDocument.KEY_INS;	break;
		case 30:	special_key = BTermDocument.KEY_DEL;	break;

		case 31:	special_key = BTermDocument.KEY_HME;	break;
		case 32:	special_key = BTermDocument.KEY_END;	break;
		case 33:	special_key = BTermDocument.KEY_PUP;	break;
		case 34:	special_key = BTermDocument.KEY_PDN;	break;

		case 35:	special_key = BTermDocument.KEY_UP;		break;
		case 36:	special_key = BTermDocument.KEY_DN;		break;
		case 37:	special_key = BTermDocument.KEY_LT;		break;
		case 38:	special_key = BTermDocument.KEY_RT;		break;

		case 1001:
			switch (resultCode) {
			case 1:
				// Result 1 sends the command; data is read without a null check.
				String str_atcommand = data.getExtras().getString("atcommand");
				if (str_atcommand != null && str_atcommand.length() > 0) {
					m_asd_terminal.apply_keyboard = 0;
					str_atcommand = processCtrlAlt(str_atcommand, false);
					m_document.logInputData(str_atcommand);
					// The text goes to the remote device only when a status bit within 0x60 is set
					// (for example status 0x20), a connect thread exists and terminal_mode is 2.
					// Otherwise it is still logged and shown locally.
					if ((m_document.bluetooth_status & 0x60) > 0
							&& m_thread_connect != null && m_document.terminal_mode == 2) {
						m_thread_connect.write(str_atcommand);
					}
					inputStringToTerminal(null, str_atcommand, false);
					m_asd_terminal.apply_keyboard = 1;
				}
				break;
			case 2:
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
		case 1002:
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
			case 1:
				clearScreen();
				break;
			case 2:
				clearBuffer();
				break;
			case 3:
				viewLogData();
				break;
			default:
				break;
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				String str_atcommand = data.getExtras().getString("atcommand");
				if (str_atcommand != null && str_atcommand.length() > 0) {
					m_asd_terminal.apply_keyboard = 0;
					str_atcommand = processCtrlAlt(str_atcommand, false);
					m_document.logInputData(str_atcommand);
					if ((m_document.bluetooth_status & 0x60) > 0
							&& m_thread_connect != null && m_document.terminal_mode == 2) {
						m_thread_connect.write(str_atcommand);
					}
					inputStringToTerminal(null, str_atcommand, false);
					m_asd_terminal.apply_keyboard = 1;
				}
			} else if (resultCode == 1) {
				// The connect thread's m_status is set to 1 before it processes the string, and
				// only if the readiness check passes.
				String str_string = data.getExtras().getString("bluetooth remote configuration enable");
				if (str_string != null && str_string.length() > 0) {
					if (checkThreadConnectPossibleInitiateRemoteConfiguration()) {
						m_thread_connect.m_status = 1;
						m_thread_connect.processRemoteConfiguration(str_string);
					}
				}
			} else if (resultCode == 2) {
				// Export (result 2) and import (result 3) share one readiness check.
				if (checkThreadConnectPossibleExportImportConfiguration()) {
					m_thread_connect.processExportConfigurations();
				}
			} else if (resultCode == 3) {
				if (checkThreadConnectPossibleExportImportConfiguration()) {
					m_thread_connect.processImportConfigurations();
				}
			}
			break;
		case 1004:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// The count is stored under "atcommand" and the commands under "atcommand0"
				// onward, so a count of 3 sends atcommand0, atcommand1 and atcommand2 in that
				// order. Missing or empty entries are skipped.
				int atcommad_count = extras.getInt("atcommand", 0);
				for (int i = 0; i < atcommad_count; i++) {
					String str_atcommand = extras.getString("atcommand" + i);
					if (str_atcommand != null && str_atcommand.length() > 0) {
						m_asd_terminal.apply_keyboard = 0;
						str_atcommand = processCtrlAlt(str_atcommand, false);
						m_document.logInputData(str_atcommand);
						if ((m_document.bluetooth_status & 0x60) > 0
								&& m_thread_connect != null && m_document.terminal_mode == 2) {
							m_thread_connect.write(str_atcommand);
						}
						inputStringToTerminal(null, str_atcommand, false);
						m_asd_terminal.apply_keyboard = 1;
					}
				}
			}
			break;
		case 1005:
		case 1006:
			if (resultCode == RESULT_OK) {
				String str_device = data.getExtras().getString("bluetooth_bdaddress");
				if (str_device != null) {
					// Request 1005 appends the address to the edit line; request 1006 sends it
					// through the same path as an AT command.
					if (requestCode == 1005) {
						m_et_line.append(str_device);
					} else {
						m_asd_terminal.apply_keyboard = 0;
						str_device = processCtrlAlt(str_device, false);
						m_document.logInputData(str_device);
						if ((m_document.bluetooth_status & 0x60) > 0
								&& m_thread_connect != null && m_document.terminal_mode == 2) {
							m_thread_connect.write(str_device);
						}
						inputStringToTerminal(null, str_device, false);
						m_asd_terminal.apply_keyboard = 1;
					}
				}
			}
			break;
		case 1007:
			// RESULT_OK clears the buffer, and result 1 shows the log data.
			if (resultCode == RESULT_OK) {
				clearBuffer();
			} else if (resultCode == 1) {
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

}
