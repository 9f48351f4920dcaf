package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.utils.command.CommandExecutor;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exporter of chart to image. 
 * 
 */

@Component
public class ReleaseGanttChartExporter {
	private static Logger logger = Logger.getLogger(ReleaseGanttChartExporter.class);
	private static final String PHANTOMJS_COMMAND = "phantomjs";
	private static final String PHANTOMJS_COMMAND_LINE_PARAMETERS = "--web-security=false";
	private static final String RASTERIZE_SIZE = "800px*600px"; // size of the rendered page
	private static final double RASTERIZE_ZOOM_FACTOR = 0.75; // zoom factor applied when rasterizing the page
	private static final String JS_FOLDER_NAME = "js";
	private static final String RASTERIZE_JS = "rasterize.js"; 	

	private TempStorageService tempStorageService;

	@Autowired
	public ReleaseGanttChartExporter(TempStorageService tempStorageService) {
		this.tempStorageService = tempStorageService;
	}

	/**
	 * Renders the HTML to a PNG at 800px*600px with zoom 0.75, stores it in temporary storage and
	 * returns its URL. Returns null if rasterize.js is missing or the process exits with a
	 * non-zero code. Other failures are thrown as ReleaseGanttChartImageExportFailed.
	 */
	public String exportAsImage(HttpServletRequest request, String html) {
		File tempHtmlFile = null;
		File tempImageFile = null;
		File rasterizeJsFile = null;

		try {

			// Get the file name of the shipped file we use to convert the html to the image.
			try {
				ServletContext servletContext = request.getSession().getServletContext();
				String javascriptPath = servletContext.getRealPath(JS_FOLDER_NAME);
				rasterizeJsFile = new File(javascriptPath, RASTERIZE_JS);
			} catch (Exception ex) {
				// failure is reported later 
				logger.warn( "Exception occured while construct the path for the rasterize.js convert file.", ex );
			}

			// Covers both a failed path lookup and a missing file.
			if( rasterizeJsFile == null || !rasterizeJsFile.exists() ) {
				logger.error("rasterize.js is missing, Gantt chart export failed!");
				return null;
			}

			tempHtmlFile = File.createTempFile("ganttChart", ".html");
			FileUtils.write(tempHtmlFile, html);

			// Create a temporary file to which the output image will be exported
			tempImageFile = File.createTempFile("export", ".png");

			// Convert the html to the image using an external process
			List<String> args = new ArrayList<String>();
			args.add( PHANTOMJS_COMMAND );
			args.add( PHANTOMJS_COMMAND_LINE_PARAMETERS );
			args.add( rasterizeJsFile.getAbsolutePath() ); 
			// Positional arguments of rasterize.js: page URL, output file, page size, zoom.
			args.add( "file:///" + tempHtmlFile.getAbsolutePath() );
			args.add( tempImageFile.getAbsolutePath() );
			args.add( RASTERIZE_SIZE );
			args.add( Double.toString( RASTERIZE_ZOOM_FACTOR ) );

			// wait max 10 seconds, exit if not finished
			final int waitSeconds = 10; 
			
			CommandExecutor executor =  new CommandExecutor().execCommand(args, null, waitSeconds);

			if (executor.getExitCode() != 0) {
				logger.warn("Export process exit with error status <" + executor.getExitCode() + "> Error: " + executor.getErr());
				return null;
			}

			// Read the binary image
			TempStorageService.StoreData imageData = new TempStorageService.StoreData(FileUtils.readFileToByteArray(tempImageFile), "image/png");
			String tempStoreKey = tempStorageService.storeData(imageData);
			return TempStorageController.getUrl(tempStoreKey);
		} catch (Exception e) {
			throw new ReleaseGanttChartImageExportFailed(e);

		} finally {
			// Only the temporary files are deleted; rasterize.js is a shipped file and stays.
			FileUtils.deleteQuietly(tempImageFile);
			FileUtils.deleteQuietly(tempHtmlFile);
		}
	}

	/**
	 * Same pipeline as exportAsImage, but uses the caller's size, in the same form as
	 * "800px*600px", and zoom 1.0. Returns the PNG bytes instead of a URL, and null under the same
	 * conditions.
	 */
	public byte[] obtainImage(HttpServletRequest request, String html, String size) {
		File tempHtmlFile = null;
		File tempImageFile = null;
		File rasterizeJsFile = null;

		try {

			// Get the file name of the shipped file we use to convert the html to the image.
			try {
				ServletContext servletContext = request.getSession().getServletContext();
				String javascriptPath = servletContext.getRealPath(JS_FOLDER_NAME);
				rasterizeJsFile = new File(javascriptPath, RASTERIZE_JS);
			} catch (Exception ex) {
				// failure is reported later 
				logger.warn( "Exception occured while construct the path for the rasterize.js convert file.", ex );
			}

			if( rasterizeJsFile == null || !rasterizeJsFile.exists() ) {
				logger.error("rasterize.js is missing, Gantt chart export failed!");
				return null;
			}

			tempHtmlFile = File.createTempFile("ganttChart", ".html");
			FileUtils.write(tempHtmlFile, html, Charset.forName("UTF-8"));

			// Create a temporary file to which the output image will be exported
			tempImageFile = File.createTempFile("export", ".png");
			// Convert the html to the image using an external process
			List<String> args = new ArrayList<String>();
			args.add( PHANTOMJS_COMMAND );
			args.add( PHANTOMJS_COMMAND_LINE_PARAMETERS );
			args.add( rasterizeJsFile.getAbsolutePath() ); 
			args.add( "file:///" + tempHtmlFile.getAbsolutePath() );
			args.add( tempImageFile.getAbsolutePath() );
			args.add( size );
			args.add( Double.toString( 1.0 ) );

			// wait max 10 seconds, exit if not finished
			final int waitSeconds = 10; 
			
			CommandExecutor executor =  new CommandExecutor().execCommand(args, null, waitSeconds);

			if (executor.getExitCode() != 0) {
				logger.warn("Export process exit with error status <" + executor.getExitCode() + "> Error: " + executor.getErr());
				return null;
			}

			// Read the binary image
			return FileUtils.readFileToByteArray(tempImageFile);
		} catch (Exception e) {
			throw new ReleaseGanttChartImageExportFailed(e);

		} finally {
			FileUtils.deleteQuietly(tempImageFile);
			FileUtils.deleteQuietly(tempHtmlFile);
		}
	}	

}
