/*
 * Parses one line of AT-style text typed into the terminal and carries it out against the
 * activity's Bluetooth adapter and document settings. runCommand first looks the text up in
 * BTermDocument.at_commands, whose positions match the IDX_ constants, using the per-entry
 * starts_with flag and the terminal-mode and Bluetooth-status bit masks. It then runs the matching
 * switch case. Most cases reply to the terminal with OK or ERROR, but only while the document's
 * response-message flag is set. Every branch also returns whether the command succeeded. Shared
 * state lives in activity.m_document and the adapter, so commands such as ATS10 or AT+SETESC
 * change how later commands and the terminal behave.
 */
package com.cyteno.bterm;

import android.widget.Toast;

public class BTermATCommand {
    /**
     * Entries 0 to 16 of at_commands are matched in the first lookup pass; entries from here up to
     * COUNT_COMMANDS are the S-register commands, matched only with a "?" or "=" suffix.
     */
    static final int COUNT_NOT_ATS = 17;
    /**
     * Total number of at_commands entries the lookup scans; it must equal the highest IDX_ value
     * plus one.
     */
    static final int COUNT_COMMANDS = 22;

	/**
	 * Positions in BTermDocument.at_commands: runCommand switches on the found position and also
	 * reads entries such as at_commands[IDX_ATD] directly, so table order and these numbers must
	 * stay in step, with the S-register entries at COUNT_NOT_ATS and above.
	 */
	static final int IDX_ATZ                       =  0;
	static final int IDX_ATaF                      =  1;
	static final int IDX_AT                        =  2;
	static final int IDX_ATpBTINFO                 =  3;
	static final int IDX_ATpBTINQ                  =  4;
	static final int IDX_ATpBTLAST                 =  5;
	static final int IDX_ATpBTVER                  =  6;
	static final int IDX_ATpBTMODE                 =  7;
	static final int IDX_PPP                       =  8;
	static final int IDX_ATpSETESC                 =  9;
	static final int IDX_ATO                       = 10;
	static final int IDX_ATpBTCANCEL               = 11;
	static final int IDX_ATpBTSCAN                 = 12;
	static final int IDX_ATD                       = 13;
	static final int IDX_ATH                       = 14;
	static final int IDX_ATpBTSD                   = 15;
	static final int IDX_ATpBTNAME                 = 16;
	static final int IDX_ATS10                     = 17;
	static final int IDX_ATS11                     = 18;
	static final int IDX_ATS23                     = 19;
	static final int IDX_ATS28                     = 20;
	static final int IDX_ATS46                     = 21;

	/**
	 * Command texts are lower case; runCommand lowercases only the user's input before startsWith
	 * checks, so a table entry with upper-case letters would never match those checks.
	 */
	static final String STR_ATZ                       = "atz";
	static final String STR_ATaF                      = "at&f";
	static final String STR_AT                        = "at";
	static final String STR_ATpBTINFO                 = "at+btinfo?";
	static final String STR_ATpBTINQ                  = "at+btinq?";
	static final String STR_ATpBTLAST                 = "at+btlast?";
	static final String STR_ATpBTVER                  = "at+btver?";
	static final String STR_ATpBTMODE                 = "at+btmode";
	static final String STR_PPP                       = "+++";
	static final String STR_ATpSETESC                 = "at+setesc";
	static final String STR_ATO                       = "ato";
	static final String STR_ATpBTCANCEL               = "at+btcancel";
	static final String STR_ATpBTSCAN                 = "at+btscan";
	static final String STR_ATD                       = "atd";
	static final String STR_ATH                       = "ath";
	static final String STR_ATpBTSD                   = "at+btsd?";
	static final String STR_ATpBTNAME                 = "at+btname";
    /**
     * Prefix for the S-register commands; for example STR_ATS10 is "ats10", and the user writes
     * "ats10?" to query or "ats10=1" to set.
     */
    static final String STR_ATS                       = "ats";
    static final String STR_ATS10                     = STR_ATS+"10";
    static final String STR_ATS11                     = STR_ATS+"11";
    static final String STR_ATS23                     = STR_ATS+"23";
    static final String STR_ATS28                     = STR_ATS+"28";
    static final String STR_ATS46                     = STR_ATS+"46";

    /**
     * All bits set, so used as a mode or status mask it overlaps any non-zero value in the bitwise
     * AND tests of runCommand.
     */
    static final int APPLIED_ANYTIME = -1;

	/**
	 * Upper-case command spellings, some with the separator they take ("?", "=" or ","); the
	 * numbering here is its own and does not follow IDX_, for example index 1 is AT while IDX_AT
	 * is 2.
	 */
	static final String[] STR_ARRAY_ATCOMMANDS = {
		                    STR_PPP.toUpperCase(),        //  index  0
		                     STR_AT.toUpperCase()+"",     //  index  1
		                    STR_ATD.toUpperCase()+"",     //  index  2
		                    STR_ATH.toUpperCase()+"",     //  index  3
		                    STR_ATO.toUpperCase()+"",     //  index  4
		          STR_ATS10.toUpperCase()+"?",            //  index  5
		          STR_ATS10.toUpperCase()+"=",            //  index  6
		          STR_ATS11.toUpperCase()+"?",            //  index  7
		          STR_ATS11.toUpperCase()+"=",            //  index  8
		          STR_ATS23.toUpperCase()+"?",            //  index  9
		          STR_ATS23.toUpperCase()+"=",            //  index 10
		          STR_ATS28.toUpperCase()+"?",            //  index 11
		          STR_ATS28.toUpperCase()+"=",            //  index 12
		          STR_ATS46.toUpperCase()+"?",            //  index 13
		          STR_ATS46.toUpperCase()+"=",            //  index 14
		                    STR_ATZ.toUpperCase()+"",     //  index 15
		                   STR_ATaF.toUpperCase()+"",     //  index 16
		     STR_ATpBTCANCEL.toUpperCase()+"",            //  index 17
		       STR_ATpBTINFO.toUpperCase()+"",            //  index 18
		        STR_ATpBTINQ.toUpperCase()+"",            //  index 19
		       STR_ATpBTLAST.toUpperCase()+"",            //  index 20
		       STR_ATpBTMODE.toUpperCase()+",",           //  index 21
		       STR_ATpBTNAME.toUpperCase()+"=",           //  index 22
		       STR_ATpBTSCAN.toUpperCase()+"",            //  index 23
		       STR_ATpBTSCAN.toUpperCase()+",",           //  index 24
		         STR_ATpBTSD.toUpperCase()+"",            //  index 25
		     STR_ATpSETESC.toUpperCase()+",",             //  index 26
		       STR_ATpBTVER.toUpperCase()+"",             //  index 27
	      };

	/* AT Common */
	String at_command;
	/**
	 * Position of this command in at_commands, compared with the IDX_ constants in runCommand and
	 * the only field equals looks at.
	 */
	int
	at_command_index;
	/**
	 * When true, the input only has to begin with at_command, which lets arguments follow it; when
	 * false, the whole input must equal it, ignoring case.
	 */
	boolean
	starts_with;
	/**
	 * Bit masks ANDed with the document's current terminal_mode and bluetooth_status; the command
	 * is allowed only when both ANDs are non-zero.
	 */
	int
	terminal_mode,
	bluetooth_status;	

	public BTermATCommand(String command, int idx, boolean sw, int tm, int bs) {
		at_command = command;
		at_command_index = idx;
		starts_with = sw;
		terminal_mode = tm;
		bluetooth_status = bs;
	}

	public boolean equals(BTermATCommand o) {
		return (at_command_index == o.at_command_index) ? true : false;
	}

	/**
	 * Returns the bare command text held in at_command, without any masks or index.
	 */
	@Override
	public String toString() {
		return at_command;
	}

	/**
	 * Returns false for an empty line, an unknown command, a command not allowed in the current
	 * mode and status, or a failed action. A toast is shown for the first two failure kinds,
	 * besides the optional ERROR line. Returns true when the action was started or the value was
	 * set.
	 */
	public static boolean runCommand(BTermActivity activity, String command) {
		int
		idx_found = -1, subidx_found = -1;
		boolean
		b_available = false;
		
		if (command.length() > 0) {
			/* Find Command Index */
			int
			i;
			// The first matching entry wins, so with starts_with entries table order matters: an
			// entry whose text is a prefix of a later one takes the input first.
			for (i = 0; i < BTermATCommand.COUNT_NOT_ATS; i++) {
				if (BTermDocument.at_commands[i].starts_with == true) {
					if (command.toLowerCase().startsWith(BTermDocument.at_commands[i].at_command)) {
						idx_found = i;
						// Worked example of the mask test: document terminal_mode 2 and command
						// mask 3 give 2 & 3 = 2, non-zero; mode 4 with mask 3 gives 0, so the
						// command is found but refused.
						if (((activity.m_document.terminal_mode & BTermDocument.at_commands[i].terminal_mode) != 0)
								&&
						    ((activity.m_document.bluetooth_status & BTermDocument.at_commands[i].bluetooth_status) != 0)
						) 
							b_available = true;
						else
							b_available = false;
						break;
					}
				} else {
					if (BTermDocument.at_commands[i].at_command.equalsIgnoreCase(command)) {
						idx_found = i;
						if (((activity.m_document.terminal_mode & BTermDocument.at_commands[i].terminal_mode) != 0)
								&&
						    ((activity.m_document.bluetooth_status & BTermDocument.at_commands[i].bluetooth_status) != 0)
						)
							b_available = true;
						else
							b_available = false;
						break;
					}
				}
			}

			/* Find (ATS#?/=) Command Index ---> COUNT_NOT_ATS <= index < COUNT_COMMANDS */
			if (idx_found < 0) {
				// i is declared outside the first loop so, when nothing matched, it is already
				// COUNT_NOT_ATS here and this pass covers only the S-register entries.
				for (; i < BTermATCommand.COUNT_COMMANDS; i++) {
					// The query form is accepted in any terminal mode and Bluetooth status, so no
					// mask test is done for it; subidx_found 0 marks a query and 1 an assignment
					// for the switch cases below.
					if (command.equalsIgnoreCase(BTermDocument.at_commands[i].at_command+"?")) {
						idx_found = i;
						subidx_found = 0;
						b_available = true;
						break;
					} else if (command.toLowerCase().startsWith(BTermDocument.at_commands[i].at_command+"=")) {
						idx_found = i;
						subidx_found = 1;
						if (((activity.m_document.terminal_mode & BTermDocument.at_commands[i].terminal_mode) != 0)
								&&
						    ((activity.m_document.bluetooth_status & BTermDocument.at_commands[i].bluetooth_status) != 0)
						) 
							b_available = true;
						else
							b_available = false;
						break;
					}
				}							
			}
			
			String
			strPrev = "";
			// With local echo off, the typed line is not followed by a newline on screen, so every
			// reply below starts with this CRLF prefix.
			if (activity.m_document.terminal_local_echo == false)
				strPrev += "\r\n";
			
			// Found but refused gives "Is NOT Valid At This Condition.", and not found at all
			// gives "Is NOT Available."; both stop before any action runs.
			if (idx_found >= 0) {
				if (b_available == false) {
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					Toast.makeText(activity, new StringBuilder(                    "[")
					                                                           .append(command)
					                                                           .append("] Is NOT Valid At This Condition.")
					                                                           .toString(), Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				if (activity.m_document.bluetooth_response_message)
					activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
				Toast.makeText(activity, new StringBuilder(                    "[")
				                                                           .append(command)
				                                                           .append("] Is NOT Available.")
				                                                           .toString(), Toast.LENGTH_SHORT).show();
				return false;
			}
			
			/* Execute Command */
			boolean b;
			switch (idx_found) {
			    // Restarts the Bluetooth side; the stop must come first so the start begins from a
			    // stopped state. No OK line is written here.
			    case BTermATCommand.IDX_ATZ: {
			    	activity.stopBluetooth(true);
			    	activity.startBluetooth();
			    	return true;
			    }

			    // The name and document settings are reset while Bluetooth is stopped, and the
			    // restart comes last, so the restarted link runs with the factory values.
			    case BTermATCommand.IDX_ATaF: {
			    	activity.stopBluetooth(true);
			    	activity.m_bluetooth_adapter.setName(BTermDocument.getDefaultDeviceName(activity.m_bluetooth_adapter));
			    	activity.m_document.setFactoryDefault();
			    	activity.startBluetooth();
			    	return true;
			    }

			    // Dialing clears bluetooth_connecting_again before connecting. A bare ATD passes a
			    // null address to doMaster; otherwise the text after the command is the address.
			    case BTermATCommand.IDX_ATD: {
	    			activity.m_document.bluetooth_connecting_again = false;
	    			if (command.equalsIgnoreCase(BTermDocument.at_commands[IDX_ATD].at_command)) {
	    				if (activity.doMaster(null, 0)) {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
							return true;
	    				}
					} else {
	    				String
	    				strAddress = command.substring(BTermDocument.at_commands[IDX_ATD].at_command.length());
	    				// The && short-circuits, so doMaster is not called when
	    				// getAddressFromPureAddress rejects the text; either failure, and a failed
	    				// bare dial, falls through to the ERROR below.
	    				if ((BTermDocument.getAddressFromPureAddress(strAddress) != null)
	    						&&
	    					activity.doMaster(strAddress, 0)
	    				) {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
							return true;
						}
					}
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					return false;
			    }

			    case BTermATCommand.IDX_ATH: {
			    	// The listening settings are copied before stopBluetooth, and these saved
			    	// values are what listening is restarted with.
			    	boolean
			    	bluetooth_listening_again = activity.m_document.bluetooth_listening_again;
			    	String
			    	bluetooth_listening_device = activity.m_document.bluetooth_listening_device;
			    	// The restart always uses an infinite duration, whatever duration the earlier
			    	// listening had.
			    	int  
			    	bluetooth_listening_mode = activity.m_document.bluetooth_listening_mode,
			    	bluetooth_listening_duration = BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE;

	                // ERROR is written when the stop fails, but listening is still re-armed when
	                // bluetooth_listening_again was set; the return value is the stop result
	                // alone.
	                b = activity.stopBluetooth(true);
			    	if (b == false) {
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
			    	}
					if (bluetooth_listening_again == true) {
				        activity.m_document.setBluetoothListening(bluetooth_listening_mode, bluetooth_listening_device, bluetooth_listening_duration);
						activity.doSlave();
					}
					
			    	return b;
			    }

			    case BTermATCommand.IDX_ATpBTMODE: {
					// Only the "at+btmode,<n>" form is accepted; the part after the comma must
					// parse as an int, and a non-number throws NumberFormatException, caught below
					// as ERROR.
					if (command.toLowerCase().startsWith(BTermDocument.at_commands[IDX_ATpBTMODE].at_command+",")) {
						String
						strMode = command.substring((BTermDocument.at_commands[IDX_ATpBTMODE].at_command+",").length());
						try {
							int mode = Integer.parseInt(strMode);
							switch (mode) {
							    case BTermDocument.BLUETOOTH_MODE_DEFAULT: {
									activity.m_document.bluetooth_mode = mode;
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
									return true;
							    }

								// Master and designated-slave modes need a recorded last device:
								// they are refused while bluetooth_last_connected_device still
								// equals STR_INIT_DEVICE_ADDRESS.
								case BTermDocument.BLUETOOTH_MODE_MASTER: {
									if (activity.m_document.bluetooth_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS) == false) {
				        				activity.m_document.bluetooth_mode = mode;
										if (activity.m_document.bluetooth_response_message)
											activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
				        				return true;
									} else {					
										if (activity.m_document.bluetooth_response_message)
											activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);									
									}
									return false;
							    }

								case BTermDocument.BLUETOOTH_MODE_SLAVE_DESIGNATED: {
									if (activity.m_document.bluetooth_last_connected_device.equals(BTermDocument.STR_INIT_DEVICE_ADDRESS) == false) {
				        				activity.m_document.bluetooth_mode = mode;
										if (activity.m_document.bluetooth_response_message)
											activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
				        				return true;
									} else {					
										if (activity.m_document.bluetooth_response_message)
											activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);									
									}
									return false;
							    }

								// Default and plain slave modes are set with no precondition; a
								// number matching none of the four mode constants reaches the
								// default case and gets ERROR.
								case BTermDocument.BLUETOOTH_MODE_SLAVE: {
			        				activity.m_document.bluetooth_mode = mode;
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
			        				return true;
							    }

								default: {
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(new StringBuilder(strPrev)
											                                          .append("ERROR")
											                                          .append("\r\n").toString(), false);									
									return false;
								}
							}
						} catch (Exception e) {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(new StringBuilder(strPrev)
									                                          .append("ERROR")
									                                          .append("\r\n").toString(), false);
							return false;
						}
					} else {					
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(new StringBuilder(strPrev)
								                                          .append("ERROR")
								                                          .append("\r\n").toString(), false);
						return false;
					}				    	
			    }

			    case BTermATCommand.IDX_ATpSETESC: {
					if (command.toLowerCase().startsWith(BTermDocument.at_commands[BTermATCommand.IDX_ATpSETESC].at_command+",")) {
						String
						strESC = command.substring((BTermDocument.at_commands[BTermATCommand.IDX_ATpSETESC].at_command+",").length());
						// A single character is taken literally, so "AT+SETESC,5" sets the
						// character '5', not code 5.
						if (strESC.length() == 1) {
							activity.m_document.bluetooth_escape_sequence_character = strESC.charAt(0);
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
							return true;
						} else if (strESC.length() > 1) {
							try {
								// Longer text is a decimal byte code, for example "43" gives '+'.
								// Values past 127, such as "200", make parseByte throw, which
								// becomes ERROR. A negative byte sign-extends in the char cast: -5
								// becomes 0xFFFB, above '~', so it is refused.
								char charESC = (char)Byte.parseByte(strESC);
								// Only printable non-space ASCII codes, 33 to 126, are accepted as
								// the escape character.
								if (charESC >= '!'
											&&
									    charESC <= '~'
								) {
									activity.m_document.bluetooth_escape_sequence_character = charESC;
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);								
								} else {
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
									return false;
								}
								return true;
							} catch (Exception e) {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);								
								return false;
							}
						} else {
							// Nothing after the comma means no character to set, so an empty
							// argument gives ERROR.
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);								
							return false;
						}
					} else {					
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);								
						return false;
					}				    	
			    }

			    // Goes back to data mode with status NONE first, then flushes the pending input
			    // buffer; success writes no OK, only a failed send writes ERROR.
			    case BTermATCommand.IDX_ATO: {
					activity.setTerminalModeBluetoothStatus(BTermDocument.TERMINAL_MODE_DATA, BTermDocument.BLUETOOTH_STATUS_NONE, false);				                                                        				
		    		if (activity.sendInputBuffer() == true)
			    		return true;
		    		else {            
				        if (activity.m_document.bluetooth_response_message)
				        	activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);        
			    		return false;
		    		}
			    }

				case BTermATCommand.IDX_ATpBTCANCEL: {
					boolean
					bluetooth_connected = false;  
	    			// bluetooth_status is read before stopBluetooth, which runs next. If an
	    			// inquiry was running, the OK line is left out even when the stop succeeds.
	    			activity.m_document.bluetooth_connecting_again = false;
					if (activity.m_document.bluetooth_status == BTermDocument.BLUETOOTH_STATUS_INQUIRING)
						bluetooth_connected = true;
					
					b = activity.stopBluetooth(true);
					
					if (b == true) {
						if (bluetooth_connected == false)
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
					} else {
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					}
					
			    	return b;
				}

				case BTermATCommand.IDX_ATpBTSCAN: {
	    			activity.m_document.bluetooth_connecting_again = false;
					// Bare AT+BTSCAN listens in both modes with no designated device and the
					// default duration.
					if (command.equalsIgnoreCase(BTermDocument.at_commands[IDX_ATpBTSCAN].at_command))
	        			activity.m_document.setBluetoothListening(BTermDocument.BLUETOOTH_LISTENING_MODE_BOTH, BTermDocument.STR_INIT_DEVICE_ADDRESS, BTermDocument.BLUETOOTH_LISTENING_DURATION_DEFAULT);
		        	else {
						// Form "at+btscan,<mode>,<seconds>": for "AT+BTSCAN,1,30" the text after
						// the first comma is "1,30", idx_comma is 1, mode is 1 and duration is 30.
						if (command.toLowerCase().startsWith(BTermDocument.at_commands[IDX_ATpBTSCAN].at_command+",")) {
				        	String
				        	strListeningModeDuration = command.substring((BTermDocument.at_commands[IDX_ATpBTSCAN].at_command+",").length());
							int
							idx_comma = strListeningModeDuration.indexOf(',');
							if (idx_comma < -1) {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
								return false;
							}
							// Without a second comma idx_comma is -1, so substring(0, -1) throws
							// and the catch turns that into ERROR; non-numeric mode or duration
							// fails the same way.
							try {
								String
								strMode = strListeningModeDuration.substring(0, idx_comma),
								strDuration = strListeningModeDuration.substring(idx_comma+1); 
								int
								listening_mode = Integer.parseInt(strMode),
								listening_duration = Integer.parseInt(strDuration); 

								// The mode must lie from BLUETOOTH_LISTENING_MODE_INQUIRY to
								// BLUETOOTH_LISTENING_MODE_BOTH inclusive, so those constants must
								// bound the valid range.
								if (listening_mode < BTermDocument.BLUETOOTH_LISTENING_MODE_INQUIRY || listening_mode > BTermDocument.BLUETOOTH_LISTENING_MODE_BOTH) { 
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
									return false;
								}
								
								if (listening_duration < 0) {
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
									return false;							
								}
	
								/* 0 means no timeout */
								if (listening_duration == 0)
									listening_duration = BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE;
								
			        			activity.m_document.setBluetoothListening(listening_mode, BTermDocument.STR_INIT_DEVICE_ADDRESS, listening_duration);
							} catch (Exception e) {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
								return false;
							}
		        		}
			        	else {
				        	// Any other text after "at+btscan" is read as "<address>,<seconds>",
				        	// which listens in page mode for that one device.
				        	String
				        	strListeningAddressDuration = command.substring(BTermDocument.at_commands[IDX_ATpBTSCAN].at_command.length());
							int
							idx_comma = strListeningAddressDuration.indexOf(',');
							if (idx_comma < -1) {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
								return false;
							}
							// As in the mode form, a missing comma makes substring(0, -1) throw
							// and ends in ERROR. The duration is parsed before the address is
							// checked.
							try {
								String
								strAddress = strListeningAddressDuration.substring(0, idx_comma),
								strDuration = strListeningAddressDuration.substring(idx_comma+1); 
								int
								listening_duration = Integer.parseInt(strDuration); 
	
								if (BTermDocument.getAddressFromPureAddress(strAddress) == null) {
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
									return false;
								}
								
								if (listening_duration < 0) {
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
									return false;							
								}
	
								// A zero duration means no timeout, as in the mode form above.
								if (listening_duration == 0)
									listening_duration = BTermDocument.BLUETOOTH_LISTENING_DURATION_INFINITE;
								
			        			activity.m_document.setBluetoothListening(BTermDocument.BLUETOOTH_LISTENING_MODE_PAGE, strAddress, listening_duration);
							} catch (Exception e) {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
								return false;
							}
		        		}
		        	}

	    			// Every accepted scan form only stores settings through setBluetoothListening;
	    			// doSlave then starts listening with them, and its result decides OK or ERROR.
	    			b = activity.doSlave();
					if (b == true) {
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
					} else {
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					}
					
			    	return b;
				}

				// Only "at+btname=<name>" is accepted; the name keeps the user's case because it
				// is cut from the original input, and the adapter's setName result decides OK or
				// ERROR.
				case BTermATCommand.IDX_ATpBTNAME: {
					b = false;
					String
					strDefCommand = BTermDocument.at_commands[IDX_ATpBTNAME].at_command+"=";
					if (command.toLowerCase().startsWith(strDefCommand)) {
						String
						strName = command.substring(strDefCommand.length());
						if (activity.m_bluetooth_adapter.setName(strName) == true) {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
							b = true;
						} else {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
						}
						return b;
					} else {
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
						return b;
					}
				}

                // Starts the bonded-device listing and always returns true; no OK or ERROR line is
                // written here.
                case BTermATCommand.IDX_ATpBTSD: {
                	activity.inquireBondedDevices();
					return true;
				}

				case BTermATCommand.IDX_AT:
                    if (activity.m_document.bluetooth_response_message)
                        activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
                    return true;

				// Clears bluetooth_connecting_again and starts an inquiry; like AT+BTSD it writes
				// no reply line itself.
				case BTermATCommand.IDX_ATpBTINQ: {
    				activity.m_document.bluetooth_connecting_again = false;
                    activity.inquireDevice(true);
                	return true;
				}

                // Writes "address,name,MODE<n>,status" and a blank line even when response
                // messages are off; only the trailing OK depends on that flag.
                case BTermATCommand.IDX_ATpBTINFO: {
        			String strStatus = activity.m_document.getBluetoothStatus();
                    activity.addStringToTerminal(strPrev+BTermDocument.getPureAddress(activity.m_bluetooth_adapter.getAddress())+","+
                            activity.m_bluetooth_adapter.getName()+",MODE"+activity.m_document.bluetooth_mode+","+strStatus+"\r\n"+
                            "\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
                    return true;
                }

                // Prints the stored last-device text as is, followed by a blank line and an
                // optional OK.
                case BTermATCommand.IDX_ATpBTLAST: {
                    activity.addStringToTerminal(strPrev+activity.m_document.bluetooth_last_connected_device+"\r\n"+
                    	"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
                    return true;
                }

                // Prints a fixed version string in the same reply layout as the other queries.
                case BTermATCommand.IDX_ATpBTVER: {
                    activity.addStringToTerminal(strPrev+"v1.4"+"\r\n"+
                    		"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
                    return true;
                }

                // Response-message switch: a query prints "1" or "0", and assignment accepts
                // exactly "1" or "0", so "01" or " 1" gives ERROR.
                case BTermATCommand.IDX_ATS10: {
		        	if (subidx_found == 0) {
		                String
		                bluetooth_response_message = (activity.m_document.bluetooth_response_message == true ) ? "1" : "0";
	                    activity.addStringToTerminal(strPrev+bluetooth_response_message+"\r\n"+
	                    		"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
	                    return true;
	                } else if (subidx_found == 1) {
	                	String
	                	strBoolean = command.substring((BTermDocument.at_commands[IDX_ATS10].at_command+"=").length());
	                	if (strBoolean.equals("1")) {
	                		// The flag is updated before the OK check, so "ATS10=0" prints no OK
	                		// while "ATS10=1" does.
	                		activity.m_document.bluetooth_response_message = true;
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
	                        return true;
	                	} else if (strBoolean.equals("0")) {
	                		activity.m_document.bluetooth_response_message = false;
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
	                        return true;
	                	} else {                                                                                                   			
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
							return false;
	                	}
	                }
	                
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					return false;
                }

                // Same query and set rules as ATS10, applied to the bluetooth_escape_sequence
                // on/off flag.
                case BTermATCommand.IDX_ATS11: {
		        	if (subidx_found == 0) {
		                String
		                bluetooth_escape_sequence = (activity.m_document.bluetooth_escape_sequence == true ) ? "1" : "0";
	                    activity.addStringToTerminal(strPrev+bluetooth_escape_sequence+"\r\n"+
	                    		"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
	                    return true;
	                } else if (subidx_found == 1) {
	                	String
	                	strBoolean = command.substring((BTermDocument.at_commands[IDX_ATS11].at_command+"=").length());
	                	if (strBoolean.equals("1")) {
	                		activity.m_document.bluetooth_escape_sequence = true;
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
	                        return true;
	                	} else if (strBoolean.equals("0")) {
	                		activity.m_document.bluetooth_escape_sequence = false;
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
	                        return true;
	                	} else {                                                                                                   			
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
							return false;
	                	}
	                }
	                
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					return false;
                }

                // Intercharacter timeout: any int of zero or more is stored; negatives and
                // non-numbers give ERROR.
                case BTermATCommand.IDX_ATS23: {
		        	if (subidx_found == 0) {
	                    activity.addStringToTerminal(strPrev+Integer.toString(activity.m_document.bluetooth_intercharacter_timeout)+"\r\n"+
	                    		"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
	                    return true;
	                } else if (subidx_found == 1) {
	                	String
	                	strInt = command.substring((BTermDocument.at_commands[IDX_ATS23].at_command+"=").length());
	                	try {
	                    	int nICTO = Integer.parseInt(strInt);
	                    	if (nICTO >= 0) {
		                        activity.m_document.bluetooth_intercharacter_timeout = nICTO;
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
		                        return true;
	                    	} else {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
		        	    		return false;
	                    	}
	            		} catch(Exception e) {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
		    	    		return false;
	                    }
	                }
	                
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					return false;
                }

                // Escape character by register, with the same rules as AT+SETESC: one character
                // taken literally, longer text a byte code from 33 to 126, empty text ERROR.
                case BTermATCommand.IDX_ATS28: {
		        	if (subidx_found == 0) {
		                String
		                bluetooth_escape_sequence_character = Character.toString(activity.m_document.bluetooth_escape_sequence_character);
	                    activity.addStringToTerminal(strPrev+bluetooth_escape_sequence_character+"\r\n"+
	                    		"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
	                    return true;
	                } else if (subidx_found == 1) {
	                	String
	                	strESC = command.substring((BTermDocument.at_commands[IDX_ATS28].at_command+"=").length());
	                	if (strESC.length() == 1) {
	                		activity.m_document.bluetooth_escape_sequence_character = strESC.charAt(0);
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);
	                		return true;
	                	}
	                	else if (strESC.length() > 1) {
	                		try {
								char charESC = (char)Byte.parseByte(strESC);
								if (charESC >= '!'
											&&
									    charESC <= '~'
								) {
									activity.m_document.bluetooth_escape_sequence_character = charESC;
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);								
								} else {
									if (activity.m_document.bluetooth_response_message)
										activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
									return false;
								}
								return true;
							} catch (Exception e) {
								if (activity.m_document.bluetooth_response_message)
									activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
								return false;
							}
	                	} else {
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
							return false;
	                	}
	                }
	                
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					return false;
                }

                // Sets the last device only when getAddressFromPureAddress accepts the text, and
                // stores the typed text itself, not the parsed result.
                case BTermATCommand.IDX_ATS46: {
		        	if (subidx_found == 0) {
	                    activity.addStringToTerminal(strPrev+activity.m_document.bluetooth_last_connected_device+"\r\n"+
	                    		"\r\n"+(activity.m_document.bluetooth_response_message ? "OK"+"\r\n" : ""), false);
	                    return true;
	                } else if (subidx_found == 1) {
	                	String
	                	strAddress = command.substring((BTermDocument.at_commands[IDX_ATS46].at_command+"=").length());
	                	if (BTermDocument.getAddressFromPureAddress(strAddress) != null) {
	                		activity.m_document.bluetooth_last_connected_device = strAddress;
							if (activity.m_document.bluetooth_response_message)
								activity.addStringToTerminal(strPrev+"OK"+"\r\n", false);						
	                		return true;
	                	}
						if (activity.m_document.bluetooth_response_message)
							activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
	                	return false;
	                }
	                
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					return false;
                }

			    // Commands that are found and allowed but have no case here, such as IDX_PPP, end
			    // in ERROR with the "Is NOT Valid At This Condition." toast.
			    default: { 
					if (activity.m_document.bluetooth_response_message)
						activity.addStringToTerminal(strPrev+"ERROR"+"\r\n", false);
					Toast.makeText(activity, new StringBuilder(                    "[")
					                                                           .append(command)
					                                                           .append("] Is NOT Valid At This Condition.")
					                                                           .toString(), Toast.LENGTH_SHORT).show();
					return false;
			    }
			}
		}

		// Reached only for an empty command line: no reply, no toast.
		return false;
	}
}
