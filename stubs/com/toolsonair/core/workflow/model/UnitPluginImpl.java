// Stand-in for the workflow host (com.toolsonair), which can't be had: the unit plug-in annotation.
package com.toolsonair.core.workflow.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UnitPluginImpl {
	String name();

	String version();

	long uid();

	String defaultInputTriggerUid();

	String defaultOutputTriggerUid();
}
