// Stand-in for the workflow host (com.toolsonair), which can't be had: a trigger port, fired by setting it true.
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.VariableType;

public class TriggerPort extends Port<Boolean> {

	public TriggerPort(Unit _unit, String _name, long _uid) {
		super(_unit, _name, _uid, VariableType.TRIGGER, Boolean.FALSE);
	}
}
