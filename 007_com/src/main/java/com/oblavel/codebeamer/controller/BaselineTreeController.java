package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.baselinetree.BaselineTreeBuilder;
import com.oblavel.codebeamer.controller.wiki.WikiTreeController;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.TrackerByTypeComparator;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class BaselineTreeController {

	@Autowired
	private WikiTreeController wikiTreeController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ArtifactDao artifactDao;

	/**
	 * Get the children nodes of the baseline tree.
	 *
	 * @param request
	 * @param projectId id of the project to display the tree
	 * @param nodeId id of the node which children to return (null, directory, folder, ...)
	 * @param model
	 * @return JsonView containing an object which {@link JsonView#getJson()} method return a list
	 *         of {@link TreeNode}s in Json format.
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 * @throws IOException
	 */
	@RequestMapping(value = "/baselines/ajax/tree.spr", method = RequestMethod.GET)
	public JsonView getBaselineNodes(HttpServletRequest request,
			@RequestParam(value = "project_id") Integer projectId,
			@RequestParam(value = "nodeId") String nodeId,
			@RequestParam(value = "type", required = false) String type,
			Model model) throws JsonGenerationException, JsonMappingException, IOException {
		// The builder is created per request because it holds the project id, context path and
		// request.
		BaselineTreeBuilder builder = new BaselineTreeBuilder(projectId, request.getContextPath(), request, this.wikiTreeController, this.artifactDao, this.trackerManager);

		List<TreeNode> nodes = new LinkedList<TreeNode>();

		UserDto user = ControllerUtils.getCurrentUser(request);

		if (projectId != null) {
			// An empty nodeId asks for the root level. Any other value needs a matching "type"
			// parameter for the sub-tree.
			if (StringUtils.isEmpty(nodeId)) { /* Root is expected */
				List<ProjectDto> projects = this.projectManager.findById(user, Collections.singletonList(projectId));
				// The root is built only when exactly one project is visible to the user.
				// Otherwise an empty node list is returned.
				if (projects != null && projects.size() == 1) {
					ProjectDto project = projects.get(0);
					List<TrackerDto> trackers = this.trackerManager.findByProject(user, project);

					// Trackers are sorted by type before building, which fixes their order in the
					// root tree.
					Collections.sort(trackers, new TrackerByTypeComparator());

					/* Find the directory root */
					Directory directory = artifactDao.getDirectory(projectId);

					nodes = builder.buildBaselineRootTree(project.getName(), directory.getRoot(), trackers);
				}
			} else {
				List<ProjectDto> projects = this.projectManager.findById(user, Collections.singletonList(projectId));
				// NodeType.valueOf throws for a null or unknown type, and projects.get(0) throws
				// if the project is not visible, so sub-tree requests depend on both being valid.
				BaselineTreeBuilder.NodeType t = BaselineTreeBuilder.NodeType.valueOf(type);
				nodes = builder.buildSubTreeForType(t, nodeId, projects.get(0));
			}
		}
		// A null projectId also reaches this point and yields an empty JSON array.
		ObjectMapper jsonMapper = new ObjectMapper();

		String json = jsonMapper.writeValueAsString(nodes);

		return new JsonView(json);
	}

	/**
	 * Command for baseline compare settings
	 *
	 * @param request
	 * @param projectId project identifier
	 * @param baseline1 baseline 1 identifier
	 * @param baseline2 baseline 2 identifier
	 * @param model model
	 * @return the name of view
	 */
	@RequestMapping(value = "/baselines/ajax/viewBaselineCompareConfig.spr", method = RequestMethod.GET)
	public String viewBaselineCompareConfig(HttpServletRequest request,
			@RequestParam(value = "projectId") Integer projectId,
			@RequestParam(value = "baseline1") Integer baseline1,
			@RequestParam(value = "baseline2") Integer baseline2,
			Model model) {

		// The form is preset with the two baselines so the settings page can post them back
		// together with the chosen order.
		BaselineCompareSettingsForm form = new BaselineCompareSettingsForm();
		form.setBaseline1(baseline1);
		form.setBaseline2(baseline2);
		model.addAttribute("command", form);
		model.addAttribute("projectId", projectId);

		model.addAttribute("orderSelectItems", form.getOrderSelectItems());
		model.addAttribute("baseline1", baseline1);
		model.addAttribute("baseline2", baseline2);

		return "/admin/project/baselineCompareSettings.jsp";
	}

	/**
	 * Command for baseline compare settings
	 *
	 * @param request
	 * @param response
	 * @param projectId project identifier
	 * @param form the submitted compare settings
	 * @param result
	 * @param model
	 * @return redirect that closes the popup and opens the baseline comparison
	 */
	@RequestMapping(value = "/baselines/ajax/applyBaselineCompareConfig.spr", method = RequestMethod.POST)
	public ModelAndView applyBaselineCompareConfig(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "projectId") Integer projectId,
			@ModelAttribute(value = "command") @Valid BaselineCompareSettingsForm form,
			BindingResult result,
			Model model) {
		// These three entries become query parameters of the redirect, which is how the comparison
		// page receives the project and baselines.
		Map<String, Object> vmodel = new HashMap<>(3);

		vmodel.put("proj_id", projectId);
		vmodel.put("baseline1", form.getBaseline1());
		vmodel.put("baseline2", form.getBaseline2());

		// The context path is followed by "/" and then "/menu...", so the URL has a double slash.
		// The popup closer is given the comparison page as its target.
		String url = new StringBuilder()
				.append(request.getContextPath()).append("/")
				.append("/menu/closeInlinePopup.jsp?targetURL=")
				.append("/proj/doc/compareBaselines.spr")
				.toString();

		return new ModelAndView(new RedirectView(url), vmodel);
	}

}
