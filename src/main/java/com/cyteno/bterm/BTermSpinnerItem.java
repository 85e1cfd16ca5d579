/*
 * A spinner entry that pairs a numeric key with display text, which toString returns. The static
 * helpers map a key to its array index and an index back to its key, returning -1 when there is no
 * match.
 */
package com.cyteno.bterm;

public class BTermSpinnerItem {
	int pk;
	String id;
	
	static int getIndex(BTermSpinnerItem[] items, int apk) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (apk == items[i].pk) {
					return i;
				}
			}
		}
		
		return -1;
	}

	static int getPK(BTermSpinnerItem[] items, int idx) {
		if (items != null && idx < items.length) return items[idx].pk;
		return -1;
	}

    BTermSpinnerItem(int apk, String aid) {
    	pk = apk;
    	id = aid;
    }
    
    @Override
    public String toString() {
        return id;
    }
}
