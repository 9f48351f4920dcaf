/*
 * Renders a chart model to a PNG image by running phantomjs with highcharts-convert.js from the
 * web application's js folder. The bytes go into temporary storage, and the method returns a URL
 * to them. The chart's JSON is the cache key, and each entry maps to a temporary storage key. A
 * hit is reused only while the storage still holds that data. Null is returned when the script
 * cannot be found or the process exits with an error.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.utils.command.CommandExecutor;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Highcharts exporter.
 *
 */
@Component
public class HighchartsExporter {
	private static Logger logger = Logger.getLogger(HighchartsExporter.class);
	private static final String PHANTOMJS_COMMAND = "phantomjs";
	private static final String JS_FOLDER_NAME = "js";
	private static final String HIGHCHART_CONVERT_JS = "highcharts-convert.js";

	//temporary storage to store the image result
	@Autowired
	protected TempStorageService tempStorageService;
	@Autowired @Qualifier("chartImageExportCache")
	private Cache cache;
	@Autowired
	protected HighchartsSupport highchartsSupport;

	/**
	 * Exports the chart as a PNG image into the temporary storage.
	 *
	 * @param request
	 * @param chartModel
	 * @return the URL of the stored image, or null if the export failed
	 * @throws Exception
	 */
	public String exportImage(HttpServletRequest request, HighchartsModel<?> chartModel) throws Exception {
		File tempOptionsFile = null;
		File tempImageFile = null;

		try {
			// The JSON is both the converter's input and the cache key, so identical models share
			// one rendered image.
			String highchartOptionsJson = highchartsSupport.toJson(chartModel);

			if (cache != null) {
				Element cached = cache.get(highchartOptionsJson);
				if (cached != null) {
					String cacheKey = (String)cached.getValue();
					// A cached key can point to data that temporary storage no longer holds; in
					// that case the image is rendered again and the cache entry is replaced.
					if (cacheKey != null && tempStorageService.getData(cacheKey) != null) {
						logger.debug("Chart image export result found in cache for <" + cacheKey + ">");
						return TempStorageController.getUrl(cacheKey);
					}
				}
			}

			File highChartConvertFile = null;
			// Path lookup failures are only logged and leave the file null, so the check below
			// returns null instead of throwing.
			try {
				ServletContext servletContext = request.getSession().getServletContext();

				String javascriptPath = servletContext.getRealPath(JS_FOLDER_NAME);
				highChartConvertFile = new File(javascriptPath, HIGHCHART_CONVERT_JS);
			} catch (Exception ex) {
				logger.warn("Exception occured while construct the path for the highchart convert file", ex);
			}
			if (highChartConvertFile == null || !highChartConvertFile.exists()) {
				logger.error("Highchart convert file cannot be found! Image export failed!");
				return null;
			}

			// The options file receives the JSON; the image file is created empty and the
			// converter writes the PNG into it.
			tempOptionsFile = File.createTempFile("options", ".json");
			FileUtils.write(tempOptionsFile, highchartOptionsJson);
			tempImageFile = File.createTempFile("export", ".png");

			List<String> args = new ArrayList<String>();
			args.add(PHANTOMJS_COMMAND);
			args.add(highChartConvertFile.getAbsolutePath());
			args.add("-infile");
			args.add(tempOptionsFile.getAbsolutePath());
			args.add("-outfile");
			args.add(tempImageFile.getAbsolutePath());

			CommandExecutor executor = new CommandExecutor().execCommand(args, null, 10);
			// A non-zero exit code means there is no usable image; the error output is logged and
			// the caller gets null.
			if (executor.getExitCode() != 0) {
				logger.warn("Export process exit with error status <" + executor.getExitCode() + "> Error: " + executor.getErr());
				return null;
			}

			TempStorageService.StoreData imageData = new TempStorageService.StoreData(FileUtils.readFileToByteArray(tempImageFile), "image/png");
			String tempstoreKey = this.tempStorageService.storeData(imageData);

			//update cache
			if (cache != null && tempstoreKey != null) {
				// The cache is updated only when storage returned a key, so entries never map to
				// null.
				cache.put(new Element(highchartOptionsJson, tempstoreKey));
			}

			return TempStorageController.getUrl(tempstoreKey);

		} finally {
			// This runs on every exit, including cache hits and early null returns; deleteQuietly
			// ignores null, so files that were never created are skipped.
			FileUtils.deleteQuietly(tempImageFile);
			FileUtils.deleteQuietly(tempOptionsFile);
		}
	}

}
