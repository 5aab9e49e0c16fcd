// Stand-in for the workflow host (com.toolsonair), which can't be had: an action the host's inspector offers for a unit.
package com.toolsonair.core.workflow.model;

public abstract class UnitInspectorAction {

	private final String name;
	final String description;

	public UnitInspectorAction(String _name, String _description) {
		name = _name;
		description = _description;
	}

	public String getName() {
		return name;
	}

	public abstract boolean perform(Unit _unit);
}
