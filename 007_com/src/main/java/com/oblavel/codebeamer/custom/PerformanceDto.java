/*
 * Keeps the run times of one query and derives their minimum, maximum and average. Callers add
 * durations to the list returned by getRuns() and then call updateAggregates(). Until then the
 * aggregate fields are stale.
 */
package com.oblavel.codebeamer.custom;

import java.util.ArrayList;
import java.util.List;

public class PerformanceDto {

	/** The query */
	private String query;

	/** Minimum run time */
	private long min;

	/** Maximum run time */
	private long max;

	/** Average run time */
	private long avg;

	/** Individual run times */
	private List<Long> runs = new ArrayList<>();

	public PerformanceDto(String query) {
		this.query = query;
	}

	public void updateAggregates() {
		// These start values make the first run replace both minimum and maximum.
		long minimum = Long.MAX_VALUE;
		long maximum = Long.MIN_VALUE;
		long sum = 0;

		for (long run : runs) {
			if (run < minimum) {
				minimum = run;
			}
			if (run > maximum) {
				maximum = run;
			}
			sum += run;
		}
		this.min = minimum;
		this.max = maximum;
		// Integer division truncates: runs 3, 4, 4 give sum 11 and avg 3. An empty list throws
		// ArithmeticException here.
		this.avg = sum / runs.size();
	}

	public String getQuery() {
		return query;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public long getAvg() {
		return avg;
	}

	public void setAvg(long avg) {
		this.avg = avg;
	}

	public List<Long> getRuns() {
		return runs;
	}

}
