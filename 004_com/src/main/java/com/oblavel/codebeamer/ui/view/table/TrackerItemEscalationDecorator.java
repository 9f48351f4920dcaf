/*
 * Renders one escalation schedule entry per table row as display text: the due date, the level,
 * the timing rule (the "anchor") and a summary of the automatic actions. init and getAnchor load
 * the tracker's basic layout, and init also loads the status choice options; both are kept in
 * fields and reused for every row. getActions combines the status update text from
 * appendStateTransition with the recipient list from getNotifees. getAnchor(UserDto) can
 * re-initialise the decorator for a user's locale before building the text.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;

public class TrackerItemEscalationDecorator extends FancyDateDecorator {
	/**
	 * Sorted by unit ID because it is a TreeMap, so getUnits returns the descriptors in ascending
	 * ID order. The names double as the suffix of the "timeunit." text keys.
	 */
	private static final Map<Integer, NamedDto> units;
	static {
		units = new TreeMap<>();
		units.put(TrackerItemEscalationRuleDto.SECONDS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.SECONDS, "seconds"));
		units.put(TrackerItemEscalationRuleDto.MINUTES, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.MINUTES, "minutes"));
		units.put(TrackerItemEscalationRuleDto.HOURS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.HOURS, "hours"));
		units.put(TrackerItemEscalationRuleDto.DAYS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.DAYS, "days"));
	}

	/**
	 * Set by init from the request's "task" item, or filled in lazily by getAnchor. It is then
	 * shared by all later rows, so it assumes every row belongs to the same tracker.
	 */
	private TrackerLayoutDto layout = null;
	/**
	 * Only the three-argument constructor sets this. While it is null, getAnchor(UserDto) uses the
	 * user's locale without checking it.
	 */
	private UserSessionLocaleController localeResolver;
	/**
	 * Stays null unless init found a task with a tracker. In that case appendStateTransition shows
	 * statuses as "#id".
	 */
	private Map<Object, TrackerChoiceOptionDto> statusMap = null;

	/**
	 * Default constructor.
	 */
	public TrackerItemEscalationDecorator() {
		super();
	}

	/**
	 * Construct a decorator.
	 * @param req HTTP request
	 */
	public TrackerItemEscalationDecorator(final HttpServletRequest req) {
		super(req);
	}

	/**
	 * Construct a decorator with a row object.
	 * @param req HTTP request
	 * @param escalation the escalation rule to render
	 */
	public TrackerItemEscalationDecorator(final HttpServletRequest req, final TrackerItemEscalationScheduleDto escalation, final UserSessionLocaleController _localeResolver) {
		super(req);
		// Binds the given entry as the current row, so the getters work outside a rendered table.
		initRow(escalation, 0, 0);
		localeResolver = _localeResolver;
	}

	@Override
	public void init(final PageContext ctx, final Object decorated, final TableModel tblModel) {
		super.init(ctx, decorated, tblModel);
		final HttpServletRequest req = (HttpServletRequest)ctx.getRequest();
		final TrackerItemDto item = (TrackerItemDto)req.getAttribute("task");
		if (item != null && item.getTracker() != null) {
			layout = TrackerManager.getInstance().getBasicLayout(item.getTracker().getId());
			// choice options of the status field (id 7)
			statusMap = (Map)TrackerManager.getInstance().getTrackerChoiceOptions(item.getTracker()).get(7);
		}
	}

	/**
	 * Accessor for current escalation row object.
	 * @return TrackerItemEscalationScheduleDto
	 */
	public TrackerItemEscalationScheduleDto getEscalation() {
		return (TrackerItemEscalationScheduleDto)getCurrentRowObject();
	}

	public Object getDueAt() {
		return formatDate(this.getEscalation().getDueAt());
	}

	public int getLevel() {
		// The sign is dropped here. getActions reads the raw level, where a negative level marks a
		// reminder entry.
		return Math.abs(this.getEscalation().getLevel());
	}

	/**
	 * @return supported escalation time units
	 */
	public static Collection<NamedDto> getUnits() {
		return Collections.unmodifiableCollection(units.values());
	}

	/**
	 * Find a time unit descriptor for a unit ID.
	 * @param unit unit ID
	 * @return time unit descriptor, or the <code>HOURS</code> descriptor if the unit ID is not correct
	 */
	public static NamedDto getUnit(final Integer unit) {
		// A null unit gives null, while an unknown non-null ID falls back to HOURS; getAnchor
		// maps a missing unit to HOURS itself.
		if (unit == null) {
			return null;
		}

		NamedDto def = units.get(unit);
		return (def != null) ? def : units.get(TrackerItemEscalationRuleDto.HOURS);
	}

	public String getPredicateName() {
		NamedDto predicate = this.getEscalation().getPredicate();
		if (predicate != null) {
			return getText("tracker.view." + predicate.getName() + ".label", predicate.getName());
		}
		return null;
	}

	public String getAnchor(final UserDto _user){
		if(_user != null){
			Locale _locale = _user.getLocale();
			// A locale the resolver reports as unavailable is replaced by English. A null user
			// skips re-initialisation and keeps the current locale.
			if(localeResolver != null && !localeResolver.isAvailable(_locale)){
				_locale = Locale.ENGLISH;
			}
			init(_user, _locale, MediaTypeEnum.HTML);
		}

		return this.getAnchor();
	}

	/**
	 * Display the anchor of the escalation rule.
	 * @return HTML of the anchor
	 */
	public String getAnchor() {
		final TrackerItemEscalationRuleDto rule = this.getEscalation().getRule();
		if (rule != null) {
			// A missing unit becomes HOURS before the lookup, so getUnit never sees null here. An
			// unknown ID also resolves to the hours descriptor.
			final String unitName = getUnit((rule.getUnit() != null) ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS).getName();
			final TrackerItemEscalationRuleDto.Anchor anchor = (rule.getAnchor() != null) ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER;
			final StringBuilder buf = new StringBuilder(128);
			// A null offset prints as 0. For example, offset 3 with unit DAYS gives "3", a space,
			// then the text for key "timeunit.days", followed by the working-time phrase and the
			// anchor text, which defaults to AFTER.
			buf.append((rule.getOffset() != null)? rule.getOffset() : 0).append(" ").append(getText("timeunit." + unitName, unitName));
			buf.append(" ").append(getText("tracker.escalation.offset.tooltip", "of working time")).append(" ");
			buf.append(getText("tracker.escalation.anchor." + anchor.toString(), anchor.toString()));
			if (rule.getFieldId() != null) {
				if (this.layout == null && rule.getParent() instanceof TrackerDto) {
					// Looked up with the tracker of the rule; the result is kept in layout for
					// later rows.
					layout = TrackerManager.getInstance().getBasicLayout(rule.getParent().getId());
				}
				final TrackerLayoutLabelDto field = (layout != null) ? layout.getField(rule.getFieldId()) : null;
				if (field != null) {
					buf.append(" ").append(getText("tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				} else {
					// If no layout or field is found, the generic field label is followed by the
					// raw ID, e.g. "#12".
					buf.append(" ").append(getText("tracker.field.label", "Field")).append(" #").append(rule.getFieldId());
				}
			}
			return buf.toString();
		}
		return "";
	}
	/**
	 * Get a short description summary of the automatic actions.
	 * @return
	 */
	public String getActions() {
		final TrackerItemEscalationScheduleDto entry = this.getEscalation();
		final TrackerItemEscalationRuleDto rule = entry.getRule();
		if (rule != null) {
			final StringBuilder actions = new StringBuilder(128);
			if (rule.getStatusId() != null) {
				// The status update text comes first, and recipients are joined after it with ",
				// ".
				appendStateTransition(rule, actions);
			}
			final String notifees = this.getNotifees();
			if (!StringUtils.isEmpty(notifees)) {
				if (actions.length() > 0) {
					actions.append(", ");
				}
				actions.append(notifees);
			}
			return actions.toString();
		}

		// With no rule, only a negative-level entry whose predicate is a view with a user produces
		// text: a reminder naming that user, HTML-escaped. Every other case returns "".
		if (entry.getLevel() < 0 && (entry.getPredicate() instanceof TrackerViewDto)) {
			TrackerViewDto predicate = (TrackerViewDto)entry.getPredicate();
			if (predicate.getUser() != null) {
				return getText("tracker.escalation.action.remind", "Remind &lt;{0}&gt; by email", StringEscapeUtils.escapeHtml(predicate.getUser().getName()));
			}
		}
		return "";
	}

	private String getNotifees() {
		String notifees = this.getNotifees(this.getEscalation().getRule());
		if (!StringUtils.isEmpty(notifees)) {
			return getText("tracker.escalation.action.alert", "Alert &lt;{0}&gt; by email", notifees);
		}
		// Never null: getNotifees(rule) always returns a string, so an empty recipient list gives
		// "".
		return notifees;
	}

	public String getStateTransition() {
		final TrackerItemEscalationRuleDto rule = this.getEscalation().getRule();
		if (rule != null && rule.getStatusId() != null) {
			final StringBuilder buf = new StringBuilder(80);
			appendStateTransition(rule, buf);
			return buf.toString();
		}
		return "";
	}

	public String getNotificationMailTo() {
		return getNotifees();
	}

	public void appendStateTransition(final TrackerItemEscalationRuleDto rule, final StringBuilder buf) {
		if (rule != null && rule.getStatusId() != null) {
			final TrackerChoiceOptionDto status = (statusMap != null) ? statusMap.get(rule.getStatusId()) : null;
			final String statusName;
			if (status != null) {
				statusName = getText("tracker.choice." + status.getName() + ".label", status.getName());
			} else {
				// Used when the status ID is not among the loaded choice options, e.g. status 5
				// becomes "#5".
				statusName = '#' + rule.getStatusId().toString();
			}
			buf.append(getText("tracker.escalation.action.update", "Update item status to &lt;{0}&gt;", statusName));
		}
	}

	public String getNotifees(final TrackerItemEscalationRuleDto rule) {
		final StringBuilder buf = new StringBuilder(80);
		if (rule != null && rule.getAudience() != null) {
			// The audience flags 2, 4, 8 and 16 are checked in that order. For example, flags 2
			// and 8 give the Submitter and Owner texts joined by ", ".
			if (rule.isAudience(2)) {
				buf.append(getText("tracker.field.Submitter.label", "Submitter"));
			}
			if (rule.isAudience(4)) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(getText("tracker.field.Assignees.label", "Assignees"));
			}
			if (rule.isAudience(8)) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(getText("tracker.field.Owner.label", "Owner"));
			}
			if (rule.isAudience(16) && rule.getListeners() != null) {
				for (NamedDto listener : rule.getListeners()) {
					// Null listeners and blank names are skipped, so they leave no empty entry
					// between separators.
					if (listener != null && StringUtils.isNotBlank(listener.getName())) {
						if (buf.length() > 0) {
							buf.append(", ");
						}
						if (listener instanceof RoleDto) {
							// Role names are looked up through a "role." text key with the escaped
							// name as fallback. Other listener names are only HTML-escaped.
							buf.append(getText("role." + listener.getName() + ".label", StringEscapeUtils.escapeHtml(listener.getName())));  // localize if possible
						} else {
							buf.append(StringEscapeUtils.escapeHtml(listener.getName()));
						}
					}
				}
			}
		}
		return buf.toString();
	}
}
