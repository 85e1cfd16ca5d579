/*
 * A dialog for setting how one special key behaves. The caller passes the title, the default data
 * text, the current type and, for custom keys, the custom text. The user picks disable, default or
 * custom in a radio group whose child order matches the DATA_TYPE values. OK checks custom text
 * with BTermSpecialKey.convertStringToByteArray, then returns the type, the text, the parsed bytes
 * and two apply flags on the launching intent with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class BTermSpecialKeyActivity extends Activity {
	RadioGroup rg_special_key_type;
	EditText et_key_custom_data;
	Button bt_ok, bt_cancel;
	/**
	 * The current selection as a DATA_TYPE value; it is also the radio group child index.
	 */
	int data_type;

	/**
	 * The custom text can only be edited while the custom type is selected.
	 */
	public void displayButtons() {
		if (data_type == BTermSpecialKey.DATA_TYPE_CUSTOM) {
			et_key_custom_data.setEnabled(true);
		} else {
			et_key_custom_data.setEnabled(false);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_key_dialog);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String title = extras.getString("key_title");
        String default_data = extras.getString("key_default");
        String data = null;
        
        if (title == null || title.length() == 0) {
        	// The title falls back to this when the extra is missing or empty.
        	title = "Customize Special Key";
        }
        setTitle(title);
        
        data_type = extras.getInt("key_type", BTermSpecialKey.DATA_TYPE_DEFAULT);
        if (data_type == BTermSpecialKey.DATA_TYPE_CUSTOM) {
            // Stored custom text is loaded only for custom keys, so switching a key to custom
            // starts from an empty field.
            data = extras.getString("key_data");
        }
        
        rg_special_key_type = (RadioGroup)findViewById(R.id.rg_special_key_type);
        ((RadioButton)rg_special_key_type.getChildAt(data_type)).setChecked(true);
        rg_special_key_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Finds the checked button by its position, not by checkedId, so data_type stays a
				// DATA_TYPE value (0, 1 or 2).
				for (int i = 0; i < 3; i++) {
					if (((RadioButton)rg_special_key_type.getChildAt(i)).isChecked()) {
						data_type = i;
					}
				}

				displayButtons();
			}
        });
        
        RadioButton rb_special_key_default = (RadioButton)findViewById(R.id.rb_special_key_default);
        // Appends the default data text to the label of the default option.
        rb_special_key_default.setText(rb_special_key_default.getText() + " " + default_data);
        
        et_key_custom_data = (EditText)findViewById(R.id.et_special_key_custom_data);
        if (data != null && data.length() > 0) { 
        	et_key_custom_data.setText(data);
        }
        
        bt_ok = (Button)findViewById(R.id.bt_special_key_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str_data = null;
				byte[] bytes_data = null;
				
				if (data_type == BTermSpecialKey.DATA_TYPE_CUSTOM) {
					 str_data = et_key_custom_data.getText().toString();
					if (str_data == null || str_data.length() == 0) {
						Toast toast = Toast.makeText(BTermSpecialKeyActivity.this, "Invalid Customized Data", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					} else {
						// Rejects text with a bad escape, such as "\q" or a trailing "\x4",
						// because the parser returns null for those.
						bytes_data = BTermSpecialKey.convertStringToByteArray(str_data);
						if (bytes_data == null) {
							Toast toast = Toast.makeText(BTermSpecialKeyActivity.this, "Invalid Customized Data", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
					}
				}
    
				Intent result = getIntent();
				
				// Removes the incoming extras so the reused intent carries only the result values.
				// key_data is added back only when the custom type was confirmed.
				result.removeExtra("key_title");
				result.removeExtra("key_type");
				result.removeExtra("key_default");
				result.removeExtra("key_data");
				
				boolean apply_function = ((CheckBox)findViewById(R.id.cb_special_key_apply_function)).isChecked();
				boolean apply_special = ((CheckBox)findViewById(R.id.cb_special_key_apply_special)).isChecked();
				
				result.putExtra("key_type", data_type);
				if (str_data != null)  result.putExtra("key_data", str_data);
				if (bytes_data != null) result.putExtra("key_data_byte_array", bytes_data);
				result.putExtra("key_apply_function", apply_function);
				result.putExtra("key_apply_special", apply_special);
				
				setResult(RESULT_OK, result);
				finish();
			}
        });
        
        bt_cancel = (Button)findViewById(R.id.bt_special_key_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
        });
        
        // Sets the enabled state of the field for the starting type.
        displayButtons();
    }
}
