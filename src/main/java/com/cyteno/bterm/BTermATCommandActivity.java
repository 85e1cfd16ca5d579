/*
 * Presents a list of AT command buttons and returns the chosen command text to the activity that
 * launched it. Selection is single: each click goes through callbackOnClick, which toggles the
 * clicked button, shows its detail layout, copies its command text into the input field, deselects
 * the previous choice, and enables the two send buttons only when the command's entry in
 * BTermDocument.at_commands allows the current terminal mode and Bluetooth status. The "ats"
 * button works as a group: its sub-command buttons stay hidden until it is checked, and it stays
 * checked while a sub-command is chosen. onCreate must run first, because it reads the status
 * extras from the launching intent and binds every view field that the callback uses. Leaving
 * through either send button puts the edited input under the "atcommand" extra with
 * RESULT_TO_TERMINAL or RESULT_TO_INPUT, while cancel returns RESULT_CANCELED with no data.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Each command is a pair of fields: a BTermButton (m_tv_*) that toggles its checked state, and a
 * LinearLayout (m_ll_*) holding that command's details, shown only while the button is checked.
 */
public class BTermATCommandActivity extends Activity {

    /**
     * Result codes that tell the caller where to put the returned "atcommand" text. Both differ
     * from Activity.RESULT_CANCELED (0) and RESULT_OK (-1), so the caller can tell all three
     * outcomes apart.
     */
    static final int RESULT_TO_TERMINAL = 1;
    static final int RESULT_TO_INPUT = 2;

    /**
     * Holds the is_an_ats flag from the most recent click. A later click on a command outside the
     * ats group uses it to decide whether the "ats" parent button must also be cleared.
     */
    boolean m_is_an_ats_selected;
    /**
     * The currently checked button and its detail layout, or null when nothing is checked.
     * callbackOnClick reads them to deselect the previous command before storing the new one.
     */
    LinearLayout m_ll_selected;
    BTermButton m_tv_selected;

    /**
     * Status bitmasks copied from the launching intent. callbackOnClick ANDs each one with the
     * matching mask of a command's BTermATCommand entry to decide whether that command may be sent
     * right now.
     */
    int terminal_mode;
    int bluetooth_status;
    /**
     * escape_sequence decides whether the escape button is linked to an at_commands entry at all.
     * escape_sequence_character is repeated three times to form that button's label and text.
     */
    boolean escape_sequence;
    char escape_sequence_character;

    /**
     * Text of the chosen command. The user may edit it before sending, and both send buttons
     * return whatever it holds at that moment.
     */
    EditText m_et_input;
    Button m_bt_to_terminal;
    Button m_bt_to_input;
    

    /**
     * The "ats" parent and its sub-commands. Sub-command buttons are shown or hidden together by
     * setVisibilityATSs, while their detail layouts are hidden one at a time by the selection
     * logic.
     */
    LinearLayout m_ll_ats;
    BTermButton m_tv_ats;
    LinearLayout m_ll_atsnnq;
    BTermButton m_tv_atsnnq;
    LinearLayout m_ll_atsnnemm;
    BTermButton m_tv_atsnnemm;
    LinearLayout m_ll_ats10;
    BTermButton m_tv_ats10;
    LinearLayout m_ll_ats11;
    BTermButton m_tv_ats11;
    LinearLayout m_ll_ats23;
    BTermButton m_tv_ats23;
    LinearLayout m_ll_ats28;
    BTermButton m_tv_ats28;
    LinearLayout m_ll_ats46;
    BTermButton m_tv_ats46;

    /**
     * Shows or hides only the seven sub-command buttons, never their detail layouts. The parent
     * m_tv_ats is not touched, so the group header stays visible.
     */
    public void setVisibilityATSs(boolean is_visible) {
        if(is_visible) {
            m_tv_atsnnq.setVisibility(View.VISIBLE);
            m_tv_atsnnemm.setVisibility(View.VISIBLE);
            m_tv_ats10.setVisibility(View.VISIBLE);
            m_tv_ats11.setVisibility(View.VISIBLE);
            m_tv_ats23.setVisibility(View.VISIBLE);
            m_tv_ats28.setVisibility(View.VISIBLE);
            m_tv_ats46.setVisibility(View.VISIBLE);
        } else {
            m_tv_atsnnq.setVisibility(View.GONE);
            m_tv_atsnnemm.setVisibility(View.GONE);
            m_tv_ats10.setVisibility(View.GONE);
            m_tv_ats11.setVisibility(View.GONE);
            m_tv_ats23.setVisibility(View.GONE);
            m_tv_ats28.setVisibility(View.GONE);
            m_tv_ats46.setVisibility(View.GONE);
        }
    }
    
    LinearLayout m_ll_atz;
    BTermButton m_tv_atz;
    LinearLayout m_ll_atpbtinfo;
    BTermButton m_tv_atpbtinfo;
    LinearLayout m_ll_atpbtinq;
    BTermButton m_tv_atpbtinq;
    LinearLayout m_ll_atpbtlast;
    BTermButton m_tv_atpbtlast;

    LinearLayout m_ll_atpbtver;
    BTermButton m_tv_atpbtver;
    LinearLayout m_ll_atpbtmode;
    BTermButton m_tv_atpbtmode;

    LinearLayout m_ll_ppp;
    BTermButton m_tv_ppp;
    LinearLayout m_ll_atpsetesc;
    BTermButton m_tv_atpsetesc;

    LinearLayout m_ll_ato;
    BTermButton m_tv_ato;
    LinearLayout m_ll_atpbtcancel;
    BTermButton m_tv_atpbtcancel;
    LinearLayout m_ll_atpbtscan;
    BTermButton m_tv_atpbtscan;
    LinearLayout m_ll_atpbtscannto;
    BTermButton m_tv_atpbtscannto;
    LinearLayout m_ll_atpbtscanbdto;
    BTermButton m_tv_atpbtscanbdto;

    LinearLayout m_ll_atd;
    BTermButton m_tv_atd;
    LinearLayout m_ll_atdbd;
    BTermButton m_tv_atdbd;
    LinearLayout m_ll_ath;
    BTermButton m_tv_ath;
    
    LinearLayout m_ll_atpbtsd;
    BTermButton m_tv_atpbtsd;
    LinearLayout m_ll_atpbtname;
    BTermButton m_tv_atpbtname;

    LinearLayout m_ll_ataf;
    BTermButton m_tv_ataf;
    LinearLayout m_ll_at;
    BTermButton m_tv_at;
    
    /**
     * Toggles tv and then reconciles the single-selection state. ll is tv's detail layout, str is
     * the text put into the input, is_an_ats marks ats sub-commands, and at_command supplies the
     * permission masks (null always disables sending). Example: with "ats" checked, clicking ats10
     * (is_an_ats true) checks ats10 and leaves "ats" checked. Clicking atz next (false) clears
     * ats10 and then, because m_is_an_ats_selected is true, also clears "ats" and hides its
     * sub-buttons.
     */
    public void callbackOnClick(BTermButton tv, LinearLayout ll, String str, boolean is_an_ats, BTermATCommand at_command) {
        BTermButton new_tv_selected = null;
        LinearLayout new_ll_selected = null;
        // The toggle comes before any deselection, so clicking the already checked button turns it
        // off here. The old-selection branch below then clears it a second time without harm.
        tv.m_checked = !tv.m_checked;
        tv.drawButtonAsToStatus();
        if(tv.m_checked == true) {
            ll.setVisibility(View.VISIBLE);
            new_tv_selected = tv;
            new_ll_selected = ll;
            m_et_input.setText(str);
            // Sending is allowed only when both bitmasks share at least one set bit with the
            // command's masks. For instance, a current mode of 4 against a mask of 6 gives 4 & 6 =
            // 4, which enables sending, while a mask of 3 gives 0 and disables it. A null
            // at_command (the escape button with escape sequences off) always disables both
            // buttons.
            if(at_command != null &&
                    (terminal_mode & at_command.terminal_mode) != 0 &&
                    (bluetooth_status & at_command.bluetooth_status) != 0)
            {
                m_bt_to_terminal.setEnabled(true);
                m_bt_to_input.setEnabled(true);
            } else {
                m_bt_to_terminal.setEnabled(false);
                m_bt_to_input.setEnabled(false);
            }
            // Only the parent "ats" button reveals the sub-command row. Checking a sub-command
            // leaves the group's visibility unchanged.
            if(tv.equalsWith(m_tv_ats)) {
                // set visibility of the ats sub-commands
                setVisibilityATSs(tv.m_checked);
            }
        } else {
            // On uncheck the input is cleared and sending is disabled, so the user cannot return
            // text belonging to a button that is no longer selected.
            ll.setVisibility(View.GONE);
            m_et_input.setText("");
            m_bt_to_terminal.setEnabled(false);
            m_bt_to_input.setEnabled(false);
            if(tv.equalsWith(m_tv_ats)) {
                // unchecking "ats" hides its sub-commands
                setVisibilityATSs(false);
            }
        }
        // Nothing needs clearing when no command was selected before, for example on the first
        // click or after the last selection was unchecked.
        if(m_tv_selected != null) {
            // The previous choice was the "ats" parent itself. Clicking one of its sub-commands
            // keeps it checked so the sub-command row stays open, and any other command closes the
            // whole group.
            if(m_tv_selected.equalsWith(m_tv_ats)) {
                // the "ats" selection is kept when an ats sub-command is clicked
                if(!is_an_ats) {
                    // deselected because not an ats
                    m_tv_selected.m_checked = false;
                    m_tv_selected.drawButtonAsToStatus();
                    m_ll_selected.setVisibility(View.GONE);
                    // deselect the "ats" button
                    m_tv_ats.m_checked = false;
                    m_tv_ats.drawButtonAsToStatus();
                    m_ll_ats.setVisibility(View.GONE);
                    // hide the ats sub-commands
                    setVisibilityATSs(false);
                }
            } else {
                // deselect the old command
                m_tv_selected.m_checked = false;
                m_tv_selected.drawButtonAsToStatus();
                // Hiding the old layout keeps only one command's details visible at a time. This
                // also covers an ats sub-command replaced by another sub-command, in which case
                // the parent group stays open.
                m_ll_selected.setVisibility(View.GONE);
                // if an ats is selected and is not an ats, deselect the "ats" button
                if(m_is_an_ats_selected && !is_an_ats) {
                    m_tv_ats.m_checked = false;
                    m_tv_ats.drawButtonAsToStatus();
                    m_ll_ats.setVisibility(View.GONE);
                    // hide the ats sub-commands
                    setVisibilityATSs(false);
                }
            }
        }
        // The new selection becomes null when the click unchecked tv, and then the next click
        // skips the deselection block above.
        m_tv_selected = new_tv_selected;
        m_ll_selected = new_ll_selected;
        // Stored even when the click unchecked the button, so it always reflects the group
        // membership of the last button clicked.
        m_is_an_ats_selected = is_an_ats;
    }
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.atcommand);

        // get information as to the status of the terminal and the bluetooth device
        Intent i = getIntent();
        // The launcher must attach an extras bundle, because b is used without a null check. Any
        // individual key that is missing falls back to the default given in the call.
        Bundle b = i.getExtras();
        terminal_mode = b.getInt("terminal_mode", BTermDocument.TERMINAL_MODE_NONE);
        bluetooth_status = b.getInt("bluetooth_status", BTermDocument.BLUETOOTH_STATUS_NONE);
        // Defaults to an enabled escape sequence using '+', which gives the escape button the
        // label "+++".
        escape_sequence = b.getBoolean("bluetooth_escape_sequence", true);
        escape_sequence_character = b.getChar("bluetooth_escape_sequence_character", '+');

        // Starts with no selection so that the first callbackOnClick skips the deselection block.
        m_tv_selected = null;
        m_ll_selected = null;
        m_is_an_ats_selected = false;
        
        m_et_input = (EditText)findViewById(R.id.et_atcommand_input);

        // cancel
        Button bt = (Button)findViewById(R.id.bt_atcommand_cancel);
        // Cancel returns RESULT_CANCELED with no data intent, so the caller receives no
        // "atcommand" extra.
        bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // return without a command
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        // send the command to the terminal
        m_bt_to_terminal = (Button)findViewById(R.id.bt_atcommand_to_terminal);        
        m_bt_to_terminal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // build the intent for getting back to terminal
                Intent i = getIntent();
                // drop the status extras
                i.removeExtra("terminal_mode");
                i.removeExtra("bluetooth_status");
                // adding the at command
                i.putExtra("atcommand", m_et_input.getText().toString());
                setResult(RESULT_TO_TERMINAL, i);
                finish();
            }
        });
        // Disabled until a selection passes the mask check in callbackOnClick.
        m_bt_to_terminal.setEnabled(false);

        // put the command into the input
        m_bt_to_input = (Button)findViewById(R.id.bt_atcommand_to_input);
        m_bt_to_input.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // build the intent for getting back to terminal
                Intent i = getIntent();
                // drop the status extras
                i.removeExtra("terminal_mode");
                // Same removal as the terminal button; only the result code differs.
                i.removeExtra("bluetooth_status");
                // adding the at command
                i.putExtra("atcommand", m_et_input.getText().toString());
                setResult(RESULT_TO_INPUT, i);
                finish();
            }
        });
        // Disabled for the same reason as the terminal button until a permitted command is
        // selected.
        m_bt_to_input.setEnabled(false);
        
        
        // main lists of at commands
        m_tv_atz = (BTermButton)findViewById(R.id.tv_atcommand_atz);
        // Every main command is set up the same way: cleared state, check-type button with the red
        // background, click handler, initial draw, then its detail layout hidden. The listener
        // reads m_ll_atz when it is clicked, not when it is created, so assigning the layout after
        // setting the listener is enough.
        m_tv_atz.m_checked = false;
        // The label is the text already set on the view in the layout, so setButton keeps whatever
        // the layout shows.
        m_tv_atz.setButton(null, false, R.id.tv_atcommand_atz, BTermButton.BUTTON_TYPE_CHECK, m_tv_atz.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atz.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atz, m_ll_atz, "atz".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATZ]);
            }
        });
        m_tv_atz.drawButtonAsToStatus();
        m_ll_atz = (LinearLayout)findViewById(R.id.ll_atcommand_atz);
        m_ll_atz.setVisibility(View.GONE);
                
        m_tv_ataf = (BTermButton)findViewById(R.id.tv_atcommand_ataf);
        m_tv_ataf.m_checked = false;
        m_tv_ataf.setButton(null, false, R.id.tv_atcommand_ataf, BTermButton.BUTTON_TYPE_CHECK, m_tv_ataf.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_ataf.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ataf, m_ll_ataf, "at&f".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATaF]);
            }
        });
        m_tv_ataf.drawButtonAsToStatus();
        m_ll_ataf = (LinearLayout)findViewById(R.id.ll_atcommand_ataf);
        m_ll_ataf.setVisibility(View.GONE);
        
        m_tv_at = (BTermButton)findViewById(R.id.tv_atcommand_at);
        m_tv_at.m_checked = false;
        m_tv_at.setButton(null, false, R.id.tv_atcommand_at, BTermButton.BUTTON_TYPE_CHECK, m_tv_at.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_at.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_at, m_ll_at, "at".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_AT]);
            }
        });
        m_tv_at.drawButtonAsToStatus();
        m_ll_at = (LinearLayout)findViewById(R.id.ll_atcommand_at);
        m_ll_at.setVisibility(View.GONE);
        
        m_tv_atpbtinfo = (BTermButton)findViewById(R.id.tv_atcommand_atpbtinfo);
        m_tv_atpbtinfo.m_checked = false;
        m_tv_atpbtinfo.setButton(null, false, R.id.tv_atcommand_atpbtinfo, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtinfo.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtinfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtinfo, m_ll_atpbtinfo, "at+btinfo?".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTINFO]);
            }
        });
        m_tv_atpbtinfo.drawButtonAsToStatus();
        m_ll_atpbtinfo = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtinfo);
        m_ll_atpbtinfo.setVisibility(View.GONE);
        
        m_tv_atpbtinq = (BTermButton)findViewById(R.id.tv_atcommand_atpbtinq);
        m_tv_atpbtinq.m_checked = false;
        m_tv_atpbtinq.setButton(null, false, R.id.tv_atcommand_atpbtinq, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtinq.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtinq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtinq, m_ll_atpbtinq, "at+btinq?".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTINQ]);
            }
        });
        m_tv_atpbtinq.drawButtonAsToStatus();
        m_ll_atpbtinq = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtinq);
        m_ll_atpbtinq.setVisibility(View.GONE);
        
        m_tv_atpbtlast = (BTermButton)findViewById(R.id.tv_atcommand_atpbtlast);
        m_tv_atpbtlast.m_checked = false;
        m_tv_atpbtlast.setButton(null, false, R.id.tv_atcommand_atpbtlast, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtlast.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtlast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtlast, m_ll_atpbtlast, "at+btlast?".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTLAST]);
            }
        });
        m_tv_atpbtlast.drawButtonAsToStatus();
        m_ll_atpbtlast = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtlast);
        m_ll_atpbtlast.setVisibility(View.GONE);


        m_tv_atpbtver = (BTermButton)findViewById(R.id.tv_atcommand_atpbtver);
        m_tv_atpbtver.m_checked = false;
        m_tv_atpbtver.setButton(null, false, R.id.tv_atcommand_atpbtver, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtver.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtver.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtver, m_ll_atpbtver, "at+btver?".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTVER]);
            }
        });
        m_tv_atpbtver.drawButtonAsToStatus();
        m_ll_atpbtver = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtver);
        m_ll_atpbtver.setVisibility(View.GONE);
        
        m_tv_atpbtmode = (BTermButton)findViewById(R.id.tv_atcommand_atpbtmode);
        m_tv_atpbtmode.m_checked = false;
        m_tv_atpbtmode.setButton(null, false, R.id.tv_atcommand_atpbtmode, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtmode.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtmode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trailing comma leaves the input open for the user to type the parameter
                // before sending.
                callbackOnClick(m_tv_atpbtmode, m_ll_atpbtmode, "at+btmode".toUpperCase() + "," , false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTMODE]);
            }
        });
        m_tv_atpbtmode.drawButtonAsToStatus();
        m_ll_atpbtmode = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtmode);
        m_ll_atpbtmode.setVisibility(View.GONE);
    
        m_tv_ppp = (BTermButton)findViewById(R.id.tv_atcommand_ppp);
        m_tv_ppp.m_checked = false;
        // The label is built from the configured escape character rather than the layout text. For
        // example, '+' produces "+++" and '~' would produce "~~~".
        m_tv_ppp.setButton(null, false, R.id.tv_atcommand_ppp, BTermButton.BUTTON_TYPE_CHECK, "" + escape_sequence_character + escape_sequence_character +  escape_sequence_character, getString(R.string.tv_bg_r), 0x99999999);
        m_tv_ppp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When escape sequences are off, null is passed, so this button can be selected
                // but its text can never be sent.
                callbackOnClick(m_tv_ppp, m_ll_ppp, "" + escape_sequence_character + escape_sequence_character + escape_sequence_character , false, escape_sequence ? BTermDocument.at_commands[BTermATCommand.IDX_PPP] : null);
            }
        });
        m_tv_ppp.drawButtonAsToStatus();
        m_ll_ppp = (LinearLayout)findViewById(R.id.ll_atcommand_ppp);
        m_ll_ppp.setVisibility(View.GONE);
    
        m_tv_atpsetesc = (BTermButton)findViewById(R.id.tv_atcommand_atpsetesc);
        m_tv_atpsetesc.m_checked = false;
        m_tv_atpsetesc.setButton(null, false, R.id.tv_atcommand_atpsetesc, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpsetesc.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpsetesc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the mode command, this ends with a comma so the user can complete the
                // argument.
                callbackOnClick(m_tv_atpsetesc, m_ll_atpsetesc, "at+setesc".toUpperCase() + "," , false, BTermDocument.at_commands[BTermATCommand.IDX_ATpSETESC]);
            }
        });
        m_tv_atpsetesc.drawButtonAsToStatus();
        m_ll_atpsetesc = (LinearLayout)findViewById(R.id.ll_atcommand_atpsetesc);
        m_ll_atpsetesc.setVisibility(View.GONE);
    
        m_tv_ato = (BTermButton)findViewById(R.id.tv_atcommand_ato);
        m_tv_ato.m_checked = false;
        m_tv_ato.setButton(null, false, R.id.tv_atcommand_ato, BTermButton.BUTTON_TYPE_CHECK, m_tv_ato.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_ato.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ato, m_ll_ato, "ato".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATO]);
            }
        });
        m_tv_ato.drawButtonAsToStatus();
        m_ll_ato = (LinearLayout)findViewById(R.id.ll_atcommand_ato);
        m_ll_ato.setVisibility(View.GONE);
        
        m_tv_atpbtcancel = (BTermButton)findViewById(R.id.tv_atcommand_atpbtcancel);
        m_tv_atpbtcancel.m_checked = false;
        m_tv_atpbtcancel.setButton(null, false, R.id.tv_atcommand_atpbtcancel, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtcancel.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtcancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtcancel, m_ll_atpbtcancel, "at+btcancel".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTCANCEL]);
            }
        });
        m_tv_atpbtcancel.drawButtonAsToStatus();
        m_ll_atpbtcancel = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtcancel);
        m_ll_atpbtcancel.setVisibility(View.GONE);
        
        m_tv_atpbtscan = (BTermButton)findViewById(R.id.tv_atcommand_atpbtscan);
        m_tv_atpbtscan.m_checked = false;
        m_tv_atpbtscan.setButton(null, false, R.id.tv_atcommand_atpbtscan, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtscan.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtscan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtscan, m_ll_atpbtscan, "at+btscan".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN]);
            }
        });
        m_tv_atpbtscan.drawButtonAsToStatus();
        m_ll_atpbtscan = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtscan);
        m_ll_atpbtscan.setVisibility(View.GONE);
        
        m_tv_atpbtscannto = (BTermButton)findViewById(R.id.tv_atcommand_atpbtscannto);
        m_tv_atpbtscannto.m_checked = false;
        m_tv_atpbtscannto.setButton(null, false, R.id.tv_atcommand_atpbtscannto, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtscannto.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtscannto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This variant and the one below share the plain scan entry's masks, so all three
                // scan buttons are enabled under the same conditions; only the prefilled text
                // differs (with a trailing comma here, without one below).
                callbackOnClick(m_tv_atpbtscannto, m_ll_atpbtscannto, "at+btscan".toUpperCase() + "," , false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN]);
            }
        });
        m_tv_atpbtscannto.drawButtonAsToStatus();
        m_ll_atpbtscannto = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtscannto);
        m_ll_atpbtscannto.setVisibility(View.GONE);

        m_tv_atpbtscanbdto = (BTermButton)findViewById(R.id.tv_atcommand_atpbtscanbdto);
        m_tv_atpbtscanbdto.m_checked = false;
        m_tv_atpbtscanbdto.setButton(null, false, R.id.tv_atcommand_atpbtscanbdto, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtscanbdto.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtscanbdto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtscanbdto, m_ll_atpbtscanbdto, "at+btscan".toUpperCase() , false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSCAN]);
            }
        });
        m_tv_atpbtscanbdto.drawButtonAsToStatus();
        m_ll_atpbtscanbdto = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtscanbdto);
        m_ll_atpbtscanbdto.setVisibility(View.GONE);

        m_tv_atd = (BTermButton)findViewById(R.id.tv_atcommand_atd);
        m_tv_atd.m_checked = false;
        m_tv_atd.setButton(null, false, R.id.tv_atcommand_atd, BTermButton.BUTTON_TYPE_CHECK, m_tv_atd.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atd, m_ll_atd, "atd".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATD]);
            }
        });
        m_tv_atd.drawButtonAsToStatus();
        m_ll_atd = (LinearLayout)findViewById(R.id.ll_atcommand_atd);
        m_ll_atd.setVisibility(View.GONE);

        m_tv_atdbd = (BTermButton)findViewById(R.id.tv_atcommand_atdbd);
        m_tv_atdbd.m_checked = false;
        m_tv_atdbd.setButton(null, false, R.id.tv_atcommand_atdbd, BTermButton.BUTTON_TYPE_CHECK, m_tv_atdbd.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atdbd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same text and masks as the plain dial button; only its detail layout
                // differs.
                callbackOnClick(m_tv_atdbd, m_ll_atdbd, "atd".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATD]);
            }
        });
        m_tv_atdbd.drawButtonAsToStatus();
        m_ll_atdbd = (LinearLayout)findViewById(R.id.ll_atcommand_atdbd);
        m_ll_atdbd.setVisibility(View.GONE);

        m_tv_ath = (BTermButton)findViewById(R.id.tv_atcommand_ath);
        m_tv_ath.m_checked = false;
        m_tv_ath.setButton(null, false, R.id.tv_atcommand_ath, BTermButton.BUTTON_TYPE_CHECK, m_tv_ath.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_ath.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ath, m_ll_ath, "ath".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATH]);
            }
        });
        m_tv_ath.drawButtonAsToStatus();
        m_ll_ath = (LinearLayout)findViewById(R.id.ll_atcommand_ath);
        m_ll_ath.setVisibility(View.GONE);

        m_tv_atpbtsd = (BTermButton)findViewById(R.id.tv_atcommand_atpbtsd);
        m_tv_atpbtsd.m_checked = false;
        m_tv_atpbtsd.setButton(null, false, R.id.tv_atcommand_atpbtsd, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtsd.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtsd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atpbtsd, m_ll_atpbtsd, "at+btsd?".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTSD]);
            }
        });
        m_tv_atpbtsd.drawButtonAsToStatus();
        m_ll_atpbtsd = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtsd);
        m_ll_atpbtsd.setVisibility(View.GONE);
    
        m_tv_atpbtname = (BTermButton)findViewById(R.id.tv_atcommand_atpbtname);
        m_tv_atpbtname.m_checked = false;
        m_tv_atpbtname.setButton(null, false, R.id.tv_atcommand_atpbtname, BTermButton.BUTTON_TYPE_CHECK, m_tv_atpbtname.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_atpbtname.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends with "=" so the user appends the value to assign.
                callbackOnClick(m_tv_atpbtname, m_ll_atpbtname, "at+btname".toUpperCase() + "=" ,false, BTermDocument.at_commands[BTermATCommand.IDX_ATpBTNAME]);
            }
        });
        m_tv_atpbtname.drawButtonAsToStatus();
        m_ll_atpbtname = (LinearLayout)findViewById(R.id.ll_atcommand_atpbtname);
        m_ll_atpbtname.setVisibility(View.GONE);

        m_tv_ats = (BTermButton)findViewById(R.id.tv_atcommand_ats);
        m_tv_ats.m_checked = false;
        m_tv_ats.setButton(null, false, R.id.tv_atcommand_ats, BTermButton.BUTTON_TYPE_CHECK, m_tv_ats.getText().toString(), getString(R.string.tv_bg_r), 0x99999999);
        m_tv_ats.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent "ats" button uses the IDX_ATS10 entry's masks to decide whether its
                // bare "ATS" text may be sent. Its is_an_ats flag is false, so choosing it counts
                // as a main command.
                callbackOnClick(m_tv_ats, m_ll_ats, "ats".toUpperCase(), false, BTermDocument.at_commands[BTermATCommand.IDX_ATS10]);
            }
        });
        m_tv_ats.drawButtonAsToStatus();
        m_ll_ats = (LinearLayout)findViewById(R.id.ll_atcommand_ats);
        m_ll_ats.setVisibility(View.GONE);
        
        m_tv_atsnnq = (BTermButton)findViewById(R.id.tv_atcommand_atsnnq);
        m_tv_atsnnq.m_checked = false;
        // Sub-command buttons use the green background to set them apart from the red main
        // commands.
        m_tv_atsnnq.setButton(null, false, R.id.tv_atcommand_atsnnq, BTermButton.BUTTON_TYPE_CHECK, m_tv_atsnnq.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_atsnnq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // is_an_ats is true for every sub-command, which keeps the "ats" parent checked
                // when one of these is chosen. The generic forms reuse the IDX_ATS10 masks and
                // prefill only "ATS" for the user to complete.
                callbackOnClick(m_tv_atsnnq, m_ll_atsnnq, "ats".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS10]);
            }
        });
        m_tv_atsnnq.drawButtonAsToStatus();
        m_ll_atsnnq= (LinearLayout)findViewById(R.id.ll_atcommand_atsnnq);
        // Both the button and its layout start hidden; setVisibilityATSs later reveals only the
        // button when "ats" is checked.
        m_tv_atsnnq.setVisibility(View.GONE);
        m_ll_atsnnq.setVisibility(View.GONE);

        m_tv_atsnnemm = (BTermButton)findViewById(R.id.tv_atcommand_atsnnemm);
        m_tv_atsnnemm.m_checked = false;
        m_tv_atsnnemm.setButton(null, false, R.id.tv_atcommand_atsnnemm, BTermButton.BUTTON_TYPE_CHECK, m_tv_atsnnemm.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_atsnnemm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_atsnnemm, m_ll_atsnnemm, "ats".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS10]);
            }
        });
        m_tv_atsnnemm.drawButtonAsToStatus();
        m_ll_atsnnemm= (LinearLayout)findViewById(R.id.ll_atcommand_atsnnemm);
        m_tv_atsnnemm.setVisibility(View.GONE);
        m_ll_atsnnemm.setVisibility(View.GONE);
        
        m_tv_ats10 = (BTermButton)findViewById(R.id.tv_atcommand_ats10);
        m_tv_ats10.m_checked = false;
        m_tv_ats10.setButton(null, false, R.id.tv_atcommand_ats10, BTermButton.BUTTON_TYPE_CHECK, m_tv_ats10.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_ats10.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Numbered sub-commands prefill their register name, and each uses its own
                // at_commands entry, except that ats10 shares IDX_ATS10 with the generic forms.
                callbackOnClick(m_tv_ats10, m_ll_ats10, "ats10".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS10]);
            }
        });
        m_tv_ats10.drawButtonAsToStatus();
        m_ll_ats10= (LinearLayout)findViewById(R.id.ll_atcommand_ats10);
        m_tv_ats10.setVisibility(View.GONE);
        m_ll_ats10.setVisibility(View.GONE);
        
        m_tv_ats11 = (BTermButton)findViewById(R.id.tv_atcommand_ats11);
        m_tv_ats11.m_checked = false;
        m_tv_ats11.setButton(null, false, R.id.tv_atcommand_ats11, BTermButton.BUTTON_TYPE_CHECK, m_tv_ats11.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_ats11.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ats11, m_ll_ats11, "ats11".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS11]);
            }
        });
        m_tv_ats11.drawButtonAsToStatus();
        m_ll_ats11= (LinearLayout)findViewById(R.id.ll_atcommand_ats11);
        m_tv_ats11.setVisibility(View.GONE);
        m_ll_ats11.setVisibility(View.GONE);
                
        m_tv_ats23 = (BTermButton)findViewById(R.id.tv_atcommand_ats23);
        m_tv_ats23.m_checked = false;
        m_tv_ats23.setButton(null, false, R.id.tv_atcommand_ats23, BTermButton.BUTTON_TYPE_CHECK, m_tv_ats23.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_ats23.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ats23, m_ll_ats23, "ats23".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS23]);
            }
        });
        m_tv_ats23.drawButtonAsToStatus();
        m_ll_ats23= (LinearLayout)findViewById(R.id.ll_atcommand_ats23);
        m_tv_ats23.setVisibility(View.GONE);
        m_ll_ats23.setVisibility(View.GONE);
                
        m_tv_ats28 = (BTermButton)findViewById(R.id.tv_atcommand_ats28);
        m_tv_ats28.m_checked = false;
        m_tv_ats28.setButton(null, false, R.id.tv_atcommand_ats28, BTermButton.BUTTON_TYPE_CHECK, m_tv_ats28.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_ats28.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ats28, m_ll_ats28, "ats28".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS28]);
            }
        });
        m_tv_ats28.drawButtonAsToStatus();
        m_ll_ats28= (LinearLayout)findViewById(R.id.ll_atcommand_ats28);
        m_tv_ats28.setVisibility(View.GONE);
        m_ll_ats28.setVisibility(View.GONE);
                
        m_tv_ats46 = (BTermButton)findViewById(R.id.tv_atcommand_ats46);
        m_tv_ats46.m_checked = false;
        m_tv_ats46.setButton(null, false, R.id.tv_atcommand_ats46, BTermButton.BUTTON_TYPE_CHECK, m_tv_ats46.getText().toString(), getString(R.string.tv_bg_g), 0x99999999);
        m_tv_ats46.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackOnClick(m_tv_ats46, m_ll_ats46, "ats46".toUpperCase(), true, BTermDocument.at_commands[BTermATCommand.IDX_ATS46]);
            }
        });
        m_tv_ats46.drawButtonAsToStatus();
        m_ll_ats46= (LinearLayout)findViewById(R.id.ll_atcommand_ats46);
        m_tv_ats46.setVisibility(View.GONE);
        // After onCreate every button is unchecked and every detail layout is hidden, which
        // matches the null selection set earlier.
        m_ll_ats46.setVisibility(View.GONE);
        
    }
}
