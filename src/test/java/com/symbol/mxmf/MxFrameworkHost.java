/*
 * Plays the framework's side under Robolectric. bind resolves the service through the package
 * manager, maps a fixed calling uid to the caller package, creates the service and wraps its
 * binder. BluetoothMgrCspServiceTest reuses bind for every request it sends, and run pushes the
 * request files named on the command line through one binding.
 */
package com.symbol.mxmf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The framework's part, under Robolectric: resolves BluetoothMgrCspService from the manifest, binds
 * it as package com.symbol.mxmf, sends each request file and prints each answer.
 * mvn -q test -Dtest=MxFrameworkHost -Drequests=examples/query.xml,examples/set.xml [-Dbluetooth=off]
 */
@RunWith(RobolectricTestRunner.class)
public class MxFrameworkHost {
	static final String SERVICE = "com.symbol.mxmf.csp.bluetoothmgr.BluetoothMgrCspService";
	/**
	 * A uid in the application range; 176 maps it to the package name that the service will see.
	 */
	static final int FRAMEWORK_UID = Process.FIRST_APPLICATION_UID + 1;

	/** Binds the service as the framework does and hands back its binder interface. */
	static IMxFrameworkService bind(String callerPackage) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(context.getPackageName(), SERVICE);
		ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
		// A missing or non-exported entry fails here, not later when the service is created.
		if (resolved == null || !resolved.serviceInfo.exported)
			throw new IllegalStateException("no exported " + SERVICE + " in the manifest");
		// The calling uid and its package must be in place before any binder call, because these
		// are what identify the caller.
		ShadowBinder.setCallingUid(FRAMEWORK_UID);
		shadowOf(context.getPackageManager()).setNameForUid(FRAMEWORK_UID, callerPackage);
		// The class comes from the resolved manifest entry rather than from SERVICE, so the
		// manifest is what this binding tests.
		Class<? extends Service> service =
				Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
		// create() runs onCreate before onBind, as a real bind would.
		IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
		return IMxFrameworkService.Stub.asInterface(binder);
	}

	@Test
	public void run() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("bluetooth")));
		IMxFrameworkService framework = bind("com.symbol.mxmf");
		// The empty default splits to a single "", which the check below skips, so running with no
		// requests prints nothing.
		for (String file : System.getProperty("requests", "").split(",")) {
			if (file.isEmpty())
				continue;
			System.out.println("== " + file);
			System.out.println(framework.processXML(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
		}
	}
}
