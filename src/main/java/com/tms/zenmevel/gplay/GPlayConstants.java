/*
 * Holds the Base64 public key string passed to IabHelper when billing is created.
 */
package com.tms.zenmevel.gplay;

public class GPlayConstants {
	
	
	public static final String BASE64_PUBLIC_KEY = 
			"YOUR_BASE64_PUBLIC_KEY";
	
}
