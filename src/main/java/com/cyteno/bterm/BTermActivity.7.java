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
package com.cyteno.bterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BTermActivity extends Activity {
	                
	/**
	 * Carries work from the reader thread to the UI thread; the codes posted here are 0 (text in
	 * obj), 1 (input arrived), 2 (connect again), 3 (listen again), 7 (password prompt) and 8
	 * (import finished).
	 */
	Handler handler;

    /**
     * Its sb_input_buffer also holds partial remote-configuration replies between reads, so it is
     * shared by the reader thread and the display.
     */
    BTermTerminal m_asd_terminal;
    BTermDocument m_document;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The live connection thread, or null once the read loop has torn the connection down; the
	 * dialog callbacks test it before every use.
	 */
	ThreadConnect m_thread_connect;
    
    private class ThreadConnect extends Thread {	
        private BluetoothSocket m_socket;  
        private boolean m_from_master;
        private InputStream m_input_stream;
        private OutputStream m_output_stream;
        
        public boolean m_bool_data_written;
        
        /**
         * Current step of the connection state machine, read by run on every chunk and by the
         * password dialog to pick its title.
         */
        public int m_status;
        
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
        public final String[] STR_REMOTE_CONFIGURATION_PASSWORD_ENTER = {"Please Enter Password","Wrong Password! Enter Password Again"};
        public static final String STR_REMOTE_CONFIGURATION_ENABLED = "Remote Configuration Enabled";
        /**
         * The dialog sends this prefix followed by the password and CRLF; Cancel or an empty entry
         * sends "AT+PASS=\r\n" with nothing after the prefix.
         */
        public final String STR_REMOTE_CONFIGURATION_COMMAND = "AT+PASS=";
        public static final String STR_REDAY_FOR_EXPORTING = "Ready For Exporting Configurations";
        public static final String STR_START_IMPORT_EXPORT = "START IMPORT/EXPORT-CONFIGURATION";
        public static final String STR_END_IMPORT_EXPORT = "END IMPORT/EXPORT-CONFIGURATION";
        public static final String STR_FINISH_EXPORTING = "Finish Exporting Configurations";
        public static final String STR_REDAY_FOR_IMPORTING = "Ready For Importing Configurations";
        public static final String STR_FINISH_IMPORTING = "Finish Importing Configurations";
        
        ArrayList<String> m_exportConfigurations;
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
                message.what = 0;            
                message.obj = "CONNECT "+m_document.bluetooth_last_connected_device+"\r\n";
                handler.sendMessage(message);
            }

            // The values 32 for master and 64 for slave together make up the 0x60 mask that
            // onCreateDialog tests; a slave connection calls stopSlave(false) first.
            if(m_from_master)
                BTermActivity.this.setTerminalModeBluetoothStatus(2,32,true);
            else {
                BTermActivity.this.stopSlave(false);
                BTermActivity.this.setTerminalModeBluetoothStatus(2,64,true);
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
                                message_input.what = 7;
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
                    			message.what = 8;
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
                    if(m_document.terminal_mode == 2) {
                    	Message message_input = handler.obtainMessage();
                    	message_input.what = 1;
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
                        BTermActivity.this.setTerminalModeBluetoothStatus(1,2,true);

                        if(m_document.bluetooth_response_message) {
                            Message message_disconnect = handler.obtainMessage();
                            message_disconnect.what = 0;            
                            message_disconnect.obj = "DISCONNECT\r\n";
                            handler.sendMessage(message_disconnect);
                        }
                        if(m_document.bluetooth_connecting_again) {
                        	Message message = handler.obtainMessage();
                			message.what = 2;            
                			handler.sendMessage(message);
                        }
                        if(m_document.bluetooth_listening_again) {
                        	// The listening duration is reset to -1 before message 3 asks for
                        	// listening to start again.
                        	m_document.bluetooth_listening_duration = -1;
                            Message message = handler.obtainMessage();
                            message.what = 3;            
                            handler.sendMessage(message);
                        }
                    } catch (Exception e2) { }
                    // Ends the loop and with it the thread; a new ThreadConnect is needed for the
                    // next connection.
                    break;
                } 
            } 
        } 
    }
    
    /**
     * Cleared by run when the remote side reports configuration enabled; during a password state,
     * run treats a null value as no response.
     */
    BTermActivity.ThreadRemoteConfigurationTimeout m_thread_remote_configuration_timeout;
    
	/**
	 * Dialog 1 is the remote-configuration password box; Activity builds it once per id, and
	 * onPrepareDialog updates it on each showing.
	 */
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
		
        switch(id) {
        case 1:
        	LayoutInflater factory = LayoutInflater.from(this);
        	final View view = factory.inflate(R.layout.input_text_dialog, null);
        	// connected as master or as slave
        	if((m_document.bluetooth_status & 0x60)>0 && m_thread_connect!=null) {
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
        					
        					if(m_thread_connect != null) {
        						m_thread_connect.processRemoteConfiguration(m_thread_connect.STR_REMOTE_CONFIGURATION_COMMAND+"\r\n");
                            }
        					
                        } else {
                            if(m_thread_connect != null) {
                                m_thread_connect.processRemoteConfiguration(m_thread_connect.STR_REMOTE_CONFIGURATION_COMMAND+str_string+"\r\n");
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel sends the same empty command as an empty entry.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(m_thread_connect != null) {
                            m_thread_connect.processRemoteConfiguration(m_thread_connect.STR_REMOTE_CONFIGURATION_COMMAND+"\r\n");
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
        case 1:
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
}
