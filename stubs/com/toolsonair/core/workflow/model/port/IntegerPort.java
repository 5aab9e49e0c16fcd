// Stand-in for the workflow host (com.toolsonair), which can't be had: a port holding an integer value.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.VariableType;

public class IntegerPort extends Port<Integer> {

	public IntegerPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid, VariableType.INTEGER, 0);
	}
}
