// Stand-in for the workflow host (com.toolsonair), which can't be had: declares a string port field of a UnitPlugin.
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StringPortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	/** four characters */
	String uid();
}
