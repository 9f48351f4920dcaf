package com.oblavel.codebeamer.text.rtf;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts between colors and their CSS form: "#rrggbb", "#rgb", "rgb(r,g,b)" or a color name.
 */
class ColorResolver {

	private static final Map<String, Color> namedColors = new HashMap<String, Color>();

	static {
		namedColors.put("black", new Color(0x000000));
		namedColors.put("silver", new Color(0xC0C0C0));
		namedColors.put("gray", new Color(0x808080));
		namedColors.put("grey", new Color(0x808080));
		namedColors.put("white", new Color(0xFFFFFF));
		namedColors.put("maroon", new Color(0x800000));
		namedColors.put("red", new Color(0xFF0000));
		namedColors.put("purple", new Color(0x800080));
		namedColors.put("fuchsia", new Color(0xFF00FF));
		namedColors.put("green", new Color(0x008000));
		namedColors.put("lime", new Color(0x00FF00));
		namedColors.put("olive", new Color(0x808000));
		namedColors.put("yellow", new Color(0xFFFF00));
		namedColors.put("navy", new Color(0x000080));
		namedColors.put("blue", new Color(0x0000FF));
		namedColors.put("teal", new Color(0x008080));
		namedColors.put("aqua", new Color(0x00FFFF));
		namedColors.put("orange", new Color(0xFFA500));
	}

	/**
	 * The color of a CSS color name (case ignored), or null if the name is none.
	 */
	public static Color getNamedColor(String name) {
		if (name == null) {
			return null;
		}
		// The English locale keeps the lowercasing independent of the default locale.
		return namedColors.get(name.trim().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The color written in CSS form, or null if the string is no color.
	 */
	public static Color cssStringToColor(String str) {
		if (str == null) {
			return null;
		}
		String value = str.trim().toLowerCase(Locale.ENGLISH);
		try {
			if (value.startsWith("#")) {
				String hex = value.substring(1);
				if (hex.length() == 3) {
					// The short form doubles each digit: "#abc" becomes "aabbcc".
					hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
				}
				if (hex.length() != 6) {
					return null;
				}
				// Non-hex digits make parseInt throw NumberFormatException, an
				// IllegalArgumentException, so the catch returns null.
				return new Color(Integer.parseInt(hex, 16));
			}
			if (value.startsWith("rgb(") && value.endsWith(")")) {
				String[] parts = value.substring(4, value.length() - 1).split(",");
				if (parts.length != 3) {
					return null;
				}
				// Color rejects a component outside 0..255 with IllegalArgumentException, so
				// "rgb(300,0,0)" gives null.
				return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
			}
		} catch (IllegalArgumentException ex) {
			// not a number, or a component out of 0..255
			return null;
		}
		// Neither "#" nor "rgb(" form: the string is tried as a color name.
		return getNamedColor(value);
	}

	/**
	 * The color as "#rrggbb".
	 */
	public static String colorToCSSString(Color color) {
		// Two lowercase hex digits per component: (255,165,0) gives "#ffa500".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
