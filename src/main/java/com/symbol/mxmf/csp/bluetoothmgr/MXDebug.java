package com.symbol.mxmf.csp.bluetoothmgr;

import android.util.Log;

/**
 * This class is created to throttle debug message. If the DEBUG flag is not enabled, then no debug message is printed
 */
class MXDebug {

    /**
     * Callers still build their message strings when this is false, since concatenation happens
     * before the call.
     */
    private static final boolean DEBUG = true; // for debugging only
    
    public static final String TAG = "BluetoothMgrCsp";

    /**
     * The method can accept null parameter.
     * 
     * @param message
     */
    public static void print(String message) {
        if (DEBUG) {
            // All output goes through here at verbose level under TAG.
            Log.v(TAG, message != null ? message : "null");
        }
    }

    /**
     * Print the string array  
     * @param message
     * @param params
     */
    public static void printStrings(String message, String[] params) {
        if (DEBUG) {
            // A null array is logged as "= null" rather than iterated.
            if (params == null) {
                MXDebug.print(message + " = null");
            } else {
                MXDebug.print(message + " => len=" + params.length);
                for (String param : params) {
                    MXDebug.print(param);
                }
            }
        }
    }

    public static void printString(String message, String param) {
        if (DEBUG) {
            MXDebug.print(message + "=");
            MXDebug.print(param == null ? "null" : param);
        }
    }
}
