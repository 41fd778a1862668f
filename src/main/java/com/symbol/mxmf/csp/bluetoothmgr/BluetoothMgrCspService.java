/*
 * Exposes a bound service whose binder takes a characteristic XML request. It rejects the request
 * with an error document when the request's DSD version is newer than 6.1 or the calling package
 * is not the framework package. Otherwise it parses the request into a CharacteristicData tree,
 * and processCSPRequest either answers a Version query or applies AllowPairing and
 * AllowDiscoverability through BTHelper, which reaches the adapter methods by reflection. Failures
 * from the Bluetooth calls are recorded as parm errors in the tree, and the XML rendered from that
 * tree is the reply.
 */
package com.symbol.mxmf.csp.bluetoothmgr;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.Map;

public class BluetoothMgrCspService extends Service {
    
	private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
    public static final String    TAG                                        = "BluetoothMgrCsp";
    private static final boolean DEBUG = false;

    /**
     * Highest DSD version accepted; processCSPRequest also writes it as the version attribute of
     * its replies and as the answer to a Version query.
     */
    private static final String DSD_VERSION = "6.1";
	private static final String TLC = "BluetoothMgr";
	private static final String PARM_VERSION = "Version";
	private static final String PARM_ALLOWPAIRING = "AllowPairing";
	private static final String PARM_ALLOWDISCOVERABILITY = "AllowDiscoverability";
	
	/**
	 * Accepted values for both settings: 0 leaves the setting untouched, 1 enables and 2 disables;
	 * any other string ends in the Unsupported branch.
	 */
	private static final String ALLOWPAIRING_DONOTHING = "0";
	private static final String ALLOWPAIRING_ENABLE = "1";
	private static final String ALLOWPAIRING_DISABLE = "2";
	private static final String ALLOWDISCOVERABILITY_DONOTHING = "0";
	private static final String ALLOWDISCOVERABILITY_ENABLE = "1";
	private static final String ALLOWDISCOVERABILITY_DISABLE = "2";

    
    /**
     * Binder handed to clients; both entry points end in processXML, and processXmlRequest
     * discards its extra map.
     */
    private final IMxFrameworkService.Stub mBinder = new IMxFrameworkService.Stub() {
        @Override
        public String processXML(String request) {
        	String mxmfResponse;
        	String callerPkg;
        	
        	MXDebug.print("processXML MXMF-request: " + request);
        	XmlDoc xmlDoc = new XmlDoc(request);
 			//version check
			String dsdVer = XmlHelper.getDSDVersion(xmlDoc, TLC);
			// Versions are compared as floats, so "6.10" passes and "6.2" gets an error document;
			// a request with no version skips the check.
			if (dsdVer != null && Float.valueOf(dsdVer) > Float.valueOf(DSD_VERSION)) {
				mxmfResponse = XmlHelper.createCharErrorDoc(xmlDoc,TLC, "The DSD version is higher than current supported DSD " + DSD_VERSION).toString();
		    // End version check
			}else {
				// check the caller pkg
				int callingId = Binder.getCallingUid();
				callerPkg = getPackageManager().getNameForUid(callingId);

				if (!callerPkg.equalsIgnoreCase(MX_FRAMEWORK_PKG)) { 
					mxmfResponse = XmlHelper.createCharErrorDoc(xmlDoc,TLC, "Caller is Unauthorized").toString();
				} else{
					// process the request
					mxmfResponse = processCSPRequest(xmlDoc);
					MXDebug.print("processXML MXMF-return: " + mxmfResponse);
				}
			}
	        return mxmfResponse;
        }
    	@Override
		public String processXmlRequest(String sRequest, Map mapExtra)
				throws RemoteException {
			return this.processXML(sRequest);
		}

    };	
    private BTHelper btHelper = new BTHelper();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
	/**
	 * Builds the tree, then either serves a query or applies settings, and returns the tree's XML.
	 * A query allows only an optional Version parm; when validateQuery passes and Version was
	 * asked for, the empty placeholder set by the constructor is replaced with 6.1.
	 */
	public String processCSPRequest(XmlDoc xmlDoc) {
		String response = null;
		CharacteristicData tlc = new CharacteristicData(xmlDoc, TLC);
		// set DSD Version. In Query flow, this DSD version should be returned. 
		tlc.setDsdVersion(DSD_VERSION);
		MXDebug.print("tlc has query " + tlc.hasQuery());
		if(tlc.hasQuery()){
			tlc.addOptionalParmForValidation(PARM_VERSION);
			if(tlc.validateQuery()){
				if(tlc.hasParm(PARM_VERSION)){
	    			tlc.addToParmList(PARM_VERSION, DSD_VERSION);
	    		}
			}
			response = tlc.getXmlResult();
		}else{
			// set the parameter validator
	    	tlc.addParmForValidation(PARM_ALLOWPAIRING);
	    	tlc.addParmForValidation(PARM_ALLOWDISCOVERABILITY);
	    	if(tlc.hasParm(PARM_ALLOWPAIRING)){
	    		String parmValue = tlc.getParmValue(PARM_ALLOWPAIRING);
	    		// On a platform too old for the adapter method, the value is forced to -1, which
	    		// lands in default and is reported Unsupported without touching Bluetooth.
	    		if (!isFeatureSupported(PARM_ALLOWPAIRING))
					parmValue = "-1";
	    		switch(parmValue) {
	    		case ALLOWPAIRING_DONOTHING:
	    			break;
	    		case ALLOWPAIRING_ENABLE:
	    			tlc.addParmForValidation(PARM_ALLOWPAIRING);
	    			// If validate fails, the reply goes back at once. For example, AllowPairing=1
	    			// plus a stray parm Foo returns with Foo flagged Unsupported, changes nothing,
	    			// and never reaches AllowDiscoverability.
	    			if(!tlc.validate()) {return tlc.getXmlResult();}
	    			// doAllowPairing records its outcome on tlc; the XML it returns is not used
	    			// here.
	    			doAllowPairing(tlc);
	    			break;
	    		case ALLOWPAIRING_DISABLE:
	    			tlc.addParmForValidation(PARM_ALLOWPAIRING);
	    			if(!tlc.validate()) {return tlc.getXmlResult();}
	    			doAllowPairing(tlc);
	    			break;
	    		default:
	    			tlc.setParmError(PARM_ALLOWPAIRING, parmValue, Error.UNSUPPORTED);
	    		}
	    	}
	    	
			if (tlc.hasParm(PARM_ALLOWDISCOVERABILITY)) {
				String parmValue = tlc.getParmValue(PARM_ALLOWDISCOVERABILITY);
				// Same mapping as AllowPairing but through an int: an unrecognised string such as
				// "3", or the forced "-1" below API 23, keeps -1 and reaches default.
				int parmSetting = -1;
				if (!isFeatureSupported(PARM_ALLOWDISCOVERABILITY))
					parmValue = "-1";
				switch (parmValue) {
				case ALLOWDISCOVERABILITY_DONOTHING:
					parmSetting = 0;
					break;
				case ALLOWDISCOVERABILITY_ENABLE:
					parmSetting = 1;
					break;
				case ALLOWDISCOVERABILITY_DISABLE:
					parmSetting = 2;
					break;
				}
				switch (parmSetting) {
				case 0:
					break;
				case 1:
	    			tlc.addParmForValidation(PARM_ALLOWDISCOVERABILITY);
	    			if(!tlc.validate()) {return tlc.getXmlResult();}
					doAllowDiscoverability(tlc);
					break;
				case 2:
	    			tlc.addParmForValidation(PARM_ALLOWDISCOVERABILITY);
	    			if(!tlc.validate()) {return tlc.getXmlResult();}
	    			doAllowDiscoverability(tlc);
					break;
				default:
	    			tlc.setParmError(PARM_ALLOWDISCOVERABILITY, parmValue, Error.UNSUPPORTED);
				}
			}
				
	    	// A final pass marks unsupported parms and children before rendering; its boolean is
	    	// not used because the errors live in the tree.
	    	tlc.validate();
	    	response = tlc.getXmlResult();

		}
    	return response;
	}


	/**
	 * With Bluetooth off, the parm gets FAILED_BT_OFF and no adapter call is made. Otherwise 0
	 * does nothing, a false return from the reflective call becomes Failed, and a missing adapter
	 * method becomes Unsupported.
	 */
	private String doAllowPairing(CharacteristicData tlc) {
		String pairing = tlc.getParmValue(PARM_ALLOWPAIRING);		
		// If Bluetooth is turned off, return error 
		if (!btHelper.isBtEnabled()){
			MXDebug.print("Bluetooth is off, can't configure AllowPairing");
			tlc.setParmError(PARM_ALLOWPAIRING, pairing, Error.FAILED_BT_OFF);
			return tlc.getXmlResult();
		}
		int allowPairingValue = -1;
		switch (pairing) {
		case ALLOWPAIRING_DONOTHING:
			allowPairingValue = 0;
			break;
		case ALLOWPAIRING_ENABLE:
			allowPairingValue = 1;
			break;
		case ALLOWPAIRING_DISABLE:
			allowPairingValue = 2;
			break;
		}
		switch (allowPairingValue) {
		case 0:
			break;
		case 1:
			try {
				if (!btHelper.allowPairing(true)) {
					tlc.setParmError(PARM_ALLOWPAIRING, pairing, Error.FAILED);
				}
			} catch (NoSuchMethodException e) {
				tlc.setParmError(PARM_ALLOWPAIRING, pairing, Error.UNSUPPORTED);
			}			
			break;
		case 2:
			try {
				if (!btHelper.allowPairing(false)) {
					tlc.setParmError(PARM_ALLOWPAIRING, pairing, Error.FAILED);
				}
			} catch (NoSuchMethodException e) {
				tlc.setParmError(PARM_ALLOWPAIRING, pairing, Error.UNSUPPORTED);
			}			
			break;
		default:
			tlc.setParmError(PARM_ALLOWPAIRING, pairing, Error.UNSUPPORTED);
		}
		return tlc.getXmlResult();
	}
	/**
	 * Same flow as doAllowPairing, for allowDiscoverability: Bluetooth off gives FAILED_BT_OFF, a
	 * false result gives Failed and a missing method gives Unsupported.
	 */
	private String doAllowDiscoverability(CharacteristicData tlc) {
		String allowDiscoverability = tlc.getParmValue(PARM_ALLOWDISCOVERABILITY);
		// If Bluetooth is turned off, return error 
		if (!btHelper.isBtEnabled()){
			MXDebug.print("Bluetooth is off, can't configure AllowDiscoverability");
			tlc.setParmError(PARM_ALLOWDISCOVERABILITY, allowDiscoverability, Error.FAILED_BT_OFF);
			return tlc.getXmlResult();
		}
		int discoverValue = -1;
		switch (allowDiscoverability) {
		case ALLOWDISCOVERABILITY_DONOTHING:
			discoverValue = 0;
			break;
		case ALLOWDISCOVERABILITY_ENABLE:
			discoverValue = 1;
			break;
		case ALLOWDISCOVERABILITY_DISABLE:
			discoverValue = 2;
			break;
		}
		switch (discoverValue){
		case 0:
			break;
		case 1:
			try {
				if (!btHelper.allowDiscoverability(true)) {
					tlc.setParmError(PARM_ALLOWDISCOVERABILITY, allowDiscoverability,
							Error.FAILED);
				}
			} catch (NoSuchMethodException e) {
				tlc.setParmError(PARM_ALLOWDISCOVERABILITY, allowDiscoverability, Error.UNSUPPORTED);
			}
			break;
		case 2:
			try {
				if (!btHelper.allowDiscoverability(false)) {
					tlc.setParmError(PARM_ALLOWDISCOVERABILITY, allowDiscoverability,
							Error.FAILED);
				}
			} catch (NoSuchMethodException e) {
				tlc.setParmError(PARM_ALLOWDISCOVERABILITY, allowDiscoverability, Error.UNSUPPORTED);
			}
			break;
		default: tlc.setParmError(PARM_ALLOWDISCOVERABILITY, allowDiscoverability, Error.UNSUPPORTED);
		}
		return tlc.getXmlResult();
		
		
	}

	/**
	 * Matches names case-insensitively against a minimum API level: AllowPairing needs 22
	 * (LOLLIPOP_MR1) and AllowDiscoverability needs 23 (M); any other name is unsupported. On API
	 * 22, for example, only AllowPairing passes.
	 */
	private boolean isFeatureSupported(String charName) {
		boolean isSupported = true;
		int sdk_Version = Build.VERSION.SDK_INT;
		if (charName.equalsIgnoreCase(PARM_ALLOWPAIRING))
			isSupported = sdk_Version >= Build.VERSION_CODES.LOLLIPOP_MR1;
		else if(charName.equalsIgnoreCase(PARM_ALLOWDISCOVERABILITY))
			isSupported = sdk_Version >= Build.VERSION_CODES.M;
		else 	
			isSupported = false;
		return isSupported;
	}
}
