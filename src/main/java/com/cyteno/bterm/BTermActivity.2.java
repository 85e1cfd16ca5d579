/*
 * An Android activity that runs a Bluetooth serial terminal, with a shared BTermDocument holding
 * the terminal mode, Bluetooth status bits, listening settings and log. The status methods decide
 * when to start ThreadMaster (outgoing connection) or ThreadSlave (listening) and then report each
 * change through setTerminalModeBluetoothStatus, which refreshes the tool rows and shows a toast.
 * Keystrokes pass through processCtrlAlt, or treatSpecialKey for the special buttons, and are then
 * sent through m_thread_connect while connected and echoed to the terminal view. Worker threads
 * must pass status changes with is_toast_event true so the UI work goes through the handler.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public class BTermActivity extends Activity {
	////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES - GENERAL
	boolean m_ll_tool_visible = false;


	////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES - CONTROLS
	LinearLayout m_ll_tool;
	LinearLayout m_ll_tool_func;
	LinearLayout m_ll_tool_spcl;
	BTermTerminal m_asd_terminal;
	BTermButton m_tv_ctrl;
	BTermButton m_tv_alt;
	BTermButton m_tv_func;
	BTermButton m_tv_spcl;
	BTermButton m_tv_input;
	BTermButton m_tv_cr;
	BTermButton m_tv_lf;
	BTermButton m_tv_enter;
	BTermButton m_tv_clear;
	BTermButton m_tv_f1;
	BTermButton m_tv_f2;
	BTermButton m_tv_f3;
	BTermButton m_tv_f4;
	BTermButton m_tv_f5;
	BTermButton m_tv_f6;
	BTermButton m_tv_f7;
	BTermButton m_tv_f8;
	BTermButton m_tv_f9;
	BTermButton m_tv_f10;
	BTermButton m_tv_f11;
	BTermButton m_tv_f12;
	BTermButton m_tv_esc;
	BTermButton m_tv_tab;
	BTermButton m_tv_ins;
	BTermButton m_tv_del;
	BTermButton m_tv_hme;
	BTermButton m_tv_end;
	BTermButton m_tv_pup;
	BTermButton m_tv_pdn;
	BTermButton m_tv_up;
	BTermButton m_tv_lt;
	BTermButton m_tv_rt;
	BTermButton m_tv_dn;


	////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES - OBJECTS
	BTermDocument m_document;
	/**
	 * The Bluetooth worker threads; m_thread_connect is only written to while a connection status
	 * bit (0x20 or 0x40) is set.
	 */
	ThreadMaster m_thread_master;
	ThreadConnect m_thread_connect;
	ThreadSlave m_thread_slave;


	////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES - HANDLER
	Handler handler;


	////////////////////////////////////////////////////////////////////////////////
	// BLUETOOTH STATUS MANAGEMENT SECTION
	// Status bits: 0x04 connecting, 0x08 listening, 0x10 inquiring, 0x20 connected to, 0x40 connected from
	public boolean doMaster(String address, int again_insist) {
		// Starts a connection only when neither connected bit (0x60) nor the listening or
		// inquiring bits (0x18) are set; a status of 0x04 (connecting) alone does not block it, so
		// a second ThreadMaster can be created.
		boolean done = false;
		if (((m_document.bluetooth_status & 0x60) <= 0) && ((m_document.bluetooth_status & 0x18) <= 0)) {
			m_document.bluetooth_listening_again = false;
			// Listening is switched off before connecting, and terminal mode 0 leaves the current
			// mode unchanged while the status becomes connecting.
			m_document.disableBluetoothListening();
			setTerminalModeBluetoothStatus(0, 4, false);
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
			setTerminalModeBluetoothStatus(1, 2, false);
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
				setTerminalModeBluetoothStatus(1, 2, false);
				m_document.disableBluetoothListening();
			} else {
				setTerminalModeBluetoothStatus(0, 8, false);

				// Listening mode bit 1: ask the system to make this device discoverable
				if ((m_document.bluetooth_listening_mode & 1) > 0) {
					int discoverable_time = 0;
					// Discoverability is granted in steps of at most 300 seconds and the remainder
					// is kept; for example 700 asks for 300 and leaves 400, and 120 asks for 120
					// and leaves 0.
					if (m_document.bluetooth_listening_duration == -1) {
						discoverable_time = 300;
					} else if (m_document.bluetooth_listening_duration > 300) {
						discoverable_time = 300;
						m_document.bluetooth_listening_duration -= 300;
					} else {
						discoverable_time = m_document.bluetooth_listening_duration;
						m_document.bluetooth_listening_duration = 0;
					}
					Intent intent_btscan = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					intent_btscan.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverable_time);
					startActivityForResult(intent_btscan, 2);
				}

				// Listening mode 2: start the slave thread
				if (m_document.bluetooth_listening_mode == 2) {
					int duration = m_document.bluetooth_listening_duration;
					if (m_document.bluetooth_listening_duration == -1) {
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
		if (key.data_type == 1) {
			byte_array = key.data_default;
		} else if (key.data_type == 2) {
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
		m_asd_terminal.apply_keyboard = 0;
		m_document.logInputData(str);

		// The bytes go out only while connected and in terminal mode 2; the local echo happens in
		// every case.
		if ((m_document.bluetooth_status & 0x60) > 0) {
			if (m_thread_connect != null && m_document.terminal_mode == 2) {
				m_thread_connect.write(str);
			}
		}

		inputStringToTerminal(null, str, false);
		m_asd_terminal.apply_keyboard = 1;
	}
	public String processCtrlAlt(String input_original, boolean is_char) {
		String str = "";

		// Typed newlines become CR LF in mode 1, and in mode 2 become CR LF or a lone CR depending
		// on terminal_new_line_transmit.
		if (is_char) {
			if (m_document.terminal_mode == 1) {
				input_original = BTermTerminal.convertCharToString(input_original, '\n', "\r\n");
			} else if (m_document.terminal_mode == 2) {
				if (m_document.terminal_new_line_transmit == 1) {
					input_original = BTermTerminal.convertCharToString(input_original, '\n', "\r\n");
				} else {
					input_original = BTermTerminal.convertCharToString(input_original, '\n', "\r");
				}
			}
		}

		if (m_document.terminal_mode == 2) {
			if (m_tv_ctrl.m_checked) {
				boolean disable_this = false;
				// Precondition: the input is not empty whenever Ctrl is checked.
				char c = input_original.charAt(0);
				// Only the first char is turned into a control code by subtracting 0x40 or 0x60;
				// for example 'C' (0x43) and 'c' (0x63) both give 0x03, and '@' gives 0.
				if ('@' <= c && c <= '_') {
					c -= ('A' - 1);
					str += c;
					disable_this = true;
				} else if ('a' <= c && c <= 'z') {
					c -= ('a' - 1);
					str += c;
					disable_this = true;
				}
				str += input_original.substring(1);

				// A first char outside both ranges goes through unchanged and leaves Ctrl checked.
				if (disable_this) {
					// The 'Ctrl' button applies to one key only, so switch it off
					m_tv_ctrl.m_checked = false;
					m_tv_ctrl.drawButtonAsToStatus();
				}
			} else if (m_tv_alt.m_checked) {
				str += ((char) 0x1B) + input_original;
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
		if (BTermDocument.KEY_F1.data_type == 0) {
			m_tv_f1.setEnabled(false);
		} else {
			m_tv_f1.setEnabled(true);
		}
		m_tv_f1.drawButtonAsToStatus();

		if (BTermDocument.KEY_F2.data_type == 0) {
			m_tv_f2.setEnabled(false);
		} else {
			m_tv_f2.setEnabled(true);
		}
		m_tv_f2.drawButtonAsToStatus();

		if (BTermDocument.KEY_F3.data_type == 0) {
			m_tv_f3.setEnabled(false);
		} else {
			m_tv_f3.setEnabled(true);
		}
		m_tv_f3.drawButtonAsToStatus();

		if (BTermDocument.KEY_F4.data_type == 0) {
			m_tv_f4.setEnabled(false);
		} else {
			m_tv_f4.setEnabled(true);
		}
		m_tv_f4.drawButtonAsToStatus();

		if (BTermDocument.KEY_F5.data_type == 0) {
			m_tv_f5.setEnabled(false);
		} else {
			m_tv_f5.setEnabled(true);
		}
		m_tv_f5.drawButtonAsToStatus();

		if (BTermDocument.KEY_F6.data_type == 0) {
			m_tv_f6.setEnabled(false);
		} else {
			m_tv_f6.setEnabled(true);
		}
		m_tv_f6.drawButtonAsToStatus();

		if (BTermDocument.KEY_F7.data_type == 0) {
			m_tv_f7.setEnabled(false);
		} else {
			m_tv_f7.setEnabled(true);
		}
		m_tv_f7.drawButtonAsToStatus();

		if (BTermDocument.KEY_F8.data_type == 0) {
			m_tv_f8.setEnabled(false);
		} else {
			m_tv_f8.setEnabled(true);
		}
		m_tv_f8.drawButtonAsToStatus();

		if (BTermDocument.KEY_F9.data_type == 0) {
			m_tv_f9.setEnabled(false);
		} else {
			m_tv_f9.setEnabled(true);
		}
		m_tv_f9.drawButtonAsToStatus();

		if (BTermDocument.KEY_F10.data_type == 0) {
			m_tv_f10.setEnabled(false);
		} else {
			m_tv_f10.setEnabled(true);
		}
		m_tv_f10.drawButtonAsToStatus();

		if (BTermDocument.KEY_F11.data_type == 0) {
			m_tv_f11.setEnabled(false);
		} else {
			m_tv_f11.setEnabled(true);
		}
		m_tv_f11.drawButtonAsToStatus();

		if (BTermDocument.KEY_F12.data_type == 0) {
			m_tv_f12.setEnabled(false);
		} else {
			m_tv_f12.setEnabled(true);
		}
		m_tv_f12.drawButtonAsToStatus();

		if (BTermDocument.KEY_ESC.data_type == 0) {
			m_tv_esc.setEnabled(false);
		} else {
			m_tv_esc.setEnabled(true);
		}
		m_tv_esc.drawButtonAsToStatus();

		if (BTermDocument.KEY_INS.data_type == 0) {
			m_tv_ins.setEnabled(false);
		} else {
			m_tv_ins.setEnabled(true);
		}
		m_tv_ins.drawButtonAsToStatus();

		if (BTermDocument.KEY_HME.data_type == 0) {
			m_tv_hme.setEnabled(false);
		} else {
			m_tv_hme.setEnabled(true);
		}
		m_tv_hme.drawButtonAsToStatus();

		if (BTermDocument.KEY_PUP.data_type == 0) {
			m_tv_pup.setEnabled(false);
		} else {
			m_tv_pup.setEnabled(true);
		}
		m_tv_pup.drawButtonAsToStatus();

		if (BTermDocument.KEY_TAB.data_type == 0) {
			m_tv_tab.setEnabled(false);
		} else {
			m_tv_tab.setEnabled(true);
		}
		m_tv_tab.drawButtonAsToStatus();

		if (BTermDocument.KEY_DEL.data_type == 0) {
			m_tv_del.setEnabled(false);
		} else {
			m_tv_del.setEnabled(true);
		}
		m_tv_del.drawButtonAsToStatus();

		if (BTermDocument.KEY_END.data_type == 0) {
			m_tv_end.setEnabled(false);
		} else {
			m_tv_end.setEnabled(true);
		}
		m_tv_end.drawButtonAsToStatus();

		if (BTermDocument.KEY_PDN.data_type == 0) {
			m_tv_pdn.setEnabled(false);
		} else {
			m_tv_pdn.setEnabled(true);
		}
		m_tv_pdn.drawButtonAsToStatus();

		if (BTermDocument.KEY_UP.data_type == 0) {
			m_tv_up.setEnabled(false);
		} else {
			m_tv_up.setEnabled(true);
		}
		m_tv_up.drawButtonAsToStatus();

		if (BTermDocument.KEY_LT.data_type == 0) {
			m_tv_lt.setEnabled(false);
		} else {
			m_tv_lt.setEnabled(true);
		}
		m_tv_lt.drawButtonAsToStatus();

		if (BTermDocument.KEY_RT.data_type == 0) {
			m_tv_rt.setEnabled(false);
		} else {
			m_tv_rt.setEnabled(true);
		}
		m_tv_rt.drawButtonAsToStatus();

		if (BTermDocument.KEY_DN.data_type == 0) {
			m_tv_dn.setEnabled(false);
		} else {
			m_tv_dn.setEnabled(true);
		}
		m_tv_dn.drawButtonAsToStatus();
	}
	public void renewToolButtons() {
		// Mode 1 hides both rows, while the other modes show a row only if its toggle is checked
		// and never hide it here.
		if (m_document.terminal_mode == 1) {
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
			case 2:
				break;

			case 4:
				toast_text += " : On Connecting";
				break;

			case 8:
				toast_text += " : On Listening";
				break;

			case 16:
				toast_text += " : On Inquiring";
				break;

			case 32:
				toast_text += " To " + m_document.bluetooth_last_connected_device;
				if (m_document.terminal_mode == 2) {
					toast_tail = " [DATA]";
				} else {
					toast_tail = " [COMMAND]";
				}
				break;

			case 64:
				toast_text += " From " + m_document.bluetooth_last_connected_device;
				if (m_document.terminal_mode == 2) {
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
			msg.what = 5;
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
		if ((terminal_mode != 0) && (terminal_mode != m_document.terminal_mode)) {
			do_toast = true;
			m_document.terminal_mode = terminal_mode;
			if (is_toast_event) {
				Message msg = handler.obtainMessage();
				msg.what = 4;
				handler.sendMessage(msg);
			} else {
				renewToolButtons();
			}
			if (terminal_mode == 2) {
				// Entering mode 2 resets the VT state so that earlier input does not carry over
				// into it.
				m_asd_terminal.resetVTTerminalForInput();
			}
		}
		if ((bluetooth_status != 0) && (bluetooth_status != m_document.bluetooth_status)) {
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
		if (m_document.terminal_mode == 2) {
			m_asd_terminal.resetVTScreen();
			m_asd_terminal.apply_keyboard = 0;
			m_asd_terminal.processStringForVTTerminal();
			m_asd_terminal.apply_keyboard = 1;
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

			m_asd_terminal.apply_keyboard = 0;
			m_asd_terminal.setText(str_last);
			m_asd_terminal.apply_keyboard = 1;
		}
	}
	public void clearBuffer() {
		if (m_document.terminal_mode == 2) {
			m_asd_terminal.resetVTTerminalForInput();
		}
		m_document.terminal_cursor_index = 0;
		m_asd_terminal.apply_keyboard = 0;
		m_asd_terminal.setText("");
		m_asd_terminal.apply_keyboard = 1;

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
		renewToolButtons();
		m_document.fitTerminalLogSize();
		m_asd_terminal.shrinkDisplaySize();
		m_asd_terminal.applyTextSize();
		m_asd_terminal.setColor();
		scrollAndDrawCursorOfTerminal();

		stopBluetooth(true);
		startBluetooth();
	}
}
