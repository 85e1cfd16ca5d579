/*
 * Lets the user pick a Bluetooth device and returns its address to the caller. The list is filled
 * either by a discovery scan or from the already bonded devices. Each entry is the device name and
 * address joined by "\r\n". Choosing an entry cuts out the address part, passes it through
 * BTermDocument.getPureAddress and returns it in the "bluetooth_bdaddress" extra with RESULT_OK. A
 * broadcast receiver tracks discovery: it adds found devices to the list, sets m_is_querying and
 * disables the scan controls while discovery runs.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Set;

public class BTermSelectDeviceActivity extends Activity {
	BluetoothAdapter m_bluetooth_adapter;
	RadioButton m_rb_inquiry;
	RadioButton m_rb_bonded_device;
	Button m_bt_scan;
	ListView m_lv_device;
	
	private ArrayList<String> m_al_device;
	private ArrayAdapter<String> m_aa_device;
	
	/**
	 * True between the discovery-started and discovery-finished broadcasts. Only the receiver sets
	 * it; the scan button and onDestroy read it.
	 */
	boolean m_is_querying;
	
	/** Registered for the three discovery broadcasts in onCreate and unregistered in onDestroy. */
	BroadcastReceiver m_receiver_inquire_device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device);
		
		
		// Check if Bluetooth functionality is available
		m_bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (m_bluetooth_adapter == null) {
			// Without an adapter, the caller gets RESULT_CANCELED.
			setResult(RESULT_CANCELED, null);
			finish();
		}
		

		m_is_querying = false;
		
		
		// Setup Inquiry radio button
		m_rb_inquiry = (RadioButton)findViewById(R.id.rb_select_device_type_inquiry);
		m_rb_inquiry.setChecked(true);
		m_rb_inquiry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two type buttons are kept mutually exclusive by hand: clicking one sets the
				// other to the opposite state.
				m_rb_bonded_device.setChecked(!m_rb_inquiry.isChecked());
				m_rb_inquiry.setChecked(m_rb_inquiry.isChecked());
			}
		});
		
		
		// Setup Bonded device radio button
		m_rb_bonded_device = (RadioButton)findViewById(R.id.rb_select_device_type_bonded_device);
		m_rb_bonded_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_rb_inquiry.setChecked(!m_rb_bonded_device.isChecked());
				m_rb_bonded_device.setChecked(m_rb_bonded_device.isChecked());
			}
		});
		

		
		
		// Setup Scan button
		m_bt_scan = (Button)findViewById(R.id.bt_select_device_scan);
		m_bt_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears old results first. In inquiry mode the new entries arrive later through
				// the ACTION_FOUND broadcast, not in this call.
				m_al_device.clear();
				m_aa_device.notifyDataSetChanged();
				
				if (m_rb_inquiry.isChecked()) {
					if (m_is_querying) {
						m_bluetooth_adapter.cancelDiscovery();
					} else {
						m_bluetooth_adapter.startDiscovery();
					}
				} else {
		            // Bonded mode fills the list at once from the adapter's paired set and
		            // refreshes the adapter once at the end.
		            Set<BluetoothDevice> devices = m_bluetooth_adapter.getBondedDevices();

		            if (devices.size() > 0) {		            
		                for (BluetoothDevice device : devices) {
		                	String str_device = device.getName() + "\r\n" + device.getAddress();
		                	
		                	m_al_device.add(str_device);
		                }
		            }

		            m_aa_device.notifyDataSetChanged();
				}
			}
		});
		

		Button bt_cancel = (Button)findViewById(R.id.bt_select_device_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		

		m_lv_device = (ListView)findViewById(R.id.lv_select_device_device);
		m_al_device = new ArrayList<String>();
		// The adapter holds this list by reference, so adds and clears made elsewhere appear after
		// notifyDataSetChanged.
		m_aa_device = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_al_device);
		m_lv_device.setAdapter(m_aa_device);
		m_lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String str_device = m_al_device.get(position);
				// Skips the two-character separator, so for an entry of the form name, "\r\n",
				// address, the substring starts at the address.
				int idx = str_device.indexOf("\r\n") + 2;
				str_device = BTermDocument.getPureAddress(str_device.substring(idx));
				
				// Reuses the launching intent as the result, so its original extras travel back
				// with it.
				Intent result = getIntent();
				// If getPureAddress gives null, the caller still gets RESULT_OK, but without the
				// address extra.
				if (str_device != null) {
					result.putExtra("bluetooth_bdaddress", str_device);
				}
				
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		
		m_receiver_inquire_device = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// When discovery starts
				if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
					m_rb_inquiry.setEnabled(false);
					m_rb_bonded_device.setEnabled(false);
					// The scan controls stay disabled for the whole discovery and come back on the
					// finished broadcast.
					m_bt_scan.setEnabled(false);
					
					m_is_querying = true;
				}
				
				// When discovery is finished, enable the controls again
				else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					m_is_querying = false;
					
					m_rb_inquiry.setEnabled(true);
					m_bt_scan.setEnabled(true);
					m_rb_bonded_device.setEnabled(true);
				// When discovery finds a device
				} else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					
					String str_device = device.getName() + "\r\n" + device.getAddress();
					m_al_device.add(str_device);
					m_aa_device.notifyDataSetChanged();
				}
			}
		};

		
		// Register the BroadcastReceiver
		registerReceiver(m_receiver_inquire_device, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(m_receiver_inquire_device, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(m_receiver_inquire_device, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops a scan that is still running, so discovery does not go on after this screen is
		// gone.
		if (m_is_querying) {
			m_bluetooth_adapter.cancelDiscovery();
		}
		unregisterReceiver(m_receiver_inquire_device);
	}
	
}
