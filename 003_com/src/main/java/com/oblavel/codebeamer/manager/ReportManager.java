/*
 * Serves saved report definitions that are kept as document artifacts. findById looks up the
 * artifact through the injected ArtifactManager, checks out its file through the document SCC,
 * parses the UTF-8 text into a Report and binds every query to the calling user. executeReport
 * builds on findById, turning its null result into an IllegalArgumentException and collecting
 * items and item history from the queries into one TrackerReportResult. executeAndDownloadReport
 * skips parsing and hands the artifact straight to the exporter, returning the generated file's
 * bytes.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;
import com.oblavel.codebeamer.servlet.report.ExportTrackerReportResults;
import com.oblavel.codebeamer.servlet.report.MergedTrackerReportQuery;
import com.oblavel.codebeamer.servlet.report.Report;
import com.oblavel.codebeamer.servlet.report.ReportQuery;
import com.oblavel.codebeamer.servlet.report.TrackerReportQuery;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This class handles the saved report queries stored as documents.
 *
 */
public class ReportManager extends AbstractEntityManagerImpl implements LicenseAware {

    private static final Logger log = Logger.getLogger(ReportManager.class);

    /**
     * Injected; findById and executeAndDownloadReport call it without a null check, so it must be
     * set before either is used.
     */
    private ArtifactManager artifactManager;
    private static ReportManager instance = new ReportManager();
    /**
     * Stays null unless injected, and while it is null checkLicense lets every call through.
     */
    private LicenseCode licenseCode;

    protected ReportManager() {
    }

    public static ReportManager getInstance() {
        return instance;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    @Override
    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    @Override
    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    /**
     * Find report definition
     *
     * @param user the current user
     * @param reportId the ArtifactDto ID of the report
     * @return the {@link Report} object above the requested document
     */
    public Report findById(UserDto user, Integer reportId) {
        // The license check comes first, so a disabled Reports module is reported before any
        // problem with the user or the ID.
        checkLicense();
        validateUser(user);

        if (reportId == null) {
            throw new IllegalArgumentException("The report ID must be provided.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Retrieve report results ID:" + reportId);
        }
        // A missing artifact yields null rather than an exception; executeReport is where that
        // null becomes an error.
        final ArtifactDto doc = artifactManager.findById(user, reportId);
        if (doc == null) {
            if (log.isDebugEnabled()) {
                log.debug("Report not found.");
            }
            return null;
        }
        DocumentScc documentScc = ArtifactManager.getDocumentScc();
        File file = null;
        Report report = null;
        try {
            // Any failure in checkout, reading or parsing is logged and also gives a null result,
            // so callers cannot tell it apart from a missing report.
            file = documentScc.checkout(user, doc);
            String content = FileUtils.readFileToString(file, "UTF-8");
            StringReader reader = new StringReader(content);
            report = new Report(reader, MergedTrackerReportQuery.class);
        } catch (Exception e) {
            log.warn("The report cannot be retrieved", e);
            return null;
        }

        // Bind each query to the requesting user
        for (ReportQuery query : report.getQueries()) {
            final TrackerReportQuery rq = (TrackerReportQuery) query;
            rq.setUser(user);
        }

        return report;
    }

    /**
     * Execute the queries of the report and collect the results.
     *
     * @param user the user executing the queries
     * @param reportId the report
     * @return the results, grouped by queries
     * @throws IllegalArgumentException if the report is not found or cannot be read
     */
    public TrackerReportResult executeReport(UserDto user, Integer reportId) {
        final Report report = findById(user, reportId);
        if (report == null) {
            throw new IllegalArgumentException("Report (id: " + reportId + ") not found");
        }

        final TrackerReportResult result = new TrackerReportResult();
        // A merged report is read from its first query alone, which must be a
        // MergedTrackerReportQuery; otherwise each query adds its own result group and history, in
        // report order.
        if (report.isMerged()) {
            final MergedTrackerReportQuery query = (MergedTrackerReportQuery) report.getQueries().get(0);
            result.addResultGroup(query.getItems());
            result.addHistory(query.getItemHistory());
        } else {
            for (ReportQuery query : report.getQueries()) {
                final TrackerReportQuery rq = (TrackerReportQuery) query;
                result.addResultGroup(rq.getItems());
                result.addHistory(rq.getItemHistory());
            }
        }
        return result;
    }

    /**
     * Generates the report file in the given format and returns its content, or null if it cannot be generated.
     */
    public byte[] executeAndDownloadReport(UserDto user, Integer reportId, int format, Map options) throws ObjectNotExistsException {
        // Unlike findById, this method checks the user and ID before the license, and a missing
        // artifact raises ObjectNotExistsException instead of returning null.
        if (user == null || user.getId() == null) {
            throw new IllegalArgumentException("UserDto must be provided.");
        }
        if (reportId == null) {
            throw new IllegalArgumentException("Report Id must be provided");
        }
        checkLicense();
        final ArtifactDto doc = artifactManager.findById(user, reportId);

        if (doc == null) {
            log.warn("Report ArtifactDto not found");
            throw new ObjectNotExistsException("Report ArtifactDto (id: " + reportId + ") not found or access restricted.");
        }
        if (options == null) {
            // A null options map is replaced with an empty one, so the exporter always receives a
            // map.
            options = new HashMap();
        }
        File reportFile = null;
        byte[] resultFile = null;
        try {
            reportFile = ExportTrackerReportResults.generateReportFile(user, doc, format, options);
            if (reportFile != null) {
                resultFile = FileUtils.readFileToByteArray(reportFile);
                //delete the temporary file
                if (!log.isTraceEnabled()) {
                    // The temporary file is removed only when trace logging is off; with trace
                    // enabled it stays on disk.
                    reportFile.delete();
                }
            }
        } catch (Exception ex) {
            // Generation errors are swallowed here, so the method returns null both when the
            // exporter produced no file and when it failed.
            log.warn("Cannot generate report.", ex);

        }
        return resultFile;
    }

    protected void checkLicense() {
        // The call is blocked only when a LicenseCode is present and its reports feature is
        // disabled.
        if (licenseCode != null && !licenseCode.isEnabled("reports")) {
            throw new UnsupportedOperationException("Module 'Reports' is not enabled in " + licenseCode.getType());
        }
    }

}
