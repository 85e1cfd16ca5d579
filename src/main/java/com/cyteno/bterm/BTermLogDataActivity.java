/*
 * Shows a captured log as a hex dump and reports the user's choice back to the caller as the
 * activity result. The caller supplies the raw log in the "log_data" extra and the terminal text
 * size in "text_size", and the dump text comes from BTermLogDataEditText.convertLogDataToHexData.
 * A ruler view and the dump view are linked as neighbors, so scrolling either one sideways moves
 * both.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

public class BTermLogDataActivity extends Activity {
	/**
	 * Result code for the Reload button. RESULT_FIRST_USER is the first value free for app use, so
	 * it can't clash with RESULT_OK or RESULT_CANCELED.
	 */
	static final int RESULT_RELOAD = RESULT_FIRST_USER;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_data);
        
        // Get log data and convert to hex dump format with ascii interpretation
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String log_data = extras.getString("log_data");
        // Falls back to 12 when the caller sends no size.
        float terminal_text_size = extras.getFloat("text_size", 12f);
        
        BTermLogDataEditText et_log_data_ruler = (BTermLogDataEditText)findViewById(R.id.et_log_data_ruler);
        et_log_data_ruler.setHorizontallyScrolling(true);
        
        BTermLogDataEditText et_log_data = (BTermLogDataEditText)findViewById(R.id.et_log_data);
        et_log_data.setHorizontallyScrolling(true);
        
        // The link must be set in both directions before either view scrolls, because each view's
        // scroll handler uses its neighbor without a null check.
        et_log_data_ruler.setNeighbor(et_log_data);
        et_log_data.setNeighbor(et_log_data_ruler);
        
        // Get the text size of the terminal screen, and set the same size to the views
        et_log_data_ruler.setTextSize(TypedValue.COMPLEX_UNIT_DIP, terminal_text_size);
        et_log_data.setTextSize(TypedValue.COMPLEX_UNIT_DIP, terminal_text_size);
        
        et_log_data.setText(BTermLogDataEditText.convertLogDataToHexData(log_data));

    	Button bt_clear = (Button)findViewById(R.id.bt_log_data_clear);
    	bt_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK, null);
				finish();
			}
    	});

    	Button bt_reload = (Button)findViewById(R.id.bt_log_data_reload);
    	bt_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_RELOAD, null);
				finish();
			}
    	});

    	Button bt_close = (Button)findViewById(R.id.bt_log_data_close);
    	bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close finishes without calling setResult, so the caller gets RESULT_CANCELED and
				// can tell it apart from Clear (RESULT_OK) and Reload (RESULT_RELOAD).
				finish();
			}
    	});
    }
}
