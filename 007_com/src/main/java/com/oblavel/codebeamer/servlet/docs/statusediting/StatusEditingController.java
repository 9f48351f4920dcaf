/*
 * Serves a popup for editing a project's document status labels. The GET handler loads the
 * project's stored status options, or four default labels when there are none. It then appends
 * five blank rows for new entries and passes the list to the JSP as statusItems. The POST handler
 * skips saving if the cancel button was pressed; otherwise it rebuilds the options from the
 * submitted id and name arrays and stores them. Both handlers take the user and project from the
 * request, and the POST always returns the view that closes the inline popup.
 */
package com.oblavel.codebeamer.servlet.docs.statusediting;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class StatusEditingController {
	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * Used only when the project has no stored status options; each label is added with id -1,
	 * like the blank rows.
	 */
	private String[] DEFAULT_LABELS = new String[] { "Draft", "Final", "Review", "Obsolete" };

	@RequestMapping(value = "/proj/doc/editStatus.spr", method = RequestMethod.GET)
	public String showDialog(final HttpServletRequest req, @ModelAttribute("command") final StatusEditingCommand command) {
		final UserDto user = ControllerUtils.getCurrentUser(req);
		final ProjectDto project = ControllerUtils.getCurrentProject(req);

		List<ArtifactStatusDto> values = getStatusItems(user, project);

		req.setAttribute("statusItems", values);

		return "/docs/status.jsp";
	}

	private List<ArtifactStatusDto> getStatusItems(final UserDto user, final ProjectDto project) {
		// Copied into a new list so the appended placeholder rows do not go into the list the DAO
		// returned.
		List<ArtifactStatusDto> statuses = new ArrayList<ArtifactStatusDto>(artifactDao.getArtifactStatusOptions(user, project));

		if (statuses.isEmpty()) {
			addNewLabels(DEFAULT_LABELS, statuses);
		}

		// This is the 5 empty row when User would like to add a new status type
		addNewLabels(new String[] {"", "", "", "", ""}, statuses);

		return statuses;
	}

	/**
	 * Appends one placeholder status per label, with id -1 and no project set. On save, only rows
	 * with a positive submitted id and a non-blank name are kept.
	 */
	private void addNewLabels(String[] labels, List<ArtifactStatusDto> data) {
		for (String label : labels) {
			final ArtifactStatusDto status = new ArtifactStatusDto();

			status.setName(label);
			status.setId(-1);
			data.add(status);
		}
	}

	@RequestMapping(value = "/proj/doc/editStatus.spr", method = RequestMethod.POST)
	public String saveStatuses(final HttpServletRequest req, @ModelAttribute("command") final StatusEditingCommand command) {
		// Pressing cancel submits a _cancel parameter, which skips saving entirely; the popup
		// closes either way.
		if (req.getParameter("_cancel") == null) {
			final UserDto user = ControllerUtils.getCurrentUser(req);
			final ProjectDto project = ControllerUtils.getCurrentProject(req);

			save(req, user, project, command);
		}

		return "/menu/closeInlinePopup.jsp?targetURL=";
	}

	private void save(final HttpServletRequest req, final UserDto user, final ProjectDto project, final StatusEditingCommand command) {
		// Stays empty when no status ids were submitted, so the final call then stores an empty
		// option list.
		List<ArtifactStatusDto> options = Collections.emptyList();
		if (command.getStatus_id() != null && command.getStatus_id().length > 0) {
			List<ArtifactStatusDto> existing = artifactDao.getArtifactStatusOptions(user, project);
			// Maps each existing status's display text back to its stored name. For example, if
			// getText turns the key document.status.Draft into label L, a submitted row named L is
			// saved as Draft rather than L.
			Map<String, String> localNames = new HashMap<String, String>(existing.size());
			for (ArtifactStatusDto status : existing) {
				localNames.put(artifactManager.getText(req, "document.status." + status.getName(), status.getName()), status.getName());
			}

			options = new ArrayList<ArtifactStatusDto>(command.getStatus_id().length);
			for (int i = 0; i < command.getStatus_id().length; i++) {
				final Integer id = command.getStatus_id()[i];
				// Indexes the name array with the status_id index, so name must have at least as
				// many entries as status_id. trimToNull turns an empty or whitespace-only name
				// into null.
				final String name = StringUtils.trimToNull(command.getName()[i]);

				// Drops rows with a null or non-positive id, such as the -1 placeholders, and rows
				// whose name is blank.
				if (id != null && id > 0 && name != null && name.length()>0) {
					final ArtifactStatusDto artifactStatus = new ArtifactStatusDto();

					artifactStatus.setProject(project);
					artifactStatus.setName( localNames.containsKey(name) ? localNames.get(name) : name);
					artifactStatus.setId(id);
					options.add(artifactStatus);
				}
			}
		}

		// Reached on every non-cancelled submit, including with an empty list when no row survives
		// the filter.
		artifactDao.setArtifactStatusOptions(user, project, options);
	}
}
