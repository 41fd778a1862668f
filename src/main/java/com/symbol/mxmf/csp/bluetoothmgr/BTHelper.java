package com.symbol.mxmf.csp.bluetoothmgr;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps the default Bluetooth adapter. Pairing and discoverability are reached by reflection, so a
 * platform that lacks the hidden method raises NoSuchMethodException to the caller, which reports
 * it as Unsupported.
 */
public class BTHelper {
	private BluetoothAdapter adapter;

	/**Return true if allow to Pairing, otherwise return false
	 * @throws NoSuchMethodException */
	public boolean allowPairing(boolean enable) throws NoSuchMethodException  {
		// The adapter is fetched again on every call rather than cached.
		adapter = BluetoothAdapter.getDefaultAdapter();
    	// Call allowPairing -- ONLY if platform is >= 5.1
    	Method allowPairingMethod = adapter.getClass().getMethod("allowPairing",
    			boolean.class);// throws NoSuchMethodException
    	// Call allowPairing
        try {
            return (Boolean) allowPairingMethod.invoke(adapter, enable);
        } catch (IllegalAccessException e) {
			MXDebug.print(e.getMessage());
		} catch (InvocationTargetException e) {
			MXDebug.print(e.getMessage());
		}
        // Reached only when the invoke throws; callers treat false as a Failed result.
        return false;
	}

	/**Return true if allow Discoverable, otherwise return false
	 * @throws NoSuchMethodException */
	public boolean allowDiscoverability(boolean enable) throws NoSuchMethodException {
		adapter = BluetoothAdapter.getDefaultAdapter();
    	// Look up allowDiscoverability -- ONLY available if platform is >= 6.0
    	Method allowDiscoverabilityMethod = adapter.getClass().getMethod("allowDiscoverability",//throws NoSuchMethodException
    			boolean.class);
    	// Call allowDiscoverbility
        try {
            return (Boolean) allowDiscoverabilityMethod.invoke(adapter, enable);
        } catch (IllegalAccessException e) {
			MXDebug.print(e.getMessage());
		} catch (InvocationTargetException e) {
			MXDebug.print(e.getMessage());
		}
        return false;
	}
	/**Return true if bluetooth is On, otherwise return false*/
	public boolean isBtEnabled() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter.isEnabled();
	}
}
