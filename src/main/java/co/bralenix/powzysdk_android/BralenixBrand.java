/*
 * Serializable value holder pairing a brand name, a numeric ID and an image URI.
 */
package co.bralenix.powzysdk_android;

import java.io.Serializable;

public class BralenixBrand implements Serializable {
	public String name;
	public int ID;
	public String imageURI;
	
	// constructor
	public BralenixBrand() {
		
	}
}
