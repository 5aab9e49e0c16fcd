// Stand-in for the workflow host (com.toolsonair), which can't be had: the variable types, as four characters packed into a number.
package com.toolsonair.core.workflow.model;

public final class VariableType {

	public static final long BOOLEAN = varTypeFromFourCC("bool");
	public static final long INTEGER = varTypeFromFourCC("int ");
	public static final long LONG = varTypeFromFourCC("long");
	public static final long DOUBLE = varTypeFromFourCC("doub");
	public static final long STRING = varTypeFromFourCC("strg");
	public static final long TRIGGER = varTypeFromFourCC("trig");

	private VariableType() {
	}

	public static long varTypeFromFourCC(String _fourCC) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (_fourCC.charAt(i) & 0xFF);
		}
		return value;
	}
}
