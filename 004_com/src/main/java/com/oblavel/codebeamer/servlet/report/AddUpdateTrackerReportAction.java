/*
 * A Struts action that saves a tracker report from a session form and then chooses where to send
 * the user. doExecute picks a forward, calls exec to persist the report, records a History entry,
 * and finally releases the report's soft lock. exec loads or creates the artifact, copies name and
 * description onto it, and stores the UTF-8 XML of the Report built by createReport as its content
 * through artifactManager.update. createReport builds one ReportQuery per selected tracker from
 * the form and from a per-tracker metadata map the form supplies, and encodeValue normalizes
 * criteria values by field input type.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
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
 * Creates and updates tracker reports.
 */
public class AddUpdateTrackerReportAction extends AutowiringAction {

	/**
	 * Shared by all requests; createReport logs at info and debug, and doExecute logs a warning
	 * when unlocking fails.
	 */
	private static final Logger log = Logger.getLogger(AddUpdateTrackerReportAction.class);

	/**
	 * Dependency
	 */
	private ArtifactManager artifactManager;

	/**
	 * Order matters: the directory forward replaces "success", PREVIOUS short-circuits everything,
	 * a save runs unless cancelled, and the unlock runs last on every path except PREVIOUS.
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		AddUpdateTrackerReportForm report = (AddUpdateTrackerReportForm) form;
		ActionForward forw = mapping.findForward("success");
		// A non-blank dir_id such as "12" sends the user to "/dir/12", keeping only the redirect
		// flag of the "success" forward.
		if (StringUtils.isNotBlank(report.getDir_id())) {
			forw = new ActionForward("/dir/" + report.getDir_id(), forw.getRedirect());
		}
		// Returns before saving and before the soft-lock release further down.
		if (request.getParameter("PREVIOUS") != null) {
			forw = mapping.findForward("previous");
			return forw;
		}
		if (!isCancelled(request)) {
			ActionMessages errors = new ActionMessages();
			// exec returns the saved artifact id, or on failure the id parsed from the form, which
			// is -1 for a new report, so History is still written when an edit of an existing
			// report fails.
			int doc_id = exec(request, report, errors);
			if (doc_id != -1) {
				// Uses type 5 whenever getDir_id() is non-null, even if blank, otherwise 51.
				History.add(request.getUserPrincipal(), report.getDir_id() != null ? 5
						: 51, doc_id, null, report.getProj_id());
			}
			if (!errors.isEmpty()) {
				this.saveErrors(request, errors);
				// Any error sends the user back to the input page with the messages saved on the
				// request.
				forw = mapping.getInputForward();
			} else {
				// SAVE_EXECUTE builds a throwaway ArtifactDto with the saved id and type 5 only to
				// get its URL, reusing the redirect flag of the "execute" forward.
				if (request.getParameter("SAVE_EXECUTE") != null) {
					forw = mapping.findForward("execute");
					ArtifactDto rpt = new ArtifactDto();
					rpt.setId(doc_id);
					rpt.setTypeId(5);
					String path = rpt.getUrlLink();
					forw = new ActionForward(path, forw.getRedirect());
				}
			}
		} else {
			// Cancel discards the session-scoped form without saving anything.
			request.getSession().removeAttribute("addUpdateTrackerReportForm");
		}

		// If this report item was an existing one, then remove its soft lock.
		if (report.getDoc_id() != null) {
			try {
				// Runs after both cancel and save, whether or not the save succeeded; a
				// non-numeric doc_id makes Integer.valueOf throw, which the Throwable catch logs
				// like any unlock failure.
				artifactManager.unlock(report.getUser(), Integer.valueOf(report.getDoc_id()), false);
			} catch (Throwable ex) {
				log.warn("Releasing soft lock of " + request.getUserPrincipal() + " on report #"
						+ report.getDoc_id() + " failed", ex);
			}
		}

		return forw;
	}

	private int exec(HttpServletRequest request, AddUpdateTrackerReportForm form, ActionMessages errors) {
		UserDto user = form.getUser();
		String reportName = form.getReportName();
		String reportDescription = form.getReportDescription();
		// A blank description format is stored as null.
		String reportDescriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());
		// NumberUtils.toInt yields -1 for a null or non-numeric id, and -1 marks "none" for both
		// values.
		int dir_id = NumberUtils.toInt(form.getDir_id(), -1);
		int doc_id = NumberUtils.toInt(form.getDoc_id(), -1);
		ArtifactDto document = null;
		try {
			// The report is built before any lookup, so a form error such as a non-numeric column
			// id reaches the generic catch while document is still null.
			Report report = createReport(form);
			// Update Document if edited.
			if (doc_id != -1) {
				// The loaded artifact is cloned so the edits below apply to a copy until update
				// persists it; its project id is copied back to the form for the History call in
				// doExecute.
				document = artifactManager.findById(user, doc_id);
				if (document != null) {
					document = document.clone();
				}
				form.setProj_id(document.getProject() != null ? document.getProject().getId() : null);
			} else {
				// For a new report the form's project is used, but a directory that is found
				// replaces it with its own project and becomes the parent.
				document = new ArtifactDto();
				if (form.getProj_id() != null) {
					document.setProject(new ProjectDto(form.getProj_id(), null));
				}
				if (dir_id != -1) {
					ArtifactDto dir = artifactManager.findById(user, dir_id);
					if (dir != null) {
						document.setParent(dir);
						document.setProject(dir.getProject());
					}
				}
			}
			// Type 5 matches the type used to build the link for SAVE_EXECUTE.
			document.setTypeId(5);
			document.setName(reportName);
			document.setDescription(reportDescription);
			document.setDescriptionFormat(reportDescriptionFormat);
			document.setComment(null);

			// Clears the approval workflow and published revision on the saved copy.
			if (document.getAdditionalInfo() != null) {
				document.getAdditionalInfo().setApprovalWorkflow(null);
				document.getAdditionalInfo().setPublishedRevision(null);
			}

			BinaryStreamDto blob = BinaryStreamDtoHelper.createFromBytes(report.toXml().getBytes("UTF-8"));

			artifactManager.update(user, document, blob, request);

			// Reads the id after update, which is where a new artifact gets its id.
			doc_id = document.getId().intValue();
		} catch (AccessRightsException ex) {
			// Names the artifact if it was loaded, otherwise reports "id: " plus the numeric id,
			// e.g. "id: -1".
			String msg = document == null ? "id: " + doc_id : document.getName();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("docs.edit.doc.permission.denied", user.getName(), msg));
			return doc_id;
		} catch (Exception ex) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
			return doc_id;
		} finally {
			// Runs on success and on every failure, so the session form is gone even when
			// doExecute returns to the input page.
			request.getSession().removeAttribute("addUpdateTrackerReportForm");
		}
		return doc_id;
	}

	/**
	 * Creates and returns a Report object from the given form
	 *
	 * @return the report containing all settings from form
	 */
	private Report createReport(AddUpdateTrackerReportForm form) {
		// Each id in getTrackerIds gets its own ReportQuery; in merged mode every query reads the
		// one merged tracker map instead of a per-tracker map.
		log.info("Creating a new report...");

		Report report = new Report();
		report.setCMDB(form.isCMDB());
		report.setMerged(form.isMerged());
		if (form.isMerged()) {
			log.debug("Report is merged");
		}

        String[] trackerId = form.getTrackerIds();
		for (int i = 0; i < trackerId.length; i++) {
            String tracker_id = trackerId[i];
			Map<String, Object> tracker;
			// The tracker map supplies the keys read below: referenceStatFields, historyList, id,
			// summaryList, dynChoiceFlds, fieldMap and layout.
			tracker = form.isMerged() ? form.getMergedTracker() : form.getTracker(tracker_id);
			ReportQuery reportQuery = new ReportQuery();
			report.addReportQuery(reportQuery);
			/* columns for TRACKER */
			String[] selectedColumnIds = form.getSelectedColumnIds(tracker_id);
			if (selectedColumnIds != null) {
				for (String selectedColumnId : selectedColumnIds) {
					// It can be a "Virtual" column, as Reference counter.
					int label_id = Integer.parseInt(selectedColumnId);
					// Ids below 1000000 are plain label ids; larger ids are looked up in
					// referenceStatFields and become a label-86 column named by the map value, and
					// ids with no entry are dropped.
					if (label_id < 1000000) {
						TrackerReportColumn sc = new TrackerReportColumn();
						sc.setName(label_id);
						reportQuery.addSelectColumn(sc);
					} else {
						Map<Integer, String> referenceStatFields = (Map<Integer, String>) tracker.get("referenceStatFields");
						// selectedColumnId is reassigned here to the mapped name that is then used
						// as the column name.
						if (referenceStatFields != null && (selectedColumnId = referenceStatFields.get(label_id)) != null) {
							ReportColumn col = new ReportColumn();
							col.setLabelId(String.valueOf(86));
							col.setName(selectedColumnId);
							reportQuery.addSelectColumn(col);
						}
					}
				}
			}
			// history fields
			String[] historyFields = form.getSelectedHistoryFields(tracker_id);
			List<? extends LabelValueBean> historyList = (List<? extends LabelValueBean>) tracker.get("historyList");
			// The column name is the label of the first historyList choice whose value equals the
			// selected string; without a match the name stays unset.
			for (int j = 0; historyFields != null && j < historyFields.length; j++) {
				TrackerReportColumn sc = new TrackerReportColumn();
				for (LabelValueBean choice : historyList) {
					if (choice.getValue().equals(historyFields[j])) {
						sc.setName(choice.getLabel());
						break;
					}
				}
				// Each comma-separated value becomes an in-value; one starting with "<tracker
				// id>-" sets the label id, e.g. tracker "7" and value "7-15" give label id "15",
				// and a later match overrides an earlier one.
				String prefix = (String) tracker.get("id") + "-";
				String[] values = historyFields[j].split(",");
				for (int v = 0; v < values.length; v++) {
					sc.addInValue(values[v]);
					if (values[v].startsWith(prefix)) {
						sc.setLabelId(values[v].substring(prefix.length()));
					}
				}
				reportQuery.addHistoryField(sc);
			}
			// summary fields
			String[] summaryFields = form.getSelectedSummaryFields(tracker_id);
			// A summary field is kept only when its id matches an entry in summaryList, using that
			// entry's label as the name.
			if (summaryFields != null && summaryFields.length > 0) {
				List<TrackerLayoutLabelDto> summaryList = (List<TrackerLayoutLabelDto>) tracker.get("summaryList");
				for (String summaryField : summaryFields) {
					for (TrackerLayoutLabelDto field : summaryList) {
						if (!field.getId().toString().equals(summaryField)) {
							continue;
						}
						TrackerReportColumn sc = new TrackerReportColumn();
						sc.setLabelId(summaryField);
						sc.setName(field.getLabel());
						reportQuery.addSummaryColumn(sc);
						break;
					}
				}
			}
			// filters

			TrackerReportColumn trackerIdFilter = new TrackerReportColumn();
			// Every query starts with a label-1 filter on TASK.type_id; in merged mode the first
			// query gets the whole array of tracker ids and later queries get their own id.
			reportQuery.addFilterColumn(trackerIdFilter);
			trackerIdFilter.setName("TASK.type_id");
			trackerIdFilter.setLabelId(Integer.toString(1));
			if(i==0 && report.isMerged()) {
				trackerIdFilter.setValue(trackerId);
			} else {
				trackerIdFilter.setValue(tracker_id);
			}
			// In merged reports these filters are only added to the first query.
			if(!report.isMerged() || i==0) {

				// submitters
				String submitters = StringUtils.trimToNull(form.getSubmittedByReferenceIds());
				// Each user filter is added only when its reference ids are non-blank after
				// trimming, with its own negation flag.
				if(submitters!=null) {
					ReportColumn userFilter = new TrackerReportColumn();
					userFilter.setName("TASK.submitted_by");
					userFilter.setLabelId(Integer.toString(6));
					userFilter.setNot(form.isNegateSubmittedBy());
					userFilter.setValue(submitters);
					reportQuery.addFilterColumn(userFilter);
				}
				// modifiers
				String modifiers = StringUtils.trimToNull(form.getModifiedByReferenceIds());
				if(modifiers!=null) {
					ReportColumn userFilter = new TrackerReportColumn();
					userFilter.setName("TASK.modified_by");
					userFilter.setLabelId(Integer.toString(75));
					userFilter.setNot(form.isNegateModifiedBy());
					userFilter.setValue(modifiers);
					reportQuery.addFilterColumn(userFilter);
				}
				// assigned to users
				String assignees = StringUtils.trimToNull(form.getAssignedToReferenceIds());
				if(assignees!=null) {
					ReportColumn userFilter = new TrackerReportColumn();
					userFilter.setName("ASSIGNED_TO_USER.id");
					userFilter.setLabelId(Integer.toString(5));
					userFilter.setNot(form.isNegateAssignedTo());
					userFilter.setValue(assignees);
					reportQuery.addFilterColumn(userFilter);
				}
				// supervisors
				String supervisors = StringUtils.trimToNull(form.getSupervisorReferenceIds());
				if(supervisors!=null) {
					ReportColumn userFilter = new TrackerReportColumn();
					userFilter.setName("SUPERVISOR.id");
					userFilter.setLabelId(Integer.toString(32));
					userFilter.setNot(form.isNegateSupervisor());
					userFilter.setValue(supervisors);
					reportQuery.addFilterColumn(userFilter);
				}

	            // START & CLOSE DATE
	            DateRange dateRange = form.getStartDate();

	            // The one dateRange variable is reused, and each date filter is added only when
	            // its getter returns non-null.
	            if (dateRange != null) {
	                ReportColumn rc = new TrackerReportColumn();
	                rc.setLabelId(Integer.toString(8));
	                rc.setName("TASK.start_date");
	                rc.setDateRange(dateRange);
	                reportQuery.addFilterColumn(rc);
	            }

	            dateRange = form.getEndDate();

	            if (dateRange != null) {
	                ReportColumn rc = new TrackerReportColumn();
	                rc.setLabelId(Integer.toString(9));
	                rc.setName("TASK.close_date");
	                rc.setDateRange(dateRange);
	                reportQuery.addFilterColumn(rc);
	            }
	            // CLOSED AT
	            if ((dateRange = form.getClosedAt()) != null) {
	                ReportColumn rc = new TrackerReportColumn();
	                rc.setLabelId(Integer.toString(81));
	                rc.setName("TASK.closed_at");
	                rc.setDateRange(dateRange);
	                reportQuery.addFilterColumn(rc);
	            }
	            // SUBMITTED AT
	            if ((dateRange = form.getSubmittedAt()) != null) {
	                ReportColumn rc = new TrackerReportColumn();
	                rc.setLabelId(Integer.toString(4));
	                rc.setName("TASK.submitted_at");
	                rc.setDateRange(dateRange);
	                reportQuery.addFilterColumn(rc);
	            }
	            // LAST MODIFIED AT
	            if ((dateRange = form.getLastModifiedAt()) != null) {
	                ReportColumn rc = new TrackerReportColumn();
	                rc.setName("TASK.modified_at");
	                rc.setLabelId(Integer.toString(74));
	                rc.setDateRange(dateRange);
	                reportQuery.addFilterColumn(rc);
	            }
			}

			Map<String, String[]> dropDownSelection = form.getTrackerDropDownSelections(tracker_id);
			if (dropDownSelection != null) {
				for (Map.Entry<String, String[]> entry :dropDownSelection.entrySet()) {
					String lbl_id = entry.getKey();
					String[] filterValues = entry.getValue();
					// A selection is skipped when the array is null or its first value is empty,
					// even if later values are not.
					if (filterValues == null || filterValues[0].length() == 0) {
						continue;
					}
					ReportColumn rc = new TrackerReportColumn();
					rc.setName(lbl_id);
					// Negation flags are keyed "<tracker id>_<label id>", the same key format used
					// for dynamic choice fields below.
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
					String val = StringUtils.trimToNull(form.getDynChoiceValue(key));
					// A dynamic choice field with a blank value adds no filter.
					if (val == null) {
						continue;
					}
					ReportColumn rc = new TrackerReportColumn();
					rc.setName(fld.getId().toString());
					rc.setNot(not != null && not);
					rc.setValue(val);
					// For choice fields in merged reports, fieldMap is keyed by the trimmed label
					// without BR; when it holds more than one entry each adds "<key>:<ids>", e.g.
					// key 3 with [10, 11] gives "3:10,11".
					if(fld.isChoiceField() && report.isMerged()) {
						Map<String, Map<Integer, List<Integer>>> fieldMap = (Map<String, Map<Integer, List<Integer>>>)tracker.get("fieldMap");
						if(fieldMap != null) {
							Map<Integer, List<Integer>> trackerIdsGroupedByFieldIds = fieldMap.get(fld.getLabelWithoutBR().trim());
							if(trackerIdsGroupedByFieldIds != null && trackerIdsGroupedByFieldIds.size()>1) {
								for (Map.Entry<Integer, List<Integer>> entry : trackerIdsGroupedByFieldIds.entrySet()) {
									rc.addInValue(String.valueOf(entry.getKey())+":"+StringUtils.join(entry.getValue(), ','));
								}
							}
						}
					}
					reportQuery.addFilterColumn(rc);
				}
			}

			TrackerLayoutDto layout = (TrackerLayoutDto)tracker.get("layout");
			// Up to ten criteria slots, keyed "<tracker id>_0" through "<tracker id>_9", are read
			// per tracker.
			for (int j = 0; j < 10; j++) {
				String key = tracker_id + "_" + j;
				String label_id = form.getCriteriaField(key);
				String cmpOp = form.getCriteriaCmpOp(key);
				// A criterion needs both a field and an operator; the in-values then hold the
				// operator first, the value second, then any merged-field entries.
				if (StringUtils.isNotBlank(label_id) && StringUtils.isNotBlank(cmpOp)) {
					TrackerLayoutLabelDto field = (layout != null ? layout.getField(label_id) : null);
					ReportColumn rc = new TrackerReportColumn();
					rc.setName(label_id);
					rc.setNot(Boolean.TRUE.equals(form.getCriteriaNot(key)));
					rc.addInValue(cmpOp);
					String strVal = form.getCriteriaValue(key);
					// Values are encoded only when the field is found in the layout; otherwise the
					// raw string is stored.
					if (StringUtils.isNotBlank(strVal) && field != null) {
						// An operator starting with 'i' takes a comma list: each token is trimmed,
						// encoded and rejoined, e.g. " 1, 2" on an integer field becomes "1,2".
						if (cmpOp.charAt(0) == 'i') { // "in": comma separated
														// list of values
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
					rc.addInValue(strVal);
					if(field != null && report.isMerged()) {
						Map<String, Map<Integer, List<Integer>>> fieldMap = (Map<String, Map<Integer, List<Integer>>>)tracker.get("fieldMap");
						if(fieldMap != null) {
							Map<Integer, List<Integer>> trackerIdsGroupedByFieldIds = fieldMap.get(field.getLabelWithoutBR().trim());
							if(trackerIdsGroupedByFieldIds != null && trackerIdsGroupedByFieldIds.size()>1) {
								for (Map.Entry<Integer, List<Integer>> entry : trackerIdsGroupedByFieldIds.entrySet()) {
									rc.addInValue(String.valueOf(entry.getKey())+":"+StringUtils.join(entry.getValue(), ','));
								}
							}
						}
					}
					reportQuery.addFilterColumn(rc);
				}
				String referenceType = form.getReferencesType(key);
				// A reference filter needs "field|types", e.g. "5|1,2" gives in-values "5", "1,2",
				// then flags and filter, each defaulting to "0" when empty.
				if( StringUtils.isNotBlank(referenceType) && referenceType.contains("|") ) {
					String refField = StringUtils.substringBefore(referenceType, "|");
					String typeList = StringUtils.substringAfter(referenceType, "|");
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

			// Extra SQL is attached per tracker only when the form returns non-null.
			String extraWhere = form.getExtraWhere(tracker_id);
			if (extraWhere != null) {
				reportQuery.setExtraWhere(extraWhere);
			}
			// order by
			for (int j = 0; j < 10; j++) {
				// Up to ten order-by slots per tracker; blank ones are skipped, and the order is
				// ASC only when the ascend flag is TRUE, otherwise DESC.
				String orderByColumnIds = form.getOrderByColumnIds(tracker_id + "_" + j);
				if (StringUtils.trimToNull(orderByColumnIds) != null) {
					ReportColumn sc = new TrackerReportColumn();
					reportQuery.addOrderByColumn(sc);
					sc.setName(orderByColumnIds);
					Boolean asc = form.getAscend(tracker_id + "_" + j);
					sc.setOrder(asc != null && asc.booleanValue() ? "ASC" : "DESC");
				}
			}
		}
		return report;
	}

	/**
	 * Converts Strings to numeric and date/time values
	 */
	protected String encodeValue(AddUpdateTrackerReportForm form, TrackerLayoutLabelDto field, String value) {
		// Type 1 normalizes integers, e.g. "007" becomes "7"; type 2 parses with the form's
		// decimal format; type 3 takes a date-choice id or formats a fancy date in GMT. Other
		// types, and any value that fails to parse, are returned unchanged.
		try {
			switch (field.getInputType()) {
				case 1:
					value = Integer.toString(Integer.parseInt(value));
					break;
				case 2:
					value = form.getDecimalFormat().parse(value).toString();
					break;
				case 3: {
					DateChoice choice = DateChoice.findDefinition(value);
					if (choice != null) {
						// Value is a date-choice expression
						value = choice.getId().toString();
					} else {
						// Value is a fancy date/time string
						Date date = FancyDate.getInstance(value, form.getUser(), form.getLocale());
						value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
					}
					break;
				}
			}
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Dependency.
	 *
	 * @param artifactManager
	 *            the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		// Setter used to inject the manager that doExecute and exec rely on.
		this.artifactManager = artifactManager;
	}
}
