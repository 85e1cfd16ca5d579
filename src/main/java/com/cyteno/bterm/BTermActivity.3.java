/*
 * Builds the main screen of a Bluetooth terminal and wires every control to one shared
 * BTermDocument. Saved preferences are read first: they rebuild the static special-key objects on
 * BTermDocument and restore the toggle buttons and tool rows, so this must happen before any
 * handler can fire. Text typed into the terminal view goes through a TextWatcher, and text from
 * the input line goes through the Enter button. Both paths apply Ctrl/Alt handling, log the text
 * in the document, write it to m_thread_connect when the status bits and terminal mode allow, and
 * echo it to the terminal. Bluetooth is set up last: without an adapter the activity closes, and
 * if the adapter is disabled an enable request is started.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BTermActivity extends Activity {

	/**
	 * Taken from BluetoothAdapter.getDefaultAdapter() near the end of onCreate; when that returns
	 * null the activity finishes before this field is used.
	 */
	BluetoothAdapter m_bluetooth_adapter;
	/**
	 * Shared terminal state created in onCreate from the same preferences; the handlers here read
	 * its bluetooth_status and terminal_mode, call its input log, and set bluetooth_orig_enabled.
	 */
	BTermDocument m_document;
	
	/**
	 * The terminal view; its apply_keyboard flag and its before/after text buffers are shared
	 * state between the TextWatcher below and the Enter button handler, so both must keep the
	 * flag's 0/1 protocol.
	 */
	BTermTerminal m_asd_terminal;
	
	/**
	 * One-line editor whose text the Enter button converts and sends; its drop-down suggestions
	 * come from BTermATCommand.STR_ARRAY_ATCOMMANDS.
	 */
	AutoCompleteTextView m_et_line;
	
	/**
	 * Container of all the tool rows; it is shown or hidden as a whole, separately from the three
	 * rows inside it.
	 */
	LinearLayout m_ll_tool;
	/**
	 * Function-key row, shown only while the FUNC toggle is checked.
	 */
	LinearLayout m_ll_tool_func;
	/**
	 * Special-key row, shown only while the SPCL toggle is checked.
	 */
	LinearLayout m_ll_tool_spcl;
	/**
	 * Input-line row, shown only while the INPUT toggle is checked.
	 */
	LinearLayout m_ll_tool_input;
	
	/**
	 * Mirrors whether m_ll_tool is visible; loaded from the "tool_visible" preference with a
	 * default of false.
	 */
	boolean m_ll_tool_visible = false;
	
	/**
	 * Ctrl and Alt are modifier toggles that exclude each other: checking either one clears the
	 * other in the click handlers.
	 */
	BTermButton m_tv_ctrl;
	BTermButton m_tv_alt;
	/**
	 * FUNC, SPCL and INPUT toggles control the visibility of their matching tool rows.
	 */
	BTermButton m_tv_func;
	BTermButton m_tv_spcl;
	BTermButton m_tv_input;
	/**
	 * When checked, CR and LF append "\r" and then "\n" to the line the Enter button sends.
	 */
	BTermButton m_tv_cr;
	BTermButton m_tv_lf;
	/**
	 * Enter sends the input line; Clear empties it without sending anything.
	 */
	BTermButton m_tv_enter;
	BTermButton m_tv_clear;
	
	/**
	 * Each of these buttons passes its matching BTermDocument.KEY_* object to treatSpecialKey when
	 * clicked.
	 */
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

	/**
	 * Every write path in this file checks this reference for null first, because onCreate never
	 * assigns it.
	 */
	ThreadConnect m_thread_connect;
	
	/**
	 * The order of steps matters: preferences are read before the key objects and toggle states
	 * are built, the window feature is requested before the content view is set, views are looked
	 * up only after setContentView, and Bluetooth is set up last so an early finish() leaves the
	 * UI fully built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// GET THE SETTINGS FROM THE STORAGE
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		SharedPreferences settings = getSharedPreferences(getText(R.string.app_name).toString(), 0);
		
		// Each toggle state defaults to false when nothing has been stored, so on a first run
		// every toggle starts unchecked and every optional row starts hidden.
		boolean ctrl_checked = settings.getBoolean("ctrl_checked", false);
		boolean alt_checked = settings.getBoolean("alt_checked", false);
		boolean func_checked = settings.getBoolean("func_checked", false);
		boolean spcl_checked = settings.getBoolean("spcl checked", false);
		boolean input_checked = settings.getBoolean("input_checked", false);
		boolean cr_checked = settings.getBoolean("cr_checked", false);
		boolean lf_checked = settings.getBoolean("lf_checked", false);
		
		// Each special key is rebuilt from a display label, a stored data type (default 1), its
		// built-in DATA_* value and a stored custom data string. The statics are replaced on every
		// onCreate, so they always reflect the latest saved settings.
		BTermDocument.KEY_F1 = new BTermSpecialKey(
				getString(R.string.tv_f1) + " : " + "Function Key 1", 
				settings.getInt("key_f1_type", 1),
				BTermDocument.DATA_F1, 
				settings.getString("key_f1_data", ""));
          
		// F2 through F12 follow the F1 pattern; only the preference keys ("key_fN_type",
		// "key_fN_data") and the DATA_* constant change.
		BTermDocument.KEY_F2 = new BTermSpecialKey(
				getString(R.string.tv_f2) + " : " + "Function Key 2", 
				settings.getInt("key_f2_type", 1),
				BTermDocument.DATA_F2, 
				settings.getString("key_f2_data", ""));
          
		BTermDocument.KEY_F3 = new BTermSpecialKey(
				getString(R.string.tv_f3) + " : " + "Function Key 3", 
				settings.getInt("key_f3_type", 1),
				BTermDocument.DATA_F3, 
				settings.getString("key_f3_data", ""));
          
		BTermDocument.KEY_F4 = new BTermSpecialKey(
				getString(R.string.tv_f4) + " : " + "Function Key 4", 
				settings.getInt("key_f4_type", 1),
				BTermDocument.DATA_F4, 
				settings.getString("key_f4_data", ""));
          
		BTermDocument.KEY_F5 = new BTermSpecialKey(
				getString(R.string.tv_f5) + " : " + "Function Key 5", 
				settings.getInt("key_f5_type", 1),
				BTermDocument.DATA_F5, 
				settings.getString("key_f5_data", ""));
          
		BTermDocument.KEY_F6 = new BTermSpecialKey(
				getString(R.string.tv_f6) + " : " + "Function Key 6", 
				settings.getInt("key_f6_type", 1),
				BTermDocument.DATA_F6, 
				settings.getString("key_f6_data", ""));
          
		BTermDocument.KEY_F7 = new BTermSpecialKey(
				getString(R.string.tv_f7) + " : " + "Function Key 7", 
				settings.getInt("key_f7_type", 1),
				BTermDocument.DATA_F7, 
				settings.getString("key_f7_data", ""));
          
		BTermDocument.KEY_F8 = new BTermSpecialKey(
				getString(R.string.tv_f8) + " : " + "Function Key 8", 
				settings.getInt("key_f8_type", 1),
				BTermDocument.DATA_F8, 
				settings.getString("key_f8_data", ""));
          
		BTermDocument.KEY_F9 = new BTermSpecialKey(
				getString(R.string.tv_f9) + " : " + "Function Key 9", 
				settings.getInt("key_f9_type", 1),
				BTermDocument.DATA_F9, 
				settings.getString("key_f9_data", ""));
          
		BTermDocument.KEY_F10 = new BTermSpecialKey(
				getString(R.string.tv_f10) + " : " + "Function Key 10", 
				settings.getInt("key_f10_type", 1),
				BTermDocument.DATA_F10, 
				settings.getString("key_f10_data", ""));
          
		BTermDocument.KEY_F11 = new BTermSpecialKey(
				getString(R.string.tv_f11) + " : " + "Function Key 11", 
				settings.getInt("key_f11_type", 1),
				BTermDocument.DATA_F11, 
				settings.getString("key_f11_data", ""));
          
		BTermDocument.KEY_F12 = new BTermSpecialKey(
				getString(R.string.tv_f12) + " : " + "Function Key 12", 
				settings.getInt("key_f12_type", 1),
				BTermDocument.DATA_F12, 
				settings.getString("key_f12_data", ""));
          
		// Escape, Tab, Insert, Delete, Home, End, Page Up and Page Down use the same layout, with
		// preference keys named after the short key codes such as "key_esc_type".
		BTermDocument.KEY_ESC = new BTermSpecialKey(
				getString(R.string.tv_esc) + " : " + "Escape Key", 
				settings.getInt("key_esc_type", 1),
				BTermDocument.DATA_ESC, 
				settings.getString("key_esc_data", ""));
          
		BTermDocument.KEY_TAB = new BTermSpecialKey(
				getString(R.string.tv_tab) + " : " + "TAB Key", 
				settings.getInt("key_tab_type", 1),
				BTermDocument.DATA_TAB, 
				settings.getString("key_tab_data", ""));
          
		BTermDocument.KEY_INS = new BTermSpecialKey(
				getString(R.string.tv_ins) + " : " + "Insert Key", 
				settings.getInt("key_ins_type", 1),
				BTermDocument.DATA_INS, 
				settings.getString("key_ins_data", ""));
          
		// KEY_DEL is also used by the hardware Delete key listener below, which overrides its data
		// type for that one event only.
		BTermDocument.KEY_DEL = new BTermSpecialKey(
				getString(R.string.tv_del) + " : " + "Delete Key", 
				settings.getInt("key_del_type", 1),
				BTermDocument.DATA_DEL, 
				settings.getString("key_del_data", ""));
          
		BTermDocument.KEY_HME = new BTermSpecialKey(
				getString(R.string.tv_hme) + " : " + "Home Key", 
				settings.getInt("key_hme_type", 1),
				BTermDocument.DATA_HME, 
				settings.getString("key_hme_data", ""));
          
		BTermDocument.KEY_END = new BTermSpecialKey(
				getString(R.string.tv_end) + " : " + "End Key", 
				settings.getInt("key_end_type", 1),
				BTermDocument.DATA_END, 
				settings.getString("key_end_data", ""));
          
		BTermDocument.KEY_PUP = new BTermSpecialKey(
				getString(R.string.tv_pup) + " : " + "Page Up Key", 
				settings.getInt("key_pup_type", 1),
				BTermDocument.DATA_PUP, 
				settings.getString("key_pup_data", ""));
          
		BTermDocument.KEY_PDN = new BTermSpecialKey(
				getString(R.string.tv_pdn) + " : " + "Page Down Key", 
				settings.getInt("key_pdn_type", 1),
				BTermDocument.DATA_PDN, 
				settings.getString("key_pdn_data", ""));

		// The arrow keys are stored under "up", "dn", "lt" and "rt"; they are built in a different
		// order from their buttons, but each object is independent, so the order has no effect.
		BTermDocument.KEY_UP = new BTermSpecialKey(
				getString(R.string.tv_up) + " : " + "Up Arrow Key", 
				settings.getInt("key_up_type", 1),
				BTermDocument.DATA_UP, 
				settings.getString("key_up_data", ""));
          
		BTermDocument.KEY_DN = new BTermSpecialKey(
				getString(R.string.tv_dn) + " : " + "Down Arrow Key", 
				settings.getInt("key_dn_type", 1),
				BTermDocument.DATA_DN, 
				settings.getString("key_dn_data", ""));

		BTermDocument.KEY_LT = new BTermSpecialKey(
				getString(R.string.tv_lt) + " : " + "Left Arrow Key", 
				settings.getInt("key_lt_type", 1),
				BTermDocument.DATA_LT, 
				settings.getString("key_lt_data", ""));
          
		BTermDocument.KEY_RT = new BTermSpecialKey(
				getString(R.string.tv_rt) + " : " + "Right Arrow Key", 
				settings.getInt("key_rt_type", 1),
				BTermDocument.DATA_RT, 
				settings.getString("key_rt_data", ""));

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// SET THE REQUEST FEATURE AND LAYOUT
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Android requires requestWindowFeature to be called before content is added, so the
		// custom-title request must stay above this line.
		setContentView(R.layout.main);
		
		// The custom title layout can be installed only after setContentView; the title view it
		// inflates is looked up next.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		
		// Clicking the custom title opens the options menu.
		RelativeLayout rlMainTitle = (RelativeLayout) findViewById(R.id.rl_main_title);
		// Without setClickable the RelativeLayout would not produce clicks, and the listener below
		// would never run.
		rlMainTitle.setClickable(true);
		rlMainTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// CREATE INFORMATION DOCUMENTS FOR THE TERMINAL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_document = new BTermDocument(this, settings);
		// Runs before the input line's adapter reads BTermATCommand.STR_ARRAY_ATCOMMANDS further
		// down.
		BTermDocument.generateATCommands();
		
		// The terminal is a custom view in the layout; it receives the document before the cursor
		// view and colours are set.
		m_asd_terminal = (BTermTerminal) findViewById(R.id.asd_terminal);
		// Horizontal scrolling stops the TextView from wrapping long lines, so each terminal line
		// stays on one row.
		m_asd_terminal.setHorizontallyScrolling(true);
		m_asd_terminal.setDocument(m_document);
		// The cursor is drawn in a separate TextView from the layout, which drawCursor updates.
		m_asd_terminal.setCursorView((TextView) findViewById(R.id.tv_cursor));
		
		m_asd_terminal.setColor();
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// SET VISIBILITY OF THE TERMINAL-RELATED TOOL LINEAR LAYOUTS
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_ll_tool_func = (LinearLayout) findViewById(R.id.ll_tool_func);
		// GONE removes the row from the layout entirely rather than leaving an empty gap, so
		// hidden rows take up no space.
		m_ll_tool_func.setVisibility(func_checked ? View.VISIBLE : View.GONE);
		
		m_ll_tool_spcl = (LinearLayout) findViewById(R.id.ll_tool_spcl);
		// Restored from the "spcl checked" preference read above.
		m_ll_tool_spcl.setVisibility(spcl_checked ? View.VISIBLE : View.GONE);
		
		m_ll_tool_input = (LinearLayout) findViewById(R.id.ll_tool_input);
		m_ll_tool_input.setVisibility(input_checked ? View.VISIBLE : View.GONE);
		
		m_ll_tool = (LinearLayout) findViewById(R.id.ll_tool);
		// The outer tool container has its own preference, independent of the three row toggles.
		m_ll_tool_visible = settings.getBoolean("tool_visible", false);
		m_ll_tool.setVisibility(m_ll_tool_visible ? View.VISIBLE : View.GONE);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DECIDE ACTIONS FOR TERMINAL TEXTVIEW
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		TextWatcher watcher = new TextWatcher() {
			// apply_keyboard works as a two-pass gate. A change that arrives while it is 0 is only
			// acknowledged by setting it to 1. A change that arrives while it is 1 sets it to 0
			// before doing the work, so if the echo into the terminal below changes the view's
			// text again, that nested pass is treated as the acknowledgement and is not sent a
			// second time.
			public void afterTextChanged(Editable s) {
				if (m_asd_terminal.apply_keyboard == 0) {
					m_asd_terminal.apply_keyboard = 1;
				} else if (m_asd_terminal.apply_keyboard == 1) {
					m_asd_terminal.apply_keyboard = 0;
					
					// The flag true marks the keyboard path; the Enter button calls the same
					// method with false.
					m_asd_terminal.str_apply_keyboard_after =
						processCtrlAlt(m_asd_terminal.str_apply_keyboard_after, true);
					
					// Every typed chunk is logged, even when nothing is written to the connection.
					m_document.logInputData(m_asd_terminal.str_apply_keyboard_after);
					
					// The mask 0x60 checks bits 0x20 and 0x40 together; either one is enough. For
					// example, a status of 0x20 gives 0x20 & 0x60 = 0x20 > 0 and the text is sent,
					// while a status of 0x10 gives 0 and it is not. Terminal mode must also equal
					// 2.
					if ( (m_document.bluetooth_status&0x60) > 0 &&
							m_thread_connect != null &&
							m_document.terminal_mode == 2 ) {
						m_thread_connect.write(m_asd_terminal.str_apply_keyboard_after);
					}
					
					// Passes the full text from before the edit together with the inserted
					// fragment, so the terminal can rebuild its contents from the earlier state.
					inputStringToTerminal(
							m_asd_terminal.sb_apply_keyboard_before, 
							m_asd_terminal.str_apply_keyboard_after, 
							true);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Copies the whole text as it was before the edit into the reusable StringBuilder,
				// replacing whatever the previous edit left there; this is skipped during the
				// acknowledgement pass.
				if (m_asd_terminal.apply_keyboard == 1) {
					m_asd_terminal.sb_apply_keyboard_before.replace(0, m_asd_terminal.sb_apply_keyboard_before.length(), s.toString());
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (m_asd_terminal.apply_keyboard == 1) {
					// Keeps only the inserted characters. For example, if "d" is typed at the end
					// of "abc", then start = 3 and count = 1, which gives substring(3, 4) = "d". A
					// pure deletion has count = 0 and yields an empty fragment.
					m_asd_terminal.str_apply_keyboard_after = s.toString().substring(start, start+count);
				}
			}
		};
		// Added after the document is attached, so no edit can reach the watcher before m_document
		// exists.
		m_asd_terminal.addTextChangedListener(watcher);

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DECIDE ACTIONS ON KEY LISTENING
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_asd_terminal.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release of the hardware Delete key is intercepted. The press falls to
				// the else branch and returns false, so the view still handles it in its usual
				// way.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
					// Send the DEL key with data type 1 for this key press only.
					int old_data_type = BTermDocument.KEY_DEL.data_type;
					BTermDocument.KEY_DEL.data_type = 1;
					treatSpecialKey(BTermDocument.KEY_DEL);
					BTermDocument.KEY_DEL.data_type = old_data_type;
					// Returning true consumes the release event so the view does not process it
					// further.
					return true;
				} else {
					// Any other key, on press or release, only re-scrolls the view and redraws the
					// cursor; the key itself is left to the view because false is returned.
					scrollAndDrawCursorOfTerminal();
				}

				return false;
			}
		});
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DECIDE ACTIONS ON TOUCH
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_asd_terminal.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// m_redraw is cleared before the cursor is drawn. Returning false keeps the touch
				// event flowing to the view, so its own touch handling and scrolling still take
				// place.
				m_asd_terminal.m_redraw = false;
				m_asd_terminal.drawCursor();
				return false;
			}
		});

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE CTRL BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_ctrl = (BTermButton) findViewById(R.id.tv_ctrl);
		
		// The saved checked state is applied after setButton, so the button's first draw does not
		// yet reflect it unless it is redrawn later.
		m_tv_ctrl.setButton(this, true, R.id.tv_ctrl, 1,
				getString(R.string.tv_ctrl), 
				getString(R.string.tv_bg_r),
				0x99999999);
		m_tv_ctrl.m_checked = ctrl_checked;
		
		m_tv_ctrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click flips the state and redraws the button; if Alt was also on, Alt is
				// cleared and redrawn so at most one modifier is active.
				m_tv_ctrl.m_checked = !m_tv_ctrl.m_checked ;
				m_tv_ctrl.drawButtonAsToStatus();
				
				if (m_tv_ctrl.m_checked && m_tv_alt.m_checked) {
					m_tv_alt.m_checked = false;
					m_tv_alt.drawButtonAsToStatus();
				}
			}
		});
		
		// Registering makes a long press on the button raise the activity's context menu.
		registerForContextMenu(m_tv_ctrl);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE ALT BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_alt = (BTermButton) findViewById(R.id.tv_alt);
		
		m_tv_alt.setButton(this, true, R.id.tv_alt, 1, 
				getString(R.string.tv_alt), 
				getString(R.string.tv_bg_r),
				0x99999999);
		m_tv_alt.m_checked = alt_checked;
		
		m_tv_alt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_alt.m_checked = !m_tv_alt.m_checked ;
				m_tv_alt.drawButtonAsToStatus();
				
				// This mirrors the Ctrl handler, so whichever of the two was checked last is the
				// one that stays checked.
				if (m_tv_alt.m_checked && m_tv_ctrl.m_checked) {
					m_tv_ctrl.m_checked = false;
					m_tv_ctrl.drawButtonAsToStatus();
				}
			}
		});
		
		registerForContextMenu(m_tv_alt);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE FUNC BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_func = (BTermButton) findViewById(R.id.tv_func);
		
		m_tv_func.setButton(this, true, R.id.tv_func, 2, 
				getString(R.string.tv_func), 
				getString(R.string.tv_bg_g),
				0x99999999);
		m_tv_func.m_checked = func_checked;
		
		m_tv_func.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_func.m_checked = !m_tv_func.m_checked ;
				m_tv_func.drawButtonAsToStatus();
				// The row follows the button state directly: checked shows it, unchecked removes
				// it.
				m_ll_tool_func.setVisibility(!m_tv_func.m_checked ? View.GONE : View.VISIBLE);
			}
		});
		
		registerForContextMenu(m_tv_func);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE SPCL BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_spcl = (BTermButton) findViewById(R.id.tv_spcl);
		
		m_tv_spcl.setButton(this, true, R.id.tv_spcl, 2, 
				getString(R.string.tv_spcl), 
				getString(R.string.tv_bg_g),
				0x99999999);
		m_tv_spcl.m_checked = spcl_checked;
		
		m_tv_spcl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_spcl.m_checked = !m_tv_spcl.m_checked;
				m_tv_spcl.drawButtonAsToStatus();
				// Same pattern as FUNC, applied to the special-key row.
				m_ll_tool_spcl.setVisibility(!m_tv_spcl.m_checked ? View.GONE : View.VISIBLE);
			}
		});
		
		registerForContextMenu(m_tv_spcl);

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE INPUT BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_input = (BTermButton) findViewById(R.id.tv_input);
		
		// Unlike FUNC and SPCL, INPUT passes false as the second setButton argument.
		m_tv_input.setButton(this, false, R.id.tv_input, 2,
				getString(R.string.tv_input), 
				getString(R.string.tv_bg_g),
				0x99999999);
		m_tv_input.m_checked = input_checked;
		
		m_tv_input.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_input.m_checked = !m_tv_input.m_checked ;
				m_tv_input.drawButtonAsToStatus();
				// Hiding this row hides the input line and its Enter and Clear buttons, but the
				// text typed into the line is kept.
				m_ll_tool_input.setVisibility(!m_tv_input.m_checked ? View.GONE : View.VISIBLE);
			}
		});
		
		registerForContextMenu(m_tv_input);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE CR BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_cr = (BTermButton) findViewById(R.id.tv_cr);
		
		m_tv_cr.setButton(this, false, R.id.tv_cr, 1,
				getString(R.string.tv_cr), 
				getString(R.string.tv_bg_b),
				0x99999999);
		m_tv_cr.m_checked = cr_checked;
		
		m_tv_cr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CR's state is read only when Enter is clicked; toggling it does nothing else.
				m_tv_cr.m_checked = !m_tv_cr.m_checked ;
				m_tv_cr.drawButtonAsToStatus();
			}
		});
		
		registerForContextMenu(m_tv_cr);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE LF BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_lf = (BTermButton) findViewById(R.id.tv_lf);
		
		m_tv_lf.setButton(this, false, R.id.tv_lf, 1,
				getString(R.string.tv_lf), 
				getString(R.string.tv_bg_b),
				0x99999999);
		m_tv_lf.m_checked = lf_checked;
		
		m_tv_lf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// LF's state is likewise read only when Enter is clicked.
				m_tv_lf.m_checked = !m_tv_lf.m_checked ;
				m_tv_lf.drawButtonAsToStatus();
			}
		});
		
		registerForContextMenu(m_tv_lf);

		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE INPUT EDITTEXT BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_et_line = (AutoCompleteTextView) findViewById(R.id.et_line);

		// AutoCompleteTextView filters this list against the typed prefix and shows matches in a
		// single-line drop-down.
		m_et_line.setAdapter(
				new ArrayAdapter<String>
				(
						this,
						android.R.layout.simple_dropdown_item_1line,
						BTermATCommand.STR_ARRAY_ATCOMMANDS
				)
		);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE ENTER BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_enter = (BTermButton) findViewById(R.id.tv_enter);
		
		// Enter and Clear are action buttons, not toggles: their click handlers never change
		// m_checked.
		m_tv_enter.setButton(this, false, R.id.tv_enter, 0,
				getString(R.string.tv_enter), 
				getString(R.string.tv_bg_b),
				0x99999999);
		
		m_tv_enter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_enter.drawButtonAsToStatus();
				
				String str_line = m_et_line.getText().toString();
				// CR is appended before LF, so with both checked the input "AT" becomes "AT\r\n".
				if (m_tv_cr.m_checked) str_line += "\r";
				if (m_tv_lf.m_checked)str_line += "\n";
				
				// A null result means the line could not be converted; the user gets a toast, and
				// nothing is logged, sent or echoed.
				byte[] byte_line = BTermSpecialKey.convertStringToByteArray(str_line);
				
				if (byte_line == null) {
					CharSequence text = "Entered Data Has WRONG FORMAT! Please Fix It.";
					Toast toast = Toast.makeText(BTermActivity.this, text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL , 0, 0);
					toast.show();
				} else {
					String str_line0;

					try {
						// ISO-8859-1 maps each byte 0–255 to the character with the same code, so
						// every converted byte survives into the string one-to-one.
						str_line0 = new String(byte_line, "ISO-8859-1");
					} catch (Exception e) {
						// Named-charset decoding throws if the charset is unavailable, so the
						// platform default charset is the fallback.
						str_line0 = new String(byte_line);
					}
					
					// Setting the flag to 0 makes any text change caused by the echo below count
					// as the watcher's acknowledgement pass, so the line is not processed a second
					// time as typed input.
					m_asd_terminal.apply_keyboard = 0;
					
					// The flag false marks the Enter path, as opposed to true for typed keys.
					str_line0 = processCtrlAlt(str_line0, false);
					
					m_document.logInputData(str_line0);
					
					// Same send condition as the keyboard path: status bit 0x20 or 0x40 set, a
					// thread present, and terminal mode 2.
					if ( (m_document.bluetooth_status&0x60) > 0 &&
							m_thread_connect != null && 
							m_document.terminal_mode == 2 ) {
						m_thread_connect.write(str_line0);
					}
					
					// There is no before-text here, unlike the watcher path, so null is passed
					// along with false.
					inputStringToTerminal(null, str_line0, false);
					
					// Whether or not the echo fired the watcher, the flag always ends at 1, ready
					// for the next keystroke.
					m_asd_terminal.apply_keyboard = 1;
				}
			}
		});
		
		registerForContextMenu(m_tv_enter);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE CLEAR BUTTON TOOL
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_tv_clear = (BTermButton) findViewById(R.id.tv_clear);
		
		m_tv_clear.setButton(this, false, R.id.tv_clear, 0, 
				getString(R.string.tv_clear), 
				getString(R.string.tv_bg_b),
				0x99999999);
		
		m_tv_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_clear.drawButtonAsToStatus();
				// Clearing only empties the line; nothing is logged or sent.
				m_et_line.setText("");
			}
		});
		
		registerForContextMenu(m_tv_clear);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F1 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f1 = (BTermButton) findViewById(R.id.tv_f1);
		
		m_tv_f1.setButton(this, true, R.id.tv_f1, 0,
				getString(R.string.tv_f1), 
				getString(R.string.tv_bg_b),
				0x99999999);

		// Each key button redraws itself first, then passes its key object to treatSpecialKey; the
		// object was rebuilt from preferences at the top of onCreate.
		m_tv_f1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f1.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F1);
			}
		});

		registerForContextMenu(m_tv_f1);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F2 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f2 = (BTermButton) findViewById(R.id.tv_f2);
		
		m_tv_f2.setButton(this, true, R.id.tv_f2, 0,
				getString(R.string.tv_f2), 
				getString(R.string.tv_bg_b),
				0x99999999);

		// F2 to F12 repeat this pattern, each with its own KEY_Fn object.
		m_tv_f2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f2.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F2);
			}
		});

		registerForContextMenu(m_tv_f2);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F3 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f3 = (BTermButton) findViewById(R.id.tv_f3);
		
		m_tv_f3.setButton(this, true, R.id.tv_f3, 0,
				getString(R.string.tv_f3), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f3.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F3);
			}
		});

		registerForContextMenu(m_tv_f3);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F4 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f4 = (BTermButton) findViewById(R.id.tv_f4);
		
		m_tv_f4.setButton(this, true, R.id.tv_f4, 0,
				getString(R.string.tv_f4), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f4.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F4);
			}
		});

		registerForContextMenu(m_tv_f4);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F5 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f5 = (BTermButton) findViewById(R.id.tv_f5);
		
		m_tv_f5.setButton(this, true, R.id.tv_f5, 0,
				getString(R.string.tv_f5), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f5.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F5);
			}
		});

		registerForContextMenu(m_tv_f5);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F6 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f6 = (BTermButton) findViewById(R.id.tv_f6);
		
		m_tv_f6.setButton(this, true, R.id.tv_f6, 0,
				getString(R.string.tv_f6), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f6.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F6);
			}
		});

		registerForContextMenu(m_tv_f6);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F7 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f7 = (BTermButton) findViewById(R.id.tv_f7);
		
		m_tv_f7.setButton(this, true, R.id.tv_f7, 0,
				getString(R.string.tv_f7), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f7.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F7);
			}
		});

		registerForContextMenu(m_tv_f7);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F8 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f8 = (BTermButton) findViewById(R.id.tv_f8);
		
		m_tv_f8.setButton(this, true, R.id.tv_f8, 0,
				getString(R.string.tv_f8), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f8.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F8);
			}
		});

		registerForContextMenu(m_tv_f8);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F9 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f9 = (BTermButton) findViewById(R.id.tv_f9);
		
		m_tv_f9.setButton(this, true, R.id.tv_f9, 0,
				getString(R.string.tv_f9), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f9.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F9);
			}
		});

		registerForContextMenu(m_tv_f9);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F10 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f10 = (BTermButton) findViewById(R.id.tv_f10);
		
		m_tv_f10.setButton(this, true, R.id.tv_f10, 0,
				getString(R.string.tv_f10), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f10.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F10);
			}
		});

		registerForContextMenu(m_tv_f10);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F11 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f11 = (BTermButton) findViewById(R.id.tv_f11);
		
		m_tv_f11.setButton(this, true, R.id.tv_f11, 0,
				getString(R.string.tv_f11), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f11.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F11);
			}
		});

		registerForContextMenu(m_tv_f11);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_F12 button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_f12 = (BTermButton) findViewById(R.id.tv_f12);
		
		m_tv_f12.setButton(this, true, R.id.tv_f12, 0,
				getString(R.string.tv_f12), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_f12.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_f12.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_F12);
			}
		});

		registerForContextMenu(m_tv_f12);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_ESC button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_esc = (BTermButton) findViewById(R.id.tv_esc);
		
		m_tv_esc.setButton(this, true, R.id.tv_esc, 0,
				getString(R.string.tv_esc), 
				getString(R.string.tv_bg_b),
				0x99999999);

		// ESC follows the same pattern, using KEY_ESC.
		m_tv_esc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_esc.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_ESC);
			}
		});

		registerForContextMenu(m_tv_esc);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_INS button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_ins = (BTermButton) findViewById(R.id.tv_ins);
		
		m_tv_ins.setButton(this, true, R.id.tv_ins, 0,
				getString(R.string.tv_ins), 
				getString(R.string.tv_bg_b),
				0x99999999);
		
		// The special-key buttons are wired in the order INS, HME, PUP, TAB, DEL, END, PDN, which
		// has no effect on behaviour because each handler is independent.
		m_tv_ins.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_ins.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_INS);
			}
		});

		registerForContextMenu(m_tv_ins);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_HME button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_hme = (BTermButton) findViewById(R.id.tv_hme);
		
		m_tv_hme.setButton(this, true, R.id.tv_hme, 0,
				getString(R.string.tv_hme), 
				getString(R.string.tv_bg_b),
				0x99999999);
		
		m_tv_hme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_hme.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_HME);
			}
		});

		registerForContextMenu(m_tv_hme);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_PUP button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_pup = (BTermButton) findViewById(R.id.tv_pup);
		
		m_tv_pup.setButton(this, true, R.id.tv_pup, 0,
				getString(R.string.tv_pup), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_pup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_pup.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_PUP);
			}
		});

		registerForContextMenu(m_tv_pup);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_TAB button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_tab = (BTermButton) findViewById(R.id.tv_tab);
		
		m_tv_tab.setButton(this, true, R.id.tv_tab, 0,
				getString(R.string.tv_tab), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_tab.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_TAB);
			}
		});


		registerForContextMenu(m_tv_tab);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_DEL button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_del = (BTermButton) findViewById(R.id.tv_del);
		
		m_tv_del.setButton(this, true, R.id.tv_del, 0,
				getString(R.string.tv_del), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_del.drawButtonAsToStatus();
				// Unlike the hardware Delete key path, this button sends KEY_DEL with its stored
				// data type unchanged.
				treatSpecialKey(BTermDocument.KEY_DEL);
			}
		});


		registerForContextMenu(m_tv_del);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_END button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_end = (BTermButton) findViewById(R.id.tv_end);
		
		m_tv_end.setButton(this, true, R.id.tv_end, 0,
				getString(R.string.tv_end), 
				getString(R.string.tv_bg_b),
				0x99999999);
		
		m_tv_end.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_end.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_END);
			}
		});

		registerForContextMenu(m_tv_end);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_PDN button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_pdn = (BTermButton) findViewById(R.id.tv_pdn);
		
		m_tv_pdn.setButton(this, true, R.id.tv_pdn, 0,
				getString(R.string.tv_pdn), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_pdn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_pdn.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_PDN);
			}
		});

		registerForContextMenu(m_tv_pdn);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_UP button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_up = (BTermButton) findViewById(R.id.tv_up);
		
		m_tv_up.setButton(this, true, R.id.tv_up, 0,
				getString(R.string.tv_up), 
				getString(R.string.tv_bg_b),
				0x99999999);

		// The arrow buttons use the same pattern as the other special keys, with KEY_UP, KEY_LT,
		// KEY_RT and KEY_DN.
		m_tv_up.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_up.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_UP);
			}
		});

		registerForContextMenu(m_tv_up);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_LT button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_lt = (BTermButton) findViewById(R.id.tv_lt);
		
		m_tv_lt.setButton(this, true, R.id.tv_lt, 0,
				getString(R.string.tv_lt), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_lt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_lt.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_LT);
			}
		});

		registerForContextMenu(m_tv_lt);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_RT button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_rt = (BTermButton) findViewById(R.id.tv_rt);
		
		m_tv_rt.setButton(this, true, R.id.tv_rt, 0,
				getString(R.string.tv_rt), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_rt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_rt.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_RT);
			}
		});

		registerForContextMenu(m_tv_rt);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// DEFINE TV_DN button tool
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		m_tv_dn = (BTermButton) findViewById(R.id.tv_dn);
		
		m_tv_dn.setButton(this, true, R.id.tv_dn, 0,
				getString(R.string.tv_dn), 
				getString(R.string.tv_bg_b),
				0x99999999);

		m_tv_dn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tv_dn.drawButtonAsToStatus();
				treatSpecialKey(BTermDocument.KEY_DN);
			}
		});

		registerForContextMenu(m_tv_dn);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// SET THE BUTTONS ON THE TOOL LINEAR LAYOUT
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		renewToolButtons();
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// REGISTER CONTEXT MENUS
		//
		/////////////////////////////////////////////////////////////////////////////////////////
		
		registerForContextMenu(m_asd_terminal);
		// The terminal and the input line are registered for the context menu too, so a long press
		// on either raises it.
		registerForContextMenu(m_et_line);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		//
		// INITIALIZE BLUETOOTH
		//
		/////////////////////////////////////////////////////////////////////////////////////////

		m_bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
		
		// getDefaultAdapter returns null on a device without Bluetooth. finish() does not stop
		// this method on its own, so the return is needed to skip the code that would use the
		// adapter.
		if (m_bluetooth_adapter == null) {
			Toast.makeText(
					BTermActivity.this, 
					"Bluetooth is not supported at this machine.\r\nThis program will close.",
					Toast.LENGTH_SHORT
			).show();
			finish();
			return;
		}
		
		// If bluetooth is enabled
		if (m_bluetooth_adapter.isEnabled()) {
			// Records that Bluetooth was already on before the app started, then continues
			// Bluetooth setup straight away.
			m_document.bluetooth_orig_enabled = true;
			initBluetooth();
		} else {
			m_document.bluetooth_orig_enabled = false;
			
			// Mode and status are set before the enable request is shown.
			setTerminalModeBluetoothStatus(0, 1, false);
			
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer comes back to onActivityResult with request code 1; this method
			// does nothing more after starting the request.
			startActivityForResult(i, 1);
		}
		
	}
	
	

}
