// Stand-in for the workflow host (com.toolsonair), which can't be had: a unit whose ports are declared by annotated fields.
package com.toolsonair.core.workflow.model;

import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

public abstract class UnitPlugin extends Unit {

	/**
	 * Creates a port for each port field (superclass fields first) and the
	 * trigger ports named in @UnitPluginImpl, then calls setupPorts().
	 */
	protected UnitPlugin() {
		final Deque<Class<?>> classes = new ArrayDeque<>();
		for (Class<?> c = getClass(); c != UnitPlugin.class; c = c.getSuperclass()) {
			classes.push(c);
		}
		try {
			for (Class<?> c : classes) {
				for (Field field : c.getDeclaredFields()) {
					final StringPortParam sp = field.getAnnotation(StringPortParam.class);
					final IntegerPortParam ip = field.getAnnotation(IntegerPortParam.class);
					if (sp != null) {
						final StringPort port = new StringPort(this, sp.name(), VariableType.varTypeFromFourCC(sp.uid()));
						field.set(this, port);
						addPort(port, sp.isInput(), sp.isOutput());
					} else if (ip != null) {
						final IntegerPort port = new IntegerPort(this, ip.name(), VariableType.varTypeFromFourCC(ip.uid()));
						port.set(ip.value());
						field.set(this, port);
						addPort(port, ip.isInput(), !ip.isInput());
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		final UnitPluginImpl impl = getClass().getAnnotation(UnitPluginImpl.class);
		getInputPorts().add(new TriggerPort(this, "Trigger In", VariableType.varTypeFromFourCC(impl.defaultInputTriggerUid())));
		getOutputPorts().add(new TriggerPort(this, "Trigger Out", VariableType.varTypeFromFourCC(impl.defaultOutputTriggerUid())));
		setupPorts();
	}

	private void addPort(Port<?> _port, boolean _isInput, boolean _isOutput) {
		if (_isInput) {
			getInputPorts().add(_port);
		}
		if (_isOutput) {
			getOutputPorts().add(_port);
		}
	}
}
