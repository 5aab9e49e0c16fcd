// Stand-in for the workflow host (com.toolsonair), which can't be had: the categories the host sorts units into.
package com.toolsonair.core.workflow.model;

public enum UnitCategory {
	CORE,
	IMAGE
}
