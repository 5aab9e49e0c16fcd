// Stand-in for the workflow host (com.toolsonair), which can't be had: a value of a unit; setting it tells the unit's value-change listeners.
package com.toolsonair.core.workflow.model;

public class Variable<T> {

	private final Unit unit;
	private volatile T value;

	protected Variable(Unit _unit, T _value) {
		unit = _unit;
		value = _value;
	}

	public T get() {
		return value;
	}

	public void set(T _value) {
		value = _value;
		unit.valueChanged(this);
	}
}
