package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemEscalationManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Holds the editing state for the escalation rules of one tracker view: tracker id, view, rule
 * list and whether the after-last-escalation rule is enabled. setTrackerId and loadRules must run
 * before the rule-editing methods, which use the list loadRules sets. loadRules copies the stored
 * rules, replaces read-only ones with editable copies, sorts them by level and keeps an
 * after-last-escalation rule at the end. save drops that rule when disabled, renumbers levels and
 * passes the complete rules, up to and including the after-last one, to the escalation manager.
 */
public class TrackerEscalationEditModel implements Serializable{
	private static final Logger logger = Logger.getLogger(TrackerEscalationEditModel.class);
	
	@SpringBean
	private TrackerViewDao trackerViewDao;
	
	@SpringBean
	private TrackerItemEscalationDao trackerItemEscalationDao;
	
	@SpringBean 
	private TrackerItemEscalationManager trackerItemEscalationManager;
	
	private Integer trackerId;
	
	/**
	 * Turned false only by loadRules when an existing view is loaded.
	 */
	private boolean creatingNew = true;
	
	private List<TrackerItemEscalationRuleDto> rules;

	private TrackerViewDto view;

	/**
	 * loadRules sets this from whether the stored rules include an after-last-escalation rule. The
	 * rule stays in the list during editing either way, and save removes it when this is false.
	 */
	private boolean afterLastEscalationRuleEnabled;

	/**
	 * Number of blank rules appended by each addEmptyRules call.
	 */
	public static final int NUM_EMPTY_RULES_TO_ADD = 2;
	

	public Integer getViewId() {
		// Null while no view is loaded, as when creating new rules.
		return view == null ? null : view.getId();
	}

	public Integer getTrackerId() {
		return trackerId;
	}
	
	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}
	
	public String getViewName() {
		return getView() == null ? null : getView().getName();
	}
	
	public boolean isCreatingNew() {
		return creatingNew;
	}
	
	public void setCreatingNew(boolean creatingNew) {
		this.creatingNew = creatingNew;
	}
	
	public List<TrackerItemEscalationRuleDto> getRules() {
		return rules;
	}
	
	public void setRules(List<TrackerItemEscalationRuleDto> levels) {
		this.rules = levels;
	}
	
	public boolean isAfterLastEscalationRuleEnabled() {
		return afterLastEscalationRuleEnabled;
	}
	
	public void setAfterLastEscalationRuleEnabled(boolean afterLastEscalationRuleEnabled) {
		this.afterLastEscalationRuleEnabled = afterLastEscalationRuleEnabled;
	}
	
	public void addEmptyRules() {
		for (int i = 0; i< NUM_EMPTY_RULES_TO_ADD; i++) {
			TrackerItemEscalationRuleDto rule = new TrackerItemEscalationRuleDto();
			// Defaults apply only while the list holds at most one rule. After loadRules on a view
			// with no rules, the list holds just the after-last rule, so the first blank rule gets
			// defaults. The list then has two rules, so the second gets none.
			if (rules.size() <= 1) {
				// defaults for the first rules: field id 4, audience 14
				rule.setUnit(TrackerItemEscalationRuleDto.HOURS);
				rule.setAnchor(Anchor.AFTER);
				rule.setFieldId(4);
				rule.setAudience(14);
			}
			
			// One above the highest current level, the after-last rule included. Levels stay out
			// of order until save renumbers them.
			rule.setLevel(getNextLevel());
			rules.add(rule);
		}
		// Moves the after-last-escalation rule back to the end, behind the rules just appended.
		ensureLastEscalationPosition();
	}

	public void removeRule(TrackerItemEscalationRuleDto rule) {
		// Levels are not renumbered here; save does that.
		getRules().remove(rule);
	}
	
	private void ensureLastEscalationPosition() {
		// Moves the last such rule to the end, or appends a new one with that anchor when none
		// exists, so the list ends with an after-last-escalation rule.
		int idx = findAfterLastEscalationRule();
		
		TrackerItemEscalationRuleDto afterLastEscalationRule;
		if (idx != -1) {
			afterLastEscalationRule = rules.remove(idx);
		} else {
			afterLastEscalationRule = new TrackerItemEscalationRuleDto();
			afterLastEscalationRule.setAnchor(Anchor.AFTER_LAST_ESCALATION);
		}
		
		rules.add(afterLastEscalationRule);
	}

	private int findAfterLastEscalationRule() {
		int idx = -1;
		for (int i = 0; i < rules.size(); i++) {
			TrackerItemEscalationRuleDto rule = rules.get(i);
			if (Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
				// No break, so with several matches the last index wins; -1 means none.
				idx = i;
			}
		}
		return idx;
	}
	
	/**
	 * Renumbers rule levels.
	 */
	private void updateRuleLevels() {
		for (int i = 0; i < rules.size(); i++) {
			TrackerItemEscalationRuleDto rule = rules.get(i);
			// Levels become 1-based positions, e.g. rules at indexes 0, 1, 2 get levels 1, 2, 3.
			rule.setLevel(i + 1);
		}
	}
	
	private int getNextLevel() {
		int maxlevel = 0;
		for (TrackerItemEscalationRuleDto rule : getRules()) {
			// On an empty list the next level is 1.
			maxlevel = Math.max(maxlevel, rule.getLevel());
		}
		return maxlevel + 1;
	}

	public TrackerViewDto getView() {
		return view;
	}
	
	public void setView(TrackerViewDto view) {
		this.view = view;
	}
	
	public void loadRules(Integer viewId) {
		List<TrackerItemEscalationRuleDto> levels = null;
		if (viewId != null) {
			view = trackerViewDao.findById(null, viewId);
			// The loaded view's name selects its rules from the per-view map returned for the
			// tracker.
			Map<String, List<TrackerItemEscalationRuleDto>> escalationRules = trackerItemEscalationDao.getEscalationRules(getTrackerId());
			setCreatingNew(false);
			// A null map or a view with no entry leads to an empty list below.
			levels = escalationRules != null ? escalationRules.get(view.getName()) : null;
		}
		if (levels == null) {
			levels = new ArrayList<TrackerItemEscalationRuleDto>();
		} else {
			// Copying lets adds, removals and reordering here leave the DAO's list unchanged.
			levels = new ArrayList<TrackerItemEscalationRuleDto>(levels);
		}

		for (int i=0; i < levels.size(); i++) {
			TrackerItemEscalationRuleDto rule = levels.get(i);
			// Read-only rules are replaced by editable copies built from them, because editing and
			// save set fields on the rules.
			if (rule instanceof ReadOnlyEscalationRuleDto) {
				levels.set(i, new TrackerItemEscalationRuleDto(rule));
			}
		}
		
		Collections.sort(levels, new Comparator<TrackerItemEscalationRuleDto>() {

			@Override
			public int compare(TrackerItemEscalationRuleDto o1, TrackerItemEscalationRuleDto o2) {
				// Ascending by level, restoring stored order before renumbering.
				return o1.getLevel() - o2.getLevel();
			}
		});
		
		setRules(levels);
		// Must be read before ensureLastEscalationPosition, which adds such a rule when none
		// exists and would make this always true.
		afterLastEscalationRuleEnabled = findAfterLastEscalationRule() != -1;
		logger.debug("During load the afterLastEscalationRuleEnabled is set to: "+afterLastEscalationRuleEnabled);
		ensureLastEscalationPosition();
		// Runs after the move, so the after-last rule gets the highest level. For example, two
		// stored rules plus the after-last one get 1, 2, 3.
		updateRuleLevels();
	}

	public void save(UserDto user) throws AccessRightsException {
		// When disabled, the after-last rule kept in the list during editing is dropped before
		// saving.
		if (!afterLastEscalationRuleEnabled) {
			int idx = findAfterLastEscalationRule();
			if (idx != -1){
				logger.debug("Removing after-last-escalation rule, because it is disabled.");
				rules.remove(idx);
			}
		}
		updateRuleLevels();
		
		List<TrackerItemEscalationRuleDto> escalationLevels = new ArrayList<TrackerItemEscalationRuleDto>();
		for (TrackerItemEscalationRuleDto level : getRules()) {
			boolean afterLast = Anchor.AFTER_LAST_ESCALATION.equals(level.getAnchor());
			// Keeps only rules with a positive level and a field. An after-last rule needs no
			// field but needs an offset.
			if (level != null && level.getLevel() > 0 && ((afterLast ||(level.getFieldId() != null)))) {
				if (!afterLast || level.getOffset() != null) {
					// Ties each saved rule to this tracker and view.
					level.setId(trackerId);
					level.setPredicate(view);
					escalationLevels.add(level);
				}
			}
			// Stops at the after-last rule, so rules behind it are never saved.
			if (afterLast) {
				break;
			}
		}
		
		// The filtered list goes to the manager; an AccessRightsException from it propagates to
		// the caller.
		trackerItemEscalationManager.updateGroup(user, trackerId, view, escalationLevels);
	}
}
