// Stand-in for the workflow host (com.toolsonair), which can't be had: the port order annotation.
package com.toolsonair.core.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
	int value();
}
