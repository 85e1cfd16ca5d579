/*
 * Runs the main screen of a Bluetooth serial terminal. While the activity is in the foreground, a
 * broadcast receiver turns adapter discovery and scan-mode events into terminal text and status
 * changes, and it can start slave mode. Each pause writes the toolbar state, the m_document
 * settings and the function-key definitions to private SharedPreferences. The options menu opens
 * the settings, management, configuration and AT-command screens, passing the current state as
 * intent extras and giving each screen its own request code. On destroy it stops Bluetooth and
 * returns the adapter's name and on/off state to what m_document recorded.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public class BTermActivity extends Activity
{
	      /**
	       * Whether the toolbox row is shown. The toolbox menu item flips it, both menu callbacks
	       * read it to choose the item's title and icon, and savePreferences stores it.
	       */
	      boolean      m_ll_tool_visible = false;
	      LinearLayout m_ll_tool;
	/**
	 * Toolbar toggle buttons; only their m_checked flags are read here, when preferences are
	 * saved.
	 */
	BTermButton        m_tv_input;
	BTermButton        m_tv_func;
	BTermButton        m_tv_spcl;
	BTermButton        m_tv_ctrl;
	BTermButton        m_tv_alt;
	BTermButton        m_tv_cr;
	BTermButton        m_tv_lf;

	/**
	 * Shared terminal and Bluetooth settings and status; read by every menu launch and by
	 * savePreferences.
	 */
	BTermDocument m_document;
	
	/**
	 * A null value means no connection thread exists; the scan-mode branch of the receiver only
	 * starts slave mode in that state.
	 */
	ThreadConnect m_thread_connect;
	
	BluetoothAdapter m_bluetooth_adapter;
    
    /**
     * Non-null only while registered: onResume assigns it and onPause unregisters it and sets it
     * back to null.
     */
    BroadcastReceiver receiver_inquire_device = null;
    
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
        		   setTerminalModeBluetoothStatus(1, 16, false);
        		   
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
        		   
        		   setTerminalModeBluetoothStatus(0, 2, false);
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
					if((m_document.bluetooth_listening_mode > 0) && (m_thread_connect == null))
            		{
	   		    		switch(scanmode)
	   		    		{            		    		
	   		    		// Only the connectable mode starts slave mode; every other scan mode is
	   		    		// ignored here.
	   		    		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:                 		    
	   			    		setTerminalModeBluetoothStatus(1, 2, false);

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
        	menu.add(0, 2, 0, "Hide Toolbox").setIcon(R.drawable.hide_tool_box);
    	}
    	else
    	{
        	menu.add(0, 2, 0, "Show Toolbox").setIcon(R.drawable.show_tool_box);
    	}
    	
    	menu.add(0, 6, 0, "Terminal Settings").setIcon(R.drawable.terminal_settings);

    	menu.add(0, 4, 0, "Bluetooth Management").setIcon(R.drawable.bluetooth_management);
    	menu.add(0, 5, 0, "Bluetooth Configuration").setIcon(R.drawable.bluetooth_configuration);
 	
    	menu.add(0, 3, 0, "AT Commands List").setIcon(R.drawable.atcommand);
    	
       	menu.add(0, 7, 0, "Exit").setIcon(R.drawable.close);
    	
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
			case 6:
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
		    	
		    	startActivityForResult(intent, 1002);
				break;
			}
			
			case 7:
			{            	
            	// Finishing leads through onPause and onDestroy, so preferences are saved and the
            	// adapter state is restored.
            	finish();
				
            	break;
			}				            		
			case 5:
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
				startActivityForResult(intent, 1004);
				
				break;
			}     
			
			case 4:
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
				startActivityForResult(intent, 1003);
				
				break;
			}
			
			case 3:
			{
		    	Intent intent = new Intent(BTermActivity.this, BTermATCommandActivity.class);
		    	// The AT command screen needs only the mode, the status and the escape-sequence
		    	// settings, and returns under 1001.
		    	intent.putExtra("terminal_mode", m_document.terminal_mode);
		    	intent.putExtra("bluetooth_status", m_document.bluetooth_status);
		    	intent.putExtra("bluetooth_escape_sequence", m_document.bluetooth_escape_sequence);
		    	intent.putExtra("bluetooth_escape_sequence_character", m_document.bluetooth_escape_sequence_character);
				startActivityForResult(intent, 1001);
				
				break;				
			}
			
			case 2:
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
    	MenuItem m = menu.findItem(2);

    	if(m_ll_tool_visible) // tools just started and is visible
		{
    		m.setTitle("Hide Toolbox");
    		m.setIcon(R.drawable.hide_tool_box);
		}
		else // tools started and is invisible
		{
			m.setTitle("Show Toolbox");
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
    
}
