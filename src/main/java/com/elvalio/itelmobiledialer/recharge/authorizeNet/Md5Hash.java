/*
 * Computes an MD5 digest over three joined strings and returns it as lowercase hex text, or an
 * empty string if hashing throws.
 */
package com.elvalio.itelmobiledialer.recharge.authorizeNet;

import java.security.MessageDigest;

public class Md5Hash {
	private static String prefix;
	private static String suffix;
	public static long stamp = 0;
	
	public static String md5Hex(String str1, String str2, String str3) {
		// The third argument is hashed first, then the first and second.
		String input = str3 + str1 + str2;
		String md5hash = new String();
		
		try {
			MessageDigest md5_digest = MessageDigest.getInstance("MD5");
	        md5_digest.reset();
	        md5_digest.update(input.getBytes());
	        byte[] hash = md5_digest.digest();
	        
	        StringBuffer hexString = new StringBuffer();
	    	for (int i = 0; i < hash.length; i++) {
	    		String str = Integer.toHexString(0xFF & hash[i]);
	    		// Masking with 0xFF maps negative bytes to 0-255, and a one-digit result such as
	    		// "a" gets a leading zero, so every byte gives two characters.
	    		if (str.length() == 1) {
	    			hexString.append('0');
	    		}
	    		hexString.append(str);
	    	}
	    	    	
	    	md5hash = hexString.toString();
		} catch (Exception e) {
			
		}
		
		return md5hash;
	}
	
}
