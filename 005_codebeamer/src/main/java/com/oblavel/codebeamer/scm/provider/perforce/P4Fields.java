/*
 * Builds the -F format option that makes p4 print the requested fields on one line, joined by a
 * separator marker that P4FormattedResponseConsumer later splits on to rebuild named rows.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a series of fields to be outputted by p4 commands.
 *
 */
public class P4Fields implements P4Option {
	/**
	 * Also decides, once when the class loads, which separator marker is used: the short one if
	 * debug logging is enabled at that moment.
	 */
	private static final Logger logger = Logger.getLogger(P4Fields.class);

	private List<String> fieldNames;

	private static final String FORMAT_FLAG = "F";

	/**
	 * Separator used for separating the values when using formatted output.
	 */
	public static final String SEPARATOR = logger.isDebugEnabled() ? "<cbsep>"
			: "<cbsepcd79bc5b7fe59655c790c23f415fa107b43f509e>";

	public P4Fields(String... fieldNames) {
		this(Arrays.asList(fieldNames));
	}

	public P4Fields(List<String> fieldNames) {
		// The list is stored as given; the varargs constructor wraps its array with Arrays.asList.
		this.fieldNames = fieldNames;
	}

	public List<String> getFields() {
		// Returns a fresh copy on each call, so callers cannot change the fields that command()
		// renders.
		return new ArrayList<String>(fieldNames);
	}

	@Override
	public String command() {
		// For fields a and b the result is -F%a%, the separator, then %b%; with no fields it is
		// just -F.
		StringBuilder value = new StringBuilder();

		value.append("-").append(FORMAT_FLAG);

		boolean first = true;
		for (String field : fieldNames) {
			if (!first) {
				value.append(SEPARATOR);
			}

			value.append("%").append(field).append("%");

			first = false;
		}

		return value.toString();
	}

}
