package com.oblavel.codebeamer.taglib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * A class that holds different content for chart rendering.
 *
 */
public class ChartBean {

	private static final Logger logger = Logger.getLogger(ChartBean.class);

	/** the prefix of the image files in the temp dir. */
	public static final String IMAGE_FILE_PREFIX = "cbchrt-";
	/** the extension of the image files in the temp dir. */
	public static final String IMAGE_FILE_EXTENSION = ".png";

	/** the id of the chart, taken from its hash code. */
	private Number id = null;

	/** the chart object which is rendered. */
	private JFreeChart chart = null;
	/** the width of the rendered image. */
	private int width = 0;
	/** the height of the rendered image. */
	private int height = 0;
	/** the image map reference. */
	private String usemap = null;

	/**
	 * Constructor.
	 */
	public ChartBean() {
		super();
	}

	/**
	 * @return the id
	 */
	public Number getId() {
		return id;
	}

	/**
	 * @return the chart
	 */
	public JFreeChart getChart() {
		return chart;
	}

	/**
	 * @param chart the chart to set
	 */
	public void setChart(JFreeChart chart) {
		// The id comes from the chart's hash code. It names the temporary image file, so two
		// charts with equal hash codes write to the same file.
		this.id = Integer.valueOf(chart.hashCode());
		this.chart = chart;
		if (logger.isDebugEnabled())
			logger.debug("Chart id: " + id);
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the usemap
	 */
	public String getUsemap() {
		return usemap;
	}

	/**
	 * @param usemap the usemap to set
	 */
	public void setUsemap(String usemap) {
		this.usemap = StringUtils.trimToNull(usemap);
	}

	/**
	 * Returns the image file for a given chart id.
	 *
	 * @param chartId the id of the chart.
	 * @return the image file.
	 */
	public static File getImageFile(Number chartId) {
		// An example name is "cbchrt-12345.png" in java.io.tmpdir. A negative id gives
		// "cbchrt--12345.png".
		File imageFile = new File(getTmpDir(), IMAGE_FILE_PREFIX + chartId + IMAGE_FILE_EXTENSION);
		return imageFile;
	}

	/**
	 * The image file for this chart.
	 *
	 * @return the image file for this chart.
	 */
	public File getImageFile() {
		return getImageFile(id);
	}

	/**
	 * Writes this chart as a PNG image.
	 *
	 * @return the image file.
	 * @throws IOException if problem happens while rendering.
	 */
	public File writeChartAsPNG() throws IOException {
		return writeChartAsPNG(null);
	}

	/**
	 * Writes this chart as a PNG image.
	 *
	 * @param info the rendering info to fill, may be null.
	 * @return the image file.
	 * @throws IOException if problem happens while rendering.
	 */
	public File writeChartAsPNG(ChartRenderingInfo info) throws IOException {
		File imageFile = getImageFile();
		if (logger.isDebugEnabled()) {
			logger.debug("writeChartAsPNG into: " + imageFile.getAbsolutePath());
		}

		// The file is overwritten on each call. A failure while closing is ignored, so a possibly
		// incomplete file is still returned.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(imageFile));
		try {
			ChartUtilities.writeChartAsPNG(out, getChart(), getWidth(), getHeight(), info);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				;
			}
		}

		return imageFile;
	}

	/**
	 * Returns the temporary directory.
	 *
	 * @return the temporary directory.
	 */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

}
