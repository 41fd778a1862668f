/*
 * Holds one characteristic of a request as a tree node. Each node keeps its parms both as raw
 * values and as ready-made XML fragments under the same name, along with its child characteristics
 * and an error text. The constructor reads the node from an XmlDoc, either in query mode or by
 * recursively building child nodes. Callers then declare allowed parms and children on the nested
 * Validator and run validate or validateQuery, which turns anything undeclared into error markup.
 * They then overwrite parms with results or errors and finally call getXmlResult on the top node
 * to render the reply.
 */
package com.symbol.mxmf.csp.bluetoothmgr;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.ArrayList;
import java.util.HashMap;

class CharacteristicData {
	/**
	 * Maps a parm name to its rendered XML. Its keys decide which parms exist for hasParm and what
	 * is emitted, and replacing an entry swaps a plain parm for its error form.
	 */
	private final HashMap<String, String> parmXmlMap = new HashMap<String, String>();
	private final HashMap<String, String> parmValueMap = new HashMap<String, String>();
	private final HashMap<String, CharacteristicData> children = new HashMap<String, CharacteristicData>();
	private CharacteristicData parent;
	private final String name;
	private String error;
	private String dsdVersion;
	/**
	 * isQuery marks a child created for a characteristic query and selects the query-error tags;
	 * hasQuery is set on a node whose request contained any query.
	 */
	private boolean isQuery = false;
	private boolean hasQuery = false;
	/**
	 * Parms named through addStripOnErrorParm are left out of the output once this node has an
	 * error.
	 */
	private final ArrayList<String> stripOnErrorParms = new ArrayList<String>();
	
	private final Validator validator;
	
	CharacteristicData(XmlDoc xmlDoc, String tlcName){
		name = tlcName;
		MXDebug.printString("CharacteristicData", tlcName);
		
		validator = new Validator(tlcName);
		
		//check query sub char
		String[] queryCharNames = XmlHelper.getInnerCharQueries(xmlDoc, tlcName);
		// Any queried inner characteristic or queried parm switches the node into query mode;
		// queried parms start with an empty value that is filled in later.
		if(queryCharNames != null){
			MXDebug.print("query char count " + queryCharNames.length);
			for(String tempCharName : queryCharNames){
				MXDebug.print(tempCharName);
				addChild(tempCharName).isQuery = true;
				hasQuery = true;
			}
		}
		// get all query parameters and create internal parmList
		String[] queryParmNames = XmlHelper.getParmQueryTypes(xmlDoc, tlcName);
		if(queryParmNames != null){
			MXDebug.print("query parm count " + queryParmNames.length);
			for(String tempParmName : queryParmNames){
				addToParmList(tempParmName, "");
				hasQuery = true;
				MXDebug.print("hasQuery = true");
			}
		}
		// In query mode no child nodes are built from the document; the only children are the
		// queried names, next to the normal parms.
		if(hasQuery){
			String[] normalParmNames = XmlHelper.getNormalParmNamesByCharacteristic(xmlDoc, name);
			if(normalParmNames != null){
				for(String tmp : normalParmNames){
					addToParmList(tmp, XmlHelper.getParmValue(xmlDoc, name, tmp));	
					MXDebug.print("addToParmList "+ tmp + " " + XmlHelper.getParmValue(xmlDoc, name, tmp));
				}
			}
		}else{//only create all sub characteristics if this is not query
			// check all sub char - recursively
			XmlDoc[] docArray = XmlHelper.getXmlDocForInnerCharacteristics(xmlDoc, tlcName);
			if(docArray!=null) {
				// create all inner CharacteristicData
				MXDebug.print("inner doc count " + docArray.length);
				String[] subCharNames = XmlHelper.getInnerCharTypesOneLvl(xmlDoc, tlcName);	
				MXDebug.printStrings("inner doc names", subCharNames);
				// docArray and subCharNames are paired by index, so both helpers must list the
				// inner characteristics in the same order and count.
				for (int i=0;i<docArray.length;++i){ 
					addChild(new CharacteristicData(docArray[i], subCharNames[i]));
				}
			}	
			//create all normal (non-query)parms
			String[] normalParmNames = XmlHelper.getNormalParmNamesByCharacteristic(xmlDoc,name);
			if(normalParmNames!=null){
				for(String tmp : normalParmNames){
					addToParmList(tmp, XmlHelper.getParmValue(xmlDoc, name, tmp));
					MXDebug.print("addToParmList "+ tmp + " " + XmlHelper.getParmValue(xmlDoc, name, tmp));	
				}
			}
		}
	}
	public void setDsdVersion(String ver){
		dsdVersion = ver;
	}
	boolean hasChild(String childName){
		return children.containsKey(childName);
	}
	/**
	 * Children are keyed by name, so a second child with the same name replaces the first; setting
	 * parent stops the child from rendering the document wrapper.
	 */
	private CharacteristicData addChild(CharacteristicData child){
		children.put(child.getName(), child);
		child.parent = this;
		return child;
	}
	CharacteristicData addChild(String childName){
		return addChild(new CharacteristicData(childName));
	}
	/**
	 * Bare node with no parms or children, used for queried characteristics.
	 */
	private CharacteristicData(String tlcName){
		name = tlcName;
		validator = new Validator(tlcName);
	}
	String getName(){
		return name;
	}
	boolean isTopLevelChar(){
		return parent==null;
	}
	public void setError(String error) {
		this.error = error;
	}	
	/**
	 * A later call with the same name replaces both the value and the XML.
	 */
	void addToParmList(String name, String value){
		parmValueMap.put(name, value);
		parmXmlMap.put(name, XmlDoc.formParm(name, value));
	}
	/**
	 * Keeps the value but renders the parm as an error element carrying errorDesc.
	 */
	void setParmError(String name, String value, String errorDesc){
		parmValueMap.put(name, value);
		parmXmlMap.put(name, XmlDoc.formParmError(name, value, errorDesc));
	}
	/**
	 * Query errors carry no value, so the stored value is reset to empty.
	 */
	void setParmQueryError(String name, String errorDesc){
		parmValueMap.put(name, "");
		parmXmlMap.put(name, XmlDoc.formParmQueryError(name, errorDesc));
	}
	void addStripOnErrorParm(String name){
		stripOnErrorParms.add(name);
	}
	/**
	 * Renders this node and its subtree. Only the top node adds the document open and close and
	 * the version attribute. A node with no parms and no children is written as one self-closing
	 * tag; otherwise the output is the open tag, then the parms in HashMap order rather than
	 * request order, then the children, then a close tag.
	 */
	public String getXmlResult(){// get xml result including subtree
    	boolean isEmpty = children.isEmpty() && parmValueMap.isEmpty();
       StringBuilder sb = new StringBuilder();
        if(isTopLevelChar())
        	sb.append(XmlDoc.formDocOpen());
        String charTag = XmlDoc.TAG_CHAR;
        // The open tag here and the close tag below are both chosen by whether error is set, so
        // they stay paired; isQuery picks the query-error variant.
        if(hasError())
        	charTag = isQuery ? XmlDoc.TAG_CHAR_QUERY_ERROR : XmlDoc.TAG_CHAR_ERROR;
        if(isTopLevelChar())
        	sb.append("<").append(charTag).append(" ")
        	.append(XmlDoc.TAG_TYPE).append("=\"").append(name).append("\" ")
        	.append(XmlDoc.TAG_VERSION).append("=\"").append(dsdVersion).append("\"");
        else
        	sb.append("<").append(charTag).append(" ").append(XmlDoc.TAG_TYPE).append("=\"").append(name).append("\"");
        if(hasError()){
        	sb.append(" ").append(XmlDoc.TAG_DESC).append("=\"");
        	sb.append(error);
        	sb.append("\"");
        }
        if(isEmpty)
        	sb.append("/");
        sb.append(">");
        // While an error is set, parms listed in stripOnErrorParms are dropped from the output.
        for(String parmName : parmXmlMap.keySet())
        	if(!(hasError() && stripOnErrorParms.contains(parmName)))
        		sb.append(parmXmlMap.get(parmName));
        for(CharacteristicData child : children.values())
        	sb.append(child.getXmlResult());
        if(!isEmpty){
        	if(error==null)
        		sb.append(XmlDoc.formCharClose());
        	else
        		sb.append(isQuery ? XmlDoc.formCharQueryErrorClose() : XmlDoc.formCharErrorClose());
        }
        if(isTopLevelChar())
        	sb.append(XmlDoc.formDocClose());
        return sb.toString();
	}
	boolean hasError(){
		return error != null;
	}
	public boolean hasParm(String parmName){
		return parmXmlMap.containsKey(parmName);
	}
	public boolean hasQuery(){
		return hasQuery;
	}
	public String getParmValue(String parmName){
		return parmValueMap.get(parmName);
	}
	/**
	 * Runs this node's Validator against this node, which can recurse into child Validators and
	 * child nodes.
	 */
	boolean validate(){
		return validator.validate(this);
	}
	boolean validateQuery(){
		return validator.validateQuery(this);
	}
	public void addParmForValidation(String parmName) {
		validator.addParm(parmName);
	}
	public void addOptionalParmForValidation(String parmName) {
		validator.addOptionalParm(parmName);
	}
	public Validator addChildForValidation(String childCharName) {
		return validator.addChild(childCharName);
	}
	public Validator addOptionalCharForValidation(String childCharName) {
		return validator.addOptionalChar(childCharName);
	}
	public CharacteristicData getChild(String childCharName) {
		return children.get(childCharName);
	}
	/**
	 * Describes what a node may contain: required and optional parm names, plus required and
	 * optional child Validators keyed by name. It stores no request data; validation writes errors
	 * into the CharacteristicData it is given, and the returned boolean only summarises what was
	 * marked.
	 */
	class Validator {
		private final ArrayList<String> parmList = new ArrayList<String>();
		private final ArrayList<String> optionalParmList = new ArrayList<String>();
		private final HashMap<String, Validator> charMap = new HashMap<String, Validator>();
		private final HashMap<String, Validator> optionalCharMap = new HashMap<String, Validator>();
		
		private final String name;
		
		Validator(String tlcName) {
			name = tlcName;
		}
		
		/**
		 * Any parm not declared as required or optional becomes an Unsupported parm error. Unlike
		 * in validateQuery, required parms are not checked for presence here, so parmList only
		 * widens the allowed set. For example, with {AllowPairing} allowed, a request with
		 * AllowPairing=1 and Foo=0 leaves Foo marked Unsupported and returns false.
		 */
		boolean validate(CharacteristicData tlc){
			MXDebug.print("validating char " + tlc.getName());
			boolean result = true;
			for(String parmName : tlc.parmXmlMap.keySet()){
				MXDebug.print("checking parm " + parmName);
				if(!parmList.contains(parmName) && !optionalParmList.contains(parmName)){
					tlc.setParmError(parmName, tlc.getParmValue(parmName), Error.UNSUPPORTED);
					result = false;
					MXDebug.print("found unsupported parm " + parmName);
				}
			}
			// An undeclared child gets the Unsupported error on itself and on each of its parms,
			// and is not descended into.
			for(CharacteristicData child : tlc.children.values())
				if(!charMap.containsKey(child.getName()) && !optionalCharMap.containsKey(child.getName())){
					child.setError(Error.UNSUPPORTED);
					MXDebug.print("unsupported child char " + child.getName() );
				for(String parm: child.parmValueMap.keySet()){
				child.setParmError(parm, child.getParmValue(parm), Error.UNSUPPORTED);
				MXDebug.print("unsupported child char parm " + parm);
				}
					result = false;
				}
			MXDebug.print("required sub char count " + charMap.size());
			// The first missing required child sets MISSINGREQUIREDCHAR plus its name on this node
			// and stops the loop; children that are present are validated recursively only while
			// result is still true.
			checkingRequiredChars:
				for(Validator validator : charMap.values()){
					MXDebug.print("checking required char " + validator.getName());
					if(!tlc.children.containsKey(validator.getName())){
						MXDebug.print("cannot find required char " + validator.getName());
						tlc.setError(Error.MISSINGREQUIREDCHAR + ":" + validator.getName());
						result = false;
						break checkingRequiredChars;
					} else {
						MXDebug.print("required sub char " + validator.getName() + " parm count " + validator.parmList.size() );
						CharacteristicData child = tlc.children.get(validator.getName());
							if(result){
								result &= charMap.get(validator.getName()).validate(child);
							}
					}
				}
			MXDebug.print("optional sub char count " + optionalCharMap.size());
			// Present optional children are validated even after earlier failures, but the loop
			// breaks as soon as result is false after a check.
			checkingOptionalChars:
			for(Validator validator : optionalCharMap.values()){
				MXDebug.print("checking optional char " + validator.getName());	
				if(!tlc.children.containsKey(validator.getName())){
						continue checkingOptionalChars;
				} else {
					MXDebug.print("validate optional char " + validator.getName());
					result &= validator.validate(tlc.getChild(validator.getName())); 
					if(!result){
						MXDebug.print("optional char is invalid");
						break checkingOptionalChars;
					}
				}
			}
			MXDebug.print("char " + tlc.getName() + " is valid:" + result);
			return result;
		}
		public String getName() {
			return name;
		}
		/**
		 * Same walk for queries, with two differences. Unknown parms get query-error markup with
		 * empty values, and every parm in parmList must be present. Each missing parm overwrites
		 * the node's error, so the last missing name is the one reported.
		 */
		boolean validateQuery(CharacteristicData tlc){
			MXDebug.print("validating query char " + tlc.getName());
			boolean result = true;
			for(String queryParm : tlc.parmXmlMap.keySet()){
				MXDebug.print("checking parm " + queryParm);
				if(!parmList.contains(queryParm) && !optionalParmList.contains(queryParm)){
					tlc.setParmQueryError(queryParm, Error.UNSUPPORTED);
					result = false;
					MXDebug.print("found unsupported parm " + queryParm);
				}
			}
			for(String reqParm : parmList){
				MXDebug.print("checking required parm " + reqParm);
				if(!tlc.parmValueMap.containsKey(reqParm)){
					tlc.setError(Error.MISSINGREQUIREDPARM + ":" + reqParm);
					result = false;
					MXDebug.print("cannot find required parm " + reqParm);
				}
			}
			// Undeclared queried children and all their parms are marked Unsupported.
			for(CharacteristicData child : tlc.children.values())
				if(!charMap.containsKey(child.getName()) && !optionalCharMap.containsKey(child.getName())){
					child.setError(Error.UNSUPPORTED);
					for(String parm: child.parmValueMap.keySet()){
					child.setParmQueryError(parm, Error.UNSUPPORTED);
					}
					result = false;
					MXDebug.print("unsupported child char " + child.getName() );
			}
			MXDebug.print("required sub char count " + charMap.size());
			checkingRequiredChars:
				for(Validator validator : charMap.values()){
					MXDebug.print("checking required char " + validator.getName());
					if(!tlc.children.containsKey(validator.getName())){
						MXDebug.print("cannot find required char " + validator.getName());
						tlc.setError(Error.MISSINGREQUIREDCHAR + ":" + validator.getName());
						result = false;
						break checkingRequiredChars;
					} else {
						MXDebug.print("required sub char " + validator.getName() + " parm count " + validator.parmList.size() );
						CharacteristicData child = tlc.children.get(validator.getName());
							if(result){
								result &= charMap.get(validator.getName()).validateQuery(child);
								if(!result) MXDebug.print("required char is invalid");
							}
					}
				}
			MXDebug.print("optional sub char count " + optionalCharMap.size());
			checkingOptionalChars:
			for(Validator validator : optionalCharMap.values()){
				MXDebug.print("checking optional char " + validator.getName());	
				if(!tlc.children.containsKey(validator.getName())){
						continue checkingOptionalChars;
				} else {
					MXDebug.print("validate optional char " + validator.getName());
					// Unlike in validate, an optional child is checked only while result is still
					// true.
					if(result){
						result &= validator.validateQuery(tlc.getChild(validator.getName())); 
						if(!result) MXDebug.print("optional char is invalid");
					}
					if(!result) break checkingOptionalChars;
				}
			}
			MXDebug.print("char-query " + tlc.getName() + " is valid:" + result);
			return result;
		}
		public void addParm(String parmName){
			parmList.add(parmName);
		}
		public void addOptionalParm(String parmName){
			optionalParmList.add(parmName);
		}
		/**
		 * Returns the new child Validator so the caller can declare that child's own parms;
		 * registering the same name twice replaces the earlier Validator.
		 */
		public Validator addChild(String childName){
			Validator validator = new Validator(childName);
			charMap.put(childName, validator);
			return validator;
		}
		public Validator addOptionalChar(String childName) {
			Validator validator = new Validator(childName);
			optionalCharMap.put(childName, validator);
			return validator;
		}
	}
}
