/*
 * Reads a request log line by line and turns each usable line into seven figures: free, total, max
 * and vm memory, busy threads, threads and database connections. It returns two JFreeChart
 * collections, the first with the four memory series and the second with the thread and connection
 * series. Lines are skipped when they have no comma, repeat the previous timestamp, fail the
 * pattern, fail to parse as a date or fall before the period start. Only one sample per minute is
 * kept. getInputStream supplies the text and may be overridden to read another source.
 */
package com.oblavel.codebeamer.chart.impl;

import com.oblavel.codebeamer.chart.CodeBeamerResourceCalculator;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.AnchoredPeriod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Read and parse the requests.txt log file
 */
public class CodeBeamerResourceCalculatorImpl implements CodeBeamerResourceCalculator {
	private static Logger logger = Logger.getLogger(CodeBeamerResourceCalculatorImpl.class);

	/**
	 * Must match the whole text before the first comma on each line, since that prefix is parsed
	 * with this format.
	 */
	private static final String LOG_DATE_FOMAT = "yyyy-MM-dd HH:mm:ss";

	@Autowired
	private CBPaths cbPaths;

	@Override
	public Dataset[] getTrends(AnchoredPeriod anchoredPeriod) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream()));
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(LOG_DATE_FOMAT, Locale.ENGLISH);
			// The period's begin edge is measured from now in the JVM's default time zone; earlier
			// samples are ignored.
			Date startDate = anchoredPeriod.getEdge(AnchoredPeriod.Edge.Begin, new Date(), TimeZone.getDefault());
			logger.debug("Calculating resource trends starting on " + startDate);

			TimeSeries freeTimeSeries = new TimeSeries("Free");
			TimeSeries totalTimeSeries = new TimeSeries("Total");
			TimeSeries maxTimeSeries = new TimeSeries("Max");
			TimeSeries vmTimeSeries = new TimeSeries("Vm");
			TimeSeries threadTimeSeries = new TimeSeries("Threads");
			TimeSeries busyThreadsTimeSeries = new TimeSeries("Busy-threads");
			TimeSeries dbconsTimeSeries = new TimeSeries("Dbcon");

			// free, total, max, vm, busy threads/threads, db connections
			Pattern pattern = Pattern.compile(".*elapsed:.*free\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)/(\\d+)\\D+(\\d+)");

			String line = null;
			String previousTimeStamp = "";
			while ((line = reader.readLine())!=null) {
				try {
					if (logger.isTraceEnabled()) {
						logger.trace("Line <" + line + ">");
					}

					int commaSepOff = line.indexOf(',');
					if (commaSepOff==-1) {
						continue;
					}

					String timeStampInSeconds = line.substring(0, commaSepOff);
					// Only the first line for each timestamp is used. previousTimeStamp starts
					// empty, so the first line always passes.
					if (previousTimeStamp.equals( timeStampInSeconds)) {
						// skip lines until the seconds changes
						continue;
					}
					previousTimeStamp = timeStampInSeconds;

					Matcher matcher = pattern.matcher( line.substring(commaSepOff) );
					if (!matcher.matches()) {
						if (logger.isDebugEnabled()) {
							logger.debug("Skipping <" + line + ">");
						}
						continue;
					}

					// A prefix the format cannot parse throws ParseException; the handler below
					// logs it and goes on to the next line.
					Date timeStamp = dateFormat.parse(timeStampInSeconds);
					if (startDate!=null && timeStamp.before(startDate)) {
						continue;
					}
					Minute timePeriod = new Minute(timeStamp);

					int group = 1;
					Number free = Integer.valueOf( matcher.group(group++) );
					Number total = Integer.valueOf( matcher.group(group++) );
					Number max = Integer.valueOf( matcher.group(group++) );
					Number vm = Integer.valueOf( matcher.group(group++) );
					Number busyThreads = Integer.valueOf( matcher.group(group++) );
					Number threads = Integer.valueOf( matcher.group(group++) );
					Number dbcons = Integer.valueOf( matcher.group(group++) );

					// Samples are bucketed by Minute, and TimeSeries.add throws SeriesException
					// for a period already present. Checking this on the free series before any
					// other add keeps all seven series at the same minutes.
					try {
						freeTimeSeries.add(timePeriod, free);
					} catch (SeriesException ex) { // skip minutes already in the series
						continue;
					}
					totalTimeSeries.add(timePeriod, total);
					maxTimeSeries.add(timePeriod, max);
					vmTimeSeries.add(timePeriod, vm);

					busyThreadsTimeSeries.add(timePeriod, busyThreads);
					threadTimeSeries.add(timePeriod, threads);
					dbconsTimeSeries.add(timePeriod, dbcons);
				} catch (ParseException ex) {
					logger.debug(ex);
				}
			}

			TimeSeriesCollection timeseriesCollection = new TimeSeriesCollection();
			timeseriesCollection.addSeries(freeTimeSeries);
			timeseriesCollection.addSeries(totalTimeSeries);
			timeseriesCollection.addSeries(maxTimeSeries);
			timeseriesCollection.addSeries(vmTimeSeries);

			TimeSeriesCollection timeseriesCollectionSecondary = new TimeSeriesCollection();
			timeseriesCollectionSecondary.addSeries(busyThreadsTimeSeries);
			timeseriesCollectionSecondary.addSeries(threadTimeSeries);
			timeseriesCollectionSecondary.addSeries(dbconsTimeSeries);

			// The caller receives the memory collection at index 0 and the thread and connection
			// collection at index 1.
			final Dataset[] ds = new TimeSeriesCollection[]{timeseriesCollection, timeseriesCollectionSecondary};
			return ds;
		} finally {
			// Closing the reader also closes the stream from getInputStream.
			reader.close();
		}
	}

	/**
	 * Get the "requests.txt" log file as input stream
	 * Could be overridden to use any resource file as input
	 */
	protected InputStream getInputStream()  throws IOException {
		// A missing file makes FileInputStream throw FileNotFoundException, which getTrends passes
		// on as an IOException.
		File logDir = cbPaths.getLogDir();
		File memoryFile = new File(logDir, "requests.txt");
		return new FileInputStream(memoryFile);
	}
}
