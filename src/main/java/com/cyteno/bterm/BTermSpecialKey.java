/*
 * Holds the setup of one special key: a menu title and which data the key sends (nothing, built-in
 * default bytes, or user-defined bytes). It also converts between byte arrays, spaced hex text and
 * escaped strings. The custom string is parsed into bytes once, when the key is built.
 */
package com.cyteno.bterm;

public class BTermSpecialKey {
	String context_menu_title;
	/**
	 * One of the DATA_TYPE constants below.
	 */
	int data_type;
	byte[] data_default;
	String str_custom;
	byte[] data_custom;
	
	static final int DATA_TYPE_DISABLE = 0;
	static final int DATA_TYPE_DEFAULT = 1;
	static final int DATA_TYPE_CUSTOM = 2;
	
	/**
	 * Example: {0x1B, 0x5B} with prefix "(" and postfix ")" gives "(1B 5B)". data must not be
	 * null.
	 */
	public static String convertByteArrayToHexDecimal(byte[] data, String prefix, String postfix) {
		String ret = "";

		if (prefix != null) ret += prefix;
		
		for (int i = 0; i < data.length; i++) {
			if (i > 0) ret += " ";
			ret += String.format("%02X", data[i]);
		}
		
		if (postfix != null) ret += postfix;
		
		return ret;
	}
	
	/**
	 * Parses text with C-style escapes into bytes. Returns null when an escape is malformed or the
	 * result is empty. Example: "A\x1B\r" gives 41 1B 0D.
	 */
	public static byte[] convertStringToByteArray(String str) {
		byte[] data = null;
		// Each char or escape yields at most one byte, so the string length is an upper bound for
		// the buffer.
		byte[] data_temp = new byte[str.length()];
	            		
		int count = 0;
		int i = 0;
		while (i < str.length()) {
			char char_current = str.charAt(i);
			
			if (char_current != '\\') {
				// A plain char keeps only its low 8 bits.
				data_temp[count] = (byte)char_current;
	 			count++;
	 			i++;
			} else {		// char_current == '\\'
				// A trailing backslash is invalid
				if (i + 1 == str.length()) {
					return data;
				}

				char char_next = str.charAt(i + 1);

				// In case of hexadecimal data
				if (char_next == 'x' || char_next == 'X') {
					// If there's no enough length for hexadecimal key (\xXX)
					if (i + 3 >= str.length()) {
						return data;
					}
					
					String s = str.substring(i + 2, i + 4);
					
					int nIntValueOfByte;
					try {
						nIntValueOfByte = Integer.parseInt (s, 16); 
					} catch (Exception e) {
						return data;
					}
					// Shifts 0x80 to 0xFF into the signed byte range: 0xFF becomes -1, whose bit
					// pattern is 0xFF.
					if (nIntValueOfByte >= 0x80) {
						nIntValueOfByte = -(0x100 - nIntValueOfByte);
					}
					
					data_temp[count] = (byte)nIntValueOfByte;
					count++;
					i += 4;
				} else if (i + 1 < str.length()) {
					if (char_next == 't' || char_next == 'T') {
						data_temp[count] = '\t';
						count++;
						i += 2;
					} else if (char_next == 'b' || char_next == 'B') {
						data_temp[count] = '\b';
						count++;
						i += 2;
					} else if (char_next == 'f' || char_next == 'F') {
						data_temp[count] = '\f';
						count++;
						i += 2;
					} else if (char_next == 'n' || char_next == 'N') {
						data_temp[count] = '\n';
						count++;
						i += 2;
					} else if (char_next == 'r' || char_next == 'R') {
						data_temp[count] = '\r';
						count++;
						i += 2;
					} else if (char_next == '\\') {
						data_temp[count] = '\\';
						count++;
						i += 2;
					} else if (char_next == '\'') {
						data_temp[count] = '\'';
						count++;
						i += 2;
					} else if (char_next == '"') {
						data_temp[count] = '\"';
						count++;
						i += 2;
					} else {
						// Any other letter after a backslash makes the whole string invalid.
						return data;
					}
				} else {
					return data;
				}
			}
		}
		
		// An empty input also ends here and returns null.
		if (count > 0) {
			data = new byte[count];
			System.arraycopy(data_temp, 0, data, 0, count);
		} else {
			data = null;
		}
		
		return data;
	}
	
	public BTermSpecialKey(String mt, int dt, byte[] dd, String sc) {
		context_menu_title = mt;
		data_type = dt;
		setDataDefault(dd);
		str_custom = sc;
		data_custom = convertStringToByteArray(str_custom);
	}
	
	public void setDataDefault(byte[] dd) {
		data_default = dd;
	}
	
}
