// Stand-in for the device-management framework's binder interface: only the two methods that
// BluetoothMgrCspService implements. The build compiles it with Debian's aidl.
package com.symbol.mxmf;

interface IMxFrameworkService {
    String processXML(String request);
    String processXmlRequest(String sRequest, in Map mapExtra);
}
