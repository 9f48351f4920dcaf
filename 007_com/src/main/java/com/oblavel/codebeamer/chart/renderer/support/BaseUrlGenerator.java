/*
 * Gives JFreeChart one URL generator for both category and XY plots: each typed generateURL casts
 * its dataset to Dataset and forwards to the single abstract method that subclasses implement.
 */
package com.oblavel.codebeamer.chart.renderer.support;

import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;

public abstract class BaseUrlGenerator implements XYURLGenerator, CategoryURLGenerator {
	public abstract String generateURL(Dataset dataset, int series, int itemOrCategory);
	
	public String generateURL(CategoryDataset ds, int series, int category) {
		return generateURL((Dataset)ds, series, category);
	}
	
	public String generateURL(XYDataset ds, int series, int item) {
		return generateURL((Dataset)ds, series, item);
	}
	
}
