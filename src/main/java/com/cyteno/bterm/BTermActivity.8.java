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
package com.cyteno.bterm;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import java.io.OutputStream;
import java.util.ArrayList;

public class BTermActivity extends Activity {
    
    /**
     * Reads and writes the enclosing activity's document, buttons, timeout threads, handler and
     * terminal directly, so these must be set up before any of its methods run.
     */
    private class ThreadConnect extends Thread {

        /**
         * Index 0 is the first prompt; index 1 is the retry prompt, which failRemoteConfiguration
         * prints with a "[2]" or "[3]" suffix for the step being retried.
         */
        public final String[] STR_REMOTE_CONFIGURATION_PASSWORD_ENTER = {"Please Enter Password", "Wrong Password! Enter Password Again"};              
  
        private OutputStream m_output_stream;
        /**
         * Holds the export lines in send order. It is cleared and refilled on every export, so it
         * must be non-null before processExportConfigurations is called.
         */
        ArrayList<String> m_exportConfigurations;
        /**
         * Position of the next line to send; the send step compares it against the list size to
         * decide between sending and finishing.
         */
        public int m_exportConfigurationIndex;
        /**
         * Set to true just before each password write.
         */
        public boolean m_bool_data_written;
        public int m_status; // 0 = idle, 1..5 = remote configuration steps, 6 = exporting configurations
        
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
                case 1:
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    str_message = "\r\nConnected BUT NOT In Remote Configuration Mode\r\n";
                    m_status = 0;
                    break;
                case 2:                        
                    str_message = "\r\n" + STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[1] + "[2]\r\n";
                    m_status++;                 
                    Message message_input = handler.obtainMessage();
                    message_input.what = 7;
                    handler.sendMessage(message_input);
                    break;
                case 3:                        
                    str_message = "\r\n" + STR_REMOTE_CONFIGURATION_PASSWORD_ENTER[1] + "[3]\r\n";
                    m_status++;                 
                    Message message_input2 = handler.obtainMessage();
                    message_input2.what = 7;
                    handler.sendMessage(message_input2);
                    break;
                case 4:
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    str_message = "\r\nWrong Password! To Be Disconnected Soon By Remote Device.\r\n";
                    m_status = 0;
                    break;
                case 5:
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    str_message = "\r\nWrong Response! To Be Disconnected Soon By Remote Device.\r\n";
                    m_status = 0;
                    break;
                // Any other status, including idle and export, gets no message; only the timeout
                // is cleared and the status reset.
                default: 
                    if (m_thread_remote_configuration_timeout != null) { m_thread_remote_configuration_timeout.cancel(); m_thread_remote_configuration_timeout = null; }
                    m_status = 0;
                    break;
            }    
            
            // Only the default branch leaves the message empty, so the buffer is left alone in
            // that case. The what=1 redraw message is posted only when terminal_mode is 2; in
            // other modes the text just waits in the buffer.
            if (str_message.length() > 0) {
                m_asd_terminal.sb_input_buffer.append(str_message);
                if (m_document.terminal_mode == 2) {
                    Message message_input = handler.obtainMessage();
                    message_input.what = 1;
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
                if (m_status == 1) {
                    m_thread_remote_configuration_timeout = new ThreadRemoteConfigurationTimeout();
                    m_thread_remote_configuration_timeout.start();
                }                
            } catch (Exception e) { m_status = 0; }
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
                if (m_status != 6) throw new Exception(); //Notify Error Anyway.
                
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
                    m_status = 0;
                }                
            } catch (Exception e) { 
                // Covers both a status other than 6 and any error while writing or starting the
                // timeout.
                m_asd_terminal.sb_input_buffer.append("Finish Exporting Configurations With Exception\r\n");                
                sendInputBuffer();
                m_status = 0; 
            }
        }
        
        /**
         * Sets status 6 through the activity's m_thread_connect field, rebuilds the full list of
         * lines and starts sending from the first one.
         */
        public void processExportConfigurations() {
            m_thread_connect.m_status = 6; //export configurations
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
    }

    /**
     * Shared settings source: terminal mode, sizes, colours, Bluetooth options and logging are
     * read from here.
     */
    BTermDocument m_document;
    
    /**
     * Exported as tool_visible.
     */
    boolean m_ll_tool_visible = false;
    
    /**
     * Their m_checked flags are exported as the input_checked through lf_checked lines.
     */
    BTermButton m_tv_input;
    BTermButton m_tv_func;
    BTermButton m_tv_spcl;
    BTermButton m_tv_ctrl;
    BTermButton m_tv_alt;
    BTermButton m_tv_cr;
    BTermButton m_tv_lf;
    
    /**
     * Connection thread that the export routine uses to set status 6.
     */
    ThreadConnect m_thread_connect;
    
    /**
     * Replaced on every export line; it is cancelled and set to null before a new one is created.
     */
    ThreadExportConfigurationTimeout m_thread_export_configuration_timeout;
    /**
     * Started on the first remote configuration step and cancelled whenever the flow ends in
     * failRemoteConfiguration.
     */
    ThreadRemoteConfigurationTimeout m_thread_remote_configuration_timeout;
    
    /**
     * Receives what=1 to show newly buffered terminal text and what=7 after a password retry
     * prompt.
     */
    Handler handler = null;
    
    /**
     * Its sb_input_buffer collects the status and prompt text produced by the connection thread.
     */
    BTermTerminal m_asd_terminal;
}
