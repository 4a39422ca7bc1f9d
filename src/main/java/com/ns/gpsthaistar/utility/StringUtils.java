/*
 * Pads a string to a target length with a chosen character. LPad adds the padding after the text
 * and RPad adds it before.
 */
package com.ns.gpsthaistar.utility;

public class StringUtils {
    public static String LPad(String Str, Integer Length, char padchar) {
    	// Returns Str unchanged when it is already at least Length long; LPad("7", 3, '0') formats
    	// two spaces, turns them into "00" and gives "700".
    	if (Length - Str.length() > 0) {
            return Str + String.format("%" + (Length - Str.length()) + "s", "").replace(" ", String.valueOf(padchar));
    	} else {
            return Str; 
    	}
    }
    
    public static String RPad(String Str, Integer Length, char padchar) {
    	if (Length - Str.length() > 0) {
            // RPad("7", 3, '0') puts the "00" in front and gives "007".
            return String.format("%" + (Length - Str.length()) + "s", "").replace(" ", String.valueOf(padchar)) + Str;
    	} else {
            return Str; 
    	}
    }

}
