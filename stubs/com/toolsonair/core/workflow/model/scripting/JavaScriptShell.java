// Stand-in for the workflow host (com.toolsonair), which can't be had: the top-level scope of scripts, with importPackage and importClass.
package com.toolsonair.core.workflow.model.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;

public class JavaScriptShell extends ImporterTopLevel {

	private static final long serialVersionUID = 1L;

	public JavaScriptShell(Context _cx) {
		super(_cx);
	}
}
