// Stand-in for the workflow host's logging (com.toolsonair), which can't be had: only what the units call.
package com.toolsonair.core.lib;

public final class Logging {

	private Logging() {
	}

	public static void error(String _msg) {
		System.err.println("ERROR: " + _msg);
	}

	public static void logException(String _msg, Throwable _t) {
		System.err.println("ERROR: " + _msg);
		_t.printStackTrace();
	}

	public static void logException(Throwable _t) {
		logException(String.valueOf(_t.getMessage()), _t);
	}
}
