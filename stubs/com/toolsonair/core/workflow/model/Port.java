// Stand-in for the workflow host (com.toolsonair), which can't be had: a unit's input or output.
package com.toolsonair.core.workflow.model;

public class Port<T> extends Variable<T> {

	private final String name;
	private final long uid;
	private final long type;
	boolean dynamic;
	boolean inspectorVisible = true;
	boolean workflowVisible = true;

	protected Port(Unit _unit, String _name, long _uid, long _type, T _value) {
		super(_unit, _value);
		name = _name;
		uid = _uid;
		type = _type;
	}

	public String getName() {
		return name;
	}

	public long getUid() {
		return uid;
	}

	public long getType() {
		return type;
	}

	public T getValue() {
		return get();
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setIsInspectorVisible(boolean _visible) {
		inspectorVisible = _visible;
	}

	public void setIsWorkflowVisible(boolean _visible) {
		workflowVisible = _visible;
	}

	public void setBooleanValue(boolean _value) {
		setConverted(_value);
	}

	public void setDoubleValue(double _value) {
		setConverted(_value);
	}

	public void setStringValue(String _value) {
		setConverted(_value);
	}

	/** Sets the value converted to this port's own type. */
	@SuppressWarnings("unchecked")
	private void setConverted(Object _value) {
		final Object value;
		if (type == VariableType.BOOLEAN || type == VariableType.TRIGGER) {
			value = (_value instanceof Boolean) ? _value : toDouble(_value) != 0;
		} else if (type == VariableType.INTEGER) {
			value = (int) toDouble(_value);
		} else if (type == VariableType.LONG) {
			value = (long) toDouble(_value);
		} else if (type == VariableType.DOUBLE) {
			value = toDouble(_value);
		} else {
			value = String.valueOf(_value);
		}
		set((T) value);
	}

	private static double toDouble(Object _value) {
		if (_value instanceof Number) {
			return ((Number) _value).doubleValue();
		}
		if (_value instanceof Boolean) {
			return ((Boolean) _value) ? 1 : 0;
		}
		final String s = String.valueOf(_value).trim();
		return ("true".equalsIgnoreCase(s)) ? 1 : ("false".equalsIgnoreCase(s)) ? 0 : Double.parseDouble(s);
	}
}
