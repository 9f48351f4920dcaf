/*
 * Builds a tracker report definition from a submitted Struts form, turns it into XML, and saves
 * that XML as a new or existing document through the artifact manager. doExecute chooses where the
 * user goes next and calls exec to save. It then records a history entry and releases the edit
 * soft lock whenever a document id was given. exec loads or creates the document, resets several
 * of its attributes, and stores the XML built by createReport as a UTF-8 blob; failures become
 * action messages instead of thrown exceptions. createReport turns each selected tracker into one
 * ReportQuery of select, history, summary, filter and order-by columns, and encodeValue normalizes
 * criteria values by field input type. The form kept in the session is removed after every save
 * attempt and on cancel.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Saves a tracker report document. The document may be either new or existing. For updates, existing
 * document attributes such as name and description are overwritten.
 */
public class AddUpdateTrackerReportAction extends AutowiringAction {
    private static final Logger log = Logger.getLogger(AddUpdateTrackerReportAction.class);

    /**
     * Set through setArtifactManager and used for lookups, saving, unlocking and localized message
     * text, so it must be injected before doExecute runs.
     */
    private ArtifactManager artifactManager;

    /**
     * Order of outcomes: PREVIOUS returns at once, cancel only clears the session form, and
     * otherwise errors send the user to the input page, save-and-execute goes to the saved
     * report's own link, and anything else goes to the success or directory forward.
     */
    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        AddUpdateTrackerReportForm report = (AddUpdateTrackerReportForm) form;

        // The configured success forward is the default; when the form names a directory it is
        // replaced by a path to that directory that keeps the success forward's redirect flag,
        // e.g. directory id 42 gives "/dir/42".
        ActionForward forw = mapping.findForward("success");
        if (StringUtils.isNotBlank(report.getDir_id())) {
            forw = new ActionForward("/dir/" + report.getDir_id(), forw.getRedirect());
        }

        // This return comes before the unlock block, so with PREVIOUS nothing is saved and no soft
        // lock is released.
        if (request.getParameter("PREVIOUS") != null) {
            forw = mapping.findForward("previous");
            return forw;
        }

        if (!isCancelled(request)) {
            ActionMessages errors = new ActionMessages();

            // let's create the report document
            int doc_id = exec(request, report, errors);

            // exec returns -1 only when no usable document id was given and saving failed; a
            // failed edit still returns the id from the form, so a history entry is still written
            // for it.
            if (doc_id != -1) {
                // The entity type passed to History is EntityCache.ARTIFACT_TYPE when the form
                // carries any directory id string, otherwise the literal 51.
                History.add(request.getUserPrincipal(), report.getDir_id() != null ? EntityCache.ARTIFACT_TYPE.intValue() : 51,
                        Integer.valueOf(doc_id), null, report.getProj_id());
            }

            // Errors take priority over SAVE_EXECUTE, so a failed save never tries to open the
            // report.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                forw = mapping.getInputForward();
            } else if (request.getParameter("SAVE_EXECUTE") != null) {
                forw = mapping.findForward("execute");
                ArtifactDto rpt = new ArtifactDto();
                rpt.setId(doc_id);
                rpt.setTypeId(5);
                String path = rpt.getUrlLink();
                forw = new ActionForward(path, forw.getRedirect());
            }
        } else {
            // On cancel nothing is saved, but the cached form is dropped so the next report starts
            // from a fresh form, and the unlock below still runs.
            request.getSession().removeAttribute("addUpdateTrackerReportForm");
        }

        // Runs after saving, failing and cancelling alike, so a report opened for editing does not
        // stay locked.
        if (report.getDoc_id() != null) {
            try {
                // if the report was edited, must release the soft lock
                artifactManager.unlock(report.getUser(), Integer.valueOf(report.getDoc_id()), false);
            } catch (Throwable ex) {
                // A failed unlock is only logged, so the forward chosen above is still returned.
                log.warn("Releasing soft lock of " + request.getUserPrincipal() + " on report #" + report.getDoc_id()
                        + " failed", ex);
            }
        }

        return forw;
    }

    /**
     * Saves the report and returns the saved document id; on failure it returns the id parsed from
     * the form, or -1. Problems are added to errors instead of being thrown.
     */
    private int exec(HttpServletRequest request, AddUpdateTrackerReportForm form, ActionMessages errors) {
        UserDto user = form.getUser();
        String reportName = form.getReportName();
        String reportDescription = form.getReportDescription();
        // A blank description format is stored as null instead of an empty string.
        String reportDescriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());
        // NumberUtils.toInt yields -1 for null or non-numeric ids, and -1 is the "none given"
        // marker checked below.
        int dir_id = NumberUtils.toInt(form.getDir_id(), -1);
        int doc_id = NumberUtils.toInt(form.getDoc_id(), -1);

        ArtifactDto document = null;

        try {
            // The report is built before any document is touched, so an empty tracker selection
            // fails before any document is loaded or created.
            Report report = createReport(request, form);

            if (doc_id != -1) {
                // The changes below are made on the result of clone() and not on the instance
                // returned by findById.
                if ((document = artifactManager.findById(user, Integer.valueOf(doc_id))) != null) {
                    document = document.clone();
                }
                // For an existing document the form's project id is replaced by the stored
                // document's project, so later steps such as the history entry use that project.
                form.setProj_id((document.getProject() != null ? document.getProject().getId() : null));
            } else {
                // For a new document the form's project is used first; a parent directory that is
                // found replaces it with the directory's own project.
                document = new ArtifactDto();
                if (form.getProj_id() != null) {
                    document.setProject(new ProjectDto(form.getProj_id(), null));
                }
                if (dir_id != -1) {
                    ArtifactDto dir = artifactManager.findById(user, Integer.valueOf(dir_id));
                    if (dir != null) {
                        document.setParent(dir);
                        document.setProject(dir.getProject());
                    }
                }
            }

            // Type, name, description and format are written for both new and existing documents,
            // so an update overwrites them; the comment is always cleared.
            document.setTypeId(5);
            document.setName(reportName);
            document.setDescription(reportDescription);
            document.setDescriptionFormat(reportDescriptionFormat);
            document.setComment(null);

            // Approval workflow and published revision are cleared on the additional info only
            // when that info is present.
            if (document.getAdditionalInfo() != null) {
                document.getAdditionalInfo().setApprovalWorkflow(null);
                document.getAdditionalInfo().setPublishedRevision(null);
            }

            // The whole report definition is stored as the UTF-8 bytes of its XML form.
            BinaryStreamDto blob = BinaryStreamDtoHelper.createFromBytes(report.toXml().getBytes("UTF-8"));
            // let's create the report stored as a blob
            artifactManager.update(user, document, blob, request);
            // doc_id is read from the document after update, so the caller gets whatever id the
            // saved document carries.
            doc_id = document.getId();
        } catch (AccessRightsException ex) {
            // The denial message names the document, or "id: " plus the requested id when no
            // document object exists yet.
            String msg = document == null ? "id: " + doc_id : document.getName();
            errors.add(ActionMessages.GLOBAL_MESSAGE,
                       new ActionMessage("docs.edit.doc.permission.denied", user.getName(), msg));
        } catch (Exception ex) {
            // Every other failure, including the IllegalArgumentException from createReport for an
            // empty tracker selection, is shown through its exception message.
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
        } finally {
            // clear the cache, so that the creation of a new report will need a new cache
            request.getSession().removeAttribute("addUpdateTrackerReportForm");
        }

        return doc_id;
    }

    /**
     * Construct a report from the form data.
     *
     * @param request
     *            the current request, used to look up the localized error text
     * @param form
     *            form data defining the report
     * @return Report the report data
     */
    private Report createReport(HttpServletRequest request, AddUpdateTrackerReportForm form) {
        log.info("Creating a new report...");

        Report report = new Report();

        // Report-level flags come from the form, and the version string is the running release id.
        report.setCMDB(form.isCMDB());
        report.setVersion(Config.getReleaseId().toString());
        report.setMerged(form.isMerged());

        if (form.isMerged()) {
            log.debug("Report is merged");
        }

        // Each selected tracker id yields one ReportQuery, added to the report in selection order.
        String[] trackerId = form.getTrackerIds();

        // An empty or missing selection aborts the build with a localized message built from the
        // message key and the given fallback text.
        if (trackerId == null || trackerId.length == 0) {
            throw new IllegalArgumentException(artifactManager.getText(request,
                                                                       "error.report.select_trackers_simple",
                                                                       "Please select at least one source tracker"));
        }

        for (int i = 0; i < trackerId.length; i++) {
            String tracker_id = trackerId[i];
            // In a merged report every query reads its metadata from the one merged tracker map;
            // otherwise each uses its own tracker's map.
            Map<String, Object> tracker = form.isMerged() ? form.getMergedTracker() : form.getTracker(tracker_id);
            ReportQuery reportQuery = new ReportQuery();
            report.addReportQuery(reportQuery);

            // add the selected columns
            String[] selectedColumnIds = form.getSelectedColumnIds(tracker_id);

            if (selectedColumnIds != null) {
                for (String selectedColumnId : selectedColumnIds) {
                    // Column ids must be numeric; a non-numeric id throws NumberFormatException,
                    // which exec reports as an error.
                    int label_id = Integer.parseInt(selectedColumnId);

                    // Ids below 2147473647 become plain columns named by the numeric id; larger
                    // ids are looked up in the tracker's referenceStatFields map instead.
                    if (label_id < 2147473647) {
                        TrackerReportColumn sc = new TrackerReportColumn();

                        sc.setName(label_id);
                        reportQuery.addSelectColumn(sc);
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<Integer, String> referenceStatFields = (Map<Integer, String>) tracker.get("referenceStatFields");

                        // a stat query field as a select column
                        if (referenceStatFields != null && (selectedColumnId = referenceStatFields.get(label_id)) != null) {
                            ReportColumn col = new ReportColumn();
                            col.setLabelId(String.valueOf(86));
                            col.setName(selectedColumnId);
                            reportQuery.addSelectColumn(col);
                        }
                    }
                }
            }

            int j;
            // add the selected history fields (checkboxes)
            String[] historyFields = form.getSelectedHistoryFields(tracker_id);

            @SuppressWarnings("unchecked")
            List<LabelValueBean> historyList = (List<LabelValueBean>) tracker.get("historyList");

            // Each selected history value becomes one column whose name is the label of the
            // historyList entry with exactly the same value, left unset when none matches.
            for (j = 0; historyFields != null && j < historyFields.length; j++) {
                TrackerReportColumn sc = new TrackerReportColumn();

                for (LabelValueBean choice : historyList) {
                    if (choice.getValue().equals(historyFields[j])) {
                        sc.setName(choice.getLabel());
                        break;
                    }
                }

                // set the appropriate history label id
                String prefix = ((String) tracker.get("id")) + "-";
                // The value is split on commas and every part becomes an in-value, e.g. tracker
                // "12" with "12-7,3" adds "12-7" and "3" and sets label id "7".
                String[] values = historyFields[j].split(",");
                for (int v = 0; v < values.length; ++v) {
                    sc.addInValue(values[v]);
                    if (values[v].startsWith(prefix)) {
                        // the last value with this tracker prefix determines the label id
                        sc.setLabelId(values[v].substring(prefix.length()));
                    }
                }

                reportQuery.addHistoryField(sc);
            }

            // add the selected summary fields (checkboxes)
            String[] summaryFields = form.getSelectedSummaryFields(tracker_id);

            // Each summary id is matched by string against summaryList ids; only the first match
            // adds a column, and ids with no match are dropped.
            if (summaryFields != null && summaryFields.length > 0) {
                @SuppressWarnings("unchecked")
                List<TrackerLayoutLabelDto> summaryList = (List<TrackerLayoutLabelDto>) tracker.get("summaryList");

                for (String summaryField : summaryFields) {
                    for (TrackerLayoutLabelDto field : summaryList) {
                        if (field.getId().toString().equals(summaryField)) {
                            TrackerReportColumn sc = new TrackerReportColumn();
                            sc.setLabelId(summaryField);
                            sc.setName(field.getLabel());
                            reportQuery.addSummaryColumn(sc);
                            break;
                        }
                    }
                }
            }

            // add the tracker (including merged) as implicit filter
            TrackerReportColumn trackerIdFilter = new TrackerReportColumn();
            // Every query gets a filter on TASK.type_id with label id 1, so rows are limited to
            // the selected trackers.
            reportQuery.addFilterColumn(trackerIdFilter);
            trackerIdFilter.setName("TASK.type_id");
            trackerIdFilter.setLabelId(Integer.toString(1));

            // The first query of a merged report filters on the whole array of selected tracker
            // ids; every other query filters on its own tracker id alone.
            if (i == 0 && report.isMerged()) {
                trackerIdFilter.setValue(trackerId);
            } else {
                trackerIdFilter.setValue(tracker_id);
            }

            // User and date filters go on every query of a plain report but only on the first
            // query of a merged one.
            if (!report.isMerged() || i == 0) {
                // add the filters if required
                String submitters = StringUtils.trimToNull(form.getSubmittedByReferenceIds());

                // A user filter is added only when its reference id string is non-blank after
                // trimming, and it carries the form's matching negation flag.
                if (submitters != null) {
                    ReportColumn userFilter = new TrackerReportColumn();
                    userFilter.setName("TASK.submitted_by");
                    userFilter.setLabelId(Integer.toString(6));
                    userFilter.setNot(form.isNegateSubmittedBy());
                    userFilter.setValue(submitters);

                    reportQuery.addFilterColumn(userFilter);
                }

                String modifiers = StringUtils.trimToNull(form.getModifiedByReferenceIds());

                if (modifiers != null) {
                    ReportColumn userFilter = new TrackerReportColumn();
                    userFilter.setName("TASK.modified_by");
                    userFilter.setLabelId(Integer.toString(75));
                    userFilter.setNot(form.isNegateModifiedBy());
                    userFilter.setValue(modifiers);

                    reportQuery.addFilterColumn(userFilter);
                }

                String assignees = StringUtils.trimToNull(form.getAssignedToReferenceIds());

                if (assignees != null) {
                    ReportColumn userFilter = new TrackerReportColumn();
                    userFilter.setName("ASSIGNED_TO_USER.id");
                    userFilter.setLabelId(Integer.toString(5));
                    userFilter.setNot(form.isNegateAssignedTo());
                    userFilter.setValue(assignees);

                    reportQuery.addFilterColumn(userFilter);
                }

                String supervisors = StringUtils.trimToNull(form.getSupervisorReferenceIds());

                if (supervisors != null) {
                    ReportColumn userFilter = new TrackerReportColumn();
                    userFilter.setName("SUPERVISOR.id");
                    userFilter.setLabelId(Integer.toString(32));
                    userFilter.setNot(form.isNegateSupervisor());
                    userFilter.setValue(supervisors);

                    reportQuery.addFilterColumn(userFilter);
                }

                // Each date range present in the form becomes a filter column that carries the
                // range itself instead of in-values.
                DateRange dateRange = form.getStartDate();

                if (dateRange != null) {
                    ReportColumn rc = new TrackerReportColumn();
                    rc.setLabelId(Integer.toString(8));
                    rc.setName("TASK.start_date");
                    rc.setDateRange(dateRange);

                    reportQuery.addFilterColumn(rc);
                }

                // dateRange is reused for each later date filter, and each one is checked for null
                // separately.
                if ((dateRange = form.getEndDate()) != null) {
                    ReportColumn rc = new TrackerReportColumn();
                    rc.setLabelId(Integer.toString(9));
                    rc.setName("TASK.close_date");
                    rc.setDateRange(dateRange);

                    reportQuery.addFilterColumn(rc);
                }

                if ((dateRange = form.getClosedAt()) != null) {
                    ReportColumn rc = new TrackerReportColumn();
                    rc.setLabelId(Integer.toString(81));
                    rc.setName("TASK.closed_at");
                    rc.setDateRange(dateRange);

                    reportQuery.addFilterColumn(rc);
                }

                if ((dateRange = form.getSubmittedAt()) != null) {
                    ReportColumn rc = new TrackerReportColumn();
                    rc.setLabelId(Integer.toString(4));
                    rc.setName("TASK.submitted_at");
                    rc.setDateRange(dateRange);

                    reportQuery.addFilterColumn(rc);
                }

                if ((dateRange = form.getLastModifiedAt()) != null) {
                    ReportColumn rc = new TrackerReportColumn();
                    rc.setName("TASK.modified_at");
                    rc.setLabelId(Integer.toString(74));
                    rc.setDateRange(dateRange);

                    reportQuery.addFilterColumn(rc);
                }
            }

            Map<String, String[]> dropDownSelection = form.getTrackerDropDownSelections(tracker_id);

            // add the filter values on user-defined choice fields
            if (dropDownSelection != null) {
                for (Map.Entry<String, String[]> entry : dropDownSelection.entrySet()) {
                    String lbl_id = entry.getKey();
                    String[] filterValues = entry.getValue();

                    // An entry whose first value is empty is skipped even when later values are
                    // not empty.
                    if (filterValues == null || filterValues[0].length() == 0) {
                        continue;
                    }

                    ReportColumn rc = new TrackerReportColumn();
                    rc.setName(lbl_id);

                    // Negation flags are looked up under tracker id, underscore, label id, e.g.
                    // "12_1000"; a missing flag means the filter is not negated.
                    Boolean not = form.getNotSelection(tracker_id + "_" + lbl_id);

                    rc.setNot(not != null && not);

                    reportQuery.addFilterColumn(rc);

                    for (j = 0; j < filterValues.length; j++) {
                        rc.addInValue(filterValues[j]);
                    }
                }
            }

            // Dynamic choice fields listed in the tracker map each become a filter whose value is
            // the trimmed text entered for that field; blank entries are skipped.
            @SuppressWarnings("unchecked")
            List<TrackerLayoutLabelDto> dynChoiceFields = (List<TrackerLayoutLabelDto>) tracker.get("dynChoiceFlds");

            if (dynChoiceFields != null) {
                for (TrackerLayoutLabelDto fld : dynChoiceFields) {
                    String key = tracker_id + "_" + fld.getId();
                    Boolean not = form.getNotSelection(key);
                    String val = StringUtils.trimToNull(form.getDynChoiceValue(key));

                    if (val == null) {
                        continue;
                    }

                    ReportColumn rc = new TrackerReportColumn();
                    rc.setName(fld.getId().toString());
                    rc.setNot(not != null && not);
                    rc.setValue(val);

                    // In a merged report a choice field whose trimmed label maps to more than one
                    // group in fieldMap gets one extra in-value per group, e.g. key 3 with list
                    // [10, 11] adds "3:10,11".
                    if (fld.isChoiceField() && report.isMerged()) {
                        // in case a dynamic choice-dropdown is created in a merged view, it has to be handled properly
                        @SuppressWarnings("unchecked")
                        Map<String, Map<Integer, List<Integer>>> fieldMap = (Map<String, Map<Integer, List<Integer>>>) tracker.get("fieldMap");

                        if (fieldMap != null) {
                            Map<Integer, List<Integer>> trackerIdsGroupedByFieldIds = fieldMap.get(fld.getLabelWithoutBR().trim());

                            if (trackerIdsGroupedByFieldIds != null && trackerIdsGroupedByFieldIds.size() > 1) {
                                for (Map.Entry<Integer, List<Integer>> entry : trackerIdsGroupedByFieldIds.entrySet()) {
                                    rc.addInValue(entry.getKey() + ":" + StringUtils.join(entry.getValue(), ','));
                                }
                            }
                        }
                    }

                    reportQuery.addFilterColumn(rc);
                }
            }

            // The layout resolves criteria fields; when there is no layout, every criteria value
            // is stored as entered.
            TrackerLayoutDto layout = (TrackerLayoutDto) tracker.get("layout");
            // Up to ten criteria rows per tracker are read, keyed by tracker id, underscore and
            // row index, e.g. "12_0" through "12_9"; the same keys also carry the reference rows
            // handled below.
            int numCriteria = 10;

            for (j = 0; j < numCriteria; ++j) {
                String key = tracker_id + "_" + j;
                String label_id = form.getCriteriaField(key);
                String cmpOp = form.getCriteriaCmpOp(key);

                // A row needs both a field and a comparison operator; the operator becomes the
                // first in-value and the encoded value the second.
                if (StringUtils.isNotBlank(label_id) && StringUtils.isNotBlank(cmpOp)) {
                    TrackerLayoutLabelDto field = layout != null ? layout.getField(label_id) : null;
                    ReportColumn rc = new TrackerReportColumn();
                    rc.setName(label_id);
                    rc.setNot(Boolean.TRUE.equals(form.getCriteriaNot(key)));
                    rc.addInValue(cmpOp);

                    String strVal = form.getCriteriaValue(key);

                    if (StringUtils.isNotBlank(strVal) && field != null) {
                        // An operator starting with 'i' treats the value as a comma list, so each
                        // token is trimmed, encoded and rejoined, e.g. "1, 2" on an integer field
                        // gives "1,2".
                        if (cmpOp.charAt(0) == 'i') {
                            StringBuilder encoded = new StringBuilder(strVal.length() + 8);
                            StringTokenizer parser = new StringTokenizer(strVal, ",");

                            while (parser.hasMoreTokens()) {
                                encoded.append(encodeValue(form, field, parser.nextToken().trim()));
                                if (parser.hasMoreTokens()) {
                                    encoded.append(",");
                                }
                            }

                            strVal = encoded.toString();
                        } else {
                            strVal = encodeValue(form, field, strVal);
                        }
                    }

                    // A blank value, or a field the layout does not know, is added as entered,
                    // which may be null.
                    rc.addInValue(strVal);

                    // The same per-group fieldMap in-values used for dynamic choices are appended
                    // here for any field the layout knows.
                    if ((field != null) && report.isMerged()) {
                        @SuppressWarnings("unchecked")
                        Map<String, Map<Integer, List<Integer>>> fieldMap = (Map<String, Map<Integer, List<Integer>>>) tracker.get("fieldMap");

                        if (fieldMap != null) {
                            Map<Integer, List<Integer>> trackerIdsGroupedByFieldIds = fieldMap.get(field.getLabelWithoutBR().trim());

                            if (trackerIdsGroupedByFieldIds != null && trackerIdsGroupedByFieldIds.size() > 1) {
                                for (Map.Entry<Integer, List<Integer>> entry : trackerIdsGroupedByFieldIds.entrySet()) {
                                    rc.addInValue(entry.getKey() + ":" + StringUtils.join(entry.getValue(), ','));
                                }
                            }
                        }
                    }

                    reportQuery.addFilterColumn(rc);
                }

                // handle references
                String referenceType = form.getReferencesType(key);

                // A reference row must look like "field|types" and is split at the first '|', e.g.
                // "17|3,5" gives field "17" and types "3,5"; empty flags and filter become "0".
                if (StringUtils.isNotBlank(referenceType) && referenceType.contains("|")) {
                    final String refField = StringUtils.substringBefore(referenceType, "|");
                    final String typeList = StringUtils.substringAfter(referenceType, "|");

                    ReportColumn rc = new TrackerReportColumn();
                    rc.setName(String.valueOf(86));
                    rc.setNot(Boolean.TRUE.equals(form.getReferencesNot(key)));
                    rc.addInValue(refField);
                    rc.addInValue(typeList);
                    rc.addInValue(StringUtils.defaultIfEmpty(form.getReferencesFlags(key), "0"));
                    rc.addInValue(StringUtils.defaultIfEmpty(form.getReferencesFilter(key), "0"));

                    reportQuery.addFilterColumn(rc);
                }
            }

            // Extra where text is passed through unchanged when present.
            String extraWhere = form.getExtraWhere(tracker_id);

            if (extraWhere != null) {
                reportQuery.setExtraWhere(extraWhere);
            }

            // Up to ten order-by rows per tracker; a row sorts ASC only when its ascend flag is
            // true, so a missing flag means DESC.
            for (j = 0; j < 10; j++) {
                // add the order by columns
                String orderByColumnIds = form.getOrderByColumnIds(tracker_id + "_" + j);

                if (StringUtils.trimToNull(orderByColumnIds) != null) {
                    ReportColumn sc = new TrackerReportColumn();
                    reportQuery.addOrderByColumn(sc);

                    // The column name is the untrimmed string, though only the trimmed form was
                    // tested for blankness.
                    sc.setName(orderByColumnIds);

                    Boolean asc = form.getAscend(tracker_id + "_" + j);

                    sc.setOrder(asc != null && asc ? "ASC" : "DESC");
                }
            }
        }

        return report;
    }

    /**
     * Rewrites a criteria value into a form that does not depend on the user's locale, chosen by
     * the field's input type; types other than 1, 2 and 3 pass through. The whole conversion sits
     * inside one try, so any Exception, including a bad number or date, returns the value as
     * entered.
     */
    protected String encodeValue(AddUpdateTrackerReportForm form, TrackerLayoutLabelDto field, String value) {
        try {
            switch (field.getInputType()) {
            case 1: {
                // Reparsing drops leading zeros and a plus sign, e.g. "007" becomes "7", while "
                // 7" fails to parse and is kept as entered.
                value = Integer.toString(Integer.parseInt(value));
                break;
            }

            case 2: {
                // The value is parsed with the form's decimal format and stored as the parsed
                // number's toString, so the user's own number format is not kept.
                value = form.getDecimalFormat().parse(value).toString();
                break;
            }

            case 3: {
                // A named date choice takes precedence and is stored by its id; any other text is
                // parsed as a date for the form's user and locale and written in the GMT date-time
                // format.
                DateChoice choice = DateChoice.findDefinition(value);

                if (choice != null) {
                    value = choice.getId().toString();
                } else {
                    Date date = FancyDate.getInstance(value, form.getUser(), form.getLocale());

                    value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
                }
                break;
            }

            default:
                break;
            }
        } catch (Exception ignore) {
            // values that cannot be parsed are kept as entered
        }

        return value;
    }

    /**
     * Dependency injection.
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        // Called by the dependency injection container; doExecute and its helpers use this manager
        // for every lookup, save and unlock.
        this.artifactManager = artifactManager;
    }

}
