/*
 * Reads a request-statistics log line by line and turns each line it recognises into seven
 * per-minute time series for charting. getTrends gets its stream from getInputStream, filters
 * lines by timestamp and by a regular expression, and fills all series in lockstep. It returns
 * them split into two collections. The period argument sets only the earliest timestamp kept;
 * later lines are never cut off.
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

public class CodeBeamerResourceCalculatorImpl implements CodeBeamerResourceCalculator {

	private static Logger logger = Logger.getLogger(CodeBeamerResourceCalculatorImpl.class);

	/**
	 * Format of the text before the first comma of each line; a line whose prefix fails to parse
	 * is logged at debug and dropped.
	 */
	private static final String LOG_DATE_FOMAT = "yyyy-MM-dd HH:mm:ss";

	@Autowired
	private CBPaths cbPaths;

	/**
	 * Index 0 of the result holds Free, Total, Max and Vm, and index 1 holds Busy-threads, Threads
	 * and Dbcon. An empty or wholly unmatched file still yields both collections, with empty
	 * series.
	 */
	public Dataset[] getTrends(AnchoredPeriod anchoredPeriod) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream()));
		try {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(LOG_DATE_FOMAT, Locale.ENGLISH);
			// The begin edge is computed against the current time in the default time zone; a null
			// result disables the start filter below.
			final Date startDate = anchoredPeriod.getEdge(AnchoredPeriod.Edge.Begin, new Date(), TimeZone.getDefault());
			logger.debug("Calculating resource trends starting on " + startDate);

			final TimeSeries freeTimeSeries = new TimeSeries("Free");
			final TimeSeries totalTimeSeries = new TimeSeries("Total");
			final TimeSeries maxTimeSeries = new TimeSeries("Max");
			final TimeSeries vmTimeSeries = new TimeSeries("Vm");
			final TimeSeries threadTimeSeries = new TimeSeries("Threads");
			final TimeSeries busyThreadsTimeSeries = new TimeSeries("Busy-threads");
			final TimeSeries dbconsTimeSeries = new TimeSeries("Dbcon");

			// Matched against the text from the first comma on: it needs 'elapsed:', later 'free',
			// then seven digit runs, the fifth and sixth joined by a slash. The groups map in
			// order to free, total, max, vm, busy threads, threads and dbcons.
			Pattern pattern = Pattern.compile(".*elapsed:.*free\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)/(\\d+)\\D+(\\d+).*");

			String line = null;
			String previousTimeStamp = "";

			while ((line = reader.readLine()) != null) {
				try {
					if (logger.isTraceEnabled()) {
						logger.trace("Line <" + line + ">");
					}
					int commaSepOff = line.indexOf(',');
					if (commaSepOff == -1) {
						continue;
					}

					String timeStampInSeconds = line.substring(0, commaSepOff);

					// Only a repeat of the immediately preceding timestamp text is skipped; the
					// same text seen again after a different one goes on to the duplicate-minute
					// check below.
					if (previousTimeStamp.equals(timeStampInSeconds)) {
						continue;
					} else {
						previousTimeStamp = timeStampInSeconds;
					}

					Matcher matcher = pattern.matcher(line.substring(commaSepOff));
					if(matcher.matches()) {
						// <group 1><group 2><group 3><group 4><group 5><group 6><group 7>
						final Date timeStamp = dateFormat.parse(timeStampInSeconds);
						if (startDate == null || !timeStamp.before(startDate)) {
							// Seconds are dropped here, so lines stamped 10:15:05 and 10:15:40
							// land in the same minute period.
							final Minute timePeriod = new Minute(timeStamp);

							int group=1;
							final Number free = Integer.valueOf(matcher.group(group++));
							final Number total = Integer.valueOf(matcher.group(group++));
							final Number max = Integer.valueOf(matcher.group(group++));
							final Number vm = Integer.valueOf(matcher.group(group++));
							final Number busyThreads = Integer.valueOf(matcher.group(group++));
							final Number threads = Integer.valueOf(matcher.group(group++));
							final Number dbcons = Integer.valueOf(matcher.group(group++));

							// Free acts as the guard: TimeSeries rejects a second value for an
							// existing period with SeriesException, and skipping the other six
							// adds then keeps all series on the same minutes, with the first line
							// of each minute winning.
							try {
								freeTimeSeries.add(timePeriod, free);
							} catch (SeriesException ignore) {
								continue;
							}
							totalTimeSeries.add(timePeriod, total);
							maxTimeSeries.add(timePeriod, max);
							vmTimeSeries.add(timePeriod, vm);

							busyThreadsTimeSeries.add(timePeriod, busyThreads);
							threadTimeSeries.add(timePeriod, threads);
							dbconsTimeSeries.add(timePeriod, dbcons);
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Skipping <" + line + ">");
						}
					}
				} catch (ParseException ex) {
					// A bad timestamp drops only its own line; reading carries on.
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

			final TimeSeriesCollection[] ds = new TimeSeriesCollection[] {
					timeseriesCollection, timeseriesCollectionSecondary
			};

			return ds;
		} finally {
			// Runs even when reading throws; closing the reader also closes the underlying file
			// stream.
			reader.close();
		}
	}


	/**
	 * Opens requests.txt in the configured log directory; being protected, it can be overridden to
	 * feed getTrends another source.
	 */
	protected InputStream getInputStream() throws IOException {
		File logDir = cbPaths.getLogDir();
		File memoryFile = new File(logDir, "requests.txt");
		return new FileInputStream(memoryFile);
	}

}
