/*
 * Builds and handles the context menus of a terminal screen. A long press on the input line, the
 * terminal view or the CR, LF, Enter or Clear button opens a general menu of terminal actions. A
 * long press on any other special-key button goes straight to that key's editor; any other view
 * gets a list of all special keys. Menu item ids 15–38 are passed on as request codes to
 * startActivityForResult, so each editor result can be matched back to its key. setSpecialKey
 * writes the returned settings into the static BTermDocument key objects, which the whole app
 * shares, and optionally into a whole key group before the buttons are refreshed.
 */
package com.cyteno.bterm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

public class BTermActivity extends Activity {
    /**
     * Terminal view. Matched by equals() in onCreateContextMenu, where it selects the general menu
     * and the device-select item id 12 rather than 13.
     */
    BTermTerminal m_asd_terminal;
    /**
     * Holds the echo and auto-scroll flags, the log buffer, the text size and the mode and status
     * masks. The menu reads these fields and onContextItemSelected toggles them.
     */
    BTermDocument m_document;
    AutoCompleteTextView m_et_line;
    LinearLayout m_ll_tool;

    // Toolbox buttons
    BTermButton m_tv_clear;
    /**
     * Of the toolbox buttons, only CR, LF, Enter and Clear open the general menu. Each other one
     * opens its own key editor on long press.
     */
    BTermButton m_tv_cr;
    BTermButton m_tv_del;
    BTermButton m_tv_dn;
    BTermButton m_tv_end;
    BTermButton m_tv_enter;
    BTermButton m_tv_esc;
    BTermButton m_tv_f1;
    BTermButton m_tv_f10;
    BTermButton m_tv_f11;
    BTermButton m_tv_f12;
    BTermButton m_tv_f2;
    BTermButton m_tv_f3;
    BTermButton m_tv_f4;
    BTermButton m_tv_f5;
    BTermButton m_tv_f6;
    BTermButton m_tv_f7;
    BTermButton m_tv_f8;
    BTermButton m_tv_f9;
    BTermButton m_tv_hme;
    BTermButton m_tv_ins;
    BTermButton m_tv_lf;
    BTermButton m_tv_lt;
    BTermButton m_tv_pdn;
    BTermButton m_tv_pup;
    BTermButton m_tv_rt;
    BTermButton m_tv_tab;
    BTermButton m_tv_up;
    /**
     * Mirrors the toolbox layout's visibility and starts false. Case 2 flips it together with the
     * layout, and the menu reads it to choose between "Hide Toolbox" and "Show Toolbox". The two
     * drift apart if the layout's visibility is changed anywhere without updating this flag.
     */
    boolean m_ll_tool_visible = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The super call runs first so the base class's menu handling is kept before this method
        // adds its own items.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // These six views share one general menu; every other view falls through to a key-specific
        // branch or to the key list at the end.
        if(v.equals(m_et_line) || v.equals(m_asd_terminal) || v.equals(m_tv_cr) || v.equals(m_tv_lf) || v.equals(m_tv_enter) || v.equals(m_tv_clear))
        {
            menu.setHeaderTitle("Select Context Menu");

            // Item ids here are the cases switched on in onContextItemSelected, so an id changed
            // in one place must be changed in the other.
            menu.add(0, 39, 0, "View Log");
            
            menu.add(0, 8, 0, "Clear Screen");
            menu.add(0, 9, 0, "Clear Buffer");
            MenuItem mi;
            mi = menu.add(0, 10, 0, "Local Echo");
            mi.setCheckable(true);
            // The checkmark is rebuilt from the document flag each time the menu opens. Case 10
            // only toggles the flag and does not touch this item.
            mi.setChecked(m_document.terminal_local_echo);
            mi = menu.add(0, 11, 0, "Auto Scroll");
            mi.setCheckable(true);
            mi.setChecked(m_document.terminal_auto_scroll);
            // The label follows m_ll_tool_visible. Both labels use id 2, and case 2 toggles
            // whatever the current state is.
            if(m_ll_tool_visible)
                menu.add(0, 2, 0, "Hide Toolbox");
            else
                menu.add(0, 2, 0, "Show Toolbox");
            // "Select Device" is offered only when the device-selection command is allowed in the current state
            if((m_document.terminal_mode & BTermDocument.at_commands[13].terminal_mode)!=0 &&
               (m_document.bluetooth_status & BTermDocument.at_commands[13].bluetooth_status)!=0)
            {
                // The two ids differ only in the request code later passed to selectDevice. From
                // the terminal view the path is 12 → 1006, and from the other views it is 13 →
                // 1005, so the result can tell which view asked.
                if(v.equals(m_asd_terminal))
                    menu.add(0, 12, 0, "Select Device");
                else
                    menu.add(0, 13, 0, "Select Device");
            }
            // Help and Exit are always added last, whatever the mode and status bits are.
            menu.add(0, 14, 0, "Help");
            menu.add(0, 7, 0, "Exit");
        }
        else if(v.equals(m_tv_f1))
        {
            // No menu items are added in this branch; the F1 editor is launched at once with
            // request code 15. That is the same id the full key list gives F1, so both paths
            // return through the same request code.
            customizeSpecialKey(15, BTermDocument.KEY_F1);
        }
        else if(v.equals(m_tv_f2))
        {
            customizeSpecialKey(16, BTermDocument.KEY_F2);
        }
        else if(v.equals(m_tv_f3))
        {
            customizeSpecialKey(17, BTermDocument.KEY_F3);
        }
        else if(v.equals(m_tv_f4))
        {
            customizeSpecialKey(18, BTermDocument.KEY_F4);
        }
        else if(v.equals(m_tv_f5))
        {
            customizeSpecialKey(19, BTermDocument.KEY_F5);
        }
        else if(v.equals(m_tv_f6))
        {
            customizeSpecialKey(20, BTermDocument.KEY_F6);
        }
        else if(v.equals(m_tv_f7))
        {
            customizeSpecialKey(21, BTermDocument.KEY_F7);
        }
        else if(v.equals(m_tv_f8))
        {
            customizeSpecialKey(22, BTermDocument.KEY_F8);
        }
        else if(v.equals(m_tv_f9))
        {
            customizeSpecialKey(23, BTermDocument.KEY_F9);
        }
        else if(v.equals(m_tv_f10))
        {
            customizeSpecialKey(24, BTermDocument.KEY_F10);
        }
        else if(v.equals(m_tv_f11))
        {
            customizeSpecialKey(25, BTermDocument.KEY_F11);
        }
        else if(v.equals(m_tv_f12))
        {
            customizeSpecialKey(26, BTermDocument.KEY_F12);
        }

        else if(v.equals(m_tv_esc))
        {
            // The ESC to RT branches continue the numbering 27–38 in the same order as the list
            // below and the switch in onContextItemSelected.
            customizeSpecialKey(27, BTermDocument.KEY_ESC);
        }
        else if(v.equals(m_tv_tab))
        {
            customizeSpecialKey(28, BTermDocument.KEY_TAB);
        }
        else if(v.equals(m_tv_ins))
        {
            customizeSpecialKey(29, BTermDocument.KEY_INS);
        }
        else if(v.equals(m_tv_del))
        {
            customizeSpecialKey(30, BTermDocument.KEY_DEL);
        }
        else if(v.equals(m_tv_hme))
        {
            customizeSpecialKey(31, BTermDocument.KEY_HME);
        }
        else if(v.equals(m_tv_end))
        {
            customizeSpecialKey(32, BTermDocument.KEY_END);
        }
        else if(v.equals(m_tv_pup))
        {
            customizeSpecialKey(33, BTermDocument.KEY_PUP);
        }
        else if(v.equals(m_tv_pdn))
        {
            customizeSpecialKey(34, BTermDocument.KEY_PDN);
        }
        else if(v.equals(m_tv_up))
        {
            customizeSpecialKey(35, BTermDocument.KEY_UP);
        }
        else if(v.equals(m_tv_dn))
        {
            customizeSpecialKey(36, BTermDocument.KEY_DN);
        }
        else if(v.equals(m_tv_lt))
        {
            customizeSpecialKey(37, BTermDocument.KEY_LT);
        }
        else if(v.equals(m_tv_rt))
        {
            customizeSpecialKey(38, BTermDocument.KEY_RT);
        }
        else
        {
            // Fallback for any other view that has a context menu. It lists all 24 special keys
            // under ids 15–38, in the same order as the direct branches above.
            menu.setHeaderTitle("Customize Special Keys");
            menu.add(0, 15, 0, BTermDocument.KEY_F1.context_menu_title);
            menu.add(0, 16, 0, BTermDocument.KEY_F2.context_menu_title);
            menu.add(0, 17, 0, BTermDocument.KEY_F3.context_menu_title);
            menu.add(0, 18, 0, BTermDocument.KEY_F4.context_menu_title);
            menu.add(0, 19, 0, BTermDocument.KEY_F5.context_menu_title);
            menu.add(0, 20, 0, BTermDocument.KEY_F6.context_menu_title);
            menu.add(0, 21, 0, BTermDocument.KEY_F7.context_menu_title);
            menu.add(0, 22, 0, BTermDocument.KEY_F8.context_menu_title);
            menu.add(0, 23, 0, BTermDocument.KEY_F9.context_menu_title);
            menu.add(0, 24, 0, BTermDocument.KEY_F10.context_menu_title);
            menu.add(0, 25, 0, BTermDocument.KEY_F11.context_menu_title);
            menu.add(0, 26, 0, BTermDocument.KEY_F12.context_menu_title);
            
            menu.add(0, 27, 0, BTermDocument.KEY_ESC.context_menu_title);
            menu.add(0, 28, 0, BTermDocument.KEY_TAB.context_menu_title);
            menu.add(0, 29, 0, BTermDocument.KEY_INS.context_menu_title);
            menu.add(0, 30, 0, BTermDocument.KEY_DEL.context_menu_title);
            menu.add(0, 31, 0, BTermDocument.KEY_HME.context_menu_title);
            menu.add(0, 32, 0, BTermDocument.KEY_END.context_menu_title);
            menu.add(0, 33, 0, BTermDocument.KEY_PUP.context_menu_title);
            menu.add(0, 34, 0, BTermDocument.KEY_PDN.context_menu_title);
            menu.add(0, 35, 0, BTermDocument.KEY_UP.context_menu_title);
            menu.add(0, 36, 0, BTermDocument.KEY_DN.context_menu_title);
            menu.add(0, 37, 0, BTermDocument.KEY_LT.context_menu_title);
            menu.add(0, 38, 0, BTermDocument.KEY_RT.context_menu_title);
        }
    }

    /**
     * The caller picks the request code (1005 or 1006) so the sub-activity's result can be told
     * apart by where the request came from.
     */
    public void selectDevice(int subactivity)
    {
        Intent intent = new Intent(this, BTermSelectDeviceActivity.class);
        startActivityForResult(intent, subactivity);
    }

    public void viewLogData()
    {
        Intent intent = new Intent(this, BTermLogDataActivity.class);
        // The whole terminal log is flattened to one String extra, and the text size goes with it,
        // so the viewer does not depend on this activity's state. The request code is 1007.
        intent.putExtra("log_data", m_document.sb_terminal_log.toString());
        intent.putExtra("text_size", m_document.terminal_text_size);
        startActivityForResult(intent, 1007);
    }

    /**
     * "what" becomes the request code, and onContextItemSelected always passes ids 15–38 here. The
     * editor receives the key's title and current data type. It also gets the custom string, but
     * only for type 2, plus the default bytes rendered as hex with a "\x[" prefix and "]" suffix.
     */
    public void customizeSpecialKey(int what, BTermSpecialKey sp)
    {
        Intent intent = new Intent(this, BTermSpecialKeyActivity.class);
        intent.putExtra("key_title", sp.context_menu_title);
        intent.putExtra("key_type", sp.data_type);
        // data type 2 carries user-defined data
        if(sp.data_type == 2)
            intent.putExtra("key_data", sp.str_custom);
        intent.putExtra("key_default", BTermSpecialKey.convertByteArrayToHexDecimal(sp.data_default, "\\x[", "]"));
        startActivityForResult(intent, what);
    }

    /**
     * Applies an editor result to one key and, optionally, to every F-key or every navigation and
     * editing key. Both flags default to false when missing from the Bundle, so normally only
     * special_key changes. The buttons are re-rendered at the end.
     */
    public void setSpecialKey(Bundle extras, BTermSpecialKey special_key)
    {
        boolean apply_function = extras.getBoolean("key_apply_function", false);
        boolean apply_special = extras.getBoolean("key_apply_special", false);
        int data_type = extras.getInt("key_type");
        String data = null;
        byte[] bytes_data = null;
        // Custom data is read only for type 2. For any other type, data and bytes_data stay null
        // and are never assigned, so keys keep their earlier custom text and bytes.
        if(data_type == 2)
        {
            data = extras.getString("key_data");
            bytes_data = extras.getByteArray("key_data_byte_array");
        }
        // Sets all twelve F-keys to the same type. Their custom text and bytes are overwritten
        // only when that type is 2.
        if(apply_function)
        {
            BTermDocument.KEY_F1.data_type = data_type;
            BTermDocument.KEY_F2.data_type = data_type;
            BTermDocument.KEY_F3.data_type = data_type;
            BTermDocument.KEY_F4.data_type = data_type;
            BTermDocument.KEY_F5.data_type = data_type;
            BTermDocument.KEY_F6.data_type = data_type;
            BTermDocument.KEY_F7.data_type = data_type;
            BTermDocument.KEY_F8.data_type = data_type;
            BTermDocument.KEY_F9.data_type = data_type;
            BTermDocument.KEY_F10.data_type = data_type;
            BTermDocument.KEY_F11.data_type = data_type;
            BTermDocument.KEY_F12.data_type = data_type;
            if(data_type == 2)
            {
                BTermDocument.KEY_F1.str_custom = data;
                BTermDocument.KEY_F2.str_custom = data;
                BTermDocument.KEY_F3.str_custom = data;
                BTermDocument.KEY_F4.str_custom = data;
                BTermDocument.KEY_F5.str_custom = data;
                BTermDocument.KEY_F6.str_custom = data;
                BTermDocument.KEY_F7.str_custom = data;
                BTermDocument.KEY_F8.str_custom = data;
                BTermDocument.KEY_F9.str_custom = data;
                BTermDocument.KEY_F10.str_custom = data;
                BTermDocument.KEY_F11.str_custom = data;
                BTermDocument.KEY_F12.str_custom = data;
                // By Java reference semantics, every key in the group is given the same byte array
                // object, not a copy. Changing the array's contents in place would change all
                // twelve keys.
                BTermDocument.KEY_F1.data_custom = bytes_data;
                BTermDocument.KEY_F2.data_custom = bytes_data;
                BTermDocument.KEY_F3.data_custom = bytes_data;
                BTermDocument.KEY_F4.data_custom = bytes_data;
                BTermDocument.KEY_F5.data_custom = bytes_data;
                BTermDocument.KEY_F6.data_custom = bytes_data;
                BTermDocument.KEY_F7.data_custom = bytes_data;
                BTermDocument.KEY_F8.data_custom = bytes_data;
                BTermDocument.KEY_F9.data_custom = bytes_data;
                BTermDocument.KEY_F10.data_custom = bytes_data;
                BTermDocument.KEY_F11.data_custom = bytes_data;
                BTermDocument.KEY_F12.data_custom = bytes_data;
            }
        }
        // Same group update as above, for ESC, TAB, INS, DEL, HME, END, PUP, PDN and the four
        // arrow keys.
        if(apply_special)
        {
            BTermDocument.KEY_ESC.data_type = data_type;
            BTermDocument.KEY_TAB.data_type = data_type;
            BTermDocument.KEY_INS.data_type = data_type;
            BTermDocument.KEY_DEL.data_type = data_type;
            BTermDocument.KEY_HME.data_type = data_type;
            BTermDocument.KEY_END.data_type = data_type;
            BTermDocument.KEY_PUP.data_type = data_type;
            BTermDocument.KEY_PDN.data_type = data_type;
            BTermDocument.KEY_UP.data_type = data_type;
            BTermDocument.KEY_DN.data_type = data_type;
            BTermDocument.KEY_LT.data_type = data_type;
            BTermDocument.KEY_RT.data_type = data_type;
            if(data_type == 2)
            {
                BTermDocument.KEY_ESC.str_custom = data;
                BTermDocument.KEY_TAB.str_custom = data;
                BTermDocument.KEY_INS.str_custom = data;
                BTermDocument.KEY_DEL.str_custom = data;
                BTermDocument.KEY_HME.str_custom = data;
                BTermDocument.KEY_END.str_custom = data;
                BTermDocument.KEY_PUP.str_custom = data;
                BTermDocument.KEY_PDN.str_custom = data;
                BTermDocument.KEY_UP.str_custom = data;
                BTermDocument.KEY_DN.str_custom = data;
                BTermDocument.KEY_LT.str_custom = data;
                BTermDocument.KEY_RT.str_custom = data;
                BTermDocument.KEY_ESC.data_custom = bytes_data;
                BTermDocument.KEY_TAB.data_custom = bytes_data;
                BTermDocument.KEY_INS.data_custom = bytes_data;
                BTermDocument.KEY_DEL.data_custom = bytes_data;
                BTermDocument.KEY_HME.data_custom = bytes_data;
                BTermDocument.KEY_END.data_custom = bytes_data;
                BTermDocument.KEY_PUP.data_custom = bytes_data;
                BTermDocument.KEY_PDN.data_custom = bytes_data;
                BTermDocument.KEY_UP.data_custom = bytes_data;
                BTermDocument.KEY_DN.data_custom = bytes_data;
                BTermDocument.KEY_LT.data_custom = bytes_data;
                BTermDocument.KEY_RT.data_custom = bytes_data;
            }
        }
        // The key being edited is always updated, even when neither group flag is set. If it
        // belongs to an updated group, this repeats the values already written.
        special_key.data_type = data_type;

        if(data_type == 2)
        {
            special_key.str_custom = data;
            special_key.data_custom = bytes_data;
        }

        // Runs after every static key object has been changed, so the buttons show the final state
        // and never a partial one.
        renewSpecialKeyButtons();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Stays null for the general actions, so only ids 15–38 reach customizeSpecialKey below.
        BTermSpecialKey special_key = null;
        switch (item.getItemId()) 
        {
            case 39:
                viewLogData();
                break;

            case 8:
                clearScreen();
                break;
            case 9:
                clearBuffer();
                break;
            case 10:
                // Only the flag is flipped. The "Local Echo" checkmark picks up the change the
                // next time the menu is built.
                m_document.terminal_local_echo = !m_document.terminal_local_echo;
                break;
            case 11:
                m_document.terminal_auto_scroll = !m_document.terminal_auto_scroll;
                break;
            case 2:
                // INVISIBLE hides the toolbox but keeps its space in the layout, so the terminal
                // area does not resize when it is toggled.
                if(m_ll_tool_visible)
                    m_ll_tool.setVisibility(LinearLayout.INVISIBLE);
                else
                    m_ll_tool.setVisibility(LinearLayout.VISIBLE);
                m_ll_tool_visible = !m_ll_tool_visible;
                break;
            case 12:
                // Id 12 comes only from the terminal view and maps to request 1006; id 13, from
                // the other general-menu views, maps to 1005.
                selectDevice(1006);
                break;
            case 13:
                selectDevice(1005);
                break;
            case 14:
                {
                    // Help opens a fixed page through an ACTION_VIEW intent, so it is shown by
                    // whichever app on the device handles that URI.
                    String str_uri = "http://www.vendor.example/download/manual_bterm/overview.html";

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(str_uri));

                    startActivity(intent);
                }
                break;
            case 7:
                // Exit ends this activity, the same as returning from it.
                finish();
                break;

            case 15:
                // Ids 15–38 map back to the shared static key objects. The id itself is reused as
                // the request code, for example 15 for F1 and 38 for RT.
                special_key = BTermDocument.KEY_F1;
                break;
            case 16:
                special_key = BTermDocument.KEY_F2;
                break;
            case 17:
                special_key = BTermDocument.KEY_F3;
                break;
            case 18:
                special_key = BTermDocument.KEY_F4;
                break;
            case 19:
                special_key = BTermDocument.KEY_F5;
                break;
            case 20:
                special_key = BTermDocument.KEY_F6;
                break;
            case 21:
                special_key = BTermDocument.KEY_F7;
                break;
            case 22:
                special_key = BTermDocument.KEY_F8;
                break;
            case 23:
                special_key = BTermDocument.KEY_F9;
                break;
            case 24:
                special_key = BTermDocument.KEY_F10;
                break;
            case 25:
                special_key = BTermDocument.KEY_F11;
                break;
            case 26:
                special_key = BTermDocument.KEY_F12;
                break;

            case 27:
                special_key = BTermDocument.KEY_ESC;
                break;
            case 28:
                special_key = BTermDocument.KEY_TAB;
                break;
            case 29:
                special_key = BTermDocument.KEY_INS;
                break;
            case 30:
                special_key = BTermDocument.KEY_DEL;
                break;
            case 31:
                special_key = BTermDocument.KEY_HME;
                break;
            case 32:
                special_key = BTermDocument.KEY_END;
                break;
            case 33:
                special_key = BTermDocument.KEY_PUP;
                break;
            case 34:
                special_key = BTermDocument.KEY_PDN;
                break;
            case 35:
                special_key = BTermDocument.KEY_UP;
                break;
            case 36:
                special_key = BTermDocument.KEY_DN;
                break;
            case 37:
                special_key = BTermDocument.KEY_LT;
                break;
            case 38:
                special_key = BTermDocument.KEY_RT;
                break;
            default:
                // Unknown ids go to the base class, and its return value is passed through
                // unchanged.
                return super.onContextItemSelected(item);
        }

        // Runs after the switch for every handled id. Only the key ids have set special_key, so
        // the general actions skip this call.
        if(special_key != null)
            customizeSpecialKey(item.getItemId(), special_key);
       
        // Returning true tells the framework the selection was consumed. Every handled id reaches
        // this line, including general actions and key ids.
        return true;
    }
}
