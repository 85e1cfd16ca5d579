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
package com.cyteno.bterm;

import android.app.Activity;
import android.os.Message;

public class BTermActivity extends Activity {

	/**
	 * Its sb_input_buffer collects the status lines about the import, such as the finished and
	 * timeout messages, before sendInputBuffer is called.
	 */
	BTermTerminal m_asd_terminal;
	/**
	 * The import writes parsed values straight into this object's fields, so a value takes effect
	 * as soon as its line is processed.
	 */
	BTermDocument m_document;
	
	/**
	 * The import sets this from "tool_visible"; a value of 1 gives true, and any other number or a
	 * value that fails to parse gives false.
	 */
	boolean m_ll_tool_visible = false;
	
	/**
	 * Each of these seven buttons has an m_checked flag that the import sets from a matching key
	 * ending in "_checked", using the same rule where only 1 means true.
	 */
	BTermButton m_tv_input;
	BTermButton m_tv_func;
	BTermButton m_tv_spcl;
	BTermButton m_tv_ctrl;
	BTermButton m_tv_alt;
	BTermButton m_tv_cr;
	BTermButton m_tv_lf;
	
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
					m_thread_connect.m_status = 0;

					// The message goes through the handler rather than being acted on here, so
					// whatever handles what == 8 runs on the handler's thread and not on this one.
					Message message = handler.obtainMessage();
					message.what = 8;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				
			}
			
			// Runs on every exit, whether by timeout or interrupt, and clears the shared reference
			// even if a newer watchdog has since been stored there.
			m_thread_import_configuration_timeout = null;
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
	 * There is at most one live watchdog reference at a time. Each call to
	 * processImportConfiguration cancels the current watchdog, then usually replaces it with a
	 * fresh one, which restarts the ten second window.
	 */
	ThreadImportConfigurationTimeout m_thread_import_configuration_timeout;
	
	private class ThreadConnect extends Thread {
		
		/**
		 * The import runs only while this is 7. The end line, a timeout or an exception sets it to
		 * 0.
		 */
		public int m_status;
		
		// Returns 1 when a line was applied, 0 when the import ended,
		// 2 when nothing was applied and -1 on failure.
		public int processImportConfiguration(String input) {
			// The default 2 is returned whenever a watchdog is restarted without any setting being
			// applied, for example for input without "\r\n" or for an unknown key.
			int result = 2;
			
			try {
				// Cancelling first means every call, including one that then fails the status
				// check, stops the old countdown before anything else happens.
				if (m_thread_import_configuration_timeout != null) {
					m_thread_import_configuration_timeout.cancel();
					m_thread_import_configuration_timeout = null;
				}
				
				// Thrown so that the shared catch at the end reports the failure, sets status 0
				// and returns -1. No new watchdog is started on this path.
				if (m_status != 7) {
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
								
								result = 1;
							} else if (str_line_command.equals("END IMPORT/EXPORT-CONFIGURATION")) {
								// This is the only path that ends an import normally. It starts no
								// new watchdog, so nothing fires afterwards.
								m_asd_terminal.sb_input_buffer.append("Finish Importing Configurations\r\n");
								sendInputBuffer();
								
								result = 0;
								m_status = 0;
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
										m_document.terminal_log_size = 1;
									}
								} else if (str_data.equals("display_size")) {
									try {
										m_document.terminal_display_size = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_display_size = 5;
									}
								} else if (str_data.equals("display_line")) {
									try {
										m_document.terminal_display_line = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_display_line = 80;
									}
								} else if (str_data.equals("text_size")) {
									try {
										// Parsed as a float, so values such as "14.5" are kept as
										// they are. On failure the size falls back to 12.0.
										m_document.terminal_text_size = Float.parseFloat(str_value);
									} catch (Exception e) {
										m_document.terminal_text_size = 12.0F;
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
										m_document.terminal_new_line_receive = 0;
									}
								} else if (str_data.equals("new_line_transmit")) {
									try {
										m_document.terminal_new_line_transmit = Integer.parseInt(str_value);
									} catch (Exception e) {
										m_document.terminal_new_line_transmit = 0;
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
										m_document.bluetooth_mode = 0;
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
										BTermDocument.KEY_F1.data_type = 1;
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
										BTermDocument.KEY_F2.data_type = 1;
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
										BTermDocument.KEY_F3.data_type = 1;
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
										BTermDocument.KEY_F4.data_type = 1;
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
										BTermDocument.KEY_F5.data_type = 1;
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
										BTermDocument.KEY_F6.data_type = 1;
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
										BTermDocument.KEY_F7.data_type = 1;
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
										BTermDocument.KEY_F8.data_type = 1;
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
										BTermDocument.KEY_F9.data_type = 1;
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
										BTermDocument.KEY_F10.data_type = 1;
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
										BTermDocument.KEY_F11.data_type = 1;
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
										BTermDocument.KEY_F12.data_type = 1;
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
										BTermDocument.KEY_ESC.data_type = 1;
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
										BTermDocument.KEY_TAB.data_type = 1;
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
										BTermDocument.KEY_INS.data_type = 1;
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
										BTermDocument.KEY_DEL.data_type = 1;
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
										BTermDocument.KEY_HME.data_type = 1;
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
										BTermDocument.KEY_END.data_type = 1;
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
										BTermDocument.KEY_PUP.data_type = 1;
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
										BTermDocument.KEY_PDN.data_type = 1;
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
										BTermDocument.KEY_UP.data_type = 1;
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
										BTermDocument.KEY_DN.data_type = 1;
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
										BTermDocument.KEY_LT.data_type = 1;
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
										BTermDocument.KEY_RT.data_type = 1;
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
								
								result = 1;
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
				m_status = 0;
				result = -1;
			}
			
			// Reached on every path except the unknown-key early return.
			return result;
		}
	}

}
