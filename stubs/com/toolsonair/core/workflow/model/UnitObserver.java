// Stand-in for the workflow host (com.toolsonair), which can't be had: told of a unit's changes.
package com.toolsonair.core.workflow.model;

public interface UnitObserver {

	enum ChangeType {
		PORTS_REBUILT
	}

	void unitChanged(Unit _unit, ChangeType _type, int _arg);
}
