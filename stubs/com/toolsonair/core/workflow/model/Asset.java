// Stand-in for the workflow host (com.toolsonair), which can't be had: a named piece of project content.
package com.toolsonair.core.workflow.model;

public class Asset<T> {

	public static final int STRING = 1;

	private final String name;
	final String path;
	final int type;
	private volatile T content;

	public Asset(String _name, String _path, int _type, T _content) {
		name = _name;
		path = _path;
		type = _type;
		content = _content;
	}

	public String getName() {
		return name;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T _content) {
		content = _content;
	}
}
