/*
 * Turns command strings of space-separated two-digit hex bytes into byte arrays whose last byte is
 * an XOR checksum of the bytes before it. fromString does the parsing and checksum, the other two
 * factories start from its array, overwrite one byte and recompute the checksum, and toHexString
 * prints mCmd back without spaces.
 */
package com.ralvalor.Ralvalor_Remote;

/** 
 *
 * PLC command parsing utility 
 * Decorator for byte array
 *
 */

public class PLCCommand {
	public static final String lHeadUp 	= "55 01 54";
	public static final String lFootUp 	= "55 02 57";
	public static final String lHeadDwn = "55 03 56";
	public static final String lFootDwn = "55 04 51";
	public static final String flat  	= "55 05 50";
	public static final String zeroG 	= "55 15 40";
	public static final String antiSnore= "55 16 43";
	
	public static final String liftMemorySave	= "55 20 00";
	public static final String liftMemoryRecall	= "55 10 00";
	
	public static final String mHeadUp 	= "55 31 64";
	public static final String mFootUp 	= "55 32 67";
	public static final String mHeadDwn = "55 33 66";
	public static final String mFootDwn = "55 34 61";
	
	public static final String massageWave	= "55 40 00";
	
	public static final String stopAll = "55 FF AA";
	public static final String stopMassage = "55 35 00";
	public static final String stopTimer = "55 00 01";  
	
	public static final String headPositionSet = "55 51 00 00";
	public static final String footPositionSet = "55 52 00 00";
	
	public static final String massageHeadSet = "55 53 00 00";
	public static final String massageFootSet = "55 54 00 00";
	
	public static final String setNL = "55 5A 00 00";
	public static final String togNL = "55 5B";
	public static final String setTO = "55 5F 00 00";
	
	public static final String securityCode = "3A";
	
	public String toHexString () {
		StringBuffer sb = new StringBuffer();
		// A negative byte still prints as two digits, so byte -1 becomes "ff".
		for (byte b : mCmd)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
	
	public byte[] mCmd;
	
	public PLCCommand (byte[] cmd) { mCmd = cmd; }
	
	// parses space-separated hex bytes; the last byte is replaced by the XOR checksum of the others
	public static PLCCommand fromString(String str) {
		// Only the first two characters of each token are read.
		String[] tokens = str.split(" ");
		byte[] barray = new byte[tokens.length];
		int idx = 0;
		for (String token: tokens)
				barray[idx++] = (byte) ((Character.digit(token.charAt(0), 16) << 4)
						+ Character.digit(token.charAt(1), 16));
		// For "10 03 00" this gives 0x10 ^ 0x03 = 0x13, which replaces the final byte; the parsed
		// value of that final token is never used.
		byte checksum = barray[0];
		for (int i = 1; i < barray.length - 1; i++) 
			checksum ^= barray[i];
		barray[barray.length-1] = checksum;
		return new PLCCommand(barray);
	}

	public static PLCCommand fromStringWithOffset(String str, int offset) {
		String[] tokens = str.split(" ");
		// The unparsed second token is shifted, and the byte cast wraps, so 0xFF plus 1 gives
		// 0x00.
		byte offsetted = (byte) ((Character.digit(tokens[1].charAt(0), 16) << 4)
								+ Character.digit(tokens[1].charAt(1), 16));
		byte[] barray = PLCCommand.fromString(str).mCmd;
		
		barray[1] = (byte) (offsetted + offset);
		// This checksum assumes a three-byte command.
		barray[2] = (byte) (barray[0] ^ barray[1]);
		return new PLCCommand (barray);
	}
	
	public static PLCCommand fromStringWithValue(String str, int value) {
		byte[] barray = PLCCommand.fromString(str).mCmd;
		// Only the low 8 bits are kept, so 300 is stored as 0x2C; the string needs at least four
		// tokens.
		barray[2] = (byte) value;
		barray[3] = (byte) (barray[0] ^ barray[1] ^ barray[2]);
		return new PLCCommand(barray);
	}
}
