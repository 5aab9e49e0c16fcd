// Stand-in for the workflow host's visual workflow (com.toolsonair.ui), which can't be had: shows a workflow's units as nodes on a canvas.
package com.toolsonair.ui.workflow;

import com.bbg.jgx.core.GxCanvas;
import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.IWorkflowVisualizer;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.Workflow;

import java.util.LinkedHashMap;
import java.util.Map;

public class VisualWorkflow implements IWorkflowVisualizer {

	private final GxCanvas canvas = new GxCanvas();
	private final Map<Unit, IUnitVisualizer> nodes = new LinkedHashMap<>();

	public VisualWorkflow(Workflow _workflow) {
		for (Unit unit : _workflow.getUnits()) {
			nodes.put(unit, unit.getUnitNode(this, unit));
		}
	}

	public GxCanvas getCanvas() {
		return canvas;
	}

	public void dispose() {
		nodes.forEach((unit, node) -> node.unitDispose(unit));
		nodes.clear();
	}
}
