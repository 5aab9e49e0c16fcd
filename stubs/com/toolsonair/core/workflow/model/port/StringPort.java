// Stand-in for the workflow host (com.toolsonair), which can't be had: a port holding a string value.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.VariableType;

public class StringPort extends Port<String> {

	boolean isScriptCode;
	int scriptLanguage;

	public StringPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid, VariableType.STRING, "");
	}

	/** Marks the port as code that the host's inspector edits as a script. */
	public void setIsScriptCode(boolean _isScriptCode, int _language) {
		isScriptCode = _isScriptCode;
		scriptLanguage = _language;
	}
}
