/*
 * Keeps tracker escalation rules grouped by view name, so each view maps to its own ordered list
 * of rules. updateGroup reads the tracker's whole map from the DAO and copies it. It then removes
 * or replaces the list for one view, validates any new rules, and writes every group back through
 * trackerManager as a single flat list. The validate methods check each rule in turn and queue a
 * localized error for each problem on the request's messages. All three collaborators are injected
 * through setters and must be set before any public method is called.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles the {@link TrackerItemEscalationRuleDto} records associated with {@link TrackerViewDto Views}.
 */
public class TrackerItemEscalationManager {

	/**
	 * Used only to warn when deleteGroup cannot find the view.
	 */
	private static final Logger logger = Logger.getLogger(TrackerItemEscalationManager.class);

	private TrackerItemEscalationDao trackerItemEscalationDao;
	private TrackerViewDao trackerViewDao;
	private TrackerManager trackerManager;

	/**
	 * Deleting reuses updateGroup with a null request and null rules, which takes the removal
	 * branch, so validation (which needs the request) is never reached here.
	 */
	public void deleteGroup(UserDto user, Integer trackerId, Integer viewId) throws AccessRightsException {
		TrackerViewDto view = trackerViewDao.findById(viewId);
		if (view == null) {
			logger.warn(String.format("Can not delete rules for view #%s, because the view is not found", viewId));
			return;
		}
		updateGroup(null, user, trackerManager.findById(user, trackerId), view, null);
	}

	public void updateGroup(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerViewDto predicate,
			final List<TrackerItemEscalationRuleDto> escalationLevels) throws AccessRightsException {
		// Returns silently on incomplete input; the view name is required because it is the map
		// key.
		if (tracker == null || tracker.getId() == null || predicate == null || predicate.getId() == null
				|| predicate.getName() == null) {
			return;
		}
		Map<String, List<TrackerItemEscalationRuleDto>> escalationRules
				= trackerItemEscalationDao.getEscalationRules(user, tracker);
		// Works on a copy so that removing or putting entries never alters the map the DAO
		// returned.
		escalationRules = escalationRules != null ? new HashMap<>(escalationRules)
				: new HashMap<String, List<TrackerItemEscalationRuleDto>>(); // mutable copy
		boolean save;
		if (escalationLevels == null || escalationLevels.isEmpty()) {
			// Saves only if an entry was actually removed, so deleting a group that was never
			// stored writes nothing.
			save = escalationRules.remove(predicate.getName()) != null;
		} else {
			// The specific problems were already queued as request messages, so the exception
			// carries no text.
			if (!validate(request, tracker, predicate, escalationLevels)) {
				throw new IllegalArgumentException();
			}
			save = true;
			// Replaces the view's whole list, not individual rules.
			escalationRules.put(predicate.getName(), escalationLevels);
		}
		if (save) {
			// Writes the rules of every view, not only the one that changed.
			saveTrackerEscalationRules(user, tracker, escalationRules);
		}
	}

	public List<TrackerItemEscalationRuleDto> getGroupRules(UserDto user, TrackerDto tracker, TrackerViewDto predicate) {
		List<TrackerItemEscalationRuleDto> result = null;
		if (tracker != null && predicate != null) {
			Map<String, List<TrackerItemEscalationRuleDto>> rules
					= trackerItemEscalationDao.getEscalationRules(user, tracker);
			if (rules != null) {
				result = rules.get(predicate.getName());
			}
		}
		// Returns an empty list rather than null when the tracker, view or stored entry is
		// missing.
		return result != null ? result : Collections.<TrackerItemEscalationRuleDto>emptyList();
	}

	/**
	 * Checks every constraint instead of stopping at the first, prefixing each message with level;
	 * null layout, item, tracker or rule counts as valid.
	 */
	public boolean validate(HttpServletRequest request, TrackerLayoutDto layout, TrackerItemDto item, String level, TrackerItemEscalationRuleDto rule, int lastLevel) {
		boolean result = true;
		if (layout == null || item == null || item.getTracker() == null || rule == null) {
			return result;
		}

		// Turns a null prefix into an empty string so messages do not start with "null".
		level = StringUtils.defaultString(level);

		/**
		 * check limit expression syntax and compile
		 */
		if (StringUtils.isEmpty(rule.getOffset())) {
			result = false;
			GlobalMessages.getLocalMessages(request).error(level
					+ trackerManager.getText(request, "tracker.escalation.config.validation.limit.required", "Limit is required"));
		} else {
			try {
				// The compiled expression is stored on the rule before it is evaluated against the
				// item, so it stays set even if evaluation then fails.
				rule.setCompiledOffset(new TrackerItemCompiledExpressionDto<Number>(layout, rule.getOffset(), Number.class));
				rule.getOffset(layout, item);
			}
			catch (Throwable ex) {
				result = false;
				GlobalMessages.getLocalMessages(request).error(level
						+ trackerManager.getText(request, "tracker.escalation.config.validation.limit.compile.failed",
								"Compiling the 'Limit' expression failed: {0}", ex.getMessage()));
			}
		}

		if (rule.getUnit() == null) {
			result = false;
			GlobalMessages.getLocalMessages(request).error(level
					+ trackerManager.getText(request, "tracker.escalation.config.validation.unit.required", "Unit is required"));
		}

		/**
		 * check single "After last Escalation" rule syntax constraints
		 */
		if (rule.getAnchor() == Anchor.AFTER_LAST_ESCALATION) {
			String anchorLabel = trackerManager.getText(request, "tracker.escalation.anchor." + Anchor.AFTER_LAST_ESCALATION, Anchor.AFTER_LAST_ESCALATION.toString());
			// The caller passes the rule count as lastLevel, so with 3 rules only a rule whose
			// level is 3 may use this anchor.
			if (rule.getLevel() != lastLevel) {
				result = false;
				GlobalMessages.getLocalMessages(request).error(level
						+ trackerManager.getText(request, "tracker.escalation.config.validation.after.last.escalation.must.be.last",
								"There can be only one {0} rule, and this must be the last one", anchorLabel));
			}
			else if (rule.getOffset(layout, item, TimeUnit.SECONDS) < 60) {
				result = false;
				GlobalMessages.getLocalMessages(request).error(level
						+ trackerManager.getText(request, "tracker.escalation.config.validation.after.last.escalation.must.be.60secs",
										"The limit/interval for {0} rules must be at least 60 seconds", anchorLabel));
			}
		} else
		/**
		 * check the field usability for anchor
		 */
		if (rule.getAnchor() != null) {
			// Every other anchor is measured from a field that must exist in the tracker layout.
			TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
			if (field == null) {
				result = false;
				GlobalMessages.getLocalMessages(request).error(level
						+ trackerManager.getText(request, "tracker.escalation.config.validation.select.a.field.for.anchor", "Select a field for the anchor!"));
			} else
			if (!rule.getAnchor().isApplicable(field)) {
				// Labels fall back to the raw field label and anchor name when no translation
				// exists.
				String fieldLabel = trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel());
				String anchorLabel = trackerManager.getText(request, "tracker.escalation.anchor." + rule.getAnchor(), String.valueOf(rule.getAnchor()));
				result = false;
				GlobalMessages.getLocalMessages(request).error(level
						+ trackerManager.getText(request, "tracker.escalation.config.validation.not.compatible.field.for.anchor",
								"The Field {0} is not applicable for the Anchor {1}: Not a Date field", fieldLabel, anchorLabel));
			}
		} else {
			// Reached only when the anchor is null.
			result = false;
			GlobalMessages.getLocalMessages(request).error(level
					+ trackerManager.getText(request, "tracker.escalation.config.validation.anchor.required", "Anchor is required"));
		}

		/**
		 * check that there is some action
		 */
		if (rule.getStatusId() == null && (rule.getListeners() == null || rule.getListeners().isEmpty())) {
			result = false;
			GlobalMessages.getLocalMessages(request).error(level
					+ trackerManager.getText(request, "tracker.escalation.config.validation.no.action.for.escalation",
									"Must be an action for the escalation; either the workflow-state must be changed, or some user must be notified."));
		}

		return result;
	}

	public boolean validate(HttpServletRequest request, TrackerDto tracker, TrackerViewDto predicate, List<TrackerItemEscalationRuleDto> rules) {
		boolean result = true;
		// A null or empty list is valid.
		if (rules == null || rules.size() <= 0) { // no rules - no problems
			return result;
		}
		// Expressions are checked against a blank item that has only its tracker set, using the
		// tracker's basic layout.
		TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
		// Together with the level number this builds a prefix such as "2. Level: " in front of
		// each message.
		String label = ". " + trackerManager.getText(request, "tracker.escalation.level.label", "Level") + ": ";
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		for (TrackerItemEscalationRuleDto rule : rules) {
			// Keeps going after a failure so the user sees all problems at once; lastLevel is the
			// list size.
			if (!validate(request, layout, item, rule.getLevel() + label, rule, rules.size())) {
				result = false; // validate all for the feedback to the user about all problems at once
			}
		}
		return result;
	}

	private void saveTrackerEscalationRules(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> escalationRules) throws AccessRightsException {
		// Merges every view's list into one list in the map's iteration order and skips null
		// lists; the per-view grouping is not kept in what is passed on.
		List<TrackerItemEscalationRuleDto> flat = new ArrayList<TrackerItemEscalationRuleDto>();
		for (List<TrackerItemEscalationRuleDto> list : escalationRules.values()) {
			if (list != null) {
				flat.addAll(list);
			}
		}
		trackerManager.setTrackerEscalationRules(user, tracker, flat);
	}

	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}
