// Stand-in for the workflow host (com.toolsonair), which can't be had: a port holding a boolean value.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.VariableType;

public class BooleanPort extends Port<Boolean> {

	public BooleanPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid, VariableType.BOOLEAN, Boolean.FALSE);
	}
}
