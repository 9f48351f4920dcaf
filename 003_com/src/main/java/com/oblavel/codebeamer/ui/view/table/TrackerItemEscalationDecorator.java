/*
 * Renders escalation schedule rows for a display table as HTML-escaped text: the due time, the
 * anchor built from offset, unit, anchor and an optional field label, and the actions built from a
 * status change and mail recipients. init reads the request's "task" item to cache its tracker's
 * basic layout and status choice options, and without them labels and statuses fall back to "field
 * #id" and "status #id". Static helpers expose the fixed time units and the notifee list so they
 * can be used without an instance.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;

public class TrackerItemEscalationDecorator extends FancyDateDecorator {

	/**
	 * A TreeMap, so getUnits returns the units in ascending order of their integer constants.
	 */
	private static final Map<Integer, NamedDto> units = new TreeMap<Integer, NamedDto>();
	static {
		units.put(TrackerItemEscalationRuleDto.SECONDS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.SECONDS, "seconds"));
		units.put(TrackerItemEscalationRuleDto.MINUTES, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.MINUTES, "minutes"));
		units.put(TrackerItemEscalationRuleDto.HOURS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.HOURS, "hours"));
		units.put(TrackerItemEscalationRuleDto.DAYS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.DAYS, "days"));
	}

	/**
	 * Set by init or loaded on demand by getAnchor, then reused for every later row.
	 */
	private TrackerLayoutDto layout = null;

	private Map<Object, TrackerChoiceOptionDto> statusMap = null;

	public TrackerItemEscalationDecorator() {
		// empty
	}

	public TrackerItemEscalationDecorator(TrackerItemEscalationScheduleDto escalation) {
		// Lets one schedule be rendered outside a table; init is not called, so statusMap stays
		// null and status names show as ids, and getAnchor loads the layout of the rule's tracker.
		initRow(escalation, 0, 0);
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);

		HttpServletRequest request = (HttpServletRequest) context.getRequest();
		TrackerItemDto item = (TrackerItemDto) request.getAttribute("task");
		if (item != null && item.getTracker() != null) {
			layout = TrackerManager.getInstance().getBasicLayout(item.getTracker().getId());
			// choice options of the status field
			statusMap = (Map) TrackerManager.getInstance().getTrackerChoiceOptions(item.getTracker()).get(7);
		}
	}

	public TrackerItemEscalationScheduleDto getEscalation() {
		return (TrackerItemEscalationScheduleDto) getCurrentRowObject();
	}

	public Object getDueAt() {
		return formatDate(getEscalation().getDueAt());
	}

	/**
	 * An unmodifiable view over the shared map's values, in key order.
	 */
	public static Collection<NamedDto> getUnits() {
		return Collections.unmodifiableCollection(units.values());
	}

	public static NamedDto getUnit(Integer unit) {
		if (unit == null) {
			return null;
		}

		NamedDto def = units.get(unit);
		// An unknown unit falls back to hours, but a null unit returns null, which getAnchor shows
		// as an empty unit name.
		return def != null ? def : units.get(TrackerItemEscalationRuleDto.HOURS);
	}

	public String getAnchor() {
		TrackerItemEscalationRuleDto rule = getEscalation().getRule();
		if(rule != null) {
			StringBuilder buf = new StringBuilder(128);
			// A null offset prints as 0 and a null unit as an empty name; offset 2 with unit HOURS
			// begins "2 hours of working time ".
			buf.append(rule.getOffset() != null ? rule.getOffset() : 0).append(" ").append(rule.getUnit() != null ? getUnit(rule.getUnit()).getName() : "");
			buf.append(" of working time ").append(rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER);
			if(rule.getFieldId() != null) {
				if(layout == null && rule.getParent() instanceof TrackerDto) {
					// The tracker of the rule, as other callers pass a tracker id.
					layout = TrackerManager.getInstance().getBasicLayout(rule.getParent().getId());
				}

				TrackerLayoutLabelDto field = layout != null ? layout.getField(rule.getFieldId()) : null;
				if(field != null) {
					buf.append(" ").append(field.getLabelWithoutBR());
				} else {
					buf.append(" field #").append(rule.getFieldId());
				}
			}
			// Escaping is done once over the whole text, after the label has been added.
			return StringEscapeUtils.escapeHtml(buf.toString());
		}
		return "";
	}

	public String getActions() {
		TrackerItemEscalationRuleDto rule = getEscalation().getRule();
		if(rule != null) {
			StringBuilder actions = new StringBuilder(128);

			if(rule.getStatusId() != null) {
				appendStateTransition(rule, actions);
			}

			String notifees = getNotifees();
			if(!StringUtils.isEmpty(notifees)) {
				// The comma is written only when a status change was appended first.
				if(actions.length() > 0) {
					actions.append(", ");
				}
				actions.append(notifees);
			}

			// Escaping turns the angle brackets around the status and the recipients into
			// entities, so they display literally.
			return StringEscapeUtils.escapeHtml(actions.toString());
		}

		return "";
	}

	private String getNotifees() {
		String notifees = getNotifees(getEscalation().getRule());
		if(!StringUtils.isEmpty(notifees)) {
			// Wraps only a non-empty list, for example "Alert <Submitter, Assignees> by mail"; an
			// empty list stays empty.
			notifees = "Alert <" + notifees + "> by mail";
		}
		return notifees;
	}

	public String getStateTransition() {
		TrackerItemEscalationRuleDto rule = getEscalation().getRule();
		if(rule != null && rule.getStatusId() != null) {
			StringBuilder buf = new StringBuilder(80);
			appendStateTransition(rule, buf);
			return StringEscapeUtils.escapeHtml(buf.toString());
		}
		return "";
	}

	public String getNotificationMailTo() {
		return StringEscapeUtils.escapeHtml(getNotifees());
	}

	public void appendStateTransition(TrackerItemEscalationRuleDto rule, StringBuilder buf) {
		if(rule != null && rule.getStatusId() != null) {
			// statusMap is null when the single-schedule constructor is used, and then the id is
			// printed.
			TrackerChoiceOptionDto status = statusMap != null ? statusMap.get(rule.getStatusId()) : null;

			buf.append("Update item status to <");
			if(status != null) {
				buf.append(status.getName());
			} else {
				buf.append("status #").append(rule.getStatusId());
			}
			buf.append(">");
		}
	}

	public static String getNotifees(TrackerItemEscalationRuleDto rule) {
		StringBuilder buf = new StringBuilder(80);

		if(rule != null && rule.getAudience() != null) {
			// Names are added in a fixed order with ", " only between non-empty parts; when
			// isAudience(2) and isAudience(8) hold, the result is "Submitter, Supervisors".
			if(rule.isAudience(2)) {
				buf.append("Submitter");
			}
			if(rule.isAudience(4)) {
				if(buf.length() > 0) {
					buf.append(", ");
				}
				buf.append("Assignees");
			}
			if(rule.isAudience(8)) {
				if(buf.length() > 0) {
					buf.append(", ");
				}
				buf.append("Supervisors");
			}
			// Listeners are added only under isAudience(16) and a non-null list, skipping null
			// entries and blank names.
			if(rule.isAudience(16) && rule.getListeners() != null) {
				for(NamedDto listener : rule.getListeners()) {
					if(listener != null && StringUtils.isNotBlank(listener.getName())) {
						if(buf.length() > 0) {
							buf.append(", ");
						}
						buf.append(listener.getName());
					}
				}
			}
		}

		return buf.toString();
	}
}
