// Stand-in for the workflow host (com.toolsonair), which can't be had: a port holding a double value.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.VariableType;

public class DoublePort extends Port<Double> {

	public DoublePort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid, VariableType.DOUBLE, 0.0);
	}
}
