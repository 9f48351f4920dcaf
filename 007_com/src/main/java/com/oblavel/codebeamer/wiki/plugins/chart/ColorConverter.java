/*
 * Turns a color given by name or as hex into an uppercase #RRGGBB string. A name is first looked
 * up as a public Color field of ImageGenColor by reflection, then through Color.getColor, and text
 * with a leading # is finally parsed as hex; anything unresolved gives null.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import java.awt.Color;
import java.lang.reflect.Field;

import org.nascif.jspwiki.plugin.config.ImageGenColor;

public class ColorConverter {

	public static String getRgbCode(String color) {
		Color chartColor = getColor(color);
		if (chartColor != null) {
			int rgbValue = chartColor.getRGB();
			// Masking drops alpha: #00ff00 yields 0xFF00FF00 from getRGB, formatted as #00FF00.
			return String.format("#%06X", (0xFFFFFF & rgbValue));
		}

		return null;
	}

	private static Color getColor(String color) {
		if (color == null) {
			return null;
		}

		Color chartColor = getJfreeChartColor(color);
		if (chartColor == null) {
			chartColor = Color.getColor(color);
			if (chartColor == null && color.startsWith("#")) {
				String rgb = color.substring(1);
				Integer colorCode = Integer.valueOf(rgb, 16);
				chartColor = new Color(colorCode.intValue());
			}
		}

		return chartColor;
	}

	private static Color getJfreeChartColor(String name) {
		try {
			Field colorField = ImageGenColor.class.getField(name);
			Class<?> fieldType = colorField.getType();
			if (fieldType != Color.class) {
				return null;
			}
			return (Color) colorField.get(null);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			return null;
		}
	}
}
