package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.report.ReportColumn;
import com.oblavel.codebeamer.servlet.report.TrackerReportQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;

/**
 * TrackerItemDecorator for reports.
 */
public class TrackerReportDecorator extends TrackerSimpleLayoutDecorator {

	/** Query associated with this report */
	private TrackerReportQuery query;
	/** historyEnabled Fields */
	private Map<Integer, ReportColumn> historic;
	/** History decorator for getting strings out of the HistoryEntries */
	private TrackerItemHistoryDecorator histdeco = new TrackerItemHistoryDecorator() {
		// Reads the submitter from the history row's "submitter" property; gives null when the
		// entry has none.
		@Override
		public String getSubmitter() {
			Object item = getCurrentRowObject();
			UserDto submitter = (UserDto) getProperty(item, "submitter");
			return submitter != null ? submitter.getName() : null;
		}
	};
	
	/**
	 * Creates a TrackerReportDecorator object.
	 */
	public TrackerReportDecorator() {
	}

	/**
	 * Create a TrackerReportDecorator with a HTTP request.
	 * @param request the user's request that can be used for i18n.
	 */
	public TrackerReportDecorator(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @param page the PageContext within which the object is being decorated
	 * @param decorated the instance of the GridData object for this decorator
	 * @param iterator the TableModel owning this decorator
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void init(PageContext page, Object decorated, TableModel iterator)
	{
		super.init(page, decorated, iterator);
		// Without a "query" page attribute, or when history is not requested, historic stays null
		// and histdeco is not initialized.
		query = (TrackerReportQuery) page.getAttribute("query");
		if (query != null && query.isHistoryRequested()) {
			histdeco.init(page, decorated, iterator);
			// Keyed by label id so getFieldHistory can test membership; if two columns share a
			// label id, the later one wins.
			historic = new HashMap<Integer, ReportColumn>(query.getHistoryFields().size());
			for (ReportColumn field : query.getHistoryFields()) {
				historic.put(field.getLabelId(), field);
			}
		}
	}

	@Override
	protected boolean isVisible(Integer fieldId) {
		/* All Fields are visible in a Merged Tracker Report */
		if (query != null && query.getReport() != null && query.getReport().isMerged()) {
			return true;
		} else {
			return super.isVisible(fieldId);
		}
	}

	
	/**
	 * Get the project.
	 * @return the project
	 * @see TrackerSimpleLayoutDecorator#getProject()
	 */
	@Override
	public Object getProject() {
		return new ProjectDecorator(getItem().getProject()) {
			// toString is overridden so the history markup replaces the project's rendered text
			// wherever the decorator is printed.
			@Override
			public String toString() {
				// 72 is the label id of the project field
				return getFieldHistory(72, super.toString());
			}
		};
	}

	/**
	 * Get the tracker.
	 * @return the tracker
	 * @see TrackerSimpleLayoutDecorator#getTracker()
	 */
	@Override
	public Object getTracker() {
		return new TrackerDecorator(getItem().getTracker()) {
			@Override
			public String toString() {
				return getFieldHistory(TrackerItemFieldHandler.TYPE_LABEL_ID, super.toString());
			}
		};
	}

	/**
	 * Get the parent item.
	 * @return the parent item
	 * @see TrackerSimpleLayoutDecorator#getParent()
	 */
	@Override
	public Object getParent() {
		// Converted to String because getFieldHistory takes one; null stays null unless history
		// adds entries.
		Object parent = super.getParent();
		if (parent != null) {
			parent = parent.toString();
		}
		return getFieldHistory(TrackerItemFieldHandler.PARENT_LABEL_ID, (String) parent);
	}

	/**
	 * Get the name.
	 * @return the name
	 * @see TrackerSimpleLayoutDecorator#getName()
	 */
	@Override
	public String getName() {
		return getFieldHistory(TrackerSimpleLayoutDecorator.NAME_LABEL_ID, super.getName());
	}

	/**
	 * Get the priority.
	 * @return priority
	 * @see TrackerSimpleLayoutDecorator#getPriority()
	 */	
	@Override
	public String getPriority() {
		return getNamedPriority();
	}

	/**
	 * Get the Named priority.
	 * @return the Named priority
	 * @see TrackerSimpleLayoutDecorator#getNamedPriority()
	 */
	@Override
	public String getNamedPriority() {
		return getFieldHistory(TrackerItemFieldHandler.PRIORITY_LABEL_ID, super.getNamedPriority());
	}

	/**
	 * Get the status.
	 * @return the status
	 * @see TrackerSimpleLayoutDecorator#getStatus()
	 */
	@Override
	public String getStatus() {
		return getFieldHistory(TrackerItemFieldHandler.STATUS_LABEL_ID, super.getStatus());
	}

	/**
	 * Get assigned to.
	 * @return assignedTo
	 * @see TrackerSimpleLayoutDecorator#getAssignedTo()
	 */
	@Override
	public String getAssignedTo() {
		return getFieldHistory(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, super.getAssignedTo());
	}

	/**
	 * Getter for property supervisors.
	 * @return the supervisors
	 * @see TrackerSimpleLayoutDecorator#getSupervisors()
	 */
	@Override
	public String getSupervisors() {
		return getFieldHistory(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, super.getSupervisors());
	}

	/**
	 * Get the category.
	 * @return categories
	 * @see TrackerSimpleLayoutDecorator#getCategories()
	 */
	@Override
	public String getCategories() {
		return getFieldHistory(TrackerItemFieldHandler.CATEGORY_LABEL_ID, super.getCategories());
	}

	/**
	 * Get the severities.
	 * @return severities
	 * @see TrackerSimpleLayoutDecorator#getSeverities()
	 */
	@Override
	public String getSeverities() {
		return getFieldHistory(TrackerItemFieldHandler.SEVERITY_LABEL_ID, super.getSeverities());
	}

	/**
	 * Get the resolutions.
	 * @return resolutions
	 * @see TrackerSimpleLayoutDecorator#getResolutions()
	 */
	@Override
	public String getResolutions() {
		return getFieldHistory(TrackerItemFieldHandler.RESOLUTION_LABEL_ID, super.getResolutions());
	}

	/**
	 * Get the start date.
	 * @return start date
	 * @see TrackerSimpleLayoutDecorator#getStartDate()
	 */
	@Override
	public Object getStartDate() {
		// Same String conversion as getParent before the history lookup.
		Object startDate = super.getStartDate();
		if (startDate != null) {
			startDate = startDate.toString();
		}
		return getFieldHistory(START_DATE_LABEL_ID, (String) startDate);
	}

	/**
	 * Getter for property endDate.
	 * @return the endDate
	 * @see TrackerSimpleLayoutDecorator#getEndDate()
	 */
	@Override
	public Object getEndDate() {
		Object endDate = super.getEndDate();
		if (endDate != null) {
			endDate = endDate.toString();
		}
		return getFieldHistory(END_DATE_LABEL_ID, (String) endDate);
	}

	/**
	 * Get the closed date.
	 * @return closedAt the closed date
	 * @see TrackerSimpleLayoutDecorator#getClosedAt()
	 */
	@Override
	public Object getClosedAt() {
		Object closedAt = super.getClosedAt();
		if (closedAt != null) {
			closedAt = closedAt.toString();
		}
		return getFieldHistory(CLOSED_AT_LABEL_ID, (String) closedAt);
	}

	/**
	 * Get the spent hours.
	 * @return spent hours
	 * @see TrackerSimpleLayoutDecorator#getSpentHours()
	 */
	@Override
	public Object getSpentHours() {
		Object spentHours = super.getSpentHours();
		if (spentHours != null) {
			spentHours = spentHours.toString();
		}
		return getFieldHistory(SPENT_H_LABEL_ID, (String) spentHours);
	}

	/**
	 * Getter for property estimated.
	 * @return the estimated
	 * @see TrackerSimpleLayoutDecorator#getEstimatedHours()
	 */
	@Override
	public Object getEstimatedHours() {
		Object estimated = super.getEstimatedHours();
		if (estimated != null) {
			estimated = estimated.toString();
		}
		return getFieldHistory(ESTIMATED_H_LABEL_ID, (String) estimated);
	}

	/**
	 * Get the platforms.
	 * @return platforms
	 * @see TrackerSimpleLayoutDecorator#getPlatforms()
	 */
	@Override
	public String getPlatforms() {
		return getFieldHistory(TrackerItemFieldHandler.PLATFORM_LABEL_ID, super.getPlatforms());
	}

	/**
	 * Get the operating systems.
	 * @return operating systems
	 * @see TrackerSimpleLayoutDecorator#getOses()
	 */
	@Override
	public String getOses() {
		return getFieldHistory(TrackerItemFieldHandler.OP_SYS_LABEL_ID, super.getOses());
	}

	/**
	 * Get the versions.
	 * @return versions
	 * @see TrackerSimpleLayoutDecorator#getVersions()
	 */
	@Override
	public String getVersions() {
		return getFieldHistory(TrackerItemFieldHandler.VERSION_LABEL_ID, super.getVersions());
	}

	/**
	 * Getter for property milestones.
	 * @return the milestones
	 * @see TrackerSimpleLayoutDecorator#getMilestones()
	 */
	@Override
	public String getMilestones() {
		return getFieldHistory(TrackerItemFieldHandler.MILESTONES_LABEL_ID, super.getMilestones());
	}

	/**
	 * get hte choice list.
	 * @param idx the index of the list
	 * @return choice list
	 * @see com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator#getChoiceList(int)
	 */
	@Override
	public String getChoiceList(int idx) {
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(idx);
		// -1 means the index has no choice field, and then null is returned without any history.
		return (fieldId != -1) ? getFieldHistory(fieldId, super.getChoiceList(idx)) : null;
	}

	/**
	 * Get the merged field.
	 * @param field field
	 * @return merged field
	 */
	protected TrackerLayoutLabelDto getMergedField(TrackerLayoutLabelDto field) {
		TrackerItemDto item = getItem();
		// Without an item or a query the field is used as given, unmerged.
		return item != null && query != null ? query.getMergedField(item.getTracker(), field) : field;
	}

	/**
	 * Get the custom data.
	 * @param field the custom field.
	 * @return the value of the field, decoded according to its input type if it is stored as a string.
	 * @see TrackerSimpleLayoutDecorator#getSortCustomField(TrackerLayoutLabelDto)
	 */		
	@Override
	public Object getSortCustomField(TrackerLayoutLabelDto field) {
		Object value = null;
		if (field != null && field.getId() != null) {
			value = TrackerLayoutLabelDto.getValue(getItem(), field.getId());
			// HACK: fix formatting (date, number)
			if (value instanceof String) {
				// If decoding fails for any reason, errors included, the raw string stays the
				// value.
				try {
					value = TrackerLayoutLabelDto.decodeString((String) value, getMergedField(field).getInputType());
				} catch (Throwable e) { /* just leave it */ }
			}
		}
		return value;
	}

	/**
	 * Get the custom field.
	 * @param field the field to get the data for.
	 * @return the rendered of field.
	 * @see TrackerSimpleLayoutDecorator#getCustomField(TrackerLayoutLabelDto)
	 */
	@Override
	public Object getCustomField(TrackerLayoutLabelDto field) {
		Object value = null;
		if (field != null) {
			// Rendered with the merged field's type, but history is looked up by the original
			// field's id.
			value = getCustomValue(getMergedField(field), getSortCustomField(field));
			if (value != null) {
				value = value.toString();
			}
			
			value = getFieldHistory(field.getId(), (String) value);
		}
		return value;
	}

	/**
	 * Get the reference.
	 * @param ld the field to get the reference data for.
	 * @return the rendered data of the specified field.
	 * @see TrackerSimpleLayoutDecorator#getReferences(TrackerLayoutLabelDto)
	 */	
	@Override
	public String getReferences(TrackerLayoutLabelDto ld) {
		// ld must not be null, since its id is read directly.
		return getFieldHistory(ld.getId(), super.getReferences(ld));
	}

	/**
	 * Format the value of the field history.
	 * @param labelId the labelId of the field.
	 * @param value the current value of the field.
	 * @return the value with history in html formated of the field.
	 */
	protected String getFieldHistory(Integer labelId, String value) {
		// Returns value unchanged unless history was requested and the field is a visible history
		// column. Otherwise each recorded change of the field is listed in history order: the new
		// value over its date and the escaped submitter. Last comes the value the field had before
		// the final listed change, dated with the item's submission. For example, two status
		// changes give three blocks separated by "<br>". isHistoryRequested must be checked before
		// historic is read, because historic is only built in that case.
		if (query != null && query.isHistoryRequested()) {
			if (historic.containsKey(labelId) && isVisible(labelId)) {
				TrackerItemDto item = getItem();
				List<TrackerItemHistoryEntryDto> history = query.getItemHistory(item.getId());
				String lastval = value;
				StringBuilder buf = null;
				if (history != null && !history.isEmpty()) {
					TrackerItemHistoryEntryDto lastEntry = null;
					for (TrackerItemHistoryEntryDto entry : history) {
						if (labelId.equals(entry.getLabel().getId())) {
							lastEntry = entry;
							// initRow must run before getNewValue, getSubmittedAt and
							// getSubmitter, which all read the current row of histdeco.
							histdeco.initRow(entry, 0, 0);
							if (buf == null) {
								buf = new StringBuilder(100);
							} else {
								buf.append("<br>");
							}
							String newValue = histdeco.getNewValue();
							// "--" is treated as empty so it renders as "Unset".
							if ("--".equals(newValue)) {
								newValue = null;
							}
							buf.append(StringUtils.defaultIfEmpty(newValue, "Unset"));
							buf.append("<BR><font size=\"1\" color=\"#006600\">");
							buf.append(histdeco.getSubmittedAt());
							String submitter = histdeco.getSubmitter();
							if (StringUtils.isNotBlank(submitter)) {
								buf.append(", ").append(StringEscapeUtils.escapeHtml(submitter));
							}
							buf.append("</font>");
						}
					}
					// histdeco still holds lastEntry as its row here, so getOldValue reads that
					// entry's previous value. Another initRow between the loop and this line would
					// change the result.
					if (lastEntry != null) {
						lastval = histdeco.getOldValue();
					}
				}
				// A blank current value with no matching history leaves buf null, so the value is
				// returned as it came in.
				if (StringUtils.isNotBlank(lastval)) {
					if (buf == null) {
						buf = new StringBuilder(50);
					} else {
						buf.append("<br>");
					}
					if ("--".equals(lastval)) {
						lastval = null;
					}
					buf.append(StringUtils.defaultIfEmpty(lastval, "Unset"));
					buf.append("<BR><font size=\"1\" color=\"#006600\">");
					buf.append(getSubmittedAt());
					UserDto submitter = getItem().getSubmitter();
					if (submitter != null && StringUtils.isNotBlank(submitter.getName())) {
						buf.append(", ").append(StringEscapeUtils.escapeHtml(submitter.getName()));
					}
					buf.append("</font>");
				}
				if (buf != null) {
					value = buf.toString();
				}
			}
		}
		return value;
	}
}
