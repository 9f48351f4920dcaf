/*
 * Tracks one export's counts, elapsed time and heap growth. start records used heap and starts the
 * stopwatch, and stop does the same at the end; the time and memory getters are meaningful only
 * after both have run.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.utils.SafeStopWatch;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ExportStatistics {
	int entitiesExported = 0;
	int imagesExported = 0;
	int commentsExported = 0;
	private SafeStopWatch stopWatch = new SafeStopWatch();
	private double startMemory;
	private double endMemory;

	public SafeStopWatch getStopWatch() {
		return stopWatch;
	}

	public int getEntitiesExported() {
		return entitiesExported;
	}

	public void setEntitiesExported(int entitiesExported) {
		this.entitiesExported = entitiesExported;
	}

	public int getImagesExported() {
		return imagesExported;
	}

	public void setImagesExported(int imagesExported) {
		this.imagesExported = imagesExported;
	}

	public int getCommentsExported() {
		return commentsExported;
	}

	public void setCommentsExported(int commentsExported) {
		this.commentsExported = commentsExported;
	}

	/**
	 * Whole seconds, truncated: 1999 ms gives 1.
	 */
	public int getTime() {
		return (int) (stopWatch.getTotalTimeMillis() / 1000);
	}

	/**
	 * Used heap is total minus free, so garbage collection between start and stop can make the
	 * difference negative.
	 */
	private double getMemory() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return used / 1048576.0; //MB
	}

	public void start() {
		startMemory = getMemory();
		stopWatch.start();
	}

	public void stop() {
		endMemory = getMemory();
		stopWatch.stop();
	}

	/**
	 * Rounds to one decimal place: 100.0 MB at start and 112.34 MB at end give 12.3.
	 */
	public double getUsedMemory() {
		return (double) Math.round(10 * (endMemory - startMemory)) / 10;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
