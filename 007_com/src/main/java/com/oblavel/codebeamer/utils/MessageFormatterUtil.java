package com.oblavel.codebeamer.utils;

import org.slf4j.helpers.MessageFormatter;

/** Message formatting helper based on the slf4j MessageFormatter. */
public class MessageFormatterUtil {

	/** NOTE: slf4j uses curly brackets {} as placeholders. */
	public static String format(String format, Object... args) {
		// Placeholders are "{}", not "{0}"; surplus args are ignored and a trailing Throwable may
		// be taken as the exception rather than formatted.
		return MessageFormatter.arrayFormat(format, args).getMessage();
	}
}
