/*
 * Renders the rows of an escalation schedule in a display table as localized HTML text: the due
 * date, a description of when the rule fires (offset, unit, anchor, field) and what it does
 * (status update, email alert or reminder). Tracker context is loaded once by initItem, either
 * from the "task" request attribute in init or from the item passed to the constructor. That
 * context is the basic layout and the status choice options. If it is missing, each row looks it
 * up again from the rule's parent tracker. Row accessors all read getCurrentRowObject cast to a
 * schedule entry, so a row must be current before they are called. Static helpers list the units
 * and anchors for editors and convert rule listeners to and from an encoded reference string.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;

public class TrackerItemEscalationDecorator extends FancyDateDecorator {

	/**
	 * Keyed by unit constant; the TreeMap makes getUnits iterate in ascending key order. It is
	 * filled only in the static block and shared by all instances.
	 */
	private static final Map<Integer, NamedDto> units = new TreeMap<Integer, NamedDto>();

	static {
		units.put(TrackerItemEscalationRuleDto.SECONDS, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.SECONDS, "seconds"));
		units.put(TrackerItemEscalationRuleDto.MINUTES, new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.MINUTES, "minutes"));
		units.put(TrackerItemEscalationRuleDto.HOURS,   new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.HOURS, "hours"));
		units.put(TrackerItemEscalationRuleDto.DAYS,    new ReadOnlyNamedDto(TrackerItemEscalationRuleDto.DAYS, "days"));
	}

	private HttpServletRequest request;
	private TrackerLayoutDto layout = null;
	private UserSessionLocaleController localeResolver;
	/**
	 * Status choice options keyed by status id; null until initItem sees an item with a tracker.
	 */
	private Map<Object, TrackerChoiceOptionDto> statusMap = null;

	public TrackerItemEscalationDecorator() {

	}

	public TrackerItemEscalationDecorator(HttpServletRequest request) {
		super(request);
		this.request = request;
	}

	/**
	 * Standalone constructor for a single entry: the escalation goes to initRow so the row
	 * accessors have an entry to read. Only this constructor sets localeResolver, so the locale
	 * check in getAnchor(UserDto) applies only to decorators built here.
	 */
	public TrackerItemEscalationDecorator(HttpServletRequest request, TrackerItemDto item, TrackerItemEscalationScheduleDto escalation, UserSessionLocaleController localeResolver) {
		super(request);
		initRow(escalation, 0, 0);
		initItem(item);
		this.request = request;
		this.localeResolver = localeResolver;
	}

    @Override
    public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		this.request = (HttpServletRequest) context.getRequest();
		// If the request has no "task" attribute, layout and statusMap stay null and the per-row
		// fallbacks below are used.
		initItem((TrackerItemDto) request.getAttribute("task"));
	}

	protected void initItem(TrackerItemDto item) {
		if (item != null && item.getTracker() != null) {
			// Uses the inherited user to resolve the layout and the choice options of the item's
			// tracker.
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			layout = resolver.getBasicLayout(item.getTracker().getId());
			statusMap = resolver.getFieldChoiceOptions(item.getTracker(), TrackerItemFieldHandler.STATUS_LABEL_ID);
		}
	}

	public TrackerItemEscalationScheduleDto getEscalation() {
		return (TrackerItemEscalationScheduleDto) getCurrentRowObject();
	}

	public Object getDueAt() {
		return formatDate(getEscalation().getDueAt());
	}

	public int getLevel() {
		// Negative levels mark reminder entries (see getActions), so they are shown unsigned; for
		// example -2 is shown as 2.
		return Math.abs(getEscalation().getLevel());
	}

	public static Collection<NamedDto> getUnits() {
		return Collections.unmodifiableCollection(units.values());
	}

	/**
	 * A null unit gives null, and an unknown code falls back to the hours entry; for example a
	 * code absent from the map returns the "hours" DTO.
	 */
	public static NamedDto getUnit(Integer unit) {
		if (unit == null) {
			return null;
		}

		NamedDto def = units.get(unit);
		return (def != null) ? def : units.get(TrackerItemEscalationRuleDto.HOURS);
	}

	public String getPredicateName() {
		NamedDto predicate = getEscalation().getPredicate();
		// A predicate named "X" is looked up as "tracker.view.X.label", with the raw name as
		// fallback text.
		return (predicate != null) ? getText("tracker.view." + predicate.getName() + ".label", predicate.getName()) : null;
	}

	/**
	 * Re-initializes this decorator for the given user's locale before rendering, which changes
	 * state for later calls too. The locale becomes English only when a resolver exists and
	 * reports the user's locale as unavailable. A null user keeps the current setup.
	 */
	public String getAnchor(UserDto user) {
		if (user != null) {
			Locale locale = user.getLocale();

			if (localeResolver != null && !localeResolver.isAvailable(locale)) {
				locale = Locale.ENGLISH;
			}

			init(request, user, locale, MediaTypeEnum.HTML);
		}

		return getAnchor();
	}

	public String getAnchor() {
		TrackerItemEscalationRuleDto rule = getEscalation().getRule();

		if (rule != null) {
			// Missing parts default to hours, the AFTER anchor and offset 0. So a rule with offset
			// 2 and no unit or anchor renders as 2, then the "timeunit.hours" text, then the AFTER
			// anchor text, all inside a label carrying the working-time tooltip.
			String unitName = getUnit((rule.getUnit() != null) ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS).getName();
			Anchor anchor = (rule.getAnchor() != null) ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER;
			StringBuilder buf = new StringBuilder(128);

			buf.append("<label title=\"").append(getText("tracker.escalation.offset.tooltip", "(working time)")).append("\">");
			buf.append((rule.getOffset() != null) ? rule.getOffset() : 0).append(" ");
			buf.append(getText("timeunit." + unitName, unitName)).append(" ");
			buf.append(getText("tracker.escalation.anchor." + anchor.toString(), anchor.toString()));
			buf.append("</label>");

			if (rule.getFieldId() != null) {
				// Uses a local variable so that a layout fetched for the rule's parent tracker is
				// not stored in the field and reused for other rows.
				TrackerLayoutDto _layout = layout;

				if (_layout == null && rule.getParent() instanceof TrackerDto) {
					_layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(rule.getParent().getId());
				}

				TrackerLayoutLabelDto field = (_layout != null) ? _layout.getField(rule.getFieldId()) : null;

				if (field != null) {
					buf.append(" ").append(getText("tracker.field." + field.getLabel() + ".label", field.getLabelWithoutBR()));
				} else {
					// Without a resolvable layout field, the field is shown generically, e.g.
					// "Field #17".
					buf.append(" ").append(getText("tracker.field.label", "Field")).append(" #").append(rule.getFieldId());
				}
			}

			return buf.toString();
		}

		return "";
	}

	public static Map<String, String> getAnchors() {
		Anchor[] anchors = Anchor.values();
		// LinkedHashMap keeps the enum's declaration order for the choice list. It maps the enum
		// name to the display string. AFTER_LAST_ESCALATION is never offered.
		Map<String, String> anchorMap = new LinkedHashMap<String, String>(anchors.length);

		for (Anchor anchor: anchors) {
			if (anchor != TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION) {
				anchorMap.put(anchor.name(), anchor.toString());
			}
		}

		return anchorMap;
	}

	/**
	 * With a rule, the result is the status update text followed by the alert text, joined by ",
	 * ". Without a rule, a negative level whose predicate is a view with an owner becomes a
	 * reminder to that owner. Anything else yields "".
	 */
	public String getActions() {
		TrackerItemEscalationScheduleDto entry = getEscalation();
		TrackerItemEscalationRuleDto rule = entry.getRule();

		if (rule != null) {
			StringBuilder actions = new StringBuilder(128);

			if (rule.getStatusId() != null) {
				appendStateTransition(rule, actions);
			}

			String notifees = getNotifees();

			if (! StringUtils.isEmpty(notifees)) {
				if (actions.length() > 0) {
					actions.append(", ");
				}

				actions.append(notifees);
			}

			return actions.toString();
		} else if (entry.getLevel() < 0 && entry.getPredicate() instanceof TrackerViewDto) {
			TrackerViewDto predicate = (TrackerViewDto) entry.getPredicate();

			if (predicate.getOwner() != null) {
				return getText("tracker.escalation.action.remind", "Remind &lt;{0}&gt; by email", predicate.getOwner().getName());
			}
		}

		return "";
	}

	/**
	 * Wraps a non-empty listener list in the alert message; an empty list is returned as "", never
	 * null.
	 */
	private String getNotifees() {
		String notifees = getNotifees(getEscalation().getRule());

		if (! StringUtils.isEmpty(notifees)) {
			return getText("tracker.escalation.action.alert", "Alert &lt;{0}&gt; by email", notifees);
		}

		return notifees;
	}

	public String getStateTransition() {
		TrackerItemEscalationRuleDto rule = getEscalation().getRule();

		if (rule != null && rule.getStatusId() != null) {
			StringBuilder buf = new StringBuilder(80);
			appendStateTransition(rule, buf);
			return buf.toString();
		}

		return "";
	}

	public String getNotificationMailTo() {
		return getNotifees();
	}

	public void appendStateTransition(TrackerItemEscalationRuleDto rule, StringBuilder buf) {
		if (rule != null && rule.getStatusId() != null) {
			// Prefers the preloaded statusMap. Only when it is null does it query the parent
			// tracker, and only if the parent is a TrackerDto. An id missing from a loaded
			// statusMap therefore falls through to the "#id" form.
			TrackerChoiceOptionDto status = (statusMap != null) ? statusMap.get(rule.getStatusId())
					: (rule.getParent() instanceof TrackerDto) ? TrackerItemFieldHandler.getInstance(user)
					.getFieldChoiceOption((TrackerDto) rule.getParent(), TrackerItemFieldHandler.STATUS_LABEL_ID, rule.getStatusId()) : null;
			String statusName;

			if (status != null) {
				statusName = getText("tracker.choice." + status.getName() + ".label", status.getName());
			} else {
				// Unknown statuses are shown by id, e.g. "#5".
				statusName = new StringBuilder().append("#").append(rule.getStatusId()).toString();
			}

			buf.append(getText("tracker.escalation.action.update", "Update item status to &lt;{0}&gt;", statusName));
		}
	}

	/**
	 * Listeners without an id are skipped. Fields are rendered by label key, roles in bold, users
	 * through UserManager's reference rendering, and other named DTOs by plain name.
	 */
	public String getNotifees(TrackerItemEscalationRuleDto rule) {
		StringBuilder buf = new StringBuilder(80);

		if (rule != null && rule.getListeners() != null) {
			for (IdentifiableDto listener: rule.getListeners()) {
				if (listener == null || listener.getId() == null) {
					continue;
				}

				if (buf.length() > 0) {
					buf.append(", ");
				}

				if (listener instanceof TrackerLayoutLabelDto) {
					TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) listener;
					buf.append(getText("tracker.field." + field.getLabel() + ".label", field.getLabel()));
				} else if (listener instanceof RoleDto) {
					RoleDto role = (RoleDto) listener;
					buf.append("<b>").append(getText("role." + role.getName() + ".label", role.getName())).append("</b>");
				} else if (listener instanceof UserDto) {
					buf.append(UserManager.getInstance().getReference(request, (UserDto) listener));
				} else if (listener instanceof NamedDto) {
					buf.append(((NamedDto) listener).getName());
				}
			}
		}

		return buf.toString();
 	}

	/**
	 * Users and roles become typed references. A field becomes a tracker reference that carries
	 * the parent tracker id and the field id in the version slot. Returns null for a null rule or
	 * an empty listener list, and other listener types are dropped.
	 */
	public static String encodeListeners(TrackerItemEscalationRuleDto rule) {
		String result = null;

		if (rule != null) {
			List<? extends IdentifiableDto> subscribed = rule.getListeners();

			if (subscribed != null && subscribed.size() > 0) {
				List<ReferenceDto<?>> subscribers = new ArrayList<ReferenceDto<?>>(subscribed.size());

				for (IdentifiableDto subscriber: subscribed) {
					if (subscriber == null || subscriber.getId() == null) {
						continue;
					}

					if (subscriber instanceof UserDto) {
						subscribers.add(new ReferenceDto<UserDto>(EntityCache.USER_TYPE, subscriber.getId()));
					} else if (subscriber instanceof RoleDto) {
						subscribers.add(new ReferenceDto<RoleDto>(EntityCache.ROLE_TYPE, subscriber.getId()));
					} else if (subscriber instanceof TrackerLayoutLabelDto) {
						subscribers.add(new VersionReferenceDto<TrackerDto>(EntityCache.TRACKER_TYPE, (rule.getParent() != null) ? rule.getParent().getId() : null, subscriber.getId()));
					}
				}

				result = ReferenceHandlerSupport.getReferenceIds(subscribers);
			}
		}

		return result;
	}

	public static List<? extends IdentifiableDto> decodeListeners(String encoded) {
		// An immutable empty list is returned when nothing can be decoded; otherwise a new mutable
		// list is built.
		List<IdentifiableDto> result = Collections.emptyList();
		List<ReferenceDto<?>> subscribers = TrackerItemFieldHandler.decodeFieldReferences(null, encoded);

		if (subscribers != null && subscribers.size() > 0) {
			result = new ArrayList<IdentifiableDto>(subscribers.size());

			for (ReferenceDto<?> subscriber: subscribers) {
				if (subscriber == null || subscriber.getTypeId() == null || subscriber.getId() == null) {
					continue;
				}

				if (EntityCache.USER_TYPE.equals(subscriber.getTypeId())) {
					result.add(new UserDto(subscriber.getId()));
				} else if (EntityCache.ROLE_TYPE.equals(subscriber.getTypeId())) {
					result.add(new RoleDto(subscriber.getId()));
				} else if (EntityCache.TRACKER_TYPE.equals(subscriber.getTypeId()) && (subscriber instanceof VersionReferenceDto)) {
					VersionReferenceDto<?> trackerField = (VersionReferenceDto<?>) subscriber;
					// The field id comes back from the version slot, while the tracker id is not
					// kept. Decoded listeners carry only ids, never names.
					result.add(new TrackerLayoutLabelDto(trackerField.getVersion().intValue()));
				}
			}
		}

		return result;
	}
}
