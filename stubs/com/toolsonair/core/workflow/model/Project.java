// Stand-in for the workflow host (com.toolsonair), which can't be had: a project with its assets and variables.
package com.toolsonair.core.workflow.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Project {

	private final Map<String, Asset<?>> assets = new ConcurrentHashMap<>();
	private final Map<String, String> variables = new ConcurrentHashMap<>();

	public void addAsset(Asset<?> _asset) {
		assets.put(_asset.getName(), _asset);
	}

	public Asset<?> getAssetWithName(String _name) {
		return assets.get(_name);
	}

	/** The project variables, name to value. */
	public Map<String, String> getVariables() {
		return variables;
	}
}
