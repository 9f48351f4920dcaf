package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;
import com.oblavel.codebeamer.servlet.report.ExportTrackerReportResults;
import com.oblavel.codebeamer.servlet.report.MergedTrackerReportQuery;
import com.oblavel.codebeamer.servlet.report.Report;
import com.oblavel.codebeamer.servlet.report.ReportQuery;
import com.oblavel.codebeamer.servlet.report.TrackerReportQuery;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;

import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Manager for the Reports.
 *
 */
public class ReportManager extends AbstractEntityManagerImpl {

    /** Logger of the class */
    private static final Logger log = Logger.getLogger(ReportManager.class);

    private ArtifactManager artifactManager;

    private static ReportManager instance = new ReportManager();

    protected ReportManager() {
        super();
    }

    /**
     * Getter for the singleton reference.
     * @return the ReportManager instance
     */
    public static ReportManager getInstance() {
        return instance;
    }

    /**
     * Setter for the artifactManager
     *
     * @param artifactManager the artifactManager to set
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    /**
     * Retrieve a report.
     *
     * @param user the executing user
     * @param reportId the ID of the report
     *
     * @throws IllegalArgumentException
     *          if the user or the report-id is invalid
     * @return the report or null
     */
    public Report findById(UserDto user, Integer reportId) {
        // The license is checked before the arguments; a disabled module throws
        // UnsupportedOperationException.
        checkLicense();

        validateUser(user);
        if (reportId == null) {
            throw new IllegalArgumentException("The report ID must be provided.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Retrieve report results ID:" + reportId);
        }

        // retrieve the report ArtifactDto from which create the report
        ArtifactDto doc = artifactManager.findById(user, reportId);
        // A report the user cannot find yields null, not an exception.
        if (doc == null) {
            if (log.isDebugEnabled()) {
                log.debug("Report not found.");
            }
            return null;
        }

        Report report = null;
        // The definition is read as UTF-8 and parsed with MergedTrackerReportQuery as the query
        // class.
        try {
		    // read the report definition
		    BinaryStreamDto definition = artifactManager.getContent(user, doc, null, ArtifactManager.SILENTLY);

		    // create the report from the definition.
		    // IMPORTANT WE got a MergedTrackerReportQuery instead of the ordinary TrackerReportQuery
            report = new Report(new InputStreamReader(definition.getInputStream(), "UTF-8"), MergedTrackerReportQuery.class);
        } catch (Exception e) {
            // must catch any exception to avoid the subsequent manipulation of not fully retrieved report
        	log.warn("The report cannot be retrieved", e);
        	// Any read or parse failure also yields null, so callers cannot tell it apart from a
        	// missing report.
        	return null;
        }

        // we overwrite the user provided in the report definition.
        for (ReportQuery query : report.getQueries()) {
            // Every query must be a TrackerReportQuery. Its user is replaced so it runs as the
            // caller, not as the user stored in the definition.
            TrackerReportQuery rq = ((TrackerReportQuery) query);
            rq.setUser(user);
        }

        return report;
    }

    /**
     * Retrieve a report and execute it.
     *
     * @param user the executing user
     * @param reportId the ID of the report
     *
     * @throws IllegalArgumentException
     *          if the user or the report-id is invalid
     * @return the result of the report execution
     */
    public TrackerReportResult executeReport(UserDto user, Integer reportId) {

        Report report = findById(user, reportId);

        if (report == null) {
            throw new IllegalArgumentException("Report (id: " + reportId + ") not found");
        }

        TrackerReportResult result = new TrackerReportResult();

        // In merged mode only the first query is read; any others are ignored.
        if (report.isMerged()) {
            // if the report is in merged mode, we got only the first query!
            MergedTrackerReportQuery query = (MergedTrackerReportQuery)report.getQueries().get(0);
            result.addResultGroup(query.getItems());
            result.addHistory(query.getItemHistory());
        }
        else {
            // if not merged, we add all query results in the result
            for (ReportQuery query : report.getQueries()) {
                TrackerReportQuery rq = ((TrackerReportQuery) query);
                result.addResultGroup(rq.getItems());
                result.addHistory(rq.getItemHistory());
            }
        }

        return result;
    }

    /**
     * Executes a report and transforms it to download format
     * @param user The user who executes the report
     * @param request The request with further info
     * @param reportId The report-id
     * @param format The format to transform to
     * @param options Export options
     *
     * @return the byte-array of the content
     *
     * @throws ObjectNotExistsException if the report definition is not present
     * @throws IllegalArgumentException if argument is invalid
     */
    public byte[] executeAndDownloadReport(UserDto user, HttpServletRequest request, Integer reportId, int format, Map options) throws ObjectNotExistsException {

        // Unlike findById, the arguments are checked before the license.
        if (user == null || user.getId() == null) {
        	    throw new IllegalArgumentException("UserDto must be provided.");
        }

        if (reportId == null) {
        	    throw new IllegalArgumentException("Report Id must be provided");
        }

        checkLicense();

        // retrieve the report artifact by the reference.
        ArtifactDto doc = artifactManager.findById(user, reportId);
        if (doc == null) {
        		log.warn("Report ArtifactDto not found");
        	    throw new ObjectNotExistsException("Report ArtifactDto (id: " + reportId + ") not found or access restricted.");
        }

        // Replaced with an empty map so the generator always receives one.
        if (options == null) {
        		options = new HashMap<Object, Object>();
        }

        File reportFile 		= null;
        byte[] resultFile		= null;
        try {
	        // generate the report file.
			reportFile = ExportTrackerReportResults.generateReportFile(user, request, doc, format, options);
			if (reportFile != null) {
				resultFile 	= FileUtils.readFileToByteArray(reportFile);
				// With trace logging enabled the generated file is kept on disk for inspection.
				if (!log.isTraceEnabled()) {
					reportFile.delete();
				}
			}
        }
        catch (Exception ex) {
			// Generation failures are only logged. The method then returns null, as it does when
			// no file was produced.
			log.warn("Cannot generate report.", ex);
        }

        return resultFile;
    }

    protected void checkLicense() {
        // Without a license code every report operation is allowed.
        if (licenseCode != null
                && !licenseCode.isEnabled("reports")) {
            throw new UnsupportedOperationException("Module 'Reports' is not enabled in "
                    + licenseCode.getType());
        }
    }
}
