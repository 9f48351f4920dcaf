package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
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
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * A report manager.
 * <p/>
 *
 */
public class ReportManager extends AbstractEntityManagerImpl {
    private static final Logger log = Logger.getLogger(ReportManager.class);

    private ArtifactManager artifactManager;

    @Autowired
    private TrackerDaoImpl trackerDao;

    private static ReportManager instance = new ReportManager();

    /**
     * Protected constructor.
     */
    protected ReportManager() { }

    public static ReportManager getInstance() {
        return ReportManager.instance;
    }

    public void setArtifactManager(final ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }


    /**
     * Retrieve the Report from the given document.
     * @param user           the current user
     * @param reportId       the ID of the report to retrieve
     * @return the Report if any
     */
    public Report findById(final UserDto user, final Integer reportId) {
		checkLicense();
		validateUser(user);

		if (reportId == null) {
			throw new IllegalArgumentException("The report ID must be provided.");
		}

		if (log.isDebugEnabled()) {
			log.debug("Retrieve report results ID:" + reportId);
        }

        ArtifactDto doc = artifactManager.findById(user, reportId);
		// Only artifacts of type 5 are treated as reports. Anything else, or a missing artifact,
		// gives null instead of an exception.
		if (doc != null && doc.isA(5)) {
			// Make up a reader the Report can consume
            Report report = null;
            try {
                BinaryStreamDto definition = artifactManager.getContent(user, doc, null, ArtifactManager.SILENTLY);
                report = new Report(new InputStreamReader(definition.getInputStream(), "UTF-8"), MergedTrackerReportQuery.class);
            } catch (Exception e) {
                log.warn("The report cannot be retrieved", e);
                return null;
            }

            // init the TrackerReportQuery
			for (ReportQuery query : report.getQueries()) {
				// Every query is assumed to be a TrackerReportQuery; it needs the user before its
				// items are fetched.
				TrackerReportQuery rq = (TrackerReportQuery) query;
				rq.setUser(user);
			}
			return report;
        }
		
		if (log.isDebugEnabled()) {
			log.debug("Report not found.");
		}
		return null;
	}

	/**
	 * Retrieve the results of the given report.
	 *
	 * @param user the current user
	 * @return the report if any
	 */
	public TrackerReportResult executeReport(final UserDto user, final Integer reportId) {
                // A report that cannot be found or read gives an empty result, not null.
                TrackerReportResult result = new TrackerReportResult();

		// retrieve the report definition
		Report report = findById(user, reportId);
		if (report != null) {
			// A merged report keeps all its results in its first query, so only that query is
			// read. Otherwise every query adds its own result group.
			if (report.isMerged()) {
				MergedTrackerReportQuery query = (MergedTrackerReportQuery) report.getQueries().get(0);
				result.addResultGroup(query.getItems());
				result.addHistory(query.getItemHistory());
			}
			else {
			    for (ReportQuery query : report.getQueries()) {
                    TrackerReportQuery rq = (TrackerReportQuery) query;
					result.addResultGroup(rq.getItems());
					result.addHistory(rq.getItemHistory());
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the given report document, executes the report to generate a result.
	 * and returns it in the specified format.
	 *
	 * @param user      the current user
	 * @param request   the current request
	 * @param reportId  the ID of the report document
	 * @param format    the format to return the report results in
	 * @param options   the export options
	 *
	 * @return The contents of the report exported to the given format
	 */
    public byte[] executeAndDownloadReport(final UserDto user, final HttpServletRequest request, Integer reportId, int format, Map options)
        throws ObjectNotExistsException {
        if (user == null || user.getId() == null) {
            throw new IllegalArgumentException("UserDto must be provided.");
        }
        if (reportId == null) {
            throw new IllegalArgumentException("Report Id must be provided");
        }

        checkLicense();

        ArtifactDto doc = artifactManager.findById(user, reportId);

        // Unlike findById, a missing or non-report artifact here throws ObjectNotExistsException.
        if( doc != null && doc.isA(5) ){

            if (options == null) {
                options = new HashMap();
            }
            File reportFile = null;
            byte[] resultFile = null;
            try {
                reportFile = ExportTrackerReportResults.generateReportFile(user, request, doc, format, options);
                if (reportFile != null) {
                    resultFile = FileUtils.readFileToByteArray(reportFile);
                    // The temporary export file is kept on disk only while trace logging is on, so
                    // it can be inspected.
                    if(!log.isTraceEnabled()) {
                        reportFile.delete();
                    }
                }
            } catch (Exception ex) {
                log.warn("Cannot generate report.", ex);
            }

            return resultFile;

        }else {
            log.warn("Report ArtifactDto not found");
            throw new ObjectNotExistsException("Report ArtifactDto (id: " + reportId + ") not found or access restricted.");
        }
    }

	/**
	 * Maps the Report filters to new Tracker IDs during Import procedure
	 *
	 * @param user       the current user
	 * @param doc        the actual report doc
	 * @param trackerMap mapping between old and new Tracker IDs
	 */

	public void mapReportTrackerFilters(final UserDto user, final ArtifactDto doc, final Map<Integer, Integer> trackerMap) {
		// Nothing is done for non-reports or an empty mapping. The content is rewritten only when
		// mapTrackerIds reports a change.
		if (doc != null && doc.isA(5) && trackerMap != null && trackerMap.size() > 0) {
			try {
	            BinaryStreamDto definition = artifactManager.getContent(user, doc, null, ArtifactManager.SILENTLY);
				Report report = new Report(new InputStreamReader(definition.getInputStream(), "UTF-8"), MergedTrackerReportQuery.class);

				// Map the Tracker IDs in Report object
				if (report.mapTrackerIds(trackerMap, trackerDao.getOldToNewIds())) {
                    definition = BinaryStreamDtoHelper.createFromBytes(report.toXml().getBytes("UTF-8"));
					artifactManager.update(user, doc, definition, null, false);
				}
			}
			catch (Throwable ex) {
				log.error("mapReportTrackerFilters(" + doc +") failed", ex);
			}
		}
	}

	/**
	 * Checks if the feature is enabled with the current License code
	 */
	protected void checkLicense() {
		// With no license code set, the check passes.
		if (licenseCode != null && !licenseCode.isEnabled("reports")) {
			throw new UnsupportedOperationException("Module 'Reports' is not enabled in " + licenseCode.getType());
		}
	}
}
