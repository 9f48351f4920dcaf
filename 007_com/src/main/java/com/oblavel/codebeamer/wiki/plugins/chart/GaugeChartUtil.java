package com.oblavel.codebeamer.wiki.plugins.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for GaugeChartPlugin.
 *
 */
public class GaugeChartUtil {

	/**
	 * Height and width are never allowed below these values.
	 */
	private final static int MIN_HEIGHT = 110;
	private final static int MIN_WIDTH = 250;

	/**
	 * Height interval with the width/height ratio to apply within it.
	 */
	private static class Interval {

		private int start;
		private int end;
		private float ratio;

		public Interval(int start, int end, float ratio) {
			this.start = start;
			this.end = end;
			this.ratio = ratio;
		}

		/**
		 * @param current
		 * @return TRUE, if current is in this interval
		 */
		public boolean isInInterval(int current) {
			boolean result = false;

			// The start is inclusive and the end exclusive, so neighbouring intervals do not
			// overlap.
			if (current >= start && current < end) {
				result = true;
			}

			return result;
		}

		/**
		 * @return ratio of this interval
		 */
		public float getRatio() {
			return ratio;
		}
	}

	/**
	 * Heights from 110 to 599 map to a width/height ratio that shrinks as height grows. For
	 * example, height 200 falls into 180 to 220, so the minimum width is round(200 * 1.66) = 332.
	 */
	private static List<Interval> intervals = new ArrayList<Interval>() {{
			add(new Interval(110, 140, 2.2727f));
			add(new Interval(140, 180, 1.8571f));
			add(new Interval(180, 220, 1.6600f));
			add(new Interval(220, 260, 1.5400f));
			add(new Interval(260, 300, 1.4600f));
			add(new Interval(300, 340, 1.4000f));
			add(new Interval(340, 380, 1.3500f));
			add(new Interval(380, 420, 1.2800f));
			add(new Interval(420, 460, 1.2600f));
			add(new Interval(460, 500, 1.2170f));
			add(new Interval(500, 600, 1.2000f));
		}
	};

	/**
	 * Calculates width depending on width, default width, parameters
	 *
	 * @param width
	 * @param defaultWidth
	 * @param parameters
	 * @return width
	 */
	public static Integer calculateWidth(Integer width, Integer defaultWidth, ChartParameters parameters) {
		Integer height = parameters.getHeight();

		if (height == null || height < MIN_HEIGHT) {
			height = MIN_HEIGHT;
		}

		if (width == null || width < MIN_WIDTH) {
			width = MIN_WIDTH;
		}

		int minWidthByRatio = MIN_WIDTH;
		// From height 600 up, the ratio is a flat 1.2, matching the last interval.
		if (height >= 600) {
			minWidthByRatio = Math.round(1.2f * height);
		} else {
			for (Interval current : intervals) {
				if (current.isInInterval(height)) {
					minWidthByRatio = Math.round(height * current.getRatio());
				}
			}
		}

		// The width is only ever widened so the semicircular gauge fits its height, never
		// narrowed.
		if (width < minWidthByRatio) {
			width = minWidthByRatio;
		}

		return width;
	}

	/**
	 * Calculates height depending on height, default height, parameters
	 *
	 * @param height
	 * @param defaultHeight
	 * @param parameters
	 * @return height
	 */
	public static Integer calculateHeight(Integer height, Integer defaultHeight, ChartParameters parameters) {
		// The default height is ignored; null or small heights become MIN_HEIGHT.
		if (height == null || height < MIN_HEIGHT) {
			height = MIN_HEIGHT;
		}

		return height;
	}

}
