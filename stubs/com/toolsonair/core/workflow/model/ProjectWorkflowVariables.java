// Stand-in for the workflow host (com.toolsonair), which can't be had: replaces $name$ by project variables.
package com.toolsonair.core.workflow.model;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProjectWorkflowVariables {

	private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)\\$");

	private ProjectWorkflowVariables() {
	}

	/** The text with each $name$ replaced by that project variable's value; with _keepUnknown an unknown one stays as it is, else it is dropped. */
	public static String replaceVariables(Workflow _workflow, String _text, boolean _keepUnknown) {
		final Map<String, String> variables = _workflow.getProject().getVariables();
		final Matcher m = VARIABLE.matcher(_text);
		final StringBuilder sb = new StringBuilder();
		while (m.find()) {
			final String value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : _keepUnknown ? m.group() : ""));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
