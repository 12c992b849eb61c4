/*
 * Matches names against rules that contain {variable} placeholders, and substitutes captured
 * values into other strings. match splits the rule into the literal prefix before the first
 * placeholder, that placeholder, and the literal text after it, then recurses on the rest of the
 * rule. Captured values go into the supplied map, keyed by the placeholder text with its braces.
 * apply does the reverse, replacing those keys in a template.
 */
package com.jalratro.econnect.util;

import java.util.HashMap;

public class DeployRule {
	
	public static boolean match(String rule, String matched, HashMap<String, String> encapsulated) {
		if(rule.equals(matched)) return true;
		if(rule.length() == 0) return false;
		int start = 0;
		int varStart = rule.indexOf('{');
		int preStart = varStart >= 0 ? varStart-1 : rule.length()-1;
		int varEnd = varStart >=0 ? rule.indexOf('}', varStart+1) : -1;
		int preEnd = rule.length()-1;
		String prefix = null, variable = null, postfix = null;
		if(varStart >= 0 && varStart < varEnd) {
			prefix = rule.substring(start, preStart+1);
			variable = rule.substring(varStart, varEnd+1);
			int currentIdx = varEnd+1;
			// Placeholders that directly follow the first one are skipped, so in "{a}{b}.x" only
			// {a} is captured, and it takes everything up to ".x".
			while(currentIdx < rule.length() && rule.charAt(currentIdx) == '{') {
				currentIdx++;
				while(currentIdx < rule.length() && rule.charAt(currentIdx) != '}') {
					currentIdx ++;
				}
				if(currentIdx > rule.length()) break;
				currentIdx++;
				if(currentIdx >= rule.length() || rule.charAt(currentIdx) != '{') break;
			}
			postfix = "";
			if(currentIdx >= 0 && currentIdx < rule.length()) {
				preEnd = rule.indexOf('{', currentIdx) - 1;
				if(currentIdx > preEnd) preEnd = rule.length()-1;
				postfix = rule.substring(currentIdx, preEnd+1);
			}
		} else {
			prefix = rule;
			variable = "";
			postfix = "";
		}
		if(variable.length() == 0) return matched.equals(rule);

		int currentIdx = 0;
		if(matched.indexOf(prefix) != 0) return false;

		String capturedValue = "";
		boolean found = false;
		if(postfix.length() != 0) {
			found = false;
			currentIdx = prefix.length();
			// Each postfix occurrence is tried from left to right, and the first one whose
			// remainder matches the rest of the rule wins; "app-{env}.war" on "app-prod.war"
			// captures "prod" under "{env}".
			while(currentIdx < matched.length()) {
				int end = matched.indexOf(postfix, currentIdx);
				if(end >= currentIdx) {
					if(match(rule.substring(preEnd+1), matched.substring(end+postfix.length()), encapsulated)) {
						found = true;
						capturedValue = matched.substring(prefix.length(), end);
						break;
					}
					currentIdx = end + 1;
				} else {
					break;
				}
			}
		} else {
			// With no literal after the placeholder, the capture is the whole remainder after the
			// prefix.
			found = true;
			capturedValue = matched.substring(varStart);
		}
		if(found && encapsulated != null) {
			encapsulated.put(variable, capturedValue);
		}
		return found;
	}
	
	public static boolean match(String rule, String matched) {
		return match(rule, matched, null);
	}
	
	public static String apply(String str, HashMap<String, String> variables) {
		for(String k : variables.keySet()) {
			String v = variables.get(k);
			int start = 0;
			while(start < str.length()) {
				int end = str.indexOf(k, start);
				if(end >= 0) {
					str = str.substring(0, end) + v + str.substring(end+k.length());
					start = end + v.length();
				} else break;
			}
		}
		return str;
	}	
	
}
