package com.oblavel.codebeamer.manager.util;

/**
 * The colors of a user badge: the text color and the background color, as hex colors (#RRGGBB).
 */
public class BadgeColors {

	private final String color;
	private final String backgroundColor;

	/**
	 * @param color the text color
	 * @param backgroundColor the background color
	 */
	public BadgeColors(String color, String backgroundColor) {
		this.color = color;
		this.backgroundColor = backgroundColor;
	}

	public String getColor() {
		return color;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public String toString() {
		return "BadgeColors[color=" + color + ", backgroundColor=" + backgroundColor + "]";
	}
}
