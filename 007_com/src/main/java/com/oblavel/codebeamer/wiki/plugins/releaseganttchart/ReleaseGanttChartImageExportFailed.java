package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

/**
 * Indicates that the image version of the Gantt chart could not be generated.
 * 
 */
public class ReleaseGanttChartImageExportFailed extends CodebeamerRuntimeException {

	/**
	 * Unchecked, so callers of the exporter need not declare it. It wraps any failure other than
	 * the cases where the export returns null.
	 */
	public ReleaseGanttChartImageExportFailed() {
		super();
	}

	public ReleaseGanttChartImageExportFailed(String message, Throwable cause) {
		super(message, cause);
	}

	public ReleaseGanttChartImageExportFailed(String message) {
		super(message);
	}

	public ReleaseGanttChartImageExportFailed(Throwable cause) {
		super(cause);
	}

}
