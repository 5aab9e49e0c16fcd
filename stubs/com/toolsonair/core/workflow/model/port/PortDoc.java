// Stand-in for the workflow host (com.toolsonair), which can't be had: a port's documentation.
package com.toolsonair.core.workflow.model.port;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PortDoc {
	String doc();
}
