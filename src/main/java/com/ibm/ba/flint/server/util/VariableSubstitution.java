/*
 * Replaces each ${name} placeholder with its value from the map. Names not in the map are kept as
 * written, and so is text after a "${" that has no closing brace.
 */
package com.ibm.ba.flint.server.util;

import java.util.Map;

public abstract class VariableSubstitution {

	private VariableSubstitution() { }
	
	
	public static String substitute(String value, Map<String, String> variables) {
		int prevLast = -1;
		int start = value.indexOf("${");
		if (-1 == start)
			return value;
		// Example: "a${x}b${y" with x mapped to "1" gives "a1b${y". The second "${" finds no "}",
		// so the loop ends and the rest is copied unchanged.
		int last = value.indexOf('}', start + 2);
		if (-1 == last)
			return value;
		StringBuilder result = new StringBuilder(value.length());
		do {
			result.append(value, prevLast + 1, start);
			String var = value.substring(start + 2, last);
			String replacement = variables.get(var);
			if (null != replacement) {
				result.append(replacement);
			} else {
				result.append(value, start, last + 1);
			}
			prevLast = last;
			start = value.indexOf("${", last + 1);
			if (-1 == start)
				break;
			last = value.indexOf('}', start + 2);
		} while (-1 != last);
		result.append(value.substring(prevLast + 1));
		
		return result.toString();
	}
}
