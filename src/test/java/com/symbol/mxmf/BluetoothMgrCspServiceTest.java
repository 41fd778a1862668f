/*
 * Drives the Bluetooth manager service end to end through MxFrameworkHost.bind and compares each
 * XML answer with the text the test expects. The helpers build the documents: request wraps a body
 * in the BluetoothMgr characteristic, answer builds the expected response, and set adds only the
 * parms it is given. send sets the shadow adapter's enabled state and then binds, so every call
 * states for itself whether Bluetooth is on. Answers with a single element are matched whole with
 * assertEquals, and the rest are checked piece by piece with assertHas, which leaves the order of
 * elements unchecked.
 */
package com.symbol.mxmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** The service as the framework calls it: bound from the manifest, answering XML requests. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMgrCspServiceTest {
	/**
	 * The package that bind maps to the calling uid; the test at 88 expects any other package to
	 * be refused.
	 */
	private static final String FRAMEWORK = "com.symbol.mxmf";
	/**
	 * The exact desc text expected on each parm when the adapter is disabled.
	 */
	private static final String BT_OFF = "Failed. Turn on Bluetooth for configuration";

	/**
	 * version is raw attribute text with its leading space, or "" for none, so request("", "<x/>")
	 * gives <wap-provisioningdoc><characteristic
	 * type="BluetoothMgr"><x/></characteristic></wap-provisioningdoc>.
	 */
	private static String request(String version, String body) {
		return "<wap-provisioningdoc><characteristic type=\"BluetoothMgr\"" + version + ">" + body
				+ "</characteristic></wap-provisioningdoc>";
	}

	/**
	 * Always carries version 6.1, even for requests sent with no version, so the service is
	 * expected to stamp its own version on the answer.
	 */
	private static String answer(String body) {
		return "<wap-provisioningdoc><characteristic type=\"BluetoothMgr\" version=\"6.1\">" + body
				+ "</characteristic></wap-provisioningdoc>";
	}

	/**
	 * A null value leaves that parm out, so set("1", null) sends only AllowPairing; values are
	 * passed as strings, so out-of-range values such as "3" can be sent too.
	 */
	private static String set(String pairing, String discoverability) {
		return request("", (pairing == null ? "" : "<parm name=\"AllowPairing\" value=\"" + pairing + "\"/>")
				+ (discoverability == null ? "" : "<parm name=\"AllowDiscoverability\" value=\"" + discoverability + "\"/>"));
	}

	private static String send(boolean bluetoothOn, String request) throws Exception {
		// Set on every call, so no test depends on the adapter state left by an earlier one.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		// Binds again each time, so every request reaches a newly created service.
		return MxFrameworkHost.bind(FRAMEWORK).processXML(request);
	}

	/**
	 * The whole answer is the assertion message, so a failure prints what actually came back.
	 */
	private static void assertHas(String answer, String... pieces) {
		for (String piece : pieces)
			assertTrue(answer, answer.contains(piece));
	}

	// One test a job

	@Test
	public void bindResolvesTheExportedServiceFromTheManifest() throws Exception {
		// bind throws if the manifest has no exported entry, so getting here with a result proves
		// that the entry resolved.
		assertNotNull(MxFrameworkHost.bind(FRAMEWORK));
	}

	@Test
	public void queryAnswersVersion() throws Exception {
		assertEquals(answer("<parm name=\"Version\" value=\"6.1\"/>"),
				send(true, request(" version=\"6.1\"", "<parm-query name=\"Version\"/>")));
	}

	@Test
	public void allowPairingReachesTheAdapterWhichLacksTheHiddenMethod() throws Exception {
		// With Bluetooth on, value 1 passes the on check and reaches the adapter, and the expected
		// result under Robolectric is Unsupported.
		assertEquals(answer("<parm-error name=\"AllowPairing\" value=\"1\" desc=\"Unsupported\"/>"),
				send(true, set("1", null)));
	}

	@Test
	public void allowDiscoverabilityReachesTheAdapterWhichLacksTheHiddenMethod() throws Exception {
		// Value 2 is expected to reach the adapter in the same way, so 2 counts as in range.
		assertEquals(answer("<parm-error name=\"AllowDiscoverability\" value=\"2\" desc=\"Unsupported\"/>"),
				send(true, set(null, "2")));
	}

	@Test
	public void unknownParmAndCharacteristicAreUnsupportedAndTheRestStays() throws Exception {
		// The valid parm is sent together with an unknown parm and a nested characteristic, to
		// check that the errors for those two do not drop it.
		String answer = send(true, request("", "<parm name=\"AllowPairing\" value=\"0\"/><parm name=\"Foo\" value=\"x\"/>"
				+ "<characteristic type=\"Sub\"><parm name=\"A\" value=\"b\"/></characteristic>"));
		// The nested characteristic is expected back as a characteristic-error, with its own parm
		// also marked Unsupported.
		assertHas(answer, "<parm name=\"AllowPairing\" value=\"0\"/>",
				"<parm-error name=\"Foo\" value=\"x\" desc=\"Unsupported\"/>",
				"<characteristic-error type=\"Sub\" desc=\"Unsupported\"><parm-error name=\"A\" value=\"b\" desc=\"Unsupported\"/></characteristic-error>");
	}

	@Test
	public void gatekeepingRefusesANewerDsdAndAnotherCaller() throws Exception {
		// 6.2 is above the supported 6.1, so the whole characteristic is expected to come back as
		// an error.
		assertHas(send(false, request(" version=\"6.2\"", "<parm name=\"AllowPairing\" value=\"1\"/>")),
				"<characteristic-error", "desc=\"The DSD version is higher than current supported DSD 6.1\"");
		// Binds directly rather than through send, so the adapter stays disabled from the call
		// above.
		String answer = MxFrameworkHost.bind("com.example.other").processXML(set("1", null));
		assertHas(answer, "<characteristic-error", "desc=\"Caller is Unauthorized\"");
	}

	@Test
	public void processXmlRequestAnswersAsProcessXml() throws Exception {
		String query = request("", "<parm-query name=\"Version\"/>");
		IMxFrameworkService service = MxFrameworkHost.bind(FRAMEWORK);
		// An empty map is expected to give the same text as processXML.
		assertEquals(service.processXML(query), service.processXmlRequest(query, new HashMap<String, String>()));
	}

	// The rules the jobs rest on

	@Test
	public void bluetoothOffFailsBothParms() throws Exception {
		assertHas(send(false, set("1", "2")),
				"<parm-error name=\"AllowPairing\" value=\"1\" desc=\"" + BT_OFF + "\"/>",
				"<parm-error name=\"AllowDiscoverability\" value=\"2\" desc=\"" + BT_OFF + "\"/>");
	}

	@Test
	public void zeroDoesNothingAndValuesOutsideZeroToTwoAreUnsupported() throws Exception {
		// Bluetooth is off, yet 0 is expected to come back as a plain parm, so 0 must never reach
		// the Bluetooth check.
		assertHas(send(false, set("0", "0")),
				"<parm name=\"AllowPairing\" value=\"0\"/>", "<parm name=\"AllowDiscoverability\" value=\"0\"/>");
		// Bluetooth is on here, so 3 can only fail on its range and never on the adapter state.
		assertHas(send(true, set("3", "3")),
				"<parm-error name=\"AllowPairing\" value=\"3\" desc=\"Unsupported\"/>",
				"<parm-error name=\"AllowDiscoverability\" value=\"3\" desc=\"Unsupported\"/>");
	}

	@Test
	public void olderPlatformsReportUnsupportedWithMinusOne() throws Exception {
		// At level 22, pairing still gets as far as the Bluetooth check, but discoverability is
		// expected to be Unsupported, with its value reported as -1 in place of 1.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		assertHas(send(false, set("1", "1")),
				"<parm-error name=\"AllowPairing\" value=\"1\" desc=\"" + BT_OFF + "\"/>",
				"<parm-error name=\"AllowDiscoverability\" value=\"-1\" desc=\"Unsupported\"/>");
		// At level 21 pairing is also expected to be -1 Unsupported, so pairing needs level 22 and
		// discoverability needs a level above 22.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
		assertEquals(answer("<parm-error name=\"AllowPairing\" value=\"-1\" desc=\"Unsupported\"/>"),
				send(false, set("1", null)));
	}

	@Test
	public void unknownQueriesAreUnsupported() throws Exception {
		// Unknown parm and characteristic queries each get their own query-error element.
		assertHas(send(true, request("", "<parm-query name=\"Bar\"/><characteristic-query type=\"Sub\"/>")),
				"<parm-query-error name=\"Bar\" desc=\"Unsupported\"/>",
				"<characteristic-query-error type=\"Sub\" desc=\"Unsupported\"/>");
	}
}
