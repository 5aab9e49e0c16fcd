// Stand-in for the workflow host (com.toolsonair), which can't be had: a unit of a workflow, with its ports, listeners and observers.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class Unit {

	private Workflow workflow;
	private final ArrayList<Port<?>> inputPorts = new ArrayList<>();
	private final ArrayList<Port<?>> outputPorts = new ArrayList<>();
	private final List<UnitObserver> observers = new CopyOnWriteArrayList<>();
	private final Map<Variable<?>, Consumer<Variable<?>>> valueChangeListeners = new ConcurrentHashMap<>();
	private Consumer<Variable<?>> inputValueChangeListener;

	public Workflow getWorkflow() {
		return workflow;
	}

	void setWorkflow(Workflow _workflow) {
		workflow = _workflow;
	}

	public ArrayList<Port<?>> getInputPorts() {
		return inputPorts;
	}

	public ArrayList<Port<?>> getOutputPorts() {
		return outputPorts;
	}

	public Port<?> findPortByUID(long _uid) {
		for (Port<?> port : inputPorts) {
			if (port.getUid() == _uid) {
				return port;
			}
		}
		for (Port<?> port : outputPorts) {
			if (port.getUid() == _uid) {
				return port;
			}
		}
		return null;
	}

	public void addDynamicInput(Port<?> _port) {
		_port.dynamic = true;
		inputPorts.add(_port);
	}

	public void addDynamicOutput(Port<?> _port) {
		_port.dynamic = true;
		outputPorts.add(_port);
	}

	public void removeInput(Port<?> _port) {
		inputPorts.remove(_port);
	}

	public void removeOutput(Port<?> _port) {
		outputPorts.remove(_port);
	}

	public void addObserver(UnitObserver _observer) {
		observers.add(_observer);
	}

	public void broadcastChange(UnitObserver.ChangeType _type, int _arg) {
		for (UnitObserver observer : observers) {
			observer.unitChanged(this, _type, _arg);
		}
	}

	/** The listener is called whenever one of the unit's inputs is set. */
	public void setInputValueChangeListener(Consumer<Variable<?>> _listener) {
		inputValueChangeListener = _listener;
	}

	/** The listener is called whenever that variable is set. */
	public void setValueChangeListener(Variable<?> _variable, Consumer<Variable<?>> _listener) {
		valueChangeListeners.put(_variable, _listener);
	}

	void valueChanged(Variable<?> _variable) {
		final Consumer<Variable<?>> listener = valueChangeListeners.get(_variable);
		if (listener != null) {
			listener.accept(_variable);
		}
		if (inputValueChangeListener != null && inputPorts.contains(_variable)) {
			inputValueChangeListener.accept(_variable);
		}
	}

	/** Fires the output trigger port named by the unit's defaultOutputTriggerUid. */
	public void setDefaultOutputTrigger() {
		final UnitPluginImpl impl = getClass().getAnnotation(UnitPluginImpl.class);
		final Port<?> trigger = findPortByUID(VariableType.varTypeFromFourCC(impl.defaultOutputTriggerUid()));
		if (trigger != null) {
			trigger.setBooleanValue(true);
		}
	}

	public void error(String _msg) {
		Logging.error(getClass().getSimpleName() + ": " + _msg);
	}

	public void fatal(String _msg) {
		Logging.error("FATAL " + getClass().getSimpleName() + ": " + _msg);
	}

	public void debug(String _msg) {
		System.out.println("DEBUG " + getClass().getSimpleName() + ": " + _msg);
	}

	protected void setupPorts() {
	}

	public UnitCategory[] getCategories() {
		return new UnitCategory[0];
	}

	public boolean startUp(Workflow _workflow, long _delay) {
		return true;
	}

	public boolean shutDown(Workflow _workflow) {
		return true;
	}

	public void execute(Workflow _workflow) {
	}

	public UnitInspectorAction[] getInspectorActions() {
		return new UnitInspectorAction[0];
	}

	public IUnitVisualizer getUnitNode(IWorkflowVisualizer _workflow, Unit _unit) {
		return new UnitNode((VisualWorkflow) _workflow, _unit);
	}
}
