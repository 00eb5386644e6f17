/*
 * Holds build-time settings as static constants: which product variant is built, the license file
 * names and byte arrays, and timing and retry limits for playlist processing. variantText turns
 * the chosen VARIANT into a short label.
 */
package com.welnefen.android.app;

// Class to hold information on each variant

public class Config {

	public final static int VARIANT_EASY_PHONE_TUNES_FREE = 0;
	public final static int VARIANT_EASY_PHONE_TUNES_PLUS = 1;
	public final static int VARIANT_EASY_PHONE_SYNC = 2;

	/**
	 * Must be one of the three variant codes above, or variantText falls back to "Unknown".
	 */
	public final static int VARIANT = VARIANT_EASY_PHONE_TUNES_FREE;
	  
	// License
	public final static String LICENSE_FILE_NAME_EPT = "license.bin"; // EPT - Easy Phone Tunes
	public final static String LICENSE_FILE_NAME_EPS = "license2.bin"; // EPS - Easy Phone Sync
	public final static byte[] specialStringEps = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	public final static byte[] specialStringEpt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
	// Playlists
	
	public final static int WAIT_BEFORE_PROCESSING_PLAYLISTS = 10000;
	public final static boolean ALWAYS_RECREATE_PLAYLISTS = false;
	/**
	 * 1000*60 = 60000, six times the 1000*10 = 10000 wait between looks on the next line.
	 */
	public final static int MAX_TIME_TO_SPEND_WAITING_FOR_MISSING_TRACKS = 1000*60;
	public final static int WAIT_BEFORE_LOOKING_AGAIN_FOR_MISSING_PLAYLIST_TRACKS = 1000*10;
	public final static int MAX_RETRIES_FOR_MISSING_TRACKS_IN_PLAYLIST = 10;
	
	public final static int ENABLED_TEST_EXCEPTION = -1;
	
	/**
	 * Starts from "Unknown" and overwrites it only when VARIANT matches a case, so VARIANT 0 gives
	 * "EPT FREE".
	 */
	static String variantText() {
		String retValue;
		
		retValue = "Unknown";
		

		switch(VARIANT) {
		case Config.VARIANT_EASY_PHONE_TUNES_FREE:
			retValue = "EPT FREE";
			break;
		case Config.VARIANT_EASY_PHONE_TUNES_PLUS:
			retValue = "EPT PLUS";
			break;		
		case Config.VARIANT_EASY_PHONE_SYNC:
			retValue = "EPS";
			break;
		}
			
		
		return retValue;
	}
}
