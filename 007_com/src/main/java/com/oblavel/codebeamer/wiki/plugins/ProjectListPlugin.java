package com.oblavel.codebeamer.wiki.plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.wiki.plugins.base.AutoWiringCodeBeamerPlugin;

/**
 * Lists the projects the user can see, sorted by name: only those with the ids in "id" (comma separated), whose name contains "name"
 * (ignoring case) and whose category is "category"; "format" tells the template how to show them.
 */
public class ProjectListPlugin extends AutoWiringCodeBeamerPlugin {

	public static class ProjectEntry {
		private final ProjectDto project;

		public ProjectEntry(ProjectDto project) {
			this.project = project;
		}

		public ProjectDto getProject() {
			return project;
		}
	}

	@Override
	protected void populateContext(VelocityContext velocityContext, Map params) throws PluginException {
		// Spaces are removed and ids are compared as strings, so "1, 2" matches projects 1 and 2
		// but "007" does not match 7; blank means no id filter.
		List<String> ids = StringUtils.isBlank(getParameter(params, "id")) ? null : Arrays.asList(StringUtils.split(getParameter(params, "id").replace(" ", ""), ','));
		String name = getParameter(params, "name");
		String category = getParameter(params, "category");

		List<ProjectDto> projects = new ArrayList<ProjectDto>(ProjectManager.getInstance().findAll(getUser()));
		// Sorted by name ignoring case before filtering, so the entries keep that order.
		projects.sort(Comparator.comparing(ProjectDto::getName, String.CASE_INSENSITIVE_ORDER));
		List<ProjectEntry> entries = new ArrayList<ProjectEntry>();
		for (ProjectDto project : projects) {
			if ((ids == null || ids.contains(String.valueOf(project.getId())))
					&& (name == null || StringUtils.containsIgnoreCase(project.getName(), name))
					&& (category == null || category.equals(project.getCategory()))) {
				entries.add(new ProjectEntry(project));
			}
		}
		velocityContext.put("projects", entries);
		velocityContext.put("format", getParameter(params, "format"));
	}

	@Override
	protected String getTemplateFilename() {
		return "projectList-plugin.vm";
	}
}
