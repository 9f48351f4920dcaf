package com.oblavel.codebeamer.utils;

/**
 * A color given as a hex color text ("#RRGGBB" or "#RGB", the '#' is optional).
 */
public class Color {

	private final int red;
	private final int green;
	private final int blue;

	/**
	 * @param color the hex color text
	 * @throws IllegalArgumentException if the color is null or not a hex color
	 */
	public Color(String color) {
		if (color == null) {
			throw new IllegalArgumentException("No color");
		}
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (hex.length() == 3) {
			// Each digit of the short form is doubled, so "#f80" becomes "ff8800".
			hex = new StringBuilder(6).append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
									  .append(hex.charAt(2)).append(hex.charAt(2)).toString();
		}
		if (hex.length() != 6) {
			throw new IllegalArgumentException("Not a hex color: " + color);
		}
		try {
			// For "ff8800", the components are red 255, green 136 and blue 0.
			int rgb = Integer.parseInt(hex, 16);
			red = (rgb >> 16) & 0xFF;
			green = (rgb >> 8) & 0xFF;
			blue = rgb & 0xFF;
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Not a hex color: " + color, ex);
		}
	}

	/**
	 * @return true if the color is dark, so light text is readable on it (perceived brightness, ITU-R BT.601, below the half)
	 */
	public boolean isDark() {
		// Pure red gives 0.299 * 255, about 76, which is below 128 and so counts as dark. White
		// gives 255, which does not.
		return 0.299 * red + 0.587 * green + 0.114 * blue < 128;
	}
}
