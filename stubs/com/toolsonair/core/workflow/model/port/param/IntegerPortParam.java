// Stand-in for the workflow host (com.toolsonair), which can't be had: declares an integer input port field of a UnitPlugin.
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntegerPortParam {
	boolean isInput();

	String name();

	/** four characters */
	String uid();

	int value();
}
