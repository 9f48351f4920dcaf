/*
 * Saves a tracker report as a document artifact from a multi-tracker report form submitted through
 * Struts. doExecute picks the forward and hands the form to exec; exec asks createReport to turn
 * the form into a Report and serialises it to XML. It then loads or creates the artifact and
 * stores the XML as its content through the artifact manager. createReport builds one query per
 * selected tracker and relies on encodeValue to normalise typed criteria values. The DAO, manager
 * and wiki processor come in through setters and must be set before a request runs, and every save
 * attempt removes the form from the session.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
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

public class AddUpdateTrackerReportAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(AddUpdateTrackerReportAction.class);
	/**
	 * Used by exec to load an existing report or its parent directory.
	 */
	private ArtifactDao artifactDao;
	/**
	 * Persists the artifact together with the report XML stream.
	 */
	private ArtifactManager artifactManager;
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * PREVIOUS wins over everything else and returns without saving or clearing the session form.
	 * Otherwise a non-cancelled request is saved, and the forward is chosen in this order:
	 * validation or save errors, then SAVE_EXECUTE, then the default success forward.
	 */
	public ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		ActionForward forw = mapping.findForward("success");

		if (request.getParameter("PREVIOUS") != null) {
			forw = mapping.findForward("previous");

			return forw;
		}

		if (!isCancelled(request)) {
			AddUpdateTrackerReportForm report = (AddUpdateTrackerReportForm) form;
			ActionMessages errors = new ActionMessages();
			// exec returns -1 only when a new report could not be created, so for a failed edit
			// the requested id is still recorded in History.
			int doc_id = this.exec(request, report, errors);
			
			if (doc_id != -1) {
				History.add(request.getUserPrincipal(), 51, doc_id, report.getProj_id());
			}
			
			if (!errors.isEmpty()) {
				this.saveErrors(request, errors);
				forw = mapping.getInputForward();
			} else if (request.getParameter("SAVE_EXECUTE") != null) {
				forw = mapping.findForward("execute");
				// The saved id is appended as a query string, e.g. a forward path "/run.do" and id
				// 42 give "/run.do?doc_id=42", keeping the original redirect flag.
				String path = forw.getPath() + "?doc_id=" + doc_id;
				forw = new ActionForward(path, forw.getRedirect());
			}
		} else { // cancelled
			// Cancel only drops the session form; nothing is saved and the default success forward
			// is returned.
			request.getSession().removeAttribute("addUpdateTrackerReportForm");
		}

		return forw;
	}

	@SuppressWarnings({"unchecked"})
	private int exec(HttpServletRequest request, AddUpdateTrackerReportForm form, ActionMessages errors) {
		UserDto user = (UserDto) request.getUserPrincipal();
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		String reportName = form.getReportName();
		String reportDescription = form.getReportDescription();
		String reportDescriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());
		// NumberUtils.toInt yields -1 for null or non-numeric text, so a garbled doc_id is treated
		// as a new report and a garbled dir_id as no parent.
		int dir_id = NumberUtils.toInt(form.getDir_id(), -1);
		int doc_id = NumberUtils.toInt(form.getDoc_id(), -1);
		
		ArtifactDto document = null;
		try {
			// The report XML is built before any lookup, so a malformed form field (e.g. a
			// non-numeric column id) fails here and is reported through the generic catch.
			Report report = this.createReport(form);
			String xmlString = report.toXml();
			ByteArrayInputStream input = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

			if (doc_id != -1) {
				// Edit report
				document = artifactDao.findById(user, doc_id);
			} else {
				// create report
				document = new ArtifactDto();
				// A new artifact needs its additional-info and status objects, because the
				// additional info is dereferenced further down before saving.
				document.setAdditionalInfo(new ArtifactAdditionalInfoDto());
				document.getAdditionalInfo().setStatus(new ArtifactStatusDto());

				if (form.getProj_id() != null) {
					document.setProject(new ProjectDto(form.getProj_id(), null));
				}
				
				if (dir_id != -1) {
					document.setParent(artifactDao.findById(user, dir_id));
				}
			}
			
			// The same type id and name are applied whether the document was loaded or newly
			// created.
			document.setTypeId(5);
			document.setName(reportName);
			
			// The context wraps the document itself, so the after-saving step sees the fields set
			// by the update call.
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, document, user);

			// Wiki text is pre-processed only when the submitted format is a wiki format; other
			// formats are stored as entered.
			if (wikiMarkupProcessor.isWikiFormat(reportDescriptionFormat)) {
				reportDescription = wikiMarkupProcessor.processBeforeSaving(request, reportDescription, wikiContext);
			}

			document.setDescription(reportDescription);
			document.setDescriptionFormat(reportDescriptionFormat);

			// Every save clears the approval workflow and published revision, for edits as well as
			// creates.
			document.getAdditionalInfo().setApprovalWorkflow(null);
			document.getAdditionalInfo().setPublishedRevision(null);
			artifactManager.update(user, document, new ActionData(null, null, input, request));

			wikiMarkupProcessor.processAfterSaving(request, reportDescription, wikiContext);			
			
			// The id is read only after the update call, so a newly created document reports the
			// id it has after saving.
			doc_id = document.getId();
		} catch (AccessRightsException ex) {
			// The message names the document when it was loaded, otherwise the id, e.g. "id: 17"
			// when the lookup itself was refused.
			String msg = null;
			if (document == null) {
				msg = "id: " + doc_id;
			} else {
				msg = document.getName();
			}
			
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("docs.edit.doc.permission.denied", user.getName(), msg));
			return doc_id;
		} catch (Exception ex) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
			return doc_id;
		} finally {
			// Runs on success and on every failure path, so the session form never outlives a save
			// attempt.
			request.getSession().removeAttribute("addUpdateTrackerReportForm");
		}

		return doc_id;
	}

	@SuppressWarnings({"unchecked"})
	private Report createReport(AddUpdateTrackerReportForm form) {

		log.info("Creating a new report...");

		Report report = new Report();
		report.setCMDB(form.isCMDB());
		report.setMerged(form.isMerged());

		if (form.isMerged()) {
			log.debug("Report is merged");
		}

		// for each selected tracker
		String[] trackerId = form.getTrackerIds();
		for (int i = 0; i < trackerId.length; i++) {
			String tracker_id = trackerId[i];
			Map tracker = form.isMerged() ? form.getMergedTracker() : form.getTracker(tracker_id);
			ReportQuery reportQuery = new ReportQuery();
			report.addReportQuery(reportQuery);

			// get the selected columns
			String[] selectedColumnIds = form.getSelectedColumnIds(tracker_id);
			// A null selection adds no columns; Integer.parseInt throws on a non-numeric id, which
			// exec reports as an error.
			for (int j = 0; selectedColumnIds != null && j < selectedColumnIds.length; j++) {
				TrackerReportColumn sc = new TrackerReportColumn();
				reportQuery.addSelectColumn(sc);
				int label_id = Integer.parseInt(selectedColumnIds[j]);
				sc.setName(label_id);
			}

			String[] historyFields = form.getSelectedHistoryFields(tracker_id);
			// historyList must be present in the tracker map whenever history fields are selected,
			// since it is iterated for each field.
			List<LabelValueBean> historyList = (List<LabelValueBean>) tracker.get("historyList");
			for (int j = 0; historyFields != null && j < historyFields.length; j++) {
				TrackerReportColumn sc = new TrackerReportColumn();
				// The column name comes from the label of the list entry whose value equals the
				// whole submitted string; with no match the name stays unset.
				for (LabelValueBean choice : historyList) {
					if (choice.getValue().equals(historyFields[j])) {
						sc.setName(choice.getLabel());
						break;
					}
				}
				// Each comma-separated part becomes an in-value, and a part prefixed with the
				// tracker id sets the label id. For example, tracker "12" and value "12-7,3" give
				// in-values "12-7" and "3" and label id "7".
				String prefix = (String)tracker.get("id") + "-";
				String[] values = historyFields[j].split(",");
				for (int v = 0; v < values.length; v++) {
					sc.addInValue(values[v]);
					if (values[v].startsWith(prefix)) {
						sc.setLabelId(values[v].substring(prefix.length()));
					}
				}

				reportQuery.addHistoryField(sc);
			}

			{
				// the tracker id is a filter
				TrackerReportColumn sc = new TrackerReportColumn();
				reportQuery.addFilterColumn(sc);
				sc.setName("TASK.type_id");
				sc.setLabelId(Integer.toString(1));
				// Merged reports give the first query the whole tracker id array, so one query
				// spans all trackers; the later queries filter on their own id.
				if (i == 0 && report.isMerged()) {  // for merged reports the first query filters on all tracker ids
					sc.setValue(trackerId);
				} else {
					sc.setValue(tracker_id);
				}
			}

			if (!report.isMerged() || i == 0) {
				// the non-mergeable fields (TASK_BEAN) can go inside the
				// form only for non-merged reports, or the first tracker in
				// a merged report

				// Submitted By
				String submitters = StringUtils.trimToNull(form.getSubmittedByReferenceIds());
				// trimToNull turns blank input into no filter, so whitespace alone never produces
				// a user filter.
				if (submitters != null) {
					ReportColumn userFilter = new TrackerReportColumn();
					reportQuery.addFilterColumn(userFilter);
					userFilter.setName("TASK.submitted_by");
					userFilter.setLabelId(Integer.toString(6));
					userFilter.setNot(form.isNegateSubmittedBy());
					userFilter.setValue(submitters);
				}

				// Modified By
				String modifiers = StringUtils.trimToNull(form.getModifiedByReferenceIds());
				if (modifiers != null) {
					ReportColumn userFilter = new TrackerReportColumn();
					reportQuery.addFilterColumn(userFilter);
					userFilter.setName("TASK.modified_by");
					userFilter.setLabelId(Integer.toString(75));
					userFilter.setNot(form.isNegateModifiedBy());
					userFilter.setValue(modifiers);
				}

				// Assigned To
				String assignees = StringUtils.trimToNull(form.getAssignedToReferenceIds());
				if (assignees != null) {
					ReportColumn userFilter = new TrackerReportColumn();
					reportQuery.addFilterColumn(userFilter);
					userFilter.setName("ASSIGNED_TO_USER.id");
					userFilter.setLabelId(Integer.toString(5));
					userFilter.setNot(form.isNegateAssignedTo());
					userFilter.setValue(assignees);
				}

				// Supervisors
				String supervisors = StringUtils.trimToNull(form.getSupervisorReferenceIds());
				if (supervisors != null) {
					ReportColumn userFilter = new TrackerReportColumn();
					reportQuery.addFilterColumn(userFilter);
					userFilter.setName("SUPERVISOR.id");
					userFilter.setLabelId(Integer.toString(32));
					userFilter.setNot(form.isNegateSupervisor());
					userFilter.setValue(supervisors);
				}

				// Duration text takes precedence over the from/to pair; the filter is added only
				// when the resulting range has at least one bound.
				DateRange dateRange;
				if (StringUtils.trimToNull(form.getStartDateDuration()) != null) {
					dateRange = new DateRange(form.getStartDateDuration());
				} else {
					dateRange = new DateRange(form.getStartDateFrom(), form.getStartDateTo());
				}
				if (dateRange.getBeginDate() != null || dateRange.getEndDate() != null) {
					ReportColumn rc = new TrackerReportColumn();
					rc.setLabelId(Integer.toString(8));
					rc.setName("TASK.start_date");
					reportQuery.addFilterColumn(rc);
					rc.setDateRange(dateRange);
				}

				// The same variable is reused for each date field, and each range is rebuilt
				// before it is tested.
				if (StringUtils.trimToNull(form.getEndDateDuration()) != null) {
					dateRange = new DateRange(form.getEndDateDuration());
				} else {
					dateRange = new DateRange(form.getEndDateFrom(), form.getEndDateTo());
				}
				if (dateRange.getBeginDate() != null || dateRange.getEndDate() != null) {
					ReportColumn rc = new TrackerReportColumn();
					rc.setLabelId(Integer.toString(9));
					rc.setName("TASK.close_date");
					reportQuery.addFilterColumn(rc);
					rc.setDateRange(dateRange);
				}

				if (StringUtils.trimToNull(form.getClosedAtDuration()) != null) {
					dateRange = new DateRange(form.getClosedAtDuration());
				} else {
					dateRange = new DateRange(form.getClosedAtFrom(), form.getClosedAtTo());
				}
				if (dateRange.getBeginDate() != null || dateRange.getEndDate() != null) {
					ReportColumn rc = new TrackerReportColumn();
					rc.setLabelId(Integer.toString(81));
					rc.setName("TASK.closed_at");
					reportQuery.addFilterColumn(rc);
					rc.setDateRange(dateRange);
				}

				if (StringUtils.trimToNull(form.getSubmittedAtDuration()) != null) {
					dateRange = new DateRange(form.getSubmittedAtDuration());
				} else {
					dateRange = new DateRange(form.getSubmittedAtFrom(), form.getSubmittedAtTo());
				}
				if (dateRange.getBeginDate() != null || dateRange.getEndDate() != null) {
					ReportColumn rc = new TrackerReportColumn();
					rc.setName("TASK.submitted_at");
					rc.setLabelId(Integer.toString(4));
					reportQuery.addFilterColumn(rc);
					rc.setDateRange(dateRange);
				}

				if (StringUtils.trimToNull(form.getLastModifiedAtDuration()) != null) {
					dateRange = new DateRange(form.getLastModifiedAtDuration());
				} else {
					dateRange = new DateRange(form.getLastModifiedAtFrom(), form.getLastModifiedAtTo());
				}
				if (dateRange.getBeginDate() != null || dateRange.getEndDate() != null) {
					ReportColumn rc = new TrackerReportColumn();
					rc.setName("TASK.modified_at");
					rc.setLabelId(Integer.toString(74));
					reportQuery.addFilterColumn(rc);
					rc.setDateRange(dateRange);
				}
			}  // !merge || i == 0

			// Keys are label ids and values are the selected options for this tracker.
			Map<String, String[]> dropDownSelection = form.getTrackerDropDownSelections(tracker_id); // this is actually a set of selection lists
			if (dropDownSelection != null) {
				for (Map.Entry<String, String[]> entry : dropDownSelection.entrySet()) {
					String lbl_id = entry.getKey();
					String[] filterValues = entry.getValue();

					// An entry is skipped when it has no values or its first value is empty, which
					// covers an "any" choice sent as an empty option.
					if (filterValues == null || filterValues[0].length() == 0) {
						continue;
					}

					ReportColumn rc = new TrackerReportColumn();
					rc.setName(lbl_id);
					// The negation flag is keyed by "<trackerId>_<labelId>"; a missing flag means
					// no negation.
					Boolean not = form.getNotSelection(tracker_id + "_" + lbl_id);
					rc.setNot(not != null && not);
					reportQuery.addFilterColumn(rc);
					for (int k = 0; k < filterValues.length; k++) {
						rc.addInValue(filterValues[k]);
					}
				}
			}

			List<TrackerLayoutLabelDto> dynChoiceFields = (List<TrackerLayoutLabelDto>) tracker.get("dynChoiceFlds");
			if (dynChoiceFields != null) {
				for (TrackerLayoutLabelDto fld : dynChoiceFields) {
					String key = tracker_id + "_" + fld.getId();
					Boolean not = form.getNotSelection(key);
					// Only a non-blank dynamic-choice value creates a filter column.
					String val = StringUtils.trimToNull(form.getDynChoiceValue(key));
					if (val != null) {
						ReportColumn rc = new TrackerReportColumn();
						rc.setName(fld.getId().toString());
						rc.setNot(not != null && not);
						rc.setValue(val);

						// When the field label maps to more than one entry, each entry is appended
						// as "key:v1,v2", e.g. key 3 with list [10, 11] gives "3:10,11".
						if (report.isMerged()) {
							Map<String, Map<Integer, List<Integer>>> fieldMap = (Map<String, Map<Integer, List<Integer>>>) tracker.get("fieldMap");
							if (fieldMap != null) {
								Map<Integer, List<Integer>> trackerIdsGroupedByFieldIds = fieldMap.get(fld.getLabelWithoutBR().trim());
								if (trackerIdsGroupedByFieldIds != null && trackerIdsGroupedByFieldIds.size() > 1) {
									for (Map.Entry<Integer, List<Integer>> entry : trackerIdsGroupedByFieldIds.entrySet()) {
										rc.addInValue(String.valueOf(entry.getKey()) + ':' + StringUtils.join(entry.getValue(), ','));
									}
								}
							}
						}

						reportQuery.addFilterColumn(rc);
					}
				}
			}
			
			TrackerLayoutDto layout = (TrackerLayoutDto) tracker.get("layout");
			
			// Criteria fields
			for (int j = 0; j < 10; j++) {
				
				// Up to ten criteria slots per tracker, keyed "<trackerId>_0" through
				// "<trackerId>_9".
				String key = tracker_id + "_" + j;
				
				String label_id = form.getCriteriaField(key);
					String cmpOp = form.getCriteriaCmpOp(key);
				// A slot counts only when both a field and an operator are chosen; a blank value
				// is still added as given.
				if (StringUtils.isNotBlank(label_id) && StringUtils.isNotBlank(cmpOp)) {
					TrackerLayoutLabelDto field = layout != null ? layout.getField(label_id) : null;
					ReportColumn rc = new  TrackerReportColumn();
					rc.setName(label_id);
					rc.setNot(Boolean.TRUE.equals(form.getCriteriaNot(key)));
					// The in-values are ordered: operator first, then the value, then any
					// merged-field mappings.
					rc.addInValue(cmpOp);
					String strVal = form.getCriteriaValue(key);
					// Values are encoded only when the field is found in the tracker layout;
					// otherwise the raw text is stored.
					if(StringUtils.isNotBlank(strVal) && field != null) {
						// An operator beginning with 'i' takes a comma-separated list, so each
						// trimmed token is encoded separately and the parts are rejoined. For
						// example, "1, 2" on an integer field becomes "1,2".
						if(cmpOp.charAt(0) == 'i') {
							StringBuilder encoded = new StringBuilder(strVal.length() + 8);
							StringTokenizer parser = new StringTokenizer(strVal, ",");
							while(parser.hasMoreTokens()) {
								encoded.append(encodeValue(form, field, parser.nextToken().trim()));
								if(parser.hasMoreTokens()) {								
									encoded.append(",");
								}
							}
							strVal = encoded.toString();
						} else {							
							strVal = encodeValue(form, field, strVal);
						}
					}
					rc.addInValue(strVal);					
					// Merged mappings are added in the same "key:v1,v2" form as for dynamic-choice
					// fields, and only when more than one entry exists.
					if(field != null && report.isMerged()) {
							Map<String, Map<Integer, List<Integer>>> fieldMap = (Map<String, Map<Integer, List<Integer>>>) tracker.get("fieldMap");
							if (fieldMap != null) {
								Map<Integer, List<Integer>> trackerIdsGroupedByFieldIds = fieldMap.get(field.getLabelWithoutBR().trim());
								if (trackerIdsGroupedByFieldIds != null && trackerIdsGroupedByFieldIds.size() > 1) {
									for (Map.Entry<Integer, List<Integer>> entry : trackerIdsGroupedByFieldIds.entrySet()) {
										rc.addInValue(String.valueOf(entry.getKey()) + ':' + StringUtils.join(entry.getValue(), ','));
									}
								}
							}
					}
					reportQuery.addFilterColumn(rc);
				}
			}

			// get additional where clause
			String extraWhere = form.getExtraWhere(tracker_id);
			// A null extra where clause leaves any clause on the query unchanged.
			if (extraWhere != null) {
				reportQuery.setExtraWhere(extraWhere);
			}

			// get orderby columns
			for (int j = 0; j < 10; j++) {
				String orderByColumnIds = form.getOrderByColumnIds(tracker_id + "_" + j);
				if (StringUtils.trimToNull(orderByColumnIds) != null) {
					ReportColumn sc = new TrackerReportColumn();
					reportQuery.addOrderByColumn(sc);
					sc.setName(orderByColumnIds);
					Boolean asc = form.getAscend(tracker_id + "_" + j);
					sc.setOrder(asc != null && asc ? "ASC" : "DESC");
				}
			}
		}

		return report;
	}

	/**
	 * Returns value encoded for saving in report DB based on input field of field.
	 * 
	 * @param form The AddUpdateTrackerReportForm instance to use locale from.
	 * @param field The field definition responsible about value of in
	 * @param value The value entered by user in report creation.
	 * 
	 * @return The encoded from of input value.
	 */
	protected String encodeValue(final AddUpdateTrackerReportForm form, final TrackerLayoutLabelDto field, String value) {
		// Input type 1 reparses integers, e.g. "007" becomes "7". Type 2 parses with the form's
		// decimal format. Type 3 stores a known date-choice id, or else parses the text relative
		// to the form's user and formats it in GMT. If parsing throws, the value is returned as
		// entered.
		try {
			switch(field.getInputType()) {
				case 1:
					value = Integer.toString(Integer.parseInt(value));
					break;
				case 2:
					value = form.getDecimalFormat().parse(value).toString();
					break;
				case 3:
					DateChoice choice = DateChoice.findDefinition(value);
					if(choice != null) {
						value = choice.getId().toString();
					} else {
						Date date = FancyDate.getInstance(value, form.getUser());					
						value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
					}
					break;
				default:
					break;
			}			
		} catch (Exception ex) {
		}
		
		return value;
	}
	
	/**
	 * exec and createReport use these collaborators without null checks, so they must be set
	 * before doExecute runs.
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
	
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}
