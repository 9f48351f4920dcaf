package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;

@Controller
public class  TrackerController extends AbstractJsonController implements IReportSelectorController  {

	/** The Constant logger. */
	public static final Logger logger = Logger.getLogger(TrackerController.class);

	/** The tracker manager. */
	@Autowired
	private TrackerManager trackerManager;

	/** The tracker item manager. */
	@Autowired
	private TrackerItemManager trackerItemManager;

	/** The tracker view dao. */
	@Autowired
	private TrackerViewDao trackerViewDao;

	/** The tracker item escalation dao. */
	@Autowired
	private TrackerItemEscalationDao trackerItemEscalationDao;

	/** The entity reference manager. */
	@Autowired
	private EntityReferenceManager entityReferenceManager;

	/** The issue status styles. */
	@Autowired
	private IssueStatusStyles issueStatusStyles;

	/**
	 * Decode Transition.
	 *
	 * @param request the request
	 * @param user the user
	 * @param tracker the tracker
	 * @param existing the existing
	 * @param transition the transition
	 * @param transitionJSON the transition json
	 * @param resolver the resolver
	 * @param decorator the decorator
	 * @return the workflow transition dto
	 */
	protected WorkflowTransitionDto decode(HttpServletRequest request, UserDto user, TrackerDto tracker, List<WorkflowTransitionDto> existing, WorkflowTransitionDto transition, String transitionJSON, TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {
		// With no tracker or a blank JSON string the given transition is returned unchanged.
		if (tracker != null && (transitionJSON = StringUtils.trimToNull(transitionJSON)) != null) {
			try {
				transition = decodeTransition(request, user, tracker, existing, transition, jsonMapper.readTree(transitionJSON), resolver, decorator);

				// The duplicate check runs only if decoding reported no errors, and compares
				// against every other existing transition with the same from and to status.
				if (GlobalMessages.getLocalMessages(request).isEmpty() && existing != null && existing.size() > 0) {
					for (WorkflowTransitionDto check : existing) {
						if (!IdentifiableDto.equals(transition, check)) {
							// A null from status matches another null from status, so two
							// transitions from the unset state also count as duplicates.
							if (IdentifiableDto.equals(transition.getFromStatus(), check.getFromStatus()) && IdentifiableDto.equals(transition.getToStatus(), check.getToStatus())) {
								GlobalMessages.getLocalMessages(request).error("error.tracker.transition.exists", (transition.getFromStatus() != null ? trackerManager.getText(request, "tracker.choice." + transition.getFromStatus().getName() + ".label", transition.getFromStatus().getName()) : trackerManager.getText(request, "tracker.transition.unset.status", "Unset")), trackerManager.getText(request, "tracker.choice." + transition.getToStatus().getName() + ".label", transition.getToStatus().getName()));
								break;
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Any parse or decode failure is only logged; the transition passed in, or a
				// partly decoded one, is still returned.
				logger.error("decodeTransition(" + transitionJSON + ") failed", ex);
			}
		}

		return transition;
	}

	/**
	 * Gets the tracker choice field options.
	 *
	 * @param request the request
	 * @param user the user
	 * @param tracker the tracker
	 * @param field the field
	 * @return the tracker choice field options
	 */
	public Map<String, Object> getTrackerChoiceFieldOptions(HttpServletRequest request, UserDto user, ArtifactRevision<TrackerDto> tracker, TrackerLayoutLabelDto field) {
		// A null field decodes as flags 0 here, but field.getId() below still needs a non-null
		// field.
		final Set<TrackerItemDto.Flag> fieldFlags = TrackerItemFlagHandler.decodeFlags((field != null ? field.getChoiceFieldFlags() : 0));
		final Map<TrackerItemDto.Flag, String> flagNames = trackerManager.getFlagNames(request, fieldFlags);
		List<TrackerChoiceOptionDto> options = Collections.emptyList();
		final Map<Object, TrackerChoiceOptionDto> existing = trackerManager.getFieldChoiceOptions(tracker, field.getId());

		if (existing != null && existing.size() > 0) {
			// Sized for half the map entries, as each option appears under about two keys.
			options = new ArrayList<TrackerChoiceOptionDto>(existing.size() / 2);

			for (Map.Entry<Object, TrackerChoiceOptionDto> entry : existing.entrySet()) {
				// The lookup map holds each option under more than one key; only the Integer-keyed
				// entries are taken, so every option is listed once.
				if (entry.getKey() instanceof Integer) {
					options.add(entry.getValue());
				}
			}
		}

		Collections.sort(options);
		int maxId = 0;
		int maxIndex = 0;
		final DocumentListDecorator decorator = new DocumentListDecorator(request);
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(options.size());
		for (final TrackerChoiceOptionDto option : options) {
			// A blank name is shown as it is, without a localized label lookup.
			final String name = (StringUtils.isBlank(option.getName()) ? option.getName() : trackerManager.getText(request, "tracker.choice." + option.getName() + ".label", option.getName()));
			String meaning = "--";
			if (fieldFlags.size() > 0) {
				List<String> flagList = new ArrayList<String>(fieldFlags.size());
				// Bit 1 is the Obsolete flag and is handled separately below; any other flag value
				// means at least one field flag bit may be set.
				if (option.getFlags() > 1) {
					for (Map.Entry<TrackerItemDto.Flag, String> flag : flagNames.entrySet()) {
						if (fieldFlags.contains(flag.getKey()) && flag.getKey().check(option.getFlags())) {
							flagList.add(flag.getValue());
						}
					}
				}
				// Obsolete is listed after the field flags regardless of whether it is among the
				// field's own flags.
				if ((option.getFlags() & 1) != 0) {
					flagList.add(trackerItemManager.getText(request, "issue.flag.Obsolete.label", "Obsolete"));
				}
				if (flagList.size() > 0) {
					meaning = StringUtils.join(flagList, ", ");
				}
			}
			if (option.getId() != null && option.getId() > maxId) {
				maxId = option.getId();
			}
			if (option.getOffset() != null && option.getOffset() > maxIndex) {
				maxIndex = option.getOffset();
			}
			final Map<String, Object> optionDef = new HashMap<String, Object>(8);
			optionDef.put("id", option.getId());
			optionDef.put("name", name);
			optionDef.put("description", option.getDescription());
			optionDef.put("flags", option.getFlags());
			optionDef.put("style", option.getStyle());
			optionDef.put("offset", option.getOffset());
			optionDef.put("label", showTrackerChoiceOption(request, option, name));
			optionDef.put("meaning", meaning);
			final ArtifactDto adminInfo = option.getAdminInfo();
			if (adminInfo != null) {
				final Map<String, Object> info = (Map<String, Object>)ResponseViewHandler.prepare(adminInfo, "ObjectAdminInfo", user, request, request.getLocale(), trackerManager.getMessageSource());
				decorator.initRow(adminInfo, 0, 0);
				info.put("comment", decorator.getComment());
				optionDef.put("info", info);
			} else {
				optionDef.put("info", "");
			}
			optionDef.put("overrides", Collections.emptyMap());
			result.add(optionDef);
		}
		final List<Integer> flagIds = new ArrayList<Integer>(flagNames.size());
		for (final TrackerItemDto.Flag flag : flagNames.keySet()) {
			flagIds.add(flag.bit());
		}
		final Map<String, Object> resultMap = new LinkedHashMap<String, Object>(8);
		resultMap.put("fieldId", field.getId());
		// Ids only grow: with options 1, 4 and 7 the next id is 8, even though 2, 3, 5 and 6 are
		// free; with no options it is 1.
		resultMap.put("nextOptionId", (maxId + 1));
		// The next index is at least the option count, so a list whose offsets are missing or
		// small still yields an index past every option, e.g. offsets up to 2 with 5 options gives
		// 5, not 3.
		resultMap.put("nextOptionIndex", Math.max(maxIndex + 1, result.size()));
		resultMap.put("fieldFlags", StringUtils.join(flagIds, ','));
		resultMap.put("options", result);
		return resultMap;
	}

	/**
	 * Show tracker choice option.
	 *
	 * @param request the request
	 * @param option the option
	 * @param label the label
	 * @return the string
	 */
	protected String showTrackerChoiceOption(HttpServletRequest request, TrackerChoiceOptionDto option, String label) {
		String html = null;
		if (option instanceof TrackerStatusOptionDto) {
			final IssueStatusStyles.Style style = issueStatusStyles.getStyle(option, false);
			if (style != null) {
				html = style.renderHtml(label);
			}
		}
		if (html == null) {
			if (option.isVisible()) {
				// Labels without a status style are HTML-escaped; hidden options are wrapped in an
				// obsolete span.
				html = StringEscapeUtils.escapeHtml(label);
			} else {
				final StringBuilder buf = new StringBuilder(StringUtils.length(label) + 40);
				buf.append("<span class=\"obsolete\">").append(StringEscapeUtils.escapeHtml(label)).append("</span>");
				html = buf.toString();
			}
		} else {
			if (!option.isVisible()) {
				// Marks a hidden status option as obsolete by extending the style's issueStatus
				// class, keeping its colors.
				html = html.replace("class=\"issueStatus", "class=\"issueStatus obsolete");
			}
		}
		return html;
	}

	/**
	 * Returns field choice options from json tracker editor POST request parameter.
	 *
	 * @param locale the locale
	 * @param user the user
	 * @param tracker the tracker
	 * @param fieldId the field id
	 * @param options the options
	 * @return the choice options
	 */
	@SuppressWarnings("unchecked")
	protected List<TrackerChoiceOptionDto> getChoiceOptions(Locale locale, UserDto user, TrackerDto tracker, Integer fieldId, JsonNode options) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (options != null && options.isArray() && options.size() > 0) {
			// Offsets are renumbered 1, 2, 3... in submitted order, counting only accepted
			// options, so skipped entries leave no gaps.
			int index = 1;
			final Set<String> checkList = new HashSet<String>(options.size());
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final Map<Object, TrackerChoiceOptionDto> existing = resolver.getFieldChoiceOptions(tracker, fieldId);
			result = new ArrayList<TrackerChoiceOptionDto>(options.size());
			for (JsonNode option : options) {
				if (option != null) {
					final Integer id = getInteger(option.get("id"), null);
					String name = getString(option.get("name"), null);
					final String description = getString(option.get("description"), null);
					// Unboxing throws if the submitted id is missing or not a number, since
					// getInteger defaults to null.
					if (id >= 0 && name != null) {
						// keep the stored name if the submitted one is just its localized label
						if (existing != null) {
							final TrackerChoiceOptionDto oldChoice = existing.get(id);
							if (oldChoice != null) {
								if (StringUtils.equals(name, trackerManager.getText(locale, "tracker.choice." + oldChoice.getName() + ".label", oldChoice.getName()))) {
									name = oldChoice.getName();
								}
							}
						}
						final String upperName = (name != null ? name.toUpperCase() : null);
						// Names are compared without case; the first option with a given name wins
						// and later duplicates are dropped, e.g. "Open" then "OPEN" keeps only
						// "Open".
						if (upperName != null && checkList.add(upperName)) {
							TrackerChoiceOptionDto choiceOption = null;
							int flags = getInt(option.get("flags"), null);
							// Only the status field gets status options carrying a style; every
							// other field gets plain choice options.
							if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
								final TrackerStatusOptionDto status = new TrackerStatusOptionDto(tracker, id, name, index, flags);
								status.setStyle(getString(option.get("style"), null));
								choiceOption = status;
							} else {
								choiceOption = new TrackerChoiceOptionDto(tracker, fieldId, id, name, index, flags);
							}
							choiceOption.setDescription(description);
							choiceOption.setDescriptionFormat(""); // plaintext

							result.add(choiceOption);
							index++;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get Field Value Combination(s)
	 * from json tracker editor POST request parameter, i. e. an array of arrays,
	 * each holding one value per field id, in the order of the field ids.
	 *
	 * @param fieldIds the field ids
	 * @param combinations the combinations
	 * @return the field value combinations
	 */
	protected List<Map<Integer, String>> getFieldValueCombinations(List<Integer> fieldIds, JsonNode combinations) {
		List<Map<Integer, String>> result = Collections.emptyList();
		// Needs at least two field ids; a single field has no combinations and yields an empty
		// list.
		if (fieldIds != null && fieldIds.size() > 1 && combinations != null && combinations.isArray() && combinations.size() > 0) {
			result = new ArrayList<Map<Integer, String>>(combinations.size());
			for (JsonNode combination : combinations) {
				// Rows whose length differs from the number of field ids are skipped as a whole,
				// not padded or cut.
				if (combination != null && combination.isArray() && combination.size() == fieldIds.size()) {
					final Map<Integer, String> combinedValues = new HashMap<Integer, String>(fieldIds.size());
					for (int i = 0; i < fieldIds.size(); ++i) {
						final JsonNode fieldValue = combination.get(i);
						final String valueStr = encodeFieldValue(fieldValue);
						if (valueStr != null) {
							// ignore null values
							combinedValues.put(fieldIds.get(i), valueStr);
						}
					}
					// A row in which every value encodes to null is dropped.
					if (combinedValues.size() > 0) {
						result.add(combinedValues);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Show tracker escalation rules.
	 *
	 * @param request the request
	 * @param user the user
	 * @param tracker the tracker
	 * @param model the model
	 * @return the string
	 */
	protected String showTrackerEscalationRules(HttpServletRequest request, UserDto user, TrackerDto tracker, Model model) {
		List<Map<String, Object>> escalations = Collections.emptyList();
		final Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
		if (escalationRules.size() > 0) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
			final Map<String, TrackerViewDto> itemViews = NamedDto.createLookupMap(trackerViewDao.findAll(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS));
			final Map<Object, TrackerChoiceOptionDto> statusMap = resolver.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID);
			escalations = new ArrayList<Map<String, Object>>(escalationRules.size());
			for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> entry : escalationRules.entrySet()) {
				final TrackerViewDto items = itemViews.get(entry.getKey());
				// Rules whose key names no known filter view, or that have no levels, are left out
				// of the result.
				if (items != null && entry.getValue() != null && entry.getValue().size() > 0) {
					final List<Map<String, Object>> levels = new ArrayList<Map<String, Object>>(entry.getValue().size());
					final DocumentListDecorator decorator = new DocumentListDecorator(request);
					for (TrackerItemEscalationRuleDto rule : entry.getValue()) {
						final TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
						// A rule whose field or status no longer exists gets a null field or
						// status entry instead of failing.
						final TrackerChoiceOptionDto status = (statusMap != null && rule.getStatusId() != null ? statusMap.get(rule.getStatusId()) : null);
						decorator.initRow(rule, 0, 0);
						final Map<String, Object> level = (Map<String, Object>)ResponseViewHandler.prepare(rule, "TrackerItemEscalationRuleDto", user, request, request.getLocale(), trackerManager.getMessageSource());
						level.put("comment", decorator.getComment());
						level.put("offset", rule.getOffset());
						level.put("unit", (rule.getUnit() != null ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS));
						level.put("anchor", (rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER).name());
						level.put("field", (field != null ? new ReadOnlyNamedDto(field.getId(), trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel())) : null));
						level.put("status", (status != null ? new ReadOnlyNamedDto(status.getId(), trackerManager.getText(request, "tracker.choice." + status.getName() + ".label", status.getName())) : null));
						level.put("notify", entityReferenceManager.renderReferences(user, request, null, rule.getListeners(), false));
						levels.add(level);
					}
					final Map<String, Object> escalation = new HashMap<String, Object>(4);
					DescribeableDto view = new DescribeableDto(items);
					// Name and description are escaped for JavaScript because the result is
					// embedded as JSON in the page.
					view.setDescription(StringEscapeUtils.escapeJavaScript(view.getDescription()));
					view.setName(StringEscapeUtils.escapeJavaScript(view.getName()));
					escalation.put("items", view);
					escalation.put("rules", levels);
					escalations.add(escalation);
				}
			}
		}
		// The anchor labels are localized in place in the returned map before being handed to the
		// view.
		Map<String, String> anchors = TrackerItemEscalationDecorator.getAnchors();
		for (Map.Entry<String, String> anchor : anchors.entrySet()) {
			anchor.setValue(trackerManager.getText(request, "tracker.escalation.anchor." + anchor.getValue(), anchor.getValue()));
		}
		model.addAttribute("tracker", tracker);
		model.addAttribute("units", TrackerItemEscalationDecorator.getUnits());
		model.addAttribute("anchors", anchors.entrySet());
		model.addAttribute("statuses", trackerManager.getStatusChoiceList(tracker.getId()));
		model.addAttribute("escalationsJSON", toJSONString(escalations));
		model.addAttribute("anchorFieldsUrl", request.getContextPath() + "/trackers/ajax/getAnchorFields.spr?tracker_id=" + tracker.getId());
		model.addAttribute("ruleValidationURL", request.getContextPath() + "/trackers/ajax/escalationRule.spr?tracker_id=" + tracker.getId());
		model.addAttribute("trackerEscalationURL", request.getContextPath() + "/trackers/ajax/escalationRules.spr?tracker_id=" + tracker.getId());
		model.addAttribute("systemCalendarURL", request.getContextPath() + "/sysadmin/editCalendar.spr");
		model.addAttribute("projectCalendarURL", request.getContextPath() + "/proj/admin.spr?proj_id=" + tracker.getProject().getId() + "&orgDitchnetTabPaneId=project-calendar");
		model.addAttribute("escalationTrackerFilterUrl", request.getContextPath() + "/trackers/ajax/getTrackerFilters.spr?options=IgnoreDeletedFlag&creationType=user&viewLayoutId=" + TrackerViewDto.TABLE_LAYOUT.getId());
		return "/bugs/tracker/adminEscalation.jsp";
	}

	/**
	 * Get Available Tracker Types
	 * An existing tracker, or a Worklog, Pull or repository tracker, only gets its own type.
	 * Otherwise all compatible, licensed types are returned, sorted by their localized names.
	 *
	 * @param locale the locale
	 * @param tracker the tracker
	 * @param writeAccess the write access
	 * @return the available types
	 */
	protected List<TrackerTypeDto> getAvailableTypes(Locale locale, TrackerDto tracker, boolean writeAccess) {
		final TrackerTypeDto type = tracker.getType();
		List<TrackerTypeDto> types = Collections.emptyList();
		// New trackers of any type other than Worklog, Pull or a repository type get the full
		// list; everything else only keeps its own type.
		if (type == null || (tracker.getId() == null && !type.equals(TrackerTypeDto.WORKLOG) && !type.equals(TrackerTypeDto.PULL) && !TrackerTypeDto.isRepositoryType(type))) {
			if ((types = trackerManager.findTrackerTypes(null)) != null && types.size() > 0) {
				// Pull and obsolete types are never offered, even if the tracker is already of
				// that type; the current type is added back below for existing trackers.
				types.remove(TrackerTypeDto.PULL);
				types.removeAll(TrackerTypeDto.OBSOLETE);
				// Existing trackers may only switch to compatible types.
				if (tracker.getId() != null && type != null) {
					final Iterator<TrackerTypeDto> it = types.iterator();
					while (it.hasNext()) {
						if (!TrackerTypeDto.isCompatible(type, it.next())) {
							it.remove();
						}
					}
					if (!types.contains(type)) { // always add the current tracker type as an option
						types.add(type);
					}
				}
				// License filtering runs only when there are two or more types and a locale, so a
				// single type or a null locale skips it.
				if (types.size() > 1 && locale != null) { // sort
					filterTypesByLicense(types, writeAccess);
					Collections.sort(types, new NamedDto.NameComparator(locale, false) {
						@Override
						protected int collateStrings(String s1, String s2) {
							// Sorting is by localized type name, falling back to the raw name when
							// there is no translation.
							return super.collateStrings(trackerManager.getText(locale, "tracker.type." + s1, s1), trackerManager.getText(locale, "tracker.type." + s2, s2));
						};
					});
				}
			}
		} else {
			types = Collections.singletonList(type);
		}
		return types;
	}

	/**
	 * Filter out the types the user has no license for,
	 * checking write or read access to a tracker of that type.
	 *
	 * @param types the types
	 * @param writeAccess the write access
	 */
	private void filterTypesByLicense(List<TrackerTypeDto> types, boolean writeAccess) {
		Iterator<TrackerTypeDto> trackerTypeIter = types.iterator();

		while (trackerTypeIter.hasNext()) {
			if (writeAccess) {
				if (!hasWriteAccessToTracker(trackerTypeIter.next())) {
					trackerTypeIter.remove();
				}
			}
			else {
				if (!hasReadAccessToTracker(trackerTypeIter.next())) {
					trackerTypeIter.remove();
				}
			}
		}
	}

	/**
	 * Checks whether a new, not persisted tracker of the given type is licensed for write access.
	 *
	 * @param trackerType the tracker type
	 * @return true, if successful
	 */
	private boolean hasWriteAccessToTracker(TrackerTypeDto trackerType) {
		final TrackerDto newTracker = new TrackerDto();
		newTracker.setType(trackerType);
		// The check uses an unsaved tracker of that type, so it reflects the type's license only,
		// not any existing tracker.
		return trackerItemManager.hasLicense(null, newTracker, 1);
	}

	/**
	 * Checks for read access to tracker.
	 *
	 * @param trackerType the tracker type
	 * @return true, if successful
	 */
	private boolean hasReadAccessToTracker(TrackerTypeDto trackerType) {
		final TrackerDto newTracker = new TrackerDto();
		newTracker.setType(trackerType);
		return trackerManager.hasLicenseToTracker(newTracker);
	}
}
