/*
 * Renders tracker item cells for a report query, optionally stacking each field's past values
 * under its current value and resolving fields through the merged columns of a merged report. init
 * reads the query from the page context and, when history is requested, prepares the shared
 * history decorator and the label-id-to-column map. Every overridden getter then passes its
 * base-class value through getFieldHistory, which reads both. getField, isVisible and
 * getFieldValue switch to the query's merged fields when the report is merged, so visibility is
 * still judged on the item's own tracker layout. init must run before any getter, since query and
 * historic are only set there.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.report.ReportColumn;
import com.oblavel.codebeamer.servlet.report.TrackerReportQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.displaytag.model.TableModel;

public class TrackerReportDecorator extends TrackerSimpleLayoutDecorator {

	/** The tracker report query */
	private TrackerReportQuery query;

	/**
	 * Columns whose history was requested, keyed by label id; null unless the query asks for
	 * history, so getFieldHistory checks isHistoryRequested before reading it.
	 */
	private Map<Integer, ReportColumn> historic;

	/**
	 * Shared by all rows; initRow rebinds it to each change, so after getFieldHistory's loop it
	 * holds the last matching change.
	 */
	private TrackerItemHistoryDecorator histdeco = new TrackerItemHistoryDecorator();

	public TrackerReportDecorator() {
		super();
	}

	public TrackerReportDecorator(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @see com.oblavel.codebeamer.taglib.decorator.TableDecorator#init(javax.servlet.jsp.PageContext, java.lang.Object, org.displaytag.model.TableModel)
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		// The base class is set up first so getItem and field lookups work; only then is the
		// history decorator initialised with the same context.
		super.init(context, decorated, tblModel);

		if (context != null) {
			query = (TrackerReportQuery) context.getAttribute("query");

			if (query != null && query.isHistoryRequested()) {
				histdeco.init(context, decorated, tblModel);
				// Sized to the number of history columns; if two columns share a label id, the
				// later one is kept.
				historic = new HashMap<>(query.getHistoryFields().size());
				for (ReportColumn field : query.getHistoryFields()) {
					historic.put(Integer.valueOf(field.getLabelId()), field);
				}
			}
		}
	}

	/**
	 * Return true if the report displays merged columns.
	 * @return true if the report displays merged columns
	 */
	public boolean isMergedReport() {
		return this.query != null && this.query.getReport() != null && this.query.getReport().isMerged();
	}

	/** @see ItemDecorator#getProject() */
	@Override
	public Object getProject() {
		// The history is added in toString, so callers still get a project decorator and the
		// stacked text appears only when the cell is rendered.
		return new ProjectDecorator(getItem().getProject()) {
			@Override
			public String toString() {
				// 72 is the label id of the project field
				return TrackerReportDecorator.this.getFieldHistory(Integer.valueOf(72), super.toString());
			}
		};
	}

	/** @see ItemDecorator#getTracker() */
	@Override
	public Object getTracker() {
		return new TrackerDecorator(getItem().getTracker()) {
			@Override
			public String toString() {
				return TrackerReportDecorator.this.getFieldHistory(TrackerItemFieldHandler.TYPE_LABEL_ID, super.toString());
			}
		};
	}

	/** @see ItemDecorator#getParent() */
	@Override
	public Object getParent() {
		Object parent = super.getParent();
		// Parent, and the date and effort getters below, convert the base value to a string before
		// adding history, so they return a String or null rather than the base object.
		return getFieldHistory(TrackerItemFieldHandler.PARENT_LABEL_ID, parent != null ? parent.toString() : null);
	}

	/** @see ItemDecorator#getName() */
	@Override
	public String getName() {
		return getFieldHistory(NAME_LABEL_ID, super.getName());
	}

	/** @see ItemDecorator#getPriority() */
	@Override
	public String getPriority() {
		// Delegates so both priority columns get the same history-decorated text.
		return getNamedPriority();
	}

	/** @see ItemDecorator#getNamedPriority() */
	@Override
	public String getNamedPriority() {
		return getFieldHistory(TrackerItemFieldHandler.PRIORITY_LABEL_ID, super.getNamedPriority());
	}

	/** @see ItemDecorator#getStatus() */
	@Override
	public String getStatus() {
		return getFieldHistory(TrackerItemFieldHandler.STATUS_LABEL_ID, super.getStatus());
	}

	/** @see ItemDecorator#getAssignedTo() */
	@Override
	public String getAssignedTo() {
		return getFieldHistory(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, super.getAssignedTo());
	}

	/** @see ItemDecorator#getSupervisors() */
	@Override
	public String getSupervisors() {
		return getFieldHistory(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, super.getSupervisors());
	}

	/** @see ItemDecorator#getStartDate() */
	@Override
	public Object getStartDate() {
		Object start = super.getStartDate();
		return getFieldHistory(START_DATE_LABEL_ID, start != null ? start.toString() : null);
	}

	/** @see ItemDecorator#getEndDate() */
	@Override
	public Object getEndDate() {
		Object end = super.getEndDate();
		return getFieldHistory(END_DATE_LABEL_ID, end != null ? end.toString() : null);
	}

	/** @see ItemDecorator#getClosedAt() */
	@Override
	public Object getClosedAt() {
		Object closed = super.getClosedAt();
		return getFieldHistory(CLOSED_AT_LABEL_ID, closed != null ? closed.toString() : null);
	}

	/** @see ItemDecorator#getSpentMillis() */
	@Override
	public Object getSpentMillis() {
		Object spentHours = super.getSpentMillis();
		return getFieldHistory(SPENT_H_LABEL_ID, spentHours != null ? spentHours.toString() : null);
	}

	/** @see ItemDecorator#getEstimatedMillis() */
	@Override
	public Object getEstimatedMillis() {
		Object estimated = super.getEstimatedMillis();
		return getFieldHistory(ESTIMATED_H_LABEL_ID, estimated != null ? estimated.toString() : null);
	}

	@Override
	public TrackerLayoutLabelDto getField(Integer fieldId) {
		// A merged report resolves ids through the query, whose fields can span several trackers;
		// otherwise the item's own tracker layout is used.
		return isMergedReport() ? query.getField(fieldId) : super.getField(fieldId);
	}

	protected TrackerLayoutLabelDto getMergedField(TrackerLayoutLabelDto field) {
		TrackerItemDto item = getItem();
		// Maps a merged column back to the field of the item's tracker; with no item or no query
		// the field is returned unchanged, and the query may return null.
		return (item != null && query != null) ? query.getMergedField(item.getTracker(), field) : field;
	}

	@Override
	public boolean isVisible(TrackerLayoutLabelDto field) {
		// For merged reports, the merged field is swapped for the item tracker's own field with
		// the same id, so a column hidden in that tracker stays hidden; with no mapping the merged
		// field itself is checked.
		if (field != null && isMergedReport()) {
			TrackerLayoutLabelDto original = getMergedField(field);
			if (original != null) {
				field = super.getField(original.getId());
			}
		}
		
		return super.isVisible(field);
	}

	/**
	 * Returns the field value associated with the field id. We override {@link TrackerSimpleLayoutDecorator} because it
	 * uses ordinary tracker fields, but the current field might be a merged field.
	 * @see TrackerModel#getValue(TrackerItemDto, TrackerLayoutLabelDto)
	 */
	@Override
	public Object getFieldValue(TrackerLayoutLabelDto field) {
		Object value = null;

		// Invisible fields and fields without an id yield null.
		if (isVisible(field) && field.getId() != null) {
			if (isMergedReport()) {
				// Merged values are read by id straight from the item; only strings are decoded,
				// using the original field's input type for user-defined fields, and a failed
				// decode leaves the raw string.
				value = TrackerLayoutLabelDto.getValue(getItem(), field.getId());

				if (value instanceof String) {
					try {
						if (field.isUserDefined()) {
							field = getMergedField(field);
						}
						value = TrackerLayoutLabelDto.decodeString(user, (String) value, field.getInputType());
					} catch (Throwable ex) {
					}
				}
				
				return value;
			}
			
			value = field.getValue(getItem());
		}

		return value;
	}

	/** @see TrackerModel#getRenderValue(Object, TrackerLayoutLabelDto) */
	@Override
	public Object getRenderValue(TrackerLayoutLabelDto field) {
		Object value = super.getRenderValue(field);
		// History is matched on the field object given here, not looked up again by id.
		return getFieldHistory(field, (value != null ? value.toString() : null));
	}

	@Override
	public String getReferences(TrackerLayoutLabelDto ld) {
		return getFieldHistory(ld.getId(), super.getReferences(ld));
	}

	protected String getFieldHistory(Integer labelId, String value) {
		return getFieldHistory(getField(labelId), value);
	}

	protected String getFieldHistory(TrackerLayoutLabelDto field, String value) {
		// History is added only when the query requests it, the field is visible and its id is one
		// of the requested history columns; otherwise the value passes through unchanged.
		if (query != null && query.isHistoryRequested() && isVisible(field) && historic.containsKey(field.getId())) {
			TrackerItemDto item = getItem();
			List<TrackerItemRevisionDto> history = query.getItemHistory(item.getId());

			// We have last value, however we have to see if after revisions the content was the same or not
			// to have the correct value as used previously (field value or empty)
			String lastval = value;
			// Stays null until something is appended, so a field with no history entries keeps its
			// plain value.
			StringBuilder buf = null;

			if (history != null && history.size() > 0) {
				TrackerItemHistoryEntryDto firstChange = null, lastChange = null;

				// Every revision
				for (TrackerItemRevisionDto revision : history) {
					if (revision != null && revision.getChanges() != null && revision.getChanges().size() > 0) {
						// Every change of a revision
						for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
							// Each change of this field adds one entry: the value, then a small
							// green line with the revision date and the escaped submitter name,
							// separated from the previous entry by a <br>.
							if (IdentifiableDto.equals(field, change.getField())) {
								lastChange = change;

								if (buf == null) {
									buf = new StringBuilder(100);
								} else {
									buf.append("<br>");
								}

								histdeco.initRow(change, 0, 0);
								String newValue = histdeco.getNewValue();
								// "--" from the history decorator means no value and is shown as
								// "Unset".
								if ("--".equals(newValue)) {
									newValue = null;
								}

								// The first matching change shows the value passed in rather than
								// the change's new value; later changes show their own new value.
								if (firstChange == null) {
									// in case of first change we need to use the old value of it
									buf.append(StringUtils.defaultIfEmpty(lastval, "Unset"));
									firstChange = change;
								} else {
									buf.append(StringUtils.defaultIfEmpty(newValue, "Unset"));
								}
								buf.append("<BR><font size=\"1\" color=\"#006600\">");
								buf.append(histdeco.formatDate(revision.getSubmittedAt()));

								String submitter = revision.getSubmitter().getName();
								if (StringUtils.isNotBlank(submitter)) {
									buf.append(", ").append(StringEscapeUtils.escapeHtml4(submitter));
								}
								buf.append("</font>");
							}
						}
					}
				}
				
				if (lastChange != null) {
					// histdeco was last initialised with lastChange, so this is the old value of
					// the last matching change in iteration order, which becomes the final entry.
					lastval = histdeco.getOldValue();
				}
			}

			// The final entry, dated with the item's submission date, is added only when the value
			// is not blank; "--" still produces an entry, shown as "Unset". Example: one change
			// with old value "Open" and passed value "Closed" gives "Closed" with the revision
			// date, then "Open" with the item's submission date.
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
				buf.append(formatDate(item.getSubmittedAt()));

				// The submitter name is HTML-escaped; a missing submitter or a blank name leaves
				// only the date.
				UserDto submitter = item.getSubmitter();
				if (submitter != null && StringUtils.isNotBlank(submitter.getName())) {
					buf.append(", ").append(StringEscapeUtils.escapeHtml4(submitter.getName()));
				}
				buf.append("</font>");
			}

			if (buf != null) {
				value = buf.toString();
			}
		}

		return value;
	}

}
