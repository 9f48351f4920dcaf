/*
 * Struts action that prepares per-tracker report data for the "success" view. For each tracker of
 * the current project found for the requesting user, it reads two layout fields and the tracker's
 * choice options. It fills three maps keyed by tracker id: the layout fields under "status" and
 * "severity", the visible options behind a synthetic "Unset" entry, and the matching id strings.
 * The tracker list and maps become request attributes, and trackerManager must be set through its
 * setter before doExecute runs.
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
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BugzillaReportAction extends AutowiringAction {

    private final static Logger logger = Logger.getLogger(BugzillaReportAction.class);

    private TrackerManager trackerManager;

    @SuppressWarnings("unchecked")
    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        ActionForward forw = mapping.findForward("success");
        // The principal is cast straight to UserDto, so any other principal type raises a
        // ClassCastException here.
        UserDto user = (UserDto) request.getUserPrincipal();
        ProjectDto project = ControllerUtils.getCurrentProject(request);

        List<TrackerDto> trackerList = (List<TrackerDto>) trackerManager.findByProject(user, project);
        Map<Integer, Map<String, TrackerLayoutLabelDto>> layoutMap = new HashMap<Integer, Map<String, TrackerLayoutLabelDto>>();
        Map<Integer, List<TrackerChoiceOptionDto>> statusMap = new HashMap<Integer, List<TrackerChoiceOptionDto>>();
        Map<Integer, List<String>> statusIdsMap = new HashMap<Integer, List<String>>();

        Iterator<TrackerDto> iter = trackerList.iterator();
        while (iter.hasNext()) {
            TrackerDto tracker = iter.next();
            TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(user, tracker.getId(),  Boolean.TRUE);

            Map<String, TrackerLayoutLabelDto> labels = new HashMap<String, TrackerLayoutLabelDto>();
            // The same number 7 picks the layout field stored as "status" and the option label
            // loaded below, so both describe one field.
            labels.put("status", layout.getField(7));
            labels.put("severity", layout.getField(14));

            List<TrackerChoiceOptionDto> data = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(tracker, new Integer(7));
            List<TrackerChoiceOptionDto> statusList = new ArrayList(data.size());
            // A new "Unset" option with id 0 always heads both lists, even for a tracker with no
            // options, so entry i of statusIds is the id of entry i of statusList.
            TrackerChoiceOptionDto dto = new TrackerChoiceOptionDto();
            dto.setId(new Integer(0));
            dto.setName("Unset");
            statusList.add(dto);
            List<String> statusIds = new ArrayList<String>(data.size() + 1);
            statusIds.add(dto.getId().toString());

            Iterator<TrackerChoiceOptionDto> it = data.iterator();
            while (it.hasNext()) {
                TrackerChoiceOptionDto statusDto = it.next();
                // Options whose isVisible is false or null are skipped. Example: visible A and
                // hidden B give statusIds ["0", id of A].
                if (Boolean.TRUE.equals(statusDto.isVisible())) {
                    statusList.add(statusDto);
                    statusIds.add(statusDto.getId().toString());
                }
            }

            // All three maps share the tracker id as key, so a repeated id would overwrite the
            // earlier tracker's entries.
            layoutMap.put(tracker.getId(), labels);
            statusMap.put(tracker.getId(), statusList);
            statusIdsMap.put(tracker.getId(), statusIds);
        }

        // The view reads these attribute names, so renaming any of them breaks it.
        request.setAttribute("trackerList", trackerList);
        request.setAttribute("layoutMap", layoutMap);
        request.setAttribute("statusMap", statusMap);
        request.setAttribute("statusIdsMap", statusIdsMap);

        logger.info("Forward " + forw.getName() + " path: <" + forw.getPath() + "> ");
        return forw;
    }

    /**
     * Supplies the manager used for every lookup, and doExecute fails on its first call to
     * trackerManager if this is never called.
     */
    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }
}
