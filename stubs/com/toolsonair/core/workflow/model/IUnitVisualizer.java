// Stand-in for the workflow host (com.toolsonair), which can't be had: a unit's node in the visual workflow.
package com.toolsonair.core.workflow.model;

public interface IUnitVisualizer {
	void unitDispose(Unit _unit);
}
