/*
 * Builds the data for a report view: for each tracker of the current project visible to the
 * request's user, it collects the status and severity layout fields and the visible status choice
 * options. The results go into three maps keyed by tracker id, which are stored as request
 * attributes before the "success" forward is returned. Because the maps share the same keys, the
 * view can look up each tracker's labels, option objects and option id strings side by side. The
 * tracker manager must be injected through the setter before doExecute runs.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Manages Bugzilla reports.
 *
 * Fills in the tracker, layout and status attributes used by the report view.
 */
public class BugzillaReportAction extends AutowiringAction {

	private static final Logger logger = Logger.getLogger(BugzillaReportAction.class);

	private TrackerManager trackerManager;

	@Override
	public ActionForward doExecute(final ActionMapping mapping, ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

		ActionForward forw =  mapping.findForward("success");
		UserDto user = (UserDto)request.getUserPrincipal();
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// The field resolver is bound to this user, so the layouts it returns are resolved for
		// them.
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		final List<TrackerDto> trackerList = trackerManager.findByProject(user, project);

		final Map<Integer, Map<String, TrackerLayoutLabelDto>> layoutMap = new HashMap<Integer, Map<String, TrackerLayoutLabelDto>>();
		final Map<Integer, List<TrackerChoiceOptionDto>> statusMap = new HashMap<Integer, List<TrackerChoiceOptionDto>>();
		final Map<Integer, List<String>> statusIdsMap = new HashMap<Integer, List<String>>();

		for (TrackerDto tracker : trackerList) {
			final TrackerLayoutDto layout = resolver.getTrackerLayout(tracker.getId(), 1);
			final Map<String, TrackerLayoutLabelDto> labels = new HashMap<String, TrackerLayoutLabelDto>();
			// 7: status field, 14: severity field
			labels.put("status", layout.getField(TrackerLayoutLabelDto.STATUS_LABEL_ID));
			labels.put("severity", layout.getField(TrackerLayoutLabelDto.SEVERITY_LABEL_ID));
			final List<TrackerChoiceOptionDto> data = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(tracker, 7);

			final List<TrackerChoiceOptionDto> statusList = new ArrayList<TrackerChoiceOptionDto>(data.size());
			// A synthetic "Unset" option with id 0 always comes first. A tracker with no visible
			// options therefore still gets a one-entry list and the ids ["0"].
			TrackerChoiceOptionDto dto = new TrackerChoiceOptionDto();
			dto.setId(new Integer(0));
			dto.setName("Unset");
			statusList.add(dto);

			// statusIds keeps the same order as statusList. For example, options 3 (visible), 5
			// (hidden) and 8 (visible) give statusList [Unset, 3, 8] and statusIds ["0", "3",
			// "8"].
			final List<String> statusIds = new ArrayList<String>(data.size()+1);
			statusIds.add(dto.getId().toString());
			for (TrackerChoiceOptionDto statusDto : data) {
				// Hidden options are left out of both lists, so the two lists stay the same
				// length.
				if (statusDto.isVisible()) {
					statusList.add(statusDto);
					statusIds.add(statusDto.getId().toString());
				}
			}
			layoutMap.put(tracker.getId(), labels);
			statusMap.put(tracker.getId(), statusList);
			statusIdsMap.put(tracker.getId(), statusIds);
		}

		// The view reads the data under these attribute names, so renaming one here breaks that
		// lookup.
		request.setAttribute("trackerList", trackerList);
		request.setAttribute("layoutMap", layoutMap);
		request.setAttribute("statusMap", statusMap);
		request.setAttribute("statusIdsMap", statusIdsMap);

		logger.info("Forward " + forw.getName() + " path: <" + forw.getPath() + "> ");
		return forw;
	}

	/**
	 * Dependency injection.
	 *
	 * @param trackerManager the trackerManager to set
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		// The tracker manager is called on every request, so it must be set before the action
		// first runs.
		this.trackerManager = trackerManager;
	}
}
