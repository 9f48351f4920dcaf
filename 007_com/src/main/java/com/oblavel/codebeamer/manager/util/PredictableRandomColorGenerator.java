package com.oblavel.codebeamer.manager.util;

import java.util.Objects;
import java.util.Random;

import org.springframework.stereotype.Component;

/**
 * Generates colors that look random, but are always the same for the same input.
 */
@Component
public class PredictableRandomColorGenerator {

	/**
	 * @return a light background color (#RRGGBB) for the value, always the same for equal values
	 */
	public static String generateLightColor(Object value) {
		// Objects.hashCode gives 0 for null, so null always gets the same color; equal hash codes
		// give equal colors.
		Random random = new Random(Objects.hashCode(value));
		// each channel in 160..255 gives a light color, on which dark text is readable
		return toHex(160 + random.nextInt(96), 160 + random.nextInt(96), 160 + random.nextInt(96));
	}

	/**
	 * @return a background color for the text, and black or white text color, whichever is more readable on it
	 */
	public BadgeColors generate(String text) {
		// Seeded by the text's hash, so equal texts give equal badges.
		Random random = new Random(Objects.hashCode(text));
		int red = random.nextInt(256);
		int green = random.nextInt(256);
		int blue = random.nextInt(256);
		// perceived brightness (ITU-R BT.601)
		double brightness = 0.299 * red + 0.587 * green + 0.114 * blue;
		// Brightness ranges over 0..255; above 128 dark text reads better, otherwise white.
		return new BadgeColors(brightness > 128 ? "#000000" : "#FFFFFF", toHex(red, green, blue));
	}

	private static String toHex(int red, int green, int blue) {
		// %02X pads each channel to two upper-case hex digits, e.g. 10 gives "0A".
		return String.format("#%02X%02X%02X", Integer.valueOf(red), Integer.valueOf(green), Integer.valueOf(blue));
	}
}
