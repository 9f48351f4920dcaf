/*
 * Reads the report settings by handing itself to PropertyInjectorConfig under the report tag, and
 * wraps any failure in a RuntimeException.
 */
package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import org.apache.commons.configuration2.Configuration;

public class ReportConfig {
	private static final String TAG_NAME = "report";

	private static final int MAX_USER_PER_REPORT_JOB = 50;

	private static final int DEFAULT_USER_PER_REPORT_JOB = 10;

	private Integer maxUserPerReportJob;

	public ReportConfig(Configuration config) {
		try {
			new PropertyInjectorConfig(config, TAG_NAME, this);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	public Integer getMaxUserPerReportJob() {
		// An unset value falls back to 10 and is kept. The result is capped at 50: a configured 80
		// gives 50, and 30 gives 30.
		if (maxUserPerReportJob == null) {
			maxUserPerReportJob = DEFAULT_USER_PER_REPORT_JOB;
		}

		return Math.min(maxUserPerReportJob, MAX_USER_PER_REPORT_JOB);
	}

	public void setMaxUserPerReportJob(Integer maxUserPerReportJob) {
		this.maxUserPerReportJob = maxUserPerReportJob;
	}
}
