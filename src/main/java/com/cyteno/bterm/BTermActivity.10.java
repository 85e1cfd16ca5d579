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
package com.cyteno.bterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTermActivity extends Activity {
	/**
	 * Wraps the streams of one connected socket; m_status is read and changed by the timeout
	 * threads, and m_bool_data_written is set on every write.
	 */
	private class ThreadConnect extends Thread {
		private InputStream m_input_stream;
		private OutputStream m_output_stream;
		private BluetoothSocket m_socket;
		public int m_status;
		public boolean m_bool_data_written;
		
		/**
		 * Updates the activity's current connection through m_thread_connect rather than through
		 * this instance, then starts the import with a null argument.
		 */
		public void processImportConfigurations() {
			m_thread_connect.m_status = 7;//import configurations
			m_asd_terminal.sb_input_buffer.append("Ready For Importing Configurations\r\n");
			sendInputBuffer();
			processImportConfiguration(null);
		}
		
		/**
		 * When the configured intercharacter timeout is 0, the timer delay falls back to 100 ms;
		 * that timer is still used to flush leftover escape characters.
		 */
		public void write(final String message) {
			try{
				int to=(m_document.bluetooth_intercharacter_timeout==0)?100:m_document.bluetooth_intercharacter_timeout;				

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
							handle_message.what = 0;
							handle_message.obj = "\r\nOK\r\n";
							handler.sendMessage(handle_message);
						}
						
						setTerminalModeBluetoothStatus(1,0,true);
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
		 * timer thread.
		 */
		public void write_up() {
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
	};
	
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
							m_thread_connect.m_status = 0;
						}					
					} else {
						m_asd_terminal.sb_input_buffer.append("Finish Exporting Configurations With Timeout\r\n");
						sendInputBuffer();
						m_thread_connect.m_status = 0;
					}
				}
			} catch (Exception e) {}
			
			// Reached on every path, including cancellation, because interrupt makes sleep throw
			// and that exception is caught above.
			m_thread_export_configuration_timeout=null;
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
	 * Flushes the whole output buffer through write_up once m_timeout ms pass with no newer write,
	 * since write cancels and replaces this thread.
	 */
	private class ThreadIntercharacterTimeout extends Thread {
		private boolean cancelled;
		private int m_timeout;
		
		public ThreadIntercharacterTimeout(int to) {
			m_timeout=to;
			cancelled=false;
		}
		
		public void run() {
			cancelled=false;
			
			try {
				sleep(m_timeout);
				if (m_thread_connect != null && !cancelled) m_thread_connect.write_up();
			} catch (Exception e) {}
			
			m_thread_intercharacter_timeout=null;
		}
		
		public void cancel() {
			cancelled=true;
			interrupt();
		}
	};
	
	/**
	 * Ends an import that stays silent for 10 s, then posts message 8 so the handler can respond.
	 */
	private class ThreadImportConfigurationTimeout extends Thread {
		private boolean cancelled;
		private int m_timeout;
		
		public void run() {
			cancelled=false;
			
			try {				
				m_timeout=10000;
				
				sleep(m_timeout);
				
				if (m_thread_connect!=null && !cancelled) {
					m_asd_terminal.sb_input_buffer.append("Finish Importing Configurations With Timeout\r\n");
					sendInputBuffer();
					m_thread_connect.m_status = 0;
					
					final Message message = handler.obtainMessage();
					message.what = 8;
					handler.sendMessage(message);
				}
			} catch (Exception e) {}
			
			m_thread_import_configuration_timeout=null;
		}
		
		public void cancel() {
			cancelled=true;
			m_timeout=0;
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
				handle_message.what = 2;
				handle_message.obj="" + m_call_again;
				handler.sendMessage(handle_message);
			} else {
				setTerminalModeBluetoothStatus(1,2,true);
				m_document.bluetooth_connecting_again=false;
				
				if (m_document.bluetooth_response_message) {
					final Message handle_message = handler.obtainMessage();
					handle_message.what = 0;
					handle_message.obj = "ERROR\r\n";
					handler.sendMessage(handle_message);
				}

				Message handle_message = handler.obtainMessage();
				handle_message.what = 5;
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
					if (m_thread_connect != null && m_thread_connect.m_status==1) {
						m_thread_connect.failRemoteConfiguration();
						m_timeout=0;
					} else {
						m_timeout=119000;
					}

					if (m_timeout>0) {
						sleep(m_timeout);

						if (m_thread_connect!=null && !cancelled) {
							m_thread_connect.m_status = 5;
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
					if (m_document.bluetooth_listening_device.equals("000000000000") || m_document.bluetooth_listening_device.equalsIgnoreCase(BTermDocument.getPureAddress(socket.getRemoteDevice().getAddress()))) {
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
				setTerminalModeBluetoothStatus(1,2,true);
				Message handle_message = handler.obtainMessage();
				handle_message.what = 5;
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
			setTerminalModeBluetoothStatus(1,2,true);
			Message handle_message = handler.obtainMessage();
			handle_message.what = 5;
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
	
	/**
	 * Current worker for each role. Each thread sets its own field to null when it ends, so null
	 * here means that role is idle.
	 */
	ThreadConnect m_thread_connect;
	ThreadMaster m_thread_master;
	ThreadSlave m_thread_slave;
	ThreadIntercharacterTimeout m_thread_intercharacter_timeout;	
	ThreadExportConfigurationTimeout m_thread_export_configuration_timeout;
	ThreadImportConfigurationTimeout m_thread_import_configuration_timeout;
	ThreadRemoteConfigurationTimeout m_thread_remote_configuration_timeout;
	
	BTermTerminal m_asd_terminal;
	BTermDocument m_document;
	BluetoothAdapter m_bluetooth_adapter;	
	Handler handler;
	
	/**
	 * The Serial Port Profile UUID, shared by the outgoing connect and the listener so that both
	 * sides name the same service.
	 */
	private static UUID m_uuid= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
