package com.velteno.liboffers;

/** Container Class representing an offers library */
public class Offers {

	public static final String LOG_TAG = "Offers";

	/**
	 * Constructor
	 */
	private Offers() {
		
	}
}
