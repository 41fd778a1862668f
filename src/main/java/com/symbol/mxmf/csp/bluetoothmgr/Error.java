/*
 * Holds the fixed description strings that setParmError, setParmQueryError and setError write into
 * error elements; the validator appends ":" and the missing name to MISSINGREQUIREDPARM and
 * MISSINGREQUIREDCHAR.
 */
package com.symbol.mxmf.csp.bluetoothmgr;

class Error {
	public static final String INVALIDPATH = "Invalid path";
	public static final String FAILED = "Failed";
	public static final String INCOMPATIBLE = "Incompatible";
	public static final String UNSUPPORTED = "Unsupported";
	public static final String PARSE = "Error during parsing";
	public static final String NOCONNECTION = "No connection";
	public static final String NODATA = "No data";
	public static final String GETATTRIBUTE = "Get Attribute failed";
	public static final String MISSINGREQUIREDPARM = "Missing required parm";
	public static final String MISSINGREQUIREDCHAR = "Missing required characteristic";
	public static final String FAILED_BT_OFF = "Failed. Turn on Bluetooth for configuration";


}
