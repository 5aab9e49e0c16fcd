// Stand-in for the workflow host's visual workflow (com.toolsonair.ui), which can't be had: a unit's node on the canvas.
package com.toolsonair.ui.workflow;

import com.bbg.jgx.core.GxContainer;
import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.Unit;

public class UnitNode implements IUnitVisualizer {

	private final VisualWorkflow visualWorkflow;
	private final Unit unit;
	protected final GxContainer nodeContainer = new GxContainer();

	public UnitNode(VisualWorkflow _visualWorkflow, Unit _unit) {
		visualWorkflow = _visualWorkflow;
		unit = _unit;
		visualWorkflow.getCanvas().addContainer(nodeContainer);
	}

	public Unit getUnit() {
		return unit;
	}

	public VisualWorkflow getVisualWorkflow() {
		return visualWorkflow;
	}

	@Override
	public void unitDispose(Unit _unit) {
		visualWorkflow.getCanvas().removeContainer(nodeContainer);
	}
}
