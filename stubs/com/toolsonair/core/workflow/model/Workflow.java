// Stand-in for the workflow host (com.toolsonair), which can't be had: a project's workflow of units, started and stopped as a whole.
package com.toolsonair.core.workflow.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Workflow {

	private final Project project;
	private final List<Unit> units = new CopyOnWriteArrayList<>();
	private volatile boolean executing;

	public Workflow(Project _project) {
		project = _project;
	}

	public void addUnit(Unit _unit) {
		_unit.setWorkflow(this);
		units.add(_unit);
	}

	public List<Unit> getUnits() {
		return units;
	}

	public Project getProject() {
		return project;
	}

	public boolean isExecuting() {
		return executing;
	}

	public void start() {
		for (Unit unit : units) {
			unit.startUp(this, 0);
		}
		executing = true;
	}

	public void stop() {
		executing = false;
		for (Unit unit : units) {
			unit.shutDown(this);
		}
	}
}
