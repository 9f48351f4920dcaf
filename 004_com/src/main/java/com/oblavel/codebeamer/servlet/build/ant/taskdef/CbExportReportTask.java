package com.oblavel.codebeamer.servlet.build.ant.taskdef;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;

/**
 * CB remote API client. Exports the content of a CB saved report using its ID.
 * 
 * <pre>
 *   <taskdef name="CBExportReport" classname="com.oblavel.codebeamer.servlet.build.ant.taskdef.CbExportReportTask">
 *	</taskdef>
 * </pre>
 * 
 * <pre>
 *   <target name="main">
 *     <CBExportReport reportId="96991" type="pdf" fileName="report_dump.PDF.pdf" comments="false" descriptions="false" failonerror="true">
 *     </CBExportReport>
 *   </target>
 * </pre>
 *
 */
public class CbExportReportTask extends AbstractCodeBeamerTask {

	/** 
	 * e.g. 96991.
	 */
	private Integer reportId;
	
	/** 
	 * One of the supported types. Defaults to wiki (1).
	 */
	private int type = 1;
	
	/** 
	 * Depending on the report type. Defaults to false.
	 */
	private Boolean comments = Boolean.FALSE;
	
	/** 
	 * Depending on the report type. Defaults to false.
	 */
	private Boolean descriptions = Boolean.FALSE;

	/** 
	 * Output filename.
	 */
	private String fileName;

	
	/**
	 * Starts the export.
	 * 
	 * @throws BuildException if any error occurs during the export
	 */
	public void execute() throws BuildException {
		// Sign-in happens before validation, so a missing reportId or fileName still opens a
		// session, which the finally block closes.
		signIn();
		
		try {
			if(reportId == null) {
				throw new IllegalArgumentException("reportId must be provided.");
			}
			
			if (StringUtils.isBlank(fileName)) {
				throw new IllegalArgumentException("fileName must be provided.");
			}
			
			// This map is filled but never passed to the export call below.
			Map<String, Object> options = new HashMap<String, Object>(4);
			options.put("option_comments", comments);
			options.put("option_descriptions", descriptions);
			
			// The comments and descriptions flags are passed directly as arguments.
			byte[] result = getApi().executeAndDownloadReport(
				getToken(), this.reportId, this.type, this.comments, this.descriptions, null, null);
			
			// A null result writes nothing and is not reported as an error.
			if (result != null) {
				// fileName is known to be non-blank by this point, so the System.out branch is not
				// reached.
				if (fileName != null) {
					FileOutputStream out = new FileOutputStream(fileName);
					try {
						out.write(result);
					} finally {
						out.close();
					}
				} else {
					System.out.write(result);
				}
			}
		} catch(Exception ex) {
			processException(ex);
		} finally {
			signOut();
		}
	}

	/**
	 * @param fileName Output filename to set.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * @param reportId ID of the report to export.
	 */
	public void setReportId(Integer reportId) {
		this.reportId = reportId;		
	}

	/**
	 * @param comments Whether the exported report should include comments.
	 */
	public void setComments(Boolean comments) {
		this.comments = comments;
	}
	
	/**
	 * @param descriptions Whether the exported report should include descriptions.
	 */
	public void setDescriptions(Boolean descriptions) {
		this.descriptions = descriptions;
	}
	
	/**
	 * @param type The type of the report format. 
	 * Allowed values: wiki, pdf, xml, csv. Default is wiki.
	 */
	public void setType(String type) {
		// Matching ignores case; any unknown or null value falls back to type 1, which is also the
		// field default.
		if (StringUtils.equalsIgnoreCase(type, "pdf")) {
			this.type = 2;
		} else if (StringUtils.equalsIgnoreCase(type, "wiki")) {
			this.type = 3;
		} else if (StringUtils.equalsIgnoreCase(type, "xml")) {
			this.type = 5;
		} else if(StringUtils.equalsIgnoreCase(type, "csv")) {
			this.type = 4;
		} else {
			this.type = 1;
		}
	}
}
