package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.controller.rest.v2.model.workingset.WorkingSetMinimalModel;
import com.oblavel.codebeamer.controller.rest.v2.model.workingset.WorkingSetTrackerModel;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The working sets (sets of projects) of the current user and the trackers in them.
 */
@Controller
public class WorkingSetRestController extends AbstractRestController {

	@Autowired
	private WorkingSetDao workingSetDao;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * The working sets of the current user that hold the project; with activeOnly only the selected ones.
	 */
	public List<WorkingSetMinimalModel> listWorkingSetsOfProject(Integer projectId, boolean activeOnly) {
		List<WorkingSetMinimalModel> result = new ArrayList<WorkingSetMinimalModel>();
		// With activeOnly false null is passed, not Boolean.FALSE.
		for (WorkingSetDto workingSet : workingSetDao.findByUser(getUser(), activeOnly ? Boolean.TRUE : null)) {
			// Loads the item ids once per working set; contains uses Integer equals, so a null
			// projectId matches only a null id.
			if (workingSetDao.getItemIds(workingSet.getId()).contains(projectId)) {
				result.add(new WorkingSetMinimalModel(workingSet.getId(), workingSet.getName()));
			}
		}
		return result;
	}

	/**
	 * The trackers of the projects in the working set that the current user can see; branches only with showBranches.
	 */
	public List<WorkingSetTrackerModel> getWorkingSetTrackers(Integer workingSetId, boolean showBranches) {
		UserDto user = getUser();
		List<Integer> projectIds = workingSetDao.getItemIds(workingSetId);
		// An empty working set returns an immutable empty list without asking the tracker manager.
		if (projectIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<WorkingSetTrackerModel> result = new ArrayList<WorkingSetTrackerModel>();
		// Which trackers the user may see is left to the tracker manager for this user.
		for (TrackerDto tracker : trackerManager.findByProjects(user, projectIds, Boolean.FALSE, showBranches)) {
			result.add(new WorkingSetTrackerModel(tracker.getId(), tracker.getName()));
		}
		return result;
	}
}
