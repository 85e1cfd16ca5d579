/*
 * An EditText that copies its horizontal scrolling onto a paired view, plus the static hex-dump
 * formatter for the log screen. Each dump row shows a byte offset, up to 16 bytes in hex and a
 * column of printable ASCII.
 */
package com.cyteno.bterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BTermLogDataEditText extends EditText {

	/**
	 * The paired view. It must be set with setNeighbor before this view scrolls.
	 */
	BTermLogDataEditText neighbor;
	
	public BTermLogDataEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BTermLogDataEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BTermLogDataEditText(Context context) {
		super(context);
	}

	public void setNeighbor(BTermLogDataEditText n) {
		neighbor = n;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Copies only the horizontal offset and keeps the neighbor's own vertical position.
		// View.scrollTo reports no change when the position is already the same, so the two views
		// stop calling each other after one round.
		neighbor.scrollTo(l, neighbor.getScrollY());
	}
	

	public static String convertLogDataToHexData(String orig_log_data) {
		String hex_data = "";

        if (orig_log_data == null || orig_log_data.length() == 0) return hex_data;
        
        byte[] log_data;
        try {
        	// ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so a log byte held as a
        	// char comes back unchanged.
        	log_data = orig_log_data.getBytes("ISO-8859-1");
        } catch (Exception e) {
        	log_data = orig_log_data.getBytes();
        }
        
        int count_char;
        for (int start_index = 0; start_index < log_data.length; start_index += count_char) {
        	if (start_index > 0) {
        		hex_data += "\r\n";
        	}
        	
        	count_char = log_data.length - start_index;
        	// Example: 20 bytes give a row of 16 at offset 00000000h and a row of 4 at 00000010h.
        	if (count_char > 16) count_char = 16;
        	
        	String str_start_position = String.format("%08Xh", start_index);

        	String str_hex_format = "";
        	String str_string_format = " ; ";
        	
        	int i;
        	for (i = 0; i < count_char; i++) {
        		// The Formatter adds 256 to a negative byte, so 0xFF prints as FF rather than a
        		// sign-extended value.
        		str_hex_format += String.format(" %02X", log_data[start_index + i]);
        		// Bytes are signed, so values 0x80 and above are negative here and show as dots,
        		// just like control codes.
        		if (log_data[start_index + i] > 0x1f && log_data[start_index + i] < 0x7f) {
        			str_string_format += (char)log_data[start_index + i];
        		} else {
        			str_string_format += ".";
        		}
        	}
        	
        	// Pads a short last row with three spaces for each missing byte, so its ASCII column
        	// lines up with the full rows.
        	for (; i < 16; i++) {
        		str_hex_format += "   ";
        	}

        	hex_data += str_start_position + str_hex_format + str_string_format;
        }
        
        return hex_data;
	}

}
