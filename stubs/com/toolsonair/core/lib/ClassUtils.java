// Stand-in for the workflow host (com.toolsonair), which can't be had: only what the units call.
package com.toolsonair.core.lib;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ClassUtils {

	private ClassUtils() {
	}

	/** The public methods of the class that carry the annotation; with _declaredOnly, only those the class declares itself. */
	public static List<Method> getAnnotatedMethods(Class<?> _class, Class<? extends Annotation> _annotation, boolean _declaredOnly) {
		final List<Method> methods = new ArrayList<>();
		for (Method method : _class.getMethods()) {
			if (method.isAnnotationPresent(_annotation) && (!_declaredOnly || method.getDeclaringClass() == _class)) {
				methods.add(method);
			}
		}
		return methods;
	}
}
