package com.oblavel.codebeamer.controller.workingset;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.ProjectBrowserSelectorForm;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the project selector of the current user: either the projects the user is member of
 * ({@link #MEMBER_SELECTOR}), all projects ({@link #ALL_SELECTOR}), or the projects of the selected working sets
 * (the selector is then the comma separated list of working set ids).
 */
@Component
public class WorkingSetSelectorSupport {

	public static final String MEMBER_SELECTOR = "member";
	public static final String ALL_SELECTOR = "all";

	@Autowired
	private WorkingSetManager workingSetManager;

	/**
	 * Stores the selector chosen by the current user.
	 */
	public void saveSelectedWorkingSet(HttpServletRequest request, String activatedSelector) {
		saveSelectedWorkingSet(request, activatedSelector, null);
	}

	/**
	 * Stores the selector chosen by the current user: a null selector with working set ids selects those working sets.
	 */
	public void saveSelectedWorkingSet(HttpServletRequest request, String activatedSelector, String[] workingSetIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The two named selectors are checked first. Any other value is taken as a list of working
		// set ids.
		if (MEMBER_SELECTOR.equals(activatedSelector)) {
			workingSetManager.setConfiguration(user, WorkingSetManager.CONFIGURATION_MEMBER);
		} else if (ALL_SELECTOR.equals(activatedSelector)) {
			// All projects is stored as working set mode with an empty selection, not as a
			// configuration of its own.
			selectAllProjects(request);
		} else {
			// Explicit ids win over the selector. A null selector without ids splits into no ids,
			// which selects all projects.
			String[] ids = workingSetIds != null ? workingSetIds : StringUtils.split(StringUtils.defaultString(activatedSelector), ',');
			List<Integer> selected = new ArrayList<Integer>(ids.length);
			for (String id : ids) {
				// Ids are trimmed before the check. Example: " 3" is kept as 3, while "x" and ""
				// are skipped.
				if (StringUtils.isNumeric(StringUtils.trimToNull(id))) {
					selected.add(Integer.valueOf(id.trim()));
				}
			}
			workingSetManager.setConfiguration(user, WorkingSetManager.CONFIGURATION_WORKINGSET);
			workingSetManager.setSelected(user, selected);
		}
	}

	/**
	 * Selects all projects for the current user: no member selector and no working set.
	 */
	public void selectAllProjects(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		workingSetManager.setConfiguration(user, WorkingSetManager.CONFIGURATION_WORKINGSET);
		workingSetManager.setSelected(user, Collections.emptyList());
	}

	/**
	 * @return the model of the selector: the working sets of the user ("workingSets"), the selected ones
	 *         ("selectedWorkingSets") and the active selector ("activatedSelector")
	 */
	public Map<String, Object> referenceData(HttpServletRequest request, ProjectBrowserSelectorForm form) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> model = new HashMap<String, Object>();

		// Loaded once and used both to derive the selector and as the selection in the model.
		List<WorkingSetDto> selected = workingSetManager.findByUser(user, true);
		String activatedSelector;
		// The member configuration wins even while working sets are still selected.
		if (workingSetManager.getConfiguration(user) == WorkingSetManager.CONFIGURATION_MEMBER) {
			activatedSelector = MEMBER_SELECTOR;
		} else if (selected == null || selected.isEmpty()) {
			activatedSelector = ALL_SELECTOR;
		} else {
			List<Integer> ids = new ArrayList<Integer>(selected.size());
			for (WorkingSetDto workingSet : selected) {
				ids.add(workingSet.getId());
			}
			// Example: selected working sets 4 and 7 give "4,7", which saveSelectedWorkingSet
			// splits back into the same ids.
			activatedSelector = StringUtils.join(ids, ',');
		}
		form.setActivatedSelector(activatedSelector);

		model.put("workingSets", workingSetManager.findByUser(user, false));
		model.put("selectedWorkingSets", selected);
		model.put("activatedSelector", activatedSelector);
		return model;
	}
}
