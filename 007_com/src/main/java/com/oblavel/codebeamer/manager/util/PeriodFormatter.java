package com.oblavel.codebeamer.manager.util;

/**
 * Formats periods of time for humans.
 */
public class PeriodFormatter {

	/**
	 * Formats a period as days, hours, minutes and seconds, leaving out the zero parts,
	 * e.g. 3725 gives "1h 2m 5s", and 0 gives "0s".
	 *
	 * @param seconds the length of the period in seconds
	 */
	public static String formatPeriodForHumans(int seconds) {
		// Negative periods also give "0s".
		if (seconds <= 0) {
			return "0s";
		}
		StringBuilder result = new StringBuilder();
		// e.g. 90061 gives "1d 1h 1m 1s", and 86400 gives just "1d".
		append(result, seconds / 86400, "d");
		append(result, (seconds % 86400) / 3600, "h");
		append(result, (seconds % 3600) / 60, "m");
		append(result, seconds % 60, "s");
		return result.toString();
	}

	private static void append(StringBuilder result, int value, String unit) {
		if (value > 0) {
			// A space goes only between parts, never in front.
			if (result.length() > 0) {
				result.append(' ');
			}
			result.append(value).append(unit);
		}
	}
}
