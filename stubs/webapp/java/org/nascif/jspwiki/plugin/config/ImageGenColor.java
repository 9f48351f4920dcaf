/*
 * Stand-in for org.nascif.jspwiki.plugin.config.ImageGenColor, the named colours of a wiki chart plugin (no
 * registry serves it). wiki/plugins/chart/ColorConverter reads its public static Color fields by name; they are
 * those of jfreechart's ChartColor and java.awt.Color ("red", "RED", "VERY_DARK_RED", ...).
 */
package org.nascif.jspwiki.plugin.config;

import org.jfree.chart.ChartColor;

@SuppressWarnings("serial")
public class ImageGenColor extends ChartColor {

	private ImageGenColor(int r, int g, int b) {
		super(r, g, b);
	}
}
