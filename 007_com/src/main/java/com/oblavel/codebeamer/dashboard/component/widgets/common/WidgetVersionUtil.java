package com.oblavel.codebeamer.dashboard.component.widgets.common;

/**
 * Compares widget versions like "1.0.0" part by part, numerically.
 */
public final class WidgetVersionUtil {

	private WidgetVersionUtil() {
	}

	/**
	 * @return 1 if version1 is newer than version2, -1 if it is older and 0 if they are the same (missing parts count as 0)
	 */
	public static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Example: "1.2" and "1.2.0" compare as equal, and "1.10" is newer than "1.9". A non
			// numeric part throws NumberFormatException.
			int part1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
			int part2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
			if (part1 != part2) {
				return part1 > part2 ? 1 : -1;
			}
		}
		return 0;
	}
}
